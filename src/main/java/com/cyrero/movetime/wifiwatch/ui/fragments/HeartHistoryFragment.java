/*
 * Shows heart-rate history for one period (day, week, month or year), chosen by timeTagType and
 * currentItem, as a scrolling chart and as a list grouped by hour, with multi-select deletion.
 * updateView starts a worker thread that loads readings and summaries from SportSummary, builds
 * one chart record per time slot in chartSeries and a newest-first historyItems list, then builds
 * title and data rows and hands them to the UI thread. Follow-up work is posted to the handler:
 * panel switching, drawing and scrolling the chart, and the min/max labels. MessageHandler takes
 * messages from the adapter and chart to enter multi-choice, refresh the selection count or jump
 * to a touched time. A content observer on the heart-rate provider triggers refreshes at most
 * about once per second. updateView does nothing until show() has been called.
 */
package com.cyrero.movetime.wifiwatch.ui.fragments;

import android.app.Fragment;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.ExecutorHolder;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SportSummary;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudUserHealthRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.HeartRateHistoryChart2;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.HeartRateHorizontalScrollView;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements FragmentCallback through the overridden hide() and updateView(). The list, selection
 * and chart state below is read and written both by the worker thread and by the UI thread.
 */
public class HeartHistoryFragment extends Fragment implements FragmentCallback {
	private View mainView;
	private TextView emptyText;
	private TextView maxBpmText, minBpmText;

	private LinearLayout noRecordView;
	private ImageView noDataImage;

	private ListView listView;
	private HeartHistoryAdapter heartRateAdapter;

	private LinearLayout chartLayout;
	private LinearLayout chartContainer;
	private HeartRateHorizontalScrollView scrollView;

	private TextView titleText;
	private ImageButton backButton;
	private ImageButton deleteButton;
	private RelativeLayout actionBar;

	/**
	 * Static, so every instance of this fragment shares it. Holds the rows picked for deletion.
	 * Deletion removes them from historyList with removeAll, which matches rows by HashMap
	 * content, not by identity.
	 */
	protected static ArrayList<HashMap<String, Object>> selectedItems;
	/**
	 * Rebuilt on the worker thread by updateHistoryValue and reused between runs. A copy is posted
	 * to the UI thread because the next run clears this list.
	 */
	private ArrayList<HashMap<String, Object>> displayList;
	/**
	 * Rows the list adapter is built over. It is cleared and refilled in place, then
	 * notifyDataSetChanged is called on whatever adapter is current.
	 */
	private ArrayList<HashMap<String, Object>> historyList;
	/**
	 * Static, shared with every instance. It is passed to each new HeartHistoryAdapter to choose
	 * between normal and selection mode.
	 */
	protected static boolean multiChoice;

	/**
	 * Set by setPageState and showNoRecordView: 0 means the no-record view is visible, 1 the list,
	 * and 2 the chart panel.
	 */
	private int viewState;
	private HeartRateHistoryChart2 chart;
	/**
	 * Together with currentItem, picks the time window and slot layout through the Period methods
	 * getStartTime, getEndTime, getCount, getStep and getTimeAt.
	 */
	private DashboardFragment.Period timeTagType = DashboardFragment.Period.DAY;

	/**
	 * Index handed to every Period call. onTimeTagTypeClick resets it to 0 whenever the period
	 * type changes.
	 */
	private int currentItem;
	/**
	 * Chart slot the chart scrolls to after each redraw. moveToOriginPosition computes it.
	 */
	private int originIndex;

	/**
	 * Tracks onResume/onPause. While false, the UI half of updateHistoryValue skips its update and
	 * the old rows stay on screen.
	 */
	private boolean resumed = false;
	private Runnable visibilityCallback;
	/**
	 * True while the chart panel is in front. setPageState ignores calls that would not change it.
	 */
	private boolean dataPanelShown = false;
	private SportSummary sportSummary;

	private static final String LOG_TAG = "HRFragment";
	/**
	 * Held by each update thread for the whole load, so two loads never build chartSeries and the
	 * list rows at the same time.
	 */
	private Object updateLock = new Object();
	/**
	 * The newest update thread. An older thread that wakes up and finds a different thread here
	 * exits without loading.
	 */
	private Thread updateThread;

	/**
	 * First visible list row, saved each time scrolling goes idle. It is restored after the
	 * adapter is replaced and moved by a chart touch.
	 */
	private int listPosition;
	private int screenWidth;

	/**
	 * One record per time slot of the current period. It is written on the worker thread and read
	 * on the UI thread when drawing and computing min/max.
	 */
	private List<SportSummary.SummaryRecord> chartSeries;

	private Handler handler;
	/**
	 * Single readings and summaries for the window, sorted newest first. getHeartRateSeries
	 * replaces it on every load.
	 */
	private List<HeartRateItem> historyItems;

	private final ContentObserver dataObserver = new ProviderChangeObserver();
	/**
	 * Set by show() and cleared by hide(). updateView returns at once while it is false.
	 */
	private boolean shown;

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	/**
	 * The observer is registered when the view is created and removed only in onDestroy.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerObserver();
	}

	@Override
	public void onDestroy() {
		unregisterObserver();
		super.onDestroy();
	}

	/**
	 * Inflates the layout, wires the views and buttons, creates the empty adapter, and starts the
	 * first load if the fragment is already shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView:   " + savedInstanceState);
		View v = inflater.inflate(R.layout.activity_heart_history2, null);

		DisplayMetrics dm = new DisplayMetrics();
		// The screen width is kept because the chart's column width is derived from it as
		// (screenWidth − 2 × horizontalPadding) / 12, so twelve columns fit on screen.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;

		// Created on the UI thread that runs onCreateView, so its messages and posted Runnables
		// run there. It must exist before the chart and adapters receive it.
		handler = new MessageHandler();
		sportSummary = SportSummary.getInstance(getActivity()
				.getApplicationContext());

		minBpmText = (TextView) v.findViewById(R.id.min_bpm_value);
		maxBpmText = (TextView) v.findViewById(R.id.max_bpm_value);

		chartContainer = (LinearLayout) v
				.findViewById(R.id.heart_rate_history_scroll_layout);
		chart = new HeartRateHistoryChart2(getActivity(), handler);
		scrollView = (HeartRateHorizontalScrollView) v
				.findViewById(R.id.heart_rate_history_scroll_view);
		// When a scroll ends, justifyScroll snaps the chart to the nearest column.
		scrollView.setScrollEnd(new Runnable() {

			@Override
			public void run() {
				justifyScroll();
			}
		});

		chartLayout = (LinearLayout) v.findViewById(R.id.heart_rate_history_view);
		actionBar = (RelativeLayout) v
				.findViewById(R.id.heart_rate_history_action_bar);
		backButton = (ImageButton) v
				.findViewById(R.id.heart_rate_history_back_button);
		titleText = (TextView) v.findViewById(R.id.heart_rate_history);
		deleteButton = (ImageButton) v
				.findViewById(R.id.heart_rate_history_delete);
		listView = (ListView) v.findViewById(R.id.heart_rate_history_list);
		emptyText = (TextView) v.findViewById(R.id.heart_rate_history_list_empty);
		mainView = v.findViewById(R.id.main_view);
		noRecordView = (LinearLayout) v.findViewById(R.id.no_record_view);
		noDataImage = (ImageView) v.findViewById(R.id.heart_rate_no_data_today);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "BACK:isMulChoice:" + multiChoice);
				((MoveActivity) getActivity()).handleBackPress();
			}
		});

		// Deletes the selected rows. It removes them from the list first, drops hour titles left
		// without entries, rebuilds the adapter, and then deletes the backing records locally and
		// through CloudUserHealthRequest.
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "delete:" + selectedItems.size());
				Log.d(LOG_TAG, "mHeartRateList;" + historyList.size());
				// Multi-choice is turned off before the adapter is rebuilt, so the new adapter
				// starts in normal mode.
				multiChoice = false;
				updateActionBar(multiChoice);

				historyList.removeAll(selectedItems);

				ArrayList<HashMap<String, Object>> emptyTitles = new ArrayList<HashMap<String, Object>>();

				int size = historyList.size();

				// collect title rows that no longer have any entries below them
				for (int i = 0; i < size; i++)
				{
					// A row is a title when KEY_DATE_TITLE is nonzero. A title is empty when the
					// next row is also a title or when it is the last row. For rows [T10, a, T9,
					// T8, b], T9 is dropped and T10 and T8 stay.
					if (0 != (Long) historyList.get(i).get("KEY_DATE_TITLE")) {
						if (i + 1 < size
								&& ((Long) historyList.get(i + 1)
										.get("KEY_DATE_TITLE")) != 0
								|| i + 1 == size) {
							emptyTitles.add(historyList.get(i));
						}

					}
				}
				Log.d(LOG_TAG, "tempList:" + emptyTitles.size());
				historyList.removeAll(emptyTitles);
				Log.d(LOG_TAG, "mHeartRateList:" + historyList.size());

				// The null test never fails here, because historyList was already dereferenced
				// above.
				if (null != historyList && historyList.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.INVISIBLE);
				} else {
					listView.setVisibility(View.INVISIBLE);
					emptyText.setVisibility(View.VISIBLE);
				}

				heartRateAdapter = new HeartHistoryAdapter(handler, getActivity(),
						historyList, multiChoice);
				listView.setAdapter(heartRateAdapter);

				// Single readings are gathered by check time and deleted in one request after the
				// loop. Each summary is deleted by its own time range inside the loop.
				List<Long> singleCheckTimes = new ArrayList<Long>();

				try {
					int selectedSize = selectedItems.size();

					for (int i = 0; i < selectedSize; i++) {
						// KEY_ID is stored as a String by updateHistoryValue, so it is parsed back
						// into a long here.
						long id = Long.parseLong((String) selectedItems.get(i).get(
								"KEY_ID"));

						// KEY_IS_SINGLE holds "true" or "false", written from
						// HeartRateItem.isSingle.
						boolean isSingle = selectedItems.get(i).get("KEY_IS_SINGLE")
								.equals("true") ? true : false;

						long startTime = (Long) selectedItems.get(i).get(
								"KEY_DATE");
						long endTime = (Long) selectedItems.get(i).get(
								"KEY_DATE_END");

						// A single reading deletes its local info row by id. A summary requests a
						// remote range delete, deletes its local summary row, and removes the
						// heart_continuity rows in the same range.
						if (isSingle) {
							singleCheckTimes.add(startTime);
							boolean del = CloudUserHealthInfo.deleteById(getActivity()
									.getContentResolver(), id);
							Logger.record(Logger.getDefaultTag(),
									"HeartHistoryFragment1: "
											+ System.currentTimeMillis());
							Log.d(LOG_TAG, "del:id:" + id);
							Log.d(LOG_TAG, "del:isFromSingle:" + isSingle);
							Log.d(LOG_TAG, "del:" + del);
						} else {
							CloudUserHealthRequest.deleteHeartBeatInfosByRange(handler, getActivity(),
									startTime, endTime, 1);

							boolean del = CloudUserHealthSummaryInfo.deleteById(
									getActivity().getContentResolver(), id);
							Logger.record(Logger.getDefaultTag(),
									"HeartHistoryFragment3: "
											+ System.currentTimeMillis());
							Log.d(LOG_TAG, "del:id:" + id);
							Log.d(LOG_TAG, "del:isFromSingle:" + isSingle);
							Log.d(LOG_TAG, "del:" + del);
							deleteContinuousRates(startTime, endTime);
						}
					}

					// The batched request for single readings is only sent when at least one was
					// selected.
					if (!singleCheckTimes.isEmpty()) {
						CloudUserHealthRequest.deleteHeartBeatInfosByCheckTimes(handler, getActivity(),
								singleCheckTimes, 0);
					}

					// Reached only when every delete step succeeded. An exception is just logged
					// and leaves selectedItems unchanged.
					selectedItems.clear();
				} catch (Exception e) {
					Log.d(LOG_TAG, "del Exception:" + e);
				}

			}
		});

		// initListView creates historyList, selectedItems and the adapter. It has to run before
		// updateView, whose results use all three.
		initListView();
		updateView();
		return v;

	}

	/**
	 * Runs on the update thread. It turns historyItems into title and data rows, then posts the
	 * UI-thread swap of historyList.
	 */
	private void updateHistoryValue(boolean smoothScroll) {
		Log.d(LOG_TAG, "updateHistoryValue:   " + smoothScroll);
		if(null == displayList) {
			displayList = new ArrayList<HashMap<String,Object>>();
		}
		// With no items, displayList is cleared and the list shows its empty text.
		if (null != historyItems && historyItems.size() > 0) {
			displayList.clear();
			// Starting at 0 makes the first item open a new hour group unless it falls in that
			// same hour.
			long lastTime = 0;

			for (HeartRateItem data : historyItems) {
				Time oldTime = new Time();
				Time newTime = new Time();
				newTime.set(data.timestamp);
				oldTime.set(lastTime);
				// A title row comes before each item whose calendar hour differs from the previous
				// item's. Because items are newest first, items at 10:45, 10:05 and 9:30 give
				// T10:00, 10:45, 10:05, T9:00, 9:30.
				if (oldTime.year != newTime.year
						|| oldTime.month != newTime.month
						|| oldTime.monthDay != newTime.monthDay
						|| oldTime.hour != newTime.hour) {
					// Zeroing minute and second makes the title the start of the item's hour.
					// toMillis(true) converts it while ignoring the DST flag.
					newTime.second = 0;
					newTime.minute = 0;

					// Title rows fill every key with 0L or "", so code that casts KEY_DATE_TITLE,
					// KEY_DATE or KEY_DATE_END to Long works on any row. Data rows set
					// KEY_DATE_TITLE to 0L.
					HashMap<String, Object> titleRow = new HashMap<String, Object>();
					titleRow.put("KEY_DATE_TITLE", newTime.toMillis(true));
					titleRow.put("KEY_DATE", 0l);
					titleRow.put("KEY_DATE_END", 0l);
					titleRow.put("KEY_VALUE", "");
					titleRow.put("KEY_VALUE_MAX", "");
					titleRow.put("KEY_VALUE_MIN", "");
					titleRow.put("KEY_VALUE_AVG", "");
					titleRow.put("KEY_ID", "");
					titleRow.put("KEY_IS_SINGLE", "");
					Log.d(LOG_TAG, "updateHistoryValue:  title " + DateTimeUtil.formatDateWithTime(getActivity(), newTime.toMillis(true)));
					displayList.add(titleRow);
				}

				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("KEY_DATE_TITLE", 0l);
				item.put("KEY_DATE", data.timestamp);
				item.put("KEY_DATE_END", data.endTime);
				item.put("KEY_VALUE", Integer.toString(data.value));
				item.put("KEY_VALUE_MAX", Integer.toString(data.maxValue));
				item.put("KEY_VALUE_MIN", Integer.toString(data.minValue));
				item.put("KEY_VALUE_AVG", Integer.toString(data.avgValue));
				item.put("KEY_ID", String.valueOf(data.id));
				item.put("KEY_IS_SINGLE", String.valueOf(data.isSingle));
				displayList.add(item);

				Log.d(LOG_TAG,
						"updateHistoryValue:  KEY_VALUE " + data.value);
				Log.d(LOG_TAG,
						"updateHistoryValue:  KEY_VALUE_MAX " + data.maxValue);
				lastTime = data.timestamp;

				// Checked after each item, and each item adds one or two rows, so building stops
				// once the list first reaches 1000 rows or more.
				if(displayList.size() >= 1000) {
					break;
				}
			}
		} else {
			displayList.clear();
		}
		// A snapshot, because displayList may be cleared by a later run before this Runnable
		// executes.
		final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(displayList);
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Skipped while the view is gone, hidden or paused.
				if (null != listView && isVisible() && resumed) {
					if(null == displayList) {
						return;
					}
					if(null == historyList) {
						historyList = new ArrayList<HashMap<String,Object>>();
					}
					// The selection is dropped because the rows it pointed at are about to be
					// replaced.
					selectedItems.clear();
					historyList.clear();
					if (rows.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						emptyText.setVisibility(View.INVISIBLE);
					} else {
						listView.setVisibility(View.INVISIBLE);
						emptyText.setVisibility(View.VISIBLE);
					}
					historyList.addAll(rows);
					HeartHistoryAdapter.resetState();
					updateActionBar(multiChoice);
					((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Shows the chart panel when show is true. When false, it shows the list or, with no history
	 * items, the no-record view. visibilityCallback is posted whenever the state actually changes.
	 */
	public void setPageState(boolean show) {
		if (show == dataPanelShown) {
			return;
		}
		if (show) {
			viewState = 2;
			chartLayout.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.INVISIBLE);
			noRecordView.setVisibility(View.INVISIBLE);
		} else if (historyItems != null && historyItems.size() > 0) {
			// Reached only when hiding the chart while history items exist.
			viewState = 1;
			chartLayout.setVisibility(View.INVISIBLE);
			mainView.setVisibility(View.VISIBLE);
			noRecordView.setVisibility(View.INVISIBLE);
		} else {
			viewState = 0;
			chartLayout.setVisibility(View.INVISIBLE);
			mainView.setVisibility(View.INVISIBLE);
			noRecordView.setVisibility(View.VISIBLE);
			showNoDataImage();
		}
		// Posted rather than called, so the callback runs after this method returns.
		if (null != visibilityCallback && null != handler) {
			handler.post(visibilityCallback);
		}
		dataPanelShown = show;
	}

	/**
	 * Called after each load to choose between the list and the no-record view. It leaves the
	 * screen alone while the chart panel is shown.
	 */
	private void showNoRecordView() {
		Log.d(LOG_TAG, "showNoRecordView");
		if (isChartPanelShown()) {
			return;
		}
		if (historyItems != null && historyItems.size() > 0) {
			Log.d(LOG_TAG, "showNoRecordView,DATA");

			viewState = 1;
			chartLayout.setVisibility(View.INVISIBLE);
			mainView.setVisibility(View.VISIBLE);
			noRecordView.setVisibility(View.INVISIBLE);
		} else {
			Log.d(LOG_TAG, "showNoRecordView,NO DATA");
			viewState = 0;
			chartLayout.setVisibility(View.INVISIBLE);
			mainView.setVisibility(View.INVISIBLE);
			noRecordView.setVisibility(View.VISIBLE);
			showNoDataImage();
		}
	}

	public void showNoDataImage() {
		noDataImage.setImageResource(R.drawable.no_heart_1);
	}

	public int getViewState() {
		return viewState;
	}

	private void initListView() {
		multiChoice = false;
		historyList = new ArrayList<HashMap<String, Object>>();
		selectedItems = new ArrayList<HashMap<String, Object>>();
		heartRateAdapter = new HeartHistoryAdapter(handler, getActivity(),
				historyList, multiChoice);
		listView.setAdapter(heartRateAdapter);

		// Only the idle state is handled. It saves the first visible row as the position to
		// restore.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					listPosition = listView.getFirstVisiblePosition();
					Log.i(LOG_TAG, "mListViewPos:" + listPosition);
				}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

	}

	/**
	 * In multi-choice the title shows the selection count, and the delete button stays visible but
	 * is disabled while nothing is selected. Otherwise the title shows the heart-rate name and the
	 * delete button is hidden.
	 */
	private void updateActionBar(boolean multiChoice) {
		if (true == multiChoice) {
			actionBar.setBackgroundColor(getResources().getColor(
					R.color.heart_rate_action_bar_choose_bg));
			titleText.setText(String.valueOf(selectedItems.size()));
			deleteButton.setVisibility(View.VISIBLE);
			if (0 == selectedItems.size()) {
				deleteButton.setImageResource(R.drawable.trash2);
				deleteButton.setEnabled(false);
			} else {
				deleteButton.setImageResource(R.drawable.trash4);
				deleteButton.setEnabled(true);
			}
		} else {
			actionBar.setBackgroundColor(getResources().getColor(
					R.color.heart_rate_action_bar_bg));
			titleText.setText(R.string.heart_rate_name);
			deleteButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Replacing the adapter resets the list's scroll, so the saved position is restored afterwards
	 * when it still indexes a row.
	 */
	public void cancelMultiChoice() {
		multiChoice = false;
		selectedItems.clear();
		updateActionBar(false);
		heartRateAdapter = new HeartHistoryAdapter(handler, getActivity(),
				historyList, multiChoice);
		listView.setAdapter(heartRateAdapter);
		if (listPosition >= 0 && listPosition < historyList.size()) {
			listView.setSelection(listPosition);
		}
	}

	/**
	 * Returns whether it closed the chart panel, so the caller can tell if the action was used.
	 */
	public boolean dismissChartPanel() {
		if (isChartPanelShown()) {
			setPageState(false);
			return true;
		}
		return false;
	}

	public boolean isMultiChoice() {
		return multiChoice;
	}

	public int getThemeColor() {
		return Color.argb(255, 255, 44, 109);
	}

	/**
	 * Snaps the chart to the nearest column 10 ms later, then highlights the column at the new
	 * scroll offset.
	 */
	public void justifyScroll() {
		Logger.debug("robin", "onJustify");
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				float grid = (screenWidth - HeartRateHistoryChart2.horizontalPadding
						* 2) / 12f;
				int x = scrollView.getScrollX();
				int column = (int) ((float) x / grid);
				// Picks column or column+1, whichever is closer; a tie goes to column+1. With a
				// grid of 80 and scrollX 130: column 1 is 50 away and column 2 is 30 away, so it
				// scrolls to 160.
				if (Math.abs(x - (int) ((float) column * grid)) >= Math
						.abs(x
								- (int) ((float) (column + 1) * grid))) {
					column++;
				}
				Logger.debug(LOG_TAG, "currentItem = " + column);
				scrollView.scrollTo((int) ((float) column * grid), 0);
				chart.setHighlightIndex(scrollView.getScrollX());
			}
		}, 10);
	}

	public boolean isChartPanelShown() {
		return dataPanelShown;
	}

	public void setVisibilityCallback(Runnable callback) {
		visibilityCallback = callback;
	}

	public void show() {
		shown = true;
	}

	@Override
	public void hide() {
		shown = false;
	}

	/**
	 * Synchronized on the fragment, so concurrent callers (the observer's executor, the UI thread)
	 * take turns replacing updateThread. A running load is interrupted, and its replacement starts
	 * as a new thread.
	 */
	@Override
	public synchronized void updateView() {
		Logger.debug(LOG_TAG, "---updateView--- mShow = " + shown);
		if (!shown) {
			return;
		}
		isAdded();
		if (updateThread != null
				&& updateThread.getState() != Thread.State.TERMINATED) {
			Log.v(LOG_TAG, "mUpdateThread[" + updateThread.getId()
					+ "]  getState:" + updateThread.getState());
			updateThread.interrupt();
			updateThread = null;
		}
		Log.v(LOG_TAG, "updateView " + currentItem);
		try {
			updateThread = new Thread() {
				@Override
				public void run() {
					Log.v(LOG_TAG, "mUpdateThread[" + getId() + "] ==>" + "run");
					System.currentTimeMillis();
					try {
						// Only one thread runs a load at a time. Each waits 10 ms under the lock,
						// and an interrupt during that wait ends the thread before it loads
						// anything.
						synchronized (updateLock) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e1) {
								return;
							}
							// A thread that was superseded while it waited exits here, so only the
							// newest request loads data.
							if (updateThread == null
									|| updateThread.getId() != getId()) {
								return;
							}
							Logger.debug(LOG_TAG, "---get Chart---");
							Logger.debug(LOG_TAG, "---mCurrentItem---" + currentItem);
							
							// Must run before updateHistoryValue, because it replaces
							// historyItems, which the list rows are built from.
							chartSeries = getHeartRateSeries(timeTagType.getStartTime(currentItem), timeTagType.getEndTime(currentItem));
							updateHistoryValue(true);
							
							// An interrupt during this pause ends the thread after the list has
							// been refreshed but before the chart is drawn.
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								return;
							}
							// Both Runnables go to the same handler, so the panel and chart are
							// updated before the min/max labels.
							handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										showNoRecordView();
										drawHeartRateHistoryChart();
										moveToOriginPosition();
									} catch (Exception e) {
										Logger.error(LOG_TAG,
												"mUpdateTask onPostExecute", e);
									}
								}
							});
							handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										Logger.debug(LOG_TAG,
												"---hide ProgressBar---");
										updateMinMaxValues();
									} catch (Exception e) {
										Logger.error(LOG_TAG,
												"mUpdateTask onPostExecute", e);
									}
								}
							});
						}
					} catch (Exception e) {
						Logger.error(LOG_TAG, "mUpdateTask doInBackground", e);
					}
				}
			};
			updateThread.start();
		} catch (Exception e) {
			Logger.debug(LOG_TAG, e.toString());
			Logger.error(LOG_TAG, "", e);
		}
	}

	/**
	 * Re-adds the chart as the only child of the container. Its width is one column per slot plus
	 * one spare column, plus padding on both sides: with a grid of 80 and 24 slots that is 2000
	 * plus twice the padding.
	 */
	private void drawHeartRateHistoryChart() {
		Logger.debug(LOG_TAG, "---drawHearRateHistoryChart---");
		Logger.debug(LOG_TAG, "---mSeries.size()---" + chartSeries.size());
		// Removing the views first keeps the reused chart view from being added twice.
		chartContainer.removeAllViews();
		chartContainer.addView(chart, 0);
		ViewGroup.LayoutParams params = chart.getLayoutParams();
		
			params.width = (int) (((screenWidth - HeartRateHistoryChart2.horizontalPadding * 2) / 12f)
					* (chartSeries.size() + 1) + HeartRateHistoryChart2.horizontalPadding * 2);
		
		Logger.debug(LOG_TAG, "mW = " + screenWidth);
		Logger.debug(LOG_TAG, "params.width = " + params.width);
		chart.setLayoutParams(params);
		if (chartSeries != null) {
			chart.setData(chartSeries);
		}
	}

	/**
	 * Scrolls so the first slot with any data sits three columns from the left edge. That index is
	 * clamped to at most size − 4, and set to 0 below 3.
	 */
	private void moveToOriginPosition() {
		Logger.debug(LOG_TAG, "---moveToOriginPosition---");
		final float grid = (screenWidth
					- HeartRateHistoryChart2.horizontalPadding * 2) / 12f;
		originIndex = 0;
		for (int i = 0; i < chartSeries.size(); i++) {
			if (chartSeries.get(i).kind > 0 || chartSeries.get(i).level > 0) {
				originIndex = i;
				break;
			}
		}
		Logger.debug(LOG_TAG, "---index = ---" + originIndex);
		// With 24 slots, first data in slot 8 scrolls to grid × 5. Slot 22 is clamped to 20 and
		// scrolls to grid × 17. Slot 2 becomes 0 and asks for grid × −3.
		if (originIndex > chartSeries.size() - 4) {
			originIndex = chartSeries.size() - 4;
		} else if (originIndex < 3) {
			originIndex = 0;
		}
		Logger.debug(LOG_TAG, "---reset index = ---" + originIndex + ", itemWidth:"
				+ grid);
		// Posted to the scroll view, so it runs after the current message. The highlight is then
		// read from the offset the scroll view reports right after the smooth scroll starts.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				scrollView.smoothScrollTo((int) (grid * (float) (originIndex - 3)), 0);
				chart.setHighlightIndex(scrollView.getScrollX());
			}
		});
	}
	
	/**
	 * Deletes every heart_continuity info row whose time falls in the range given by
	 * SportSummary.loadHealthInfo. A failing load throws to the caller, the delete listener, which
	 * only logs it.
	 */
	private void deleteContinuousRates(long startTime, long endTime) throws SportSummary.SportDataException {
		Logger.debug(LOG_TAG, "---getContinuousRateFromSingleRateTable---");
		Logger.debug(LOG_TAG, "---startTime :---"
				+ DateTimeUtil.formatFileTimestamp(startTime));
		Logger.debug(LOG_TAG, "---endTime :---"
				+ DateTimeUtil.formatFileTimestamp(endTime));

		// Holding SportSummary's lock keeps the load and the deletes together, ordered with other
		// users of that lock such as getHeartRateSeries.
		synchronized (sportSummary.getLock()) {
			List<CloudUserHealthInfo> healthInfoList = sportSummary
					.loadHealthInfo(getActivity().getApplicationContext(), startTime,
							endTime);
			if (null != healthInfoList && healthInfoList.size() > 0) {
				Logger.debug(LOG_TAG,
						"getHearRateSummary :" + healthInfoList.size());

				for (CloudUserHealthInfo healthInfo : healthInfoList) {
					if (healthInfo.getType().equalsIgnoreCase(
							"heart_continuity")) {
						boolean del = CloudUserHealthInfo.deleteById(
								getActivity().getContentResolver(), healthInfo.getId());
						Logger.record(Logger.getDefaultTag(), "heartHistoryFragment2: " + System.currentTimeMillis());
						Log.d(LOG_TAG, "del:id:" + healthInfo.getId());
						Log.d(LOG_TAG, "del:" + del);
					}
				}

			}
		}
	}

	/**
	 * Loads readings and summaries for the window and replaces historyItems with them, newest
	 * first. It returns count chart records, one per slot, each with the largest and smallest
	 * positive reading in that slot and when they occurred.
	 */
	List<SportSummary.SummaryRecord> getHeartRateSeries(long startTime, long endTime) throws SportSummary.SportDataException {
		Logger.debug(LOG_TAG, "---getHeartRateSeries---");
		Logger.debug(LOG_TAG, "---startTime :---"
				+ DateTimeUtil.formatFileTimestamp(startTime));
		Logger.debug(LOG_TAG, "---endTime :---"
				+ DateTimeUtil.formatFileTimestamp(endTime));
		Logger.debug(LOG_TAG, "---mTimeTag :---" + timeTagType.toString());
		DashboardFragment.Period type = timeTagType;
		// Month label string resources, indexed by slot for YEAR, so a YEAR count above 12 would
		// index past the array.
		int array[] = { R.string.string_predigestion_month1,
				R.string.string_predigestion_month2,
				R.string.string_predigestion_month3,
				R.string.string_predigestion_month4,
				R.string.string_predigestion_month5,
				R.string.string_predigestion_month6,
				R.string.string_predigestion_month7,
				R.string.string_predigestion_month8,
				R.string.string_predigestion_month9,
				R.string.string_predigestion_month10,
				R.string.string_predigestion_month11,
				R.string.string_predigestion_month12 };
		long prevTime = 0;
		int max = 0;
		int min = 999;
		long maxTime = 0;
		long minTime = 0;
		String timeTag = "";
		boolean isLast = false;
		List<SportSummary.SummaryRecord> seriesList = new ArrayList<SportSummary.SummaryRecord>();
		List<CloudUserHealthInfo> detaileInfoHealthList = new ArrayList<CloudUserHealthInfo>();

		int count = 0;
		count = type.getCount(currentItem);
		Logger.debug(LOG_TAG, "---count---" + count);
		long positionTime = type.getStep(currentItem);
		synchronized (sportSummary.getLock()) {
			List<CloudUserHealthInfo> healthInfoList = sportSummary
					.loadHealthInfo(getActivity().getApplicationContext(), startTime,
							endTime);

			List<CloudUserHealthSummaryInfo> healthSummartList = sportSummary
					.loadHealthSummary(getActivity().getApplicationContext(), startTime,
							endTime);

			// Holds only heartbeat readings, as single items with value set, and every summary, as
			// items with value 0, max, min and average. The second sort orders the merged list.
			List<HeartRateItem> historyItems = new ArrayList<HeartRateItem>();

			if (null != healthInfoList && healthInfoList.size() > 0) {
				Logger.debug(LOG_TAG,
						"getHearRateSummary :" + healthInfoList.size());

				for (CloudUserHealthInfo healthInfo : healthInfoList) {
					if (healthInfo.getType().equalsIgnoreCase(
							"heartbeat")) {
						HeartRateItem temp = new HeartRateItem(
								healthInfo.getCheckTime(), 0,
								healthInfo.getValue(), 0, 0, 0,
								healthInfo.getId(), true);
						historyItems.add(temp);
					}
				}
				Collections.sort(historyItems);
			}
			if (null != healthSummartList && healthSummartList.size() > 0) {
				Logger.debug(LOG_TAG,
						"getHearRateSummaryInfo :" + healthSummartList.size());

				for (CloudUserHealthSummaryInfo healthInfo : healthSummartList) {
					HeartRateItem temp = new HeartRateItem(
							healthInfo.getCheckTime(), healthInfo.getEndTime(), 0,
							healthInfo.getMaxValue(), healthInfo.getMinValue(),
							healthInfo.getAverage(), healthInfo.getId(),
							false);
					historyItems.add(temp);
				}
				Collections.sort(historyItems);
			}
			Logger.debug(LOG_TAG, "mHistoryItemList :" + historyItems.size());
			// Assigned on the worker thread and read later by the UI-thread work posted after this
			// returns.
			this.historyItems = historyItems;

			int n = 0;
			// For YEAR, startCount advances by the days in each month, so slot i spans [prevTime,
			// startCount). The other periods use fixed slots of [startTime + step × i, startTime +
			// step × (i + 1)).
			long startCount = startTime;
			for (int i = 0; i < count; i++) {
				long endCount = endTime;
				if (type.equals(DashboardFragment.Period.YEAR)) {
					prevTime = startCount;
					startCount = startCount
							+ DateTimeUtil.getDaysInMonthAfter(currentItem, i)
							* 24 * 60 * 60 * 1000L;
				}

				// isLast marks only the first slot whose end passes endTime. n stops any later
				// slot from being marked.
				if (type.equals(DashboardFragment.Period.YEAR)) {
					if (n == 0
							&& startCount > endCount) {
						isLast = true;
						n = 1;
					} else {
						isLast = false;
					}
				} else {
					if (n == 0
							&& startTime + positionTime * (i + 1) > endCount) {
						isLast = true;
						n = 1;
					} else {
						isLast = false;
					}
				}

				// YEAR uses month names, MONTH the day of the month, WEEK the short weekday name
				// in the default locale, and DAY the slot index as an hour, e.g. 7 becomes
				// "07:00".
				if (type.equals(DashboardFragment.Period.YEAR)) {
					timeTag = getResources().getString(array[i]);
				} else if (type.equals(DashboardFragment.Period.MONTH)) {
					Date date = new Date(startTime + positionTime * i);
					SimpleDateFormat format = new SimpleDateFormat("d");
					timeTag = format.format(date);
				} else if (type.equals(DashboardFragment.Period.WEEK)) {
					Date date = new Date(startTime + positionTime * i);
					SimpleDateFormat format = new SimpleDateFormat("E");
					timeTag = format.format(date);
				} else {
					if (i < 10) {
						timeTag = "0" + String.valueOf(i) + ":00";
					} else {
						timeTag = String.valueOf(i) + ":00";
					}
				}

				// Slot values come from every info row in range, whatever its type, while only
				// heartbeat rows enter the list. Each scan stops at the first row past the slot
				// end, so it relies on the loaded rows being in ascending check-time order.
				if (null != healthInfoList && healthInfoList.size() > 0) {
					if (type.equals(DashboardFragment.Period.YEAR)) {
						for (CloudUserHealthInfo healthInfo : healthInfoList) {
							if (healthInfo.getCheckTime() <= endTime
									&& healthInfo.getCheckTime() <= startCount) {
								if (i == 0) {
									if (healthInfo.getCheckTime() >= prevTime
											&& healthInfo.getCheckTime() < startCount) {
										detaileInfoHealthList.add(healthInfo);
									}
								} else {
									if (healthInfo.getCheckTime() >= prevTime
											&& healthInfo.getCheckTime() < startCount) {
										detaileInfoHealthList.add(healthInfo);
									}
								}
							} else {
								break;
							}
						}
					} else {
						for (CloudUserHealthInfo healthInfo : healthInfoList) {
							if (healthInfo.getCheckTime() <= endTime
									&& healthInfo.getCheckTime() <= startTime
											+ positionTime * (i + 1)) {
								if (healthInfo.getCheckTime() >= startTime
										+ positionTime * i
										&& healthInfo.getCheckTime() < startTime
												+ positionTime * (i + 1)) {
									detaileInfoHealthList.add(healthInfo);
								}
							} else {
								break;
							}
						}
					}
				}

				// Values of 0 or less are skipped. On ties the first row wins. A slot with no
				// positive value gets min 0 instead of the 999 start value.
				if (null != detaileInfoHealthList
						&& detaileInfoHealthList.size() > 0) {
					int tempMax = 0;
					int tempMin = 999;
					long tempMaxTime = 0;
					long tempMinTime = 0;

					for (CloudUserHealthInfo healthInfo : detaileInfoHealthList) {
						int heartValue = healthInfo.getValue();
						if (heartValue <= 0) continue;
						if (tempMax < heartValue) {
							tempMax = heartValue;
							tempMaxTime = healthInfo.getCheckTime();
						}
						if (tempMin > heartValue) {
							tempMin = heartValue;
							tempMinTime = healthInfo.getCheckTime();
						}
					}

					if (tempMin == 999) {
						tempMin = 0;
					}

					max = tempMax;
					maxTime = tempMaxTime;
					min = tempMin;
					minTime = tempMinTime;

					if (type.equals(DashboardFragment.Period.WEEK)) {
						seriesList.add(new SportSummary.SummaryRecord(max, min, maxTime,
								minTime, timeTag, isLast));
					} else if (type.equals(DashboardFragment.Period.YEAR)) {
						seriesList.add(new SportSummary.SummaryRecord(max, min, maxTime,
								minTime, timeTag, isLast));
					} else if (type.equals(DashboardFragment.Period.DAY)) {
						seriesList.add(new SportSummary.SummaryRecord(max, min, maxTime,
								minTime, timeTag, isLast));
					} else {
						seriesList.add(new SportSummary.SummaryRecord(max, min, maxTime,
								minTime, timeTag, isLast));
					}
					Logger.debug(LOG_TAG, "max = " + max);
					Logger.debug(LOG_TAG, "min = " + min);
					Logger.debug(LOG_TAG, "maxTime = "
							+ DateTimeUtil.formatFileTimestamp(maxTime));
					Logger.debug(LOG_TAG, "minTime = "
							+ DateTimeUtil.formatFileTimestamp(minTime));
					Logger.debug(LOG_TAG, "timeTag = " + timeTag);
				} else {
					// A slot with no readings still gets a zero record with its label, so the
					// chart always has count entries.
					max = 0;
					maxTime = 0;
					min = 0;
					minTime = 0;
					if (type.equals(DashboardFragment.Period.WEEK)) {
						seriesList.add(new SportSummary.SummaryRecord(max, min, maxTime,
								minTime, timeTag, isLast));
					} else if (type.equals(DashboardFragment.Period.YEAR)) {
						seriesList.add(new SportSummary.SummaryRecord(max, min, maxTime,
								minTime, timeTag, isLast));
					} else if (type.equals(DashboardFragment.Period.DAY)) {
						seriesList.add(new SportSummary.SummaryRecord(max, min, maxTime,
								minTime, timeTag, isLast));
					} else {
						seriesList.add(new SportSummary.SummaryRecord(max, min, maxTime,
								minTime, timeTag, isLast));
					}
					Logger.debug(LOG_TAG, "0,0,0,0,timeTag = " + timeTag);
				}

				// Cleared so each slot only looks at its own rows.
				detaileInfoHealthList.clear();
			}
		}
		return seriesList;
	}

	/**
	 * Runs on the UI thread. It combines chart slots where both kind and level are positive with
	 * summary items (value 0, max and min positive); single readings count only through the slots.
	 * With a slot (120, 60) and a summary of 140/55 the labels read 140 and 55.
	 */
	public void updateMinMaxValues() throws SportSummary.SportDataException {
		int min = 999;
		int max = 0;
		int hearRateValue = 0;
		int maxHearRateValue = 0;
		int minHearRateValue = 0;
		if (null != chartSeries && chartSeries.size() > 0) {
			for (SportSummary.SummaryRecord record : chartSeries) {
				if (record.kind > 0 && record.level > 0) {
					int tempMax = record.kind;
					int tempMin = record.level;

					if (tempMax > max) {
						max = tempMax;
					}
					if (tempMin < min) {
						min = tempMin;
					}
				}
			}
		}
		if (null != historyItems && historyItems.size() > 0) {
			for (HeartRateItem hearRateDataItem : historyItems) {
				Logger.debug(LOG_TAG, "hearRateDataItem.value :"
						+ hearRateDataItem.value);
				Logger.debug(LOG_TAG, "hearRateDataItem.maxValue :"
						+ hearRateDataItem.maxValue);
				Logger.debug(LOG_TAG, "hearRateDataItem.minValue :"
						+ hearRateDataItem.minValue);
				if (hearRateDataItem.value >= 0 && hearRateDataItem.maxValue >= 0
						&& hearRateDataItem.minValue >= 0) {
					hearRateValue = hearRateDataItem.value;
					maxHearRateValue = hearRateDataItem.maxValue;
					minHearRateValue = hearRateDataItem.minValue;

					if (hearRateValue == 0 && maxHearRateValue > 0
							&& minHearRateValue > 0) {
						if (maxHearRateValue > max) {
							max = maxHearRateValue;
						}
						if (minHearRateValue < min) {
							min = minHearRateValue;
						}
					} else {
						continue;
					}
				}
			}
		}
		// 999 means no value was found, and it is shown as 0.
		if (min != 999) {
			minBpmText.setText(String.valueOf(min));
		} else {
			minBpmText.setText(String.valueOf(0));
		}
		maxBpmText.setText(String.valueOf(max));
	}

	/**
	 * Changing the period resets the index to 0, so when setTimeTag also switches the period, the
	 * index it set is replaced by 0.
	 */
	private void onTimeTagTypeClick(DashboardFragment.Period type) {
		Logger.debug(LOG_TAG, "onTimeTagTypeClick ");

		if (timeTagType != type) {
			currentItem = 0;
			timeTagType = type;
		}
		updateView();
	}

	/**
	 * Refreshes only when the period name or the index differs from the current ones.
	 * Period.valueOf throws IllegalArgumentException for an unknown name and never returns null.
	 */
	public void setTimeTag(String periodName, int currentItem) {
		boolean forceRefresh = false;
		if (timeTagType.name().equals(periodName)
				&& this.currentItem == currentItem) {
			forceRefresh = false;
		} else {
			forceRefresh = true;
		}
		DashboardFragment.Period type = DashboardFragment.Period.valueOf(periodName);
		if (forceRefresh && type != null) {
			this.currentItem = currentItem;
			onTimeTagTypeClick(type);
		}
	}

	/**
	 * Watches the heart-rate content URI and every URI below it (notifyForDescendants is true).
	 */
	private void registerObserver() {
		getActivity().getContentResolver().registerContentObserver(
				CloudContract.HeartRateColumns.contentUri, true,
				dataObserver);
	}

	private void unregisterObserver() {
		getActivity().getContentResolver().unregisterContentObserver(dataObserver);
	}

	// Coalesces provider changes so the view refreshes at most once per second.
	private class ProviderChangeObserver extends ContentObserver {

		/**
		 * The Handler is bound to the thread that creates the fragment, and onChange is delivered
		 * there.
		 */
		public ProviderChangeObserver() {
			super(new Handler());
		}

		/**
		 * elapsedRealtime of the last refresh this observer ran, and 0 before the first.
		 */
		long lastChangeTime = 0;
		private Object changeLock = new Object();

		@Override
		public void onChange(boolean selfChange) {
			synchronized (changeLock) {
				// Waits out the rest of the one-second window. If the last refresh was 300 ms ago
				// the task is scheduled in 700 ms, and after more than 1000 ms it runs at once.
				long t = Math.abs(SystemClock.elapsedRealtime() - lastChangeTime);
				long delay = t > 1000 ? 0 : 1000 - t;
				if (null == executor) {
					executor = ExecutorHolder.getScheduledExecutor();
				}
				executor.schedule(delayedRefresh, delay, TimeUnit.MILLISECONDS);
			}
		}

		private ScheduledExecutorService executor;

		/**
		 * Each change schedules its own task, but a task refreshes only when more than 1000 ms
		 * have passed since the last refresh, so a burst of changes gives few refreshes. It runs
		 * on the executor thread and only starts the update thread.
		 */
		private Runnable delayedRefresh = new Runnable() {

			@Override
			public void run() {
				synchronized (changeLock) {
					long now = SystemClock.elapsedRealtime();
					if (Math.abs(now - lastChangeTime) > 1000) {
						if (null != sportSummary) {
							// Resets SportSummary's sums before reloading.
							sportSummary.resetSums();
						}
						updateView();
						lastChangeTime = SystemClock.elapsedRealtime();
					}
				}
			}
		};

	}

	/**
	 * One list entry: a single reading (value set, endTime and max/min/avg 0) or a summary (value
	 * 0, with range and max/min/avg). compareTo casts its argument, so comparing with any other
	 * type throws ClassCastException.
	 */
	private class HeartRateItem implements Comparable {
		long timestamp;
		long endTime;
		int value;
		int maxValue;
		int minValue;
		int avgValue;
		long id;
		boolean isSingle;

		/**
		 * Compares the timestamps in reverse order: with a at 5 and b at 9, a.compareTo(b) is
		 * positive, so b sorts first.
		 */
		@Override
		public int compareTo(Object another) {
			return compareTimestamp((HeartRateItem) another);
		}

		HeartRateItem(long time, long endTime, int value, int maxValue,
				int minValue, int avgValue, long id, boolean isSingle) {
			this.timestamp = time;
			this.endTime = endTime;
			this.value = value;
			this.maxValue = maxValue;
			this.minValue = minValue;
			this.avgValue = avgValue;
			this.id = id;
			this.isSingle = isSingle;
		}

		// newest first
		public int compareTimestamp(HeartRateItem data) {
			return Long.compare(data.timestamp, this.timestamp);
		}
	}

	/**
	 * Handles messages sent through the handler given to the chart and the adapters, plus the
	 * Runnables posted by the update thread.
	 */
	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Enters multi-choice by rebuilding the adapter in selection mode, then restores the
			// saved list position.
			case 1088: {
				multiChoice = true;
				heartRateAdapter = new HeartHistoryAdapter(handler, getActivity(),
						historyList, multiChoice);
				listView.setAdapter(heartRateAdapter);
				// After the new adapter has taken the pressed row into the selection, so the
				// count shows it.
				updateActionBar(multiChoice);
				if (listPosition >= 0 && listPosition < historyList.size()) {
					listView.setSelection(listPosition);
				}
			}
				break;
			// Refreshes the count and the delete button's state while in multi-choice.
			case 1089: {
				updateActionBar(true);
			}
				break;

			// A chart touch: brings the chart panel forward and moves the list to the title for
			// the touched time. KEY_TOUCH_POSITION reads as 0 when it is missing.
			case 1090:

				setPageState(true);

				Logger.debug(LOG_TAG, "---mHeartRateList :---"
						+ historyList.size());
				if (msg.getData() != null) {
					int position = msg.getData().getInt("KEY_TOUCH_POSITION");
					Logger.debug(LOG_TAG, "---mTimeTag :---"
							+ timeTagType.toString());
					long time = timeTagType.getTimeAt(currentItem, position);
					if (historyList != null && historyList.size() > 0) {
						int listCount = historyList.size();
						int i = listCount - 1;
						long lastTitle = 0;
						// Scans titles from the oldest (bottom) up and selects the first one whose
						// start is at or after the touched time and above the previous title. With
						// titles 12:00, 10:00, 9:00 and a touch at 9:30, it skips 9:00 and selects
						// 10:00. A time after every title selects nothing.
						for (; i >= 0; i--) {
							if (((Long) historyList.get(i)
									.get("KEY_DATE_TITLE")) != 0) {
								if ((time > lastTitle)
										&& (time <= (Long) historyList
												.get(i)
												.get(
														"KEY_DATE_TITLE"))) {
									Log.d(LOG_TAG, "touchTime:" + time);
									Log.d(LOG_TAG,
											"touchTime:"
													+ DateTimeUtil.formatFileTimestamp(time));
									Log.d(LOG_TAG,
											"title:"
													+ (Long) historyList
															.get(i)
															.get(
																	"KEY_DATE_TITLE"));
									Log.d(
											LOG_TAG,
											"title:"
													+ DateTimeUtil.formatFileTimestamp((Long) historyList
															.get(i).get(
																	"KEY_DATE_TITLE")));
									Logger.debug(LOG_TAG,
											"---title position :---" + i);
									listView.setSelection(i);
									listPosition = i;
									break;
								} else {
									lastTitle = (Long) historyList.get(i)
											.get("KEY_DATE_TITLE");
								}
							}
						}
					}
				}
				break;
			default:
				Log.w(LOG_TAG, "unknown MainHandler msg " + msg.what);
				break;
			}
		}
	}
}
