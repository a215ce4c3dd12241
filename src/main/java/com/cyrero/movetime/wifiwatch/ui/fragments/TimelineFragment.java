/*
 * Shows the current user's activity, sleep, heart-rate and achievement records as a scrollable
 * timeline read from content-provider tables, querying on background threads and drawing only on
 * the main thread. updateRunnable, the date-picker thread and refreshRunnable each refill the
 * shared items list while holding its lock, then post a message code to TimelineMessageHandler,
 * which rebuilds the RecentTimeLineLayout child of the scroll view from the first 20 items. Scroll
 * events, debounced by a timer, lead to loadItems, which adds up to ten more views per page and,
 * at the list's edge, pulls further records with queryTimestamp and loadRecentData. loadRecentData
 * merges consecutive heart-rate rows into one item and trims activities against sleep periods.
 * Pull-to-refresh broadcasts a sync request and reloads when the sync-complete broadcast arrives;
 * setShown must be called before updateView does any work.
 */
package com.cyrero.movetime.wifiwatch.ui.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.ExecutorHolder;
import com.cyrero.movetime.wifiwatch.common.LogUtil;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.Achievements;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.MetricType;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.CloudWorkoutData;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.LoadingDialog;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.RecentItemLayout.DataItem;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.RecentScrollView;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.RecentTimeLineLayout;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.pullRefreshLayout.PullRefreshLayout;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.pullRefreshLayout.RefreshListener;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NumberUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.smartings.util.TextUtil;
import com.android.datetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TimelineFragment extends Fragment implements RefreshableFragment, FragmentCallback {
    private static final String TAG = "Move/" + TimelineFragment.class.getSimpleName() + "Tag";

    /**
     * Bound to the main looper in onCreateView; the background runnables send it the MSG_ codes
     * below so that all view changes run on the UI thread.
     */
    private Handler messageHandler;

    /**
     * Shared between worker threads and the main thread; every bulk change is made inside
     * synchronized (items). After each sort, loadMoreItems treats index 0 as the newest item and
     * the last index as the oldest. The list is created in initViews, so it is null until the view
     * exists.
     */
    private ArrayList<DataItem> items;

    /**
     * Holds the last date picked and seeds the picker's initial selection; it is set to midnight
     * of the chosen day.
     */
    private Calendar pickerCalendar;
    /**
     * Captured once in initViews and used as the latest date the picker accepts, so "today" means
     * the day the view was created.
     */
    private Calendar todayCalendar;
    private TextView dayTagText;

    private LinearLayout goDayTagLayout;

    private View rootView;

    private RecentScrollView timelineView;

    private LoadingDialog loadingDialog;
    private Handler delayHandler;
    private final long rangeDays = 7;
    /**
     * Seven days back from construction time: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before
     * System.currentTimeMillis().
     */
    private long weekAgoMillis = System.currentTimeMillis() - rangeDays * 24 * 60 * 60 * 1000;


    /**
     * Gates both updateView and the loading dialog; set by setShown and cleared by hide and clearView.
     */
    private boolean shown = false;
    /**
     * true if no more records are left to load at the top of the list
     */
    private boolean reachedEnd = false;
    /**
     * Upper time limit for pages loaded in the newer direction. It is set to now whenever the list
     * is rebuilt from the latest data, and to one day (86,400,000 ms) before the picked day's
     * getNextDayMillis value after a date pick.
     */
    private long boundaryTime;
    /**
     * Day label shown at the top after a date pick. It is cleared in onStop, and while it is
     * non-empty a pull-to-refresh does not start a sync.
     */
    private String topText;
    private DataRefreshReceiver dataReceiver;
    /**
     * Mirrors onHiddenChanged; the sync-complete receiver ignores broadcasts while this is true.
     */
    private boolean hidden;
    private PullRefreshLayout refreshLayout;
    /**
     * Polls the Bluetooth state during a pull-to-refresh. It is cancelled by MSG_REFRESH_VIEW, by
     * a new refresh, or in onDestroyView.
     */
    private Timer refreshTimer;
    /**
     * True from the sync broadcast sent in onRefresh until the refresh ends; the receiver reloads
     * only while it is set.
     */
    private boolean refreshing;

    public TimelineFragment() {
        Logger.debug(TAG, "instance()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null.
     * This will be called between onCreate(Bundle) and onViewStateRestored(Bundle).
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreateView:   " + savedInstanceState);

        // Inflated without a parent; the fragment framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.timeline, null);
        // The handler must exist before initViews and any updateView call, because updateRunnable
        // posts to it from a worker thread.
        messageHandler = new TimelineMessageHandler(Looper.getMainLooper());
        initViews();
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        // The mode value is passed to PullRefreshLayout unchanged.
        refreshLayout.setMode(1);
        refreshLayout.setOnRefreshListener(refreshListener);
        // Only the sync-complete action is listened for. The receiver is registered here, once per
        // created view, and is unregistered in onDestroyView.
        IntentFilter filter = new IntentFilter(IntentActions.SYNC_DATA_COMPLETE_ACTION);
        dataReceiver = new DataRefreshReceiver();
        ReceiverUtil.registerAppReceiver(getActivity(), dataReceiver, filter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.verbose(TAG, "onResume " + WifiWatchApp.isReady() + ",topText:" + topText);
        // When the app-ready flag is false, the timeline reloads. When it is true, the flag is
        // consumed by setting it back to false and this resume skips the reload, so the next
        // resume reloads.
        if(!WifiWatchApp.isReady()) {
            updateView();
        } else {
            WifiWatchApp.setReady(false);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Clearing the picked-date label makes the top label fall back to "today" and allows
        // pull-to-refresh to sync again.
        topText = "";
    }

    /**
     * Called when the view previously created by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after {@link #onStop()} and before {@link #onDestroy()}.  It is called
     * <em>regardless</em> of whether {@link #onCreateView} returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        // The refresh poll is stopped before the view goes away so its task no longer posts
        // stopRefreshing calls to a torn-down layout.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // This pairs with the ReceiverUtil.registerAppReceiver call in onCreateView.
        getActivity().unregisterReceiver(dataReceiver);
        super.onDestroyView();
    }

    /**
     * Called when the fragment is no longer in use.  This is called
     * after {@link #onStop()} and before {@link #onDetach()}.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A non-empty value replaces "today" in the top label while the list sits at its newest end,
     * and it blocks pull-to-refresh syncing.
     */
    public void setTopText(String topText) {
        this.topText = topText;
    }

    private void initViews() {
        final long timestamp = System.currentTimeMillis();

        // Created with the no-argument constructor, so it uses the looper of the calling thread.
        // initViews runs from onCreateView on the main thread, so runnables posted here run on the
        // UI thread.
        delayHandler = new Handler();

        dayTagText = (TextView) rootView.findViewById(R.id.day_tag_text_view);
        // A fresh empty list per created view; any earlier items are not carried over.
        items = new ArrayList<>();
        timelineView = (RecentScrollView) rootView.findViewById(R.id.list_item_view);

        this.pickerCalendar = Calendar.getInstance();
        this.todayCalendar = Calendar.getInstance();

        goDayTagLayout = (LinearLayout) rootView.findViewById(R.id.go_day_tag_layout);

        // Tapping the day tag opens the date picker, which replaces the list with records up to
        // the chosen day.
        goDayTagLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    /**
     * The reference is dropped even when the dialog was not showing, so the next showLoading
     * creates a new dialog for the current activity.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Returns quietly when detached. The dialog is created lazily, but it is only shown while the
     * tab is marked shown, so a hidden tab never pops it up.
     */
    private void showLoading() {
        if (getActivity() == null) {
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(getActivity());
        }
        if (shown && !loadingDialog.isShowing())
            loadingDialog.show();
    }

    /**
     * Prevents overlapping full reloads. updateView sets it before queuing updateRunnable, and the
     * runnable clears it when it finishes or catches a NullPointerException.
     */
    private boolean loading = false;


    @Override
    public void updateView() {
        Logger.info(TAG, "updateView isLoading =" + loading + " mShow=" + shown);
        if (loading || !shown) {
            return;
        }
        loading = true;
        CloudRequest.loadUserId(null, false);
        if (isAdded()) {
            // When the fragment is attached, the load runs at once on the cached pool. Otherwise
            // it is delayed 500 ms on the scheduled pool, giving the fragment time to attach,
            // because the queries need getActivity().
            ExecutorHolder.getCachedExecutor().execute(updateRunnable);
        } else {
            ExecutorHolder.getScheduledExecutor().schedule(updateRunnable, 500, TimeUnit.MILLISECONDS);
        }


    }


    /**
     * Full reload to the newest data: it asks the main thread for the loading dialog, finds the
     * start time of the 20th newest record before now, replaces items with every record in [that
     * time, now), sorts them, and posts MSG_UPATE_VIEW. With 35 records, the range begins at the
     * 20th newest one.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                messageHandler.sendEmptyMessage(MSG_SHOW_LOADING);//打开进度条
                long recentEndTime = System.currentTimeMillis();
                // 加载当前时间点之前20条数据
                long recentStartTime = queryTimestamp(recentEndTime, 20, 1);
                if (items == null) {
                    return;
                }
                // The lock keeps the main thread's subList reads from seeing a half-filled list.
                synchronized (items) {
                    clearItems();
                    items.addAll(loadRecentData(recentStartTime, recentEndTime));
                    Collections.sort(items);
                }
                messageHandler.sendEmptyMessage(MSG_UPATE_VIEW);

                loading = false;
            } catch (NullPointerException e) {
                Logger.error(TAG, "updateViewRunnable " + e.toString(), e);
                loading = false;
            }
        }
    };


    /**
     * Message codes handled by TimelineMessageHandler: a rebuild after a full reload, a fetch at
     * the top, a rebuild after a date pick, showing the loading dialog, and a rebuild after a pull
     * refresh.
     */
    private static final int MSG_UPATE_VIEW = 0x01;
    private static final int MSG_FETCH_TOP_DATA = 0x02;
    private static final int MSG_PICK_DATE = 0x03;
    private static final int MSG_SHOW_LOADING = 0x04;
    private static final int MSG_REFRESH_VIEW = 0x05;


    /**
     * Returns a start_time to use as one end of a page range. Direction 0 reads up to limit
     * records at or after from in ascending order, and the last row read is the newest of them.
     * Any other direction reads up to limit records before from in descending order, and the last
     * row is the oldest. For example, direction 1 with limit 20 and 35 older records gives the
     * 20th newest start_time. The result is 0 when the cursor is null or has no rows.
     */
    private long queryTimestamp(long from, int limit, int direction) {
        String selection;
        String[] selectionArgs;
        String[] projection;
        String sortOrder;
        if (direction == 0) {
            selection = "(usr_id = ? and " +
                    "start_time >= ?)";
            selectionArgs = new String[]{String.valueOf(CloudRequest.getUserId()), String.valueOf(from)};
            projection = new String[]{"start_time"};
            // The row cap is carried in the sort-order string, after the ORDER BY column.
            sortOrder =
                    "start_time" + " ASC " +
                            " LIMIT " + String.valueOf(limit);
        } else {
            selection = "(usr_id = ? and " +
                    "start_time < ?)";
            selectionArgs = new String[]{String.valueOf(CloudRequest.getUserId()), String.valueOf(from)};
            projection = new String[]{"start_time"};
            sortOrder =
                    "start_time" + " DESC " +
                            " LIMIT " + String.valueOf(limit);
        }
        Cursor cursor = getActivity().getContentResolver().query(
                CloudContract.RecentNewExtColumns.contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );

        long timeStamp = 0;
        if (cursor == null) {
            Logger.info(TAG, "getTimestamp cursor is null ");
            return 0;
        }

        try {
            // moveToLast picks the farthest row in the query's order: the newest for ascending
            // order, the oldest for descending order.
            if (cursor.moveToLast()) {
                timeStamp = cursor.getLong(0);
            }
            Logger.verbose(TAG, "getTimestamp  1: " + timeStamp);
            // countItemsFrom reads limit + 1 rows. If both counts match, no more than limit newer
            // records exist, so the top end is reached. With limit 10, seven newer records give 7
            // and 7, so the end is reached. Fifteen records give 10 and 11, so it is not.
            if (direction == 0 && cursor.getCount() == countItemsFrom(from, limit)) {//load top

                reachedEnd = true;
            }
            // When fewer than limit older records remain, the earliest heart-rate or achievement
            // time replaces the result if it is positive and earlier. The next range then reaches
            // back over those entries. If the activity table returned no rows, timeStamp is 0 and
            // stays 0.
            if (1 == direction && cursor.getCount() < limit) {
                long heartRateMinStamp = getHeartRateTimestamp();
                long achieveMinStamp = getAchieveTimestamp();
                if (heartRateMinStamp > 0 && heartRateMinStamp < timeStamp) {
                    timeStamp = heartRateMinStamp;
                }

                if (achieveMinStamp > 0 && achieveMinStamp < timeStamp) {
                    timeStamp = achieveMinStamp;
                }

            }

        } finally {
            cursor.close();
        }
        // A start_time in the future is clamped to now. In the newer direction, nothing can lie
        // beyond now, so the end is marked reached.
        if (timeStamp > System.currentTimeMillis()) {
            timeStamp = System.currentTimeMillis();
            if (0 == direction) {
                reachedEnd = true;
            }
        }
        Logger.verbose(TAG, "getTimestamp  : " + timeStamp);

        Logger.verbose(TAG, "getTimestamp 2 : " + timeStamp);

        return timeStamp;
    }

    /**
     * Counts at most limit + 1 records starting at from, which lets queryTimestamp tell "exactly
     * limit left" from "more than limit left". It returns 0 when the cursor is null.
     */
    private int countItemsFrom(long from, int limit) {
        String selection = "(usr_id = ? and " +
                "start_time >= ?)";
        String[] selectionArgs = new String[]{String.valueOf(CloudRequest.getUserId()), String.valueOf(from)};
        String[] projection = new String[]{"start_time"};
        String sortOrder =
                "start_time" + " ASC " +
                        " LIMIT " + String.valueOf(limit + 1);//查询limit+1项
        Cursor cursor = getResolver().query(
                CloudContract.RecentNewExtColumns.contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );


        if (cursor == null) {
            Logger.info(TAG, "getUpCount cursor is null ");
            return 0;
        }

        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Sorting descending and moving to the last row yields the user's earliest check_time. It
     * returns 0 when there are no rows or when the query throws, and queryTimestamp reads 0 as "no
     * heart-rate data".
     */
    private long getHeartRateTimestamp() {
        String selection;
        long timeStamp = 0;
        Cursor cursor = null;
        try {
            selection = "(usr_id = ?)";
            cursor = getResolver().query(CloudContract.HeartRateColumns.contentUri
                    , null, selection, new String[]{String.valueOf(CloudRequest.getUserId())}, "check_time" + " DESC ");
            if (cursor != null && cursor.moveToLast()) {
                timeStamp = cursor.getLong(cursor.getColumnIndex("check_time"));
                Logger.info(TAG, "getHeartRateTimeStamp_timeStamp: " + timeStamp);
            } else {
                timeStamp = 0;
            }

        } catch (Exception e) {
            Logger.error(TAG, "getHeartRateTimeStamp error! " + e);
            timeStamp = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return timeStamp;
    }

    /**
     * Same approach for achievements: the earliest update_time for the user, or 0 when there is
     * none or the query fails. This table filters on a user_id column, not usr_id.
     */
    private long getAchieveTimestamp() {
        String selection;
        long timeStamp = 0;
        Cursor cursor = null;
        try {
            selection = "(user_id = ?)";
            cursor = getResolver().query(CloudContract.AchievementDataColumns.contentUri
                    , null, selection, new String[]{String.valueOf(CloudRequest.getUserId())}, "update_time" + " DESC ");
            if (cursor != null && cursor.moveToLast()) {
                timeStamp = cursor.getLong(cursor.getColumnIndex("update_time"));
            } else {
                timeStamp = 0;
            }

        } catch (Exception e) {
            Logger.error(TAG, "getAchieveTimeStamp error! " + e);
            timeStamp = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return timeStamp;
    }


    /**
     * Reads the user's records with start_time in [startTimePoint, endTimePoint) and turns them
     * into DataItems, walking rows in the provider's default order. Label slots hold per-type
     * meanings: slot 0 is the name, slot 3 is the color int as a string, and slot 9 is the xinfo3
     * text. Sleep items put awake, light and deep counts in slots 1, 6 and 7. Activities put
     * calories in slot 2, distance in 6, steps in 7, duration in 8 and a heart-rate range in 4.
     * The list is sorted before it is returned.
     */
    public List<DataItem> loadRecentData(long startTimePoint, long endTimePoint) {
        Logger.debug(TAG, "loadRecentData from " + DateTimeUtil.formatLogTimestamp(startTimePoint) + " To " + DateTimeUtil.formatLogTimestamp(endTimePoint));

        List<DataItem> dataItems = new ArrayList<>();
        String startString = String.valueOf(startTimePoint);
        String endString = String.valueOf(endTimePoint);
        String[] whereArgs = new String[]{startString, endString};

        Cursor cursor = null;
        try {
            ContentResolver resolver = getResolver();
            // The user id is concatenated into the selection, while both time bounds are bound as
            // arguments.
            String selection = "(" + "usr_id" + "="
                    + CloudRequest.getUserId()
                    + " AND " + "start_time" + ">=? AND "
                    + "start_time" + "<?)";
            cursor = resolver.query(CloudContract.RecentNewColumns.contentUri, null, selection,
                    whereArgs, null);

            if (null == cursor) {
                return dataItems;
            }
            Logger.verbose(TAG, "cursor.getCount(): " + cursor.getCount());
            if (cursor.moveToFirst()) {
                WatchSettings watchSettings = WatchSettings.getInstance(getActivity());

                // Heart-rate accumulator carried across rows: one item is open while isHeartStart
                // is true, and its min, max, sum and count grow with each merged reading.
                DataItem heartRateItem = null;//心率记录项
                int heartRateMax = 0;//心率最大
                int heartRateMin = 0;//心率最小
                int heartRateSum = 0;//心率总和
                int heartRateCount = 0;//心率一共有多少条数据

                // Range of the most recent non-sleep activity, used to cut a preceding sleep item
                // that overlaps the next sleep record.
                long runStartTime = 0;
                long runEndTime = 0;

                // Range of the most recent sleep record; later activities inside it are dropped or
                // clipped.
                long sleepStartTime = 0;
                long sleepEndTime = 0;

                boolean isHeartStart = false;
                do {
                    //the time when the data was started
                    long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));

                    //the time when the data was ended
                    long endTime = cursor.getLong(cursor.getColumnIndex("time_end"));

                    String actionName = cursor.getString(cursor.getColumnIndex("action"));

                    int durations = cursor.getInt(cursor.getColumnIndex("durations"));

                    float distance = cursor.getFloat(cursor.getColumnIndex("distance"));

                    int steps = cursor.getInt(cursor.getColumnIndex("steps"));

                    int calores = cursor.getInt(cursor.getColumnIndex("Calories"));

                    int value = cursor.getInt(cursor.getColumnIndex("value"));

                    int valueMin = cursor.getInt(cursor.getColumnIndex("value_min"));

                    int valueMax = cursor.getInt(cursor.getColumnIndex("value_max"));

                    int sleepAwake = cursor.getInt(cursor.getColumnIndex("sleep_awake"));

                    int sleepLight = cursor.getInt(cursor.getColumnIndex("sleep_light"));

                    int sleepHeavy = cursor.getInt(cursor.getColumnIndex("sleep_deep"));

                    String actionOtherinfo = cursor.getString(cursor.getColumnIndex("xinfo3"));

                    long actionSubtype = cursor.getLong(cursor.getColumnIndex("xinfo1"));
                    // Boxed so that its toString gives the decimal color value stored in label
                    // slot 3.
                    Integer backgroundColor = 0;
                    String valueText = "";
                    Logger.verbose(TAG, "Action_name: " + actionName);
                    Logger.verbose(TAG, "isHeartStart: " + isHeartStart);
                    if ("WORKOUT".equals(actionName)) {
                        // without other info the workout type comes from the subtype
                        if (TextUtils.isEmpty(actionOtherinfo) || "".equals(actionOtherinfo) || " ".equals(actionOtherinfo)) {
                            if (actionSubtype == 1) {
                                actionOtherinfo = "WALK";
                            }
                            if (actionSubtype == 0) {
                                actionOtherinfo = "RUN";
                            }
                        }
                    }

                    // close or extend the heart rate record that is being collected
                    String heartLabel = "";
                    int labelResId = 0;
                    // This block is entered for heart_rate rows and for any row while no run is
                    // open. A non-heart row with no open run passes through without effect.
                    if ("heart_rate".equals(actionName) || !isHeartStart) {
                        if ("heart_rate".equals(actionName) && isHeartStart && heartRateItem != null) {//心率
                            boolean isSameDay = DateTimeUtil.isSameDay(startTime, heartRateItem.timeStamp);
                            // A reading extends the open run when it falls on the same day and
                            // less than 3,600,000 ms (one hour) after the run's current end. For
                            // example, if the run ends at 10:00, a reading at 10:40 (2,400,000 ms
                            // later) extends it. A reading at 11:05 (3,900,000 ms) closes the run,
                            // and the same row then starts a new run below.
                            if (isSameDay && startTime - heartRateItem.timeEnd < 3600000) {
                                heartRateItem.timeEnd = startTime;
                                // Zero serves as "not set yet", so the first merged reading always
                                // becomes the minimum.
                                if (heartRateMin == 0) {
                                    heartRateMin = value;
                                } else if (heartRateMin >= value) {
                                    heartRateMin = value;
                                }
                                if (heartRateMax <= value) {
                                    heartRateMax = value;
                                }

                                heartRateSum += value;
                                heartRateCount++;
                                // The last row has no follower to close the run, so the run is
                                // finished and added here.
                                if (cursor.isLast()) {
                                    int nameResId = MetricType.HEALTH_RATE.getNameResId();
                                    String heartRateLabel = nameResId != 0 ? getString(nameResId) : "";
                                    Integer heartColor = Color.argb(255, 255, 44, 108);
                                    // Integer division: readings 70, 80 and 95 give 245 / 3 = 81.
                                    int heartAvg = heartRateSum / heartRateCount;
                                    heartRateItem.setLabel(0, heartRateLabel);
                                    heartRateItem.setLabel(1, Integer.toString(heartRateMin));
                                    heartRateItem.setLabel(2, Integer.toString(heartAvg));
                                    heartRateItem.setLabel(3, heartColor.toString());
                                    heartRateItem.setLabel(6, Integer.toString(heartRateMax));
                                    heartRateItem.setLabel(7, "");
                                    heartRateItem.setLabel(8, "");
                                    heartRateItem.setLabel(9, actionOtherinfo);
                                    dataItems.add(heartRateItem);
                                    heartRateMin = 0;
                                    heartRateMax = 0;
                                    heartRateSum = 0;
                                    isHeartStart = false;
                                    heartRateCount = 0;
                                }
                                // A merged reading adds no item of its own.
                                continue;
                            }
                            // The gap or day change ended the run. It is finalised with the same
                            // slot layout as above, its counters are reset, and the current row
                            // continues to the type branches.
                            labelResId = MetricType.HEALTH_RATE.getNameResId();
                            heartLabel = labelResId != 0 ? getString(labelResId) : "";
                            backgroundColor = Color.argb(255, 255, 44, 108);
                            int heartAvg = heartRateSum / heartRateCount;
                            heartRateItem.setLabel(0, heartLabel);
                            heartRateItem.setLabel(1, Integer.toString(heartRateMin));
                            heartRateItem.setLabel(2, Integer.toString(heartAvg));
                            heartRateItem.setLabel(3, backgroundColor.toString());
                            heartRateItem.setLabel(6, Integer.toString(heartRateMax));
                            heartRateItem.setLabel(7, "");
                            heartRateItem.setLabel(8, "");
                            heartRateItem.setLabel(9, actionOtherinfo);
                            dataItems.add(heartRateItem);
                            heartRateMin = 0;
                            heartRateMax = 0;
                            heartRateSum = 0;
                            isHeartStart = false;
                            heartRateCount = 0;
                        }
                    } else if (heartRateItem != null) {
                        labelResId = MetricType.HEALTH_RATE.getNameResId();
                        heartLabel = labelResId != 0 ? getString(labelResId) : "";
                        backgroundColor = Color.argb(255, 255, 44, 108);
                        int heartAvg = heartRateSum / heartRateCount;
                        heartRateItem.setLabel(0, heartLabel);
                        heartRateItem.setLabel(1, Integer.toString(heartRateMin));
                        heartRateItem.setLabel(2, Integer.toString(heartAvg));
                        heartRateItem.setLabel(3, backgroundColor.toString());
                        heartRateItem.setLabel(6, Integer.toString(heartRateMax));
                        heartRateItem.setLabel(7, "");
                        heartRateItem.setLabel(8, "");
                        heartRateItem.setLabel(9, actionOtherinfo);
                        dataItems.add(heartRateItem);
                        heartRateMin = 0;
                        heartRateMax = 0;
                        heartRateSum = 0;
                        isHeartStart = false;
                        heartRateCount = 0;
                    }

                    DataItem timelineDataItem = null;
                    String labelText = "";
                    String summaryText = "";
                    String detailText = "";
                    String durationText = "";

                    // Sleep items span the record's own time range. Slot 8 gets light plus deep,
                    // so a record with light 120 and deep 90 shows 210.
                    if ("SLEEP".equals(actionName)) {
                        timelineDataItem = DataItem.obtain().setTimeRange(startTime, endTime);

                        labelText = Integer.toString(sleepAwake);

                        detailText = Integer.toString(sleepLight);

                        valueText = Integer.toString(sleepHeavy);

                        durationText = Integer.toString(sleepLight + sleepHeavy);

                        backgroundColor = Color.argb(255, 204, 112, 242);
                        // If the previous item's first label is the text "SLEEP" and the last
                        // activity started before this sleep and was still running at its start,
                        // that item is cut to end where this sleep starts. Its slot 8 becomes the
                        // seconds from the activity's start: an activity at 22:00 and a sleep at
                        // 22:30 give 1,800,000 / 1000 = 1800.
                        if (dataItems != null && dataItems.size() > 0) {
                            DataItem dataItemLast = dataItems.get(dataItems.size() - 1);
                            if (dataItemLast != null && "SLEEP".equals(dataItemLast.getLabel(0))
                                    && 0 != runStartTime && 0 != runEndTime && runStartTime < startTime && runEndTime > startTime && runStartTime < endTime) {
                                dataItemLast.setLabel(8, Integer.toString((int) (startTime - runStartTime) / 1000));
                                dataItemLast.timeEnd = startTime;
                            }
                        }

                        // Later activities are checked against this range.
                        sleepStartTime = startTime;
                        sleepEndTime = endTime;

                        labelResId = R.string.string_goals_sleep;

                    } else if ("heart_rate".equals(actionName)) {
                        // Only a positive reading opens a new run; its range starts and ends at
                        // the reading's time until later readings stretch timeEnd. A zero reading
                        // with no open run creates no item.
                        if (value > 0 && !isHeartStart) {//心率
                            heartRateItem = DataItem.obtain().setTimeRange(startTime, startTime);
                            if (heartRateMin == 0 || heartRateMin >= value) {
                                heartRateMin = value;
                            }
                            if (heartRateMax <= value) {
                                heartRateMax = value;

                            }
                            heartRateSum += value;
                            heartRateCount = 1;
                            isHeartStart = true;
                            // A run that begins on the last row holds one reading, so its min,
                            // average and max are all that value.
                            if (cursor.isLast()) {
                                int nameResId = MetricType.HEALTH_RATE.getNameResId();
                                String heartRateLabel = nameResId != 0 ? getString(nameResId) : heartLabel;
                                Integer heartColor = Color.argb(255, 255, 44, 108);
                                int heartAvg = heartRateSum / heartRateCount;
                                heartRateItem.setLabel(0, heartRateLabel);
                                heartRateItem.setLabel(1, Integer.toString(heartRateMin));
                                heartRateItem.setLabel(2, Integer.toString(heartAvg));
                                heartRateItem.setLabel(3, heartColor.toString());
                                heartRateItem.setLabel(6, Integer.toString(heartRateMax));
                                heartRateItem.setLabel(7, "");
                                heartRateItem.setLabel(8, "");
                                heartRateItem.setLabel(9, actionOtherinfo);
                                dataItems.add(heartRateItem);
                                heartRateMin = 0;
                                heartRateMax = 0;
                                heartRateSum = 0;
                                isHeartStart = false;
                                heartRateCount = 0;
                            }
                            continue;
                        }
                    } else if ("IDLE".equals(actionName)) {
                        // Idle records never appear on the timeline.
                        continue;
                    } else if ("ACHIEVEMENT".equals(actionName)) {//成就
                        Logger.verbose(TAG, "value : " + value);
                        // Non-positive codes and the OTHERS_POST_COMMENTS_50_TIMES code are
                        // skipped. Other achievements get a 1 ms range so they sort as a point in
                        // time.
                        if (value <= 0 || Achievements.Achievement.OTHERS_POST_COMMENTS_50_TIMES.getCode() == value) {
                            continue;
                        }
                        timelineDataItem = DataItem.obtain().setTimeRange(startTime, startTime + 1);

                        labelText = Integer.toString(value);

                        int[] colorNumbers = new int[]{
                                Color.argb(255, 37, 195, 242),
                                Color.argb(255, 52, 61, 68),
                                Color.argb(255, 177, 118, 172),
                                Color.argb(255, 114, 161, 55),
                                Color.argb(255, 209, 72, 64),
                                Color.argb(255, 225, 87, 112),
                                Color.argb(255, 32, 153, 226),
                                Color.argb(255, 91, 195, 100),
                                Color.argb(255, 244, 210, 87),
                                Color.argb(255, 67, 66, 67),
                                Color.argb(255, 250, 203, 57),
                                Color.argb(255, 46, 198, 151),
                                Color.argb(255, 255, 161, 190)
                        };
                        Logger.info(TAG, "achievement type: " + value);
                        // Codes below 40 map to value % 30 - 1, and the rest map to value % 40 +
                        // 9. For example, 31 gives 0 (first color), 35 gives 4, 42 gives 11 and 43
                        // gives 12 (last entry). A position of 13 or more, such as 45 giving 14,
                        // falls back to the default blue.
                        int pos = 0;
                        if (value < 40) {
                            pos = value % 30 - 1;
                        } else {
                            pos = value % 40 + 9;
                        }
                        backgroundColor = pos < colorNumbers.length ? colorNumbers[pos] : Color.argb(255, 35, 187, 232);
                        labelResId = R.string.ahieve_unlock_medal;
                    } else {
                        // records inside a sleep period are dropped, overlapping ones start after it
                        if (0 != sleepStartTime && 0 != sleepEndTime) {
                            // A record lying wholly inside the last sleep is dropped. One that
                            // starts inside it and ends after it is clipped to begin at the
                            // sleep's end. With sleep from 23:00 to 07:00, a walk from 06:30 to
                            // 07:20 becomes 07:00 to 07:20.
                            if (startTime >= sleepStartTime && endTime <= sleepEndTime) {
                                continue;
                            }
                            if (endTime > sleepEndTime && startTime > sleepStartTime && startTime < sleepEndTime) {
                                startTime = sleepEndTime;
                            }
                        }
                        timelineDataItem = DataItem.obtain().setTimeRange(startTime, endTime);
                        if ("WALK".equals(actionName)) {
                            labelResId = ActivityType.WALK.getNameResId();
                            backgroundColor = Color.argb(255, 35, 187, 232);
                        } else if ("RUN".equals(actionName)) {
                            labelResId = ActivityType.RUN.getNameResId();
                            backgroundColor = Color.argb(255, 119, 226, 255);
                        } else if ("CLIMBING".equals(actionName)) {
                            // Climbing records appear only when the watch setting enables
                            // climbing. The same rule applies below to workouts whose xinfo3 is
                            // CLIMBING.
                            if (!watchSettings.isClimbingEnabled()) {
                                continue;
                            }
                            backgroundColor = Color.argb(255, 170, 231, 248);
                            labelResId = R.string.string_climbing;
                        } else {
                            if ("CLIMBING".equals(actionOtherinfo) && !watchSettings.isClimbingEnabled()) {
                                continue;
                            }
                            backgroundColor = Color.argb(255, 255, 130, 25);

                            // For workouts, the row's heart-rate range is widened with saved
                            // workout samples that have a positive heart rate and a save_time
                            // strictly between the workout's start and end. A zero min or max
                            // counts as unset, so the first sample fills it.
                            String where = "save_time >= ? and "
                                    + "save_time <= ? and "
                                    + "heart_rate > 0";
                            String selectionArgs[] = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
                            String sorOrder = "save_time ASC";
                            List<CloudWorkoutData> cloudWorkoutDatas = CloudWorkoutData.queryWorkoutData(resolver, where, selectionArgs, sorOrder);
                            if (cloudWorkoutDatas != null && cloudWorkoutDatas.size() > 0) {
                                for (CloudWorkoutData cloudWorkoutData : cloudWorkoutDatas) {
                                    if (cloudWorkoutData.getSaveTime() > startTime && cloudWorkoutData.getSaveTime() < endTime) {
                                        valueMin = valueMin > 0 ? Math.min(valueMin, cloudWorkoutData.getHeartRate()) : cloudWorkoutData.getHeartRate();
                                        valueMax = valueMax > 0 ? Math.max(valueMax, cloudWorkoutData.getHeartRate()) : cloudWorkoutData.getHeartRate();
                                    }
                                }
                            }
                            labelResId = R.string.string_recent_workout;
                        }
                        // Walk, run and climbing items show at least 1 for distance and steps when
                        // the record holds 0. Workout items keep their zeros.
                        if ((0 == distance) && (labelResId != R.string.string_recent_workout)) {
                            distance = 1;
                        }
                        int stepCount = (0 == steps) && (labelResId != R.string.string_recent_workout) ? 1 : steps;

                        detailText = Float.toString(distance);
                        valueText = Integer.toString(stepCount);
                        // Calories are divided by 1000 and printed with no decimals plus a
                        // trailing space, so 152,400 becomes "152 ".
                        summaryText = String.format(LocaleUtil.getDefaultLocale(), "%.0f ", NumberUtil.roundTo(calores / 1000d, 0));

                        Logger.verbose(TAG, "heartRateMin: " + valueMin);
                        Logger.verbose(TAG, "heartRateMax: " + valueMax);
                        //心率为0 不显示

                        String unit = getString(R.string.heart_rate_unit);
                        // Slot 4 shows "min-max unit" when the two differ, such as "95-142" with
                        // the unit, and a single value when they are equal or only the max is
                        // positive. When both are 0, slot 4 is not set.
                        if (valueMin > 0) {
                            if (valueMin != valueMax) {
                                timelineDataItem.setLabel(4, String.valueOf(valueMin) + "-" + String.valueOf(valueMax) + " " + unit);
                            } else {
                                timelineDataItem.setLabel(4, String.valueOf(valueMax) + " " + unit);
                            }
                        } else {
                            if (valueMax > 0) {
                                timelineDataItem.setLabel(4, String.valueOf(valueMax) + " " + unit);
                            }
                        }
                        Logger.verbose(TAG, "sport_duration:" + durations);
                        durationText = Integer.toString(durations);
                        labelText = "";
                        // These times become the range used to trim the next sleep record.
                        runEndTime = endTime;
                        runStartTime = startTime;
                    }

                    // Falls back to heartLabel when no resource was chosen; heartLabel is empty
                    // unless a heart-rate run was just closed on this row.
                    String label = labelResId != 0 ? getString(labelResId) : heartLabel;
                    Logger.verbose(TAG, "otherinfo: " + actionOtherinfo);
                    // Rows that reach this point without an item, such as a zero-valued heart
                    // reading, add nothing.
                    if (null != timelineDataItem) {
                        timelineDataItem.setLabel(0, label);
                        timelineDataItem.setLabel(1, labelText);
                        timelineDataItem.setLabel(2, summaryText);
                        timelineDataItem.setLabel(3, backgroundColor.toString());
                        timelineDataItem.setLabel(6, detailText);
                        timelineDataItem.setLabel(7, valueText);
                        timelineDataItem.setLabel(8, durationText);
                        timelineDataItem.setLabel(9, actionOtherinfo);
                        dataItems.add(timelineDataItem);
                    }

                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            Logger.error(TAG, "queryTimelineTable " + e.toString(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Collections.sort(dataItems);
        return dataItems;
    }

    /**
     * Depends on getActivity(), which is null while the fragment is detached. updateRunnable
     * catches the resulting NullPointerException.
     */
    private ContentResolver getResolver() {
        return getActivity().getContentResolver();
    }


    private void loadTopItems() {
        // Direction 0 moves toward newer records at the top of the list.
        loadItems(0);
    }

    private void loadBottomItems() {
        // Direction 1 moves toward older records at the bottom of the list.
        loadItems(1);
    }

    /**
     * Debounces scrolling. Each event cancels the pending timer and schedules a new task 100 ms
     * later, so onScrollPositionChanged runs on the timer thread only after scrolling has paused
     * for 100 ms. A NullPointerException from the shared timer fields inside the task is ignored.
     */
    RecentScrollView.ScrollChangedListener scrollListener = new RecentScrollView.ScrollChangedListener() {
        public TimerTask scrollTask;
        public Timer scrollTimer;

        @Override
        public void onScrolled(int x, int y, int oldx, int oldy) {
            Logger.debug(TAG, "onScrollChanged " + y);

            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
            }

            scrollTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        scrollTimer.cancel();
                        scrollTimer.purge();
                        scrollTimer = null;
                        scrollTask = null;

                        onScrollPositionChanged();
                    } catch (NullPointerException e) {
                        // NOOP
                    }
                }

            };
            scrollTimer = new Timer(TAG + " timer");


            if (scrollTimer != null) {
                scrollTimer.schedule(scrollTask, 100);
            }
        }
    };

    /**
     * Reset on every position check and set by loadItems in the newer direction when no newer data
     * is left; the top label reads it.
     */
    private boolean showingToday = false;

    /**
     * Runs on the timer thread. Page loads are posted to delayHandler on the main looper when the
     * view is at the top (y ≤ 0) or when y plus the viewport height reaches the content height.
     * For example, content 3000, viewport 1200 and y 1800 reach 3000, so older items load. The
     * label update is queued after the load, so it sees the showingToday value that loadItems set.
     */
    public void onScrollPositionChanged() {
        int currentY = timelineView.getScrollY();
        int scrollHeight = timelineView.getHeight();
        int scrollViewHeight = timelineView.getChildAt(0).getMeasuredHeight();
        showingToday = false;
        if (currentY <= 0) {
            delayHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadTopItems();

                }
            });
        } else if (currentY + scrollHeight >= scrollViewHeight) {
            delayHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadBottomItems();
                }
            });

        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // At the newest end, the label shows the picked-date text when one is set, or
                // "today" otherwise. Elsewhere it shows the day of the item at the current scroll
                // position.
                if (true == showingToday) {
                    if (TextUtil.isEmpty(topText))
                        dayTagText.setText(getResources().getString(R.string.today));
                    else dayTagText.setText(topText);
                } else {
                    dayTagText.setText(formatDayLabel(timelineView.getCurrentTimestamp()));
                }
            }
        });

    }

    /**
     * Zero gives a single space. Otherwise the ISO date string is compared with today's and with
     * the one 86,400,000 ms earlier, to use the "today" or "yesterday" strings instead of the
     * formatted date.
     */
    private String formatDayLabel(long dateMillis) {
        if (dateMillis == 0) return " ";
        String dayName = DateTimeUtil.formatDateSimple(getActivity().getApplicationContext(), dateMillis);
        String day = DateTimeUtil.formatIsoDate(dateMillis);

        String today = DateTimeUtil.formatIsoDate(System.currentTimeMillis());
        String yesterday = DateTimeUtil.formatIsoDate(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        if (day.equals(today)) {
            dayName = getString(R.string.today);

        } else if (day.equals(yesterday)) {
            dayName = getString(R.string.yesterday);
        }
        return dayName;

    }

    /**
     * Linear scan for the first item with this exact start time, or -1. Several items can share a
     * start time, so the first and last matches can differ.
     */
    private int findFirstIndex(long timeStamp) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            DataItem item = items.get(i);
            if (item.timeStamp == timeStamp) {
                Logger.verbose(TAG, "findByTimestamp:" + timeStamp + "@" + i + "," + items.get(i).getLabel(0));
                return i;
            }
        }
        return -1;
    }

    /**
     * Backward scan returning the last item with this start time, or -1.
     */
    private int findLastIndex(long timeStamp) {
        for (int i = items.size() - 1; i >= 0; i--) {
            DataItem item = items.get(i);
            if (item.timeStamp == timeStamp) {
                Logger.verbose(TAG, "findByTimestamp:" + timeStamp + "@" + i + "," + items.get(i).getLabel(0));
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds one more page of records and returns how many items it added. It returns 0 for an empty
     * list or one already holding 1000 items. Newer pages run from just after the newest item's
     * end to the start of the 10th newer record; older pages run from the 10th older record up to
     * just before the oldest item's start. If no newer record exists, queryTimestamp gives 0, so
     * the range is empty and 0 items are added.
     */
    private int loadMoreItems(int dir) {
        if (items == null || items.size() <= 0 || items.size() >= 1000) {
            return 0;
        }

        Logger.debug(TAG, "loadNewData dir = " + dir);

        long timeStart = 0;
        long timeEnd = Long.MAX_VALUE;
        if (0 == dir) {
            timeStart = items.get(0).timeEnd + 1;
            // Cleared before the query so that queryTimestamp can set it again when this page
            // reaches the newest record.
            reachedEnd = false;
            timeEnd = queryTimestamp(timeStart, 10, dir);
        } else {
            timeEnd = items.get(items.size() - 1).timeStamp - 1;//最旧的一条时间戳
            timeStart = queryTimestamp(timeEnd, 10, dir);//从居旧时间戳之前向前游标10条时间戳
        }
        // Keeps newer pages from passing the boundary set after a full reload or a date pick.
        if (timeEnd > boundaryTime) {
            timeEnd = boundaryTime;
        }

        List<DataItem> newItems = loadRecentData(timeStart, timeEnd);
        synchronized (items) {
            items.addAll(newItems);
            Collections.sort(items);
        }

        return newItems.size();
    }

    /**
     * Runs on the main thread. It maps the timeline's current, top, bottom and visible-bottom
     * start times to list indices and gives up when any of them is missing. Nothing is loaded
     * while at least ten items are still buffered beyond the visible edge. Otherwise it fetches
     * records at the list's edge if needed and adds up to ten views stepping outward from the edge
     * index.
     */
    private void loadItems(final int dir) {
        final long timeStamp = System.currentTimeMillis();


        boolean last = false;
        int first = findFirstIndex(timelineView.getCurrentTimestamp());
        int bottomIndex = findLastIndex(timelineView.getBottomTimestamp());
        int visibleBottomIndex = findLastIndex(timelineView.getCurrentVisibleBottomTimestamp());
        int topIndex = findFirstIndex(timelineView.getTopTimestamp());
        if ((first == -1) || (bottomIndex == -1) || (topIndex == -1)) {
            Logger.error(TAG, "scrollTo Offset INLAID");
            return;
        }
        if (1 == dir) {
            // Older pages stop at 1000 items, or when the bottom view is still ten or more items
            // past the visible bottom.
            if (items.size() >= 1000 || visibleBottomIndex + 10 <= bottomIndex) {
                timelineView.removeWaitView();
                return;
            }
        } else {
            // Newer pages are skipped while the current item is ten or more items below the top
            // view.
            if (first - 10 >= topIndex) {
                timelineView.removeWaitView();
                return;
            }
        }

        int itemOffset = 0;

        if (dir == 0) {
            itemOffset = topIndex;
        } else {
            itemOffset = bottomIndex;
        }

        // New records are fetched only when the views already reach the first or last list index.
        // last stays true when the fetch returns nothing.
        if (dir == 0 ? itemOffset <= 0 : itemOffset >= items.size() - 1) {
            // check and add new items
            last = true;
            int num = loadMoreItems(dir);
            if (num == 0) {//没有更多数据
                last = true;
            } else {
                last = false;
            }
        }

        if (dir == 0) {
            showingToday = last ? true : false;
        }

        Logger.verbose(TAG, "dev add last = " + last + "itemOffset = " + itemOffset + "listSize = " + items.size());

        int loadCount = 10;
        for (int i = 0; i < loadCount; i++) {
            itemOffset = itemOffset + (dir == 0 ? -1 : 1);
            if ((itemOffset < 0) || itemOffset >= items.size()) {
                Logger.verbose(TAG, "add view break:" + itemOffset + ",i = " + i);
                break;
            }

            boolean lastOne = false;

            // The final list element is marked as the last one when the cap is hit or no more data
            // came back. In the newer direction, index 0 is marked when queryTimestamp reported
            // the top end.
            if (itemOffset == items.size() - 1 && (1000 <= items.size() || last)) {
                Logger.verbose(TAG, "dev add, set mLastone to true");
                lastOne = true;
            } else if ((itemOffset == 0) && (0 == dir)) {
                if (reachedEnd) {//最边界的数据
                    lastOne = true;
                }
            }

            if (dir == 1) {
                timelineView.appendItem(items.get(itemOffset), lastOne);
            } else if (dir == 0) {
                timelineView.addItem(items.get(itemOffset), lastOne);
            }
        }


        // Tells the view which direction's page finished and whether that side has no more data.
        timelineView.finishPageLoad((dir == 0) ? 0 : 1, last);

        Logger.debug(TAG,
                "\nscroll end" +
                        String.format(
                                "(%d) DIR:%d,\nlast:%d,\nitemOffset:%d,\nitemVisibleTopOffset:%d,\nitemVisibleBottomOffset:%d,\nloadCount:%d,\nitemTopOffset:%d,\nitemBottomOffset:%d\n",
                                System.currentTimeMillis(), dir, last ? 1 : 0, itemOffset, first, visibleBottomIndex,
                                loadCount, topIndex, bottomIndex)
        );
        Logger.debug(TAG, "time:" + (System.currentTimeMillis() - timeStamp));
    }

    /**
     * Dates after the view's creation day are clamped to that day. The loading dialog is shown
     * here without the shown check. A worker thread then sets boundaryTime, replaces items with
     * the records from the 20th record before the picked day's getNextDayMillis value up to that
     * value, and posts MSG_PICK_DATE.
     */
    private void showDatePicker() {
        DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view,
                                                  int year, int monthOfYear, int dayOfMonth) {

                        int todayYear = todayCalendar.get(Calendar.YEAR);

                        int todayMonth = todayCalendar.get(Calendar.MONTH);

                        int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);


                        long todayMillis = DateTimeUtil.getNextDayMillis(
                                todayYear, todayMonth, todayDay);


                        long startMillis = DateTimeUtil.getNextDayMillis(
                                year, monthOfYear, dayOfMonth);


                        if (startMillis > todayMillis) {

                            int nowYear = todayYear;
                            int nowMonth = todayMonth;
                            int nowDayOfMonth = todayDay;

                            pickerCalendar.set(nowYear, nowMonth,
                                    nowDayOfMonth, 0, 0, 0);

                            year = nowYear;
                            monthOfYear = nowMonth;
                            dayOfMonth = nowDayOfMonth;
                        } else {
                            pickerCalendar.set(year, monthOfYear,
                                    dayOfMonth, 0, 0, 0);
                        }
                        Logger.verbose("getDayTag", "year: "
                                + year + " month: " + monthOfYear
                                + " dayofMonth: " + dayOfMonth);

                        if (loadingDialog == null) {
                            loadingDialog = LoadingDialog.create(getActivity());
                        }
                        loadingDialog.show();

                        final int finalYear = year;
                        final int finalMonth = monthOfYear;
                        final int finalDay = dayOfMonth;

                        new Thread() {
                            @Override
                            public void run() {
                                long selectedTimeStamp = DateTimeUtil.getNextDayMillis(
                                        finalYear, finalMonth, finalDay);

                                // One day (86,400,000 ms) before the value returned for the picked
                                // date; newer pages stop there.
                                boundaryTime = selectedTimeStamp - 24 * 60 * 60 * 1000;

                                long recentStartTime = queryTimestamp(selectedTimeStamp, 20, 1);

                                synchronized (items) {
                                    clearItems();
                                    long fromdate = recentStartTime;
                                    long todate = selectedTimeStamp;
                                    Logger.verbose("getDayTag", "startTime: "
                                            + fromdate + " endTime: " + todate);

                                    items.addAll(loadRecentData(fromdate, todate));
                                    Collections.sort(items);
                                }
                                messageHandler.sendEmptyMessage(MSG_PICK_DATE);

                            }
                        }.start();

                    }
                }, pickerCalendar.get(Calendar.YEAR),
                pickerCalendar.get(Calendar.MONTH),
                pickerCalendar.get(Calendar.DAY_OF_MONTH)
        ).show(getFragmentManager(), "datePicker");


    }

    /**
     * Recycles every item before emptying the list. Callers hold the items lock, except when items
     * is null.
     */
    private void clearItems() {
        if (items == null) {
            return;
        }
        for (DataItem item : items) {
            item.recycle();
        }
        items.clear();
    }

    /**
     * Must run before updateView for a load to start; hide and clearView undo it.
     */
    public void setShown() {
        shown = true;
    }

    /**
     * Leaving the tab clears the shown flag, so a resume while another tab is visible neither
     * reloads nor shows the loading dialog.
     */
    @Override
    public void hide() {
        shown = false;
    }

    @Override
    public void clearView() {
        // Clearing shown stops updateView and the loading dialog until setShown is called again.
        // The timeline's views and the items list are then emptied, and failures are only logged.
        shown = false;
        try {
            if (null != timelineView) {
                RecentTimeLineLayout current_timeline = (RecentTimeLineLayout) timelineView.getChildAt(0);
                current_timeline.removeAllViews();
            }

            if (items != null) {
                synchronized (items) {
                    clearItems();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "" + e.toString(), e);
        }
    }

    /**
     * Applies worker results to the views on the main looper. Every message is dropped while the
     * fragment is not attached, and any exception in a case is logged so one bad message does not
     * stop later ones.
     */
    class TimelineMessageHandler extends Handler {
        TimelineMessageHandler(android.os.Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "handleMessage " + msg.what);
            if (!isAdded()) {
                Logger.error(TAG, "handleMessage " + msg.what + " not added ");
                return;
            }
            try {
                switch (msg.what) {
                    // Rebuilds from the newest data with at most 20 views; the third argument says
                    // whether every item is shown. For example, 35 items give 20 views and false,
                    // while 12 items give 12 and true. The scroll listener is attached only now,
                    // so paging starts after the first load, and boundaryTime is set to now.
                    case MSG_UPATE_VIEW: {
                        RecentTimeLineLayout current_timeline = (RecentTimeLineLayout) timelineView.getChildAt(0);
                        current_timeline.removeAllViews();

                        if (items != null) {
                            int size = items.size();
                            int dataCount = 20;
                            if (size <= 20) {
                                dataCount = size;
                            }
                            Logger.verbose(TAG, "addView from 0  to " + dataCount + ", size=" + size);
                            synchronized (items) {
                                current_timeline.addItems(items.subList(0, dataCount), true, dataCount == size);

                            }
                            timelineView.setOnListenScrollChanged(scrollListener);

                            dayTagText.setText(getString(R.string.today));
                            boundaryTime = System.currentTimeMillis();
                        }
                        dismissLoading();
                        break;
                    }
                    // An empty list triggers a full reload. Otherwise newer items are loaded only
                    // when the view sits at the top.
                    case MSG_FETCH_TOP_DATA:
                        if (timelineView != null) {
                            if (items != null && items.size() == 0) {
                                updateView();
                            } else {
                                if (timelineView.getScrollY() <= 0) {// force load data if scroll to top
                                    loadTopItems();
                                }
                            }
                        }
                        break;
                    // Rebuilds for a picked date. When items exist, the label and topText take the
                    // first item's day and the view scrolls to the top. When the list is empty,
                    // the scroll listener is removed so no paging happens, and the label shows the
                    // day of boundaryTime.
                    case MSG_PICK_DATE: {
                        RecentTimeLineLayout current_timeline = (RecentTimeLineLayout) timelineView.getChildAt(0);
                        if (items != null) {
                            int size = items.size();
                            int dataCount = 20;
                            if (size <= 20) {
                                dataCount = size;
                            }
                            Logger.verbose(TAG, 0 + "," + dataCount + "," + size);
                            current_timeline.removeAllViews();

                            if (items.size() > 0) {
                                synchronized (items) {
                                    current_timeline.addItemsForDate(items.subList(0, dataCount), false, dataCount == size ? true : false);
                                }
                                timelineView.setOnListenScrollChanged(scrollListener);
                                timelineView.scrollTo(0, 0);
                                topText = formatDayLabel(items.get(0).timeEnd);
                                dayTagText.setText(formatDayLabel(items.get(0).timeEnd));
                            } else {
                                timelineView.setOnListenScrollChanged(null);
                                timelineView.scrollTo(0, 0);
                                dayTagText.setText(formatDayLabel(boundaryTime));
                            }
                            dismissLoading();
                        }
                        break;
                    }
                    case MSG_SHOW_LOADING: {
                        showLoading();
                        break;
                    }
                    // Ends a pull refresh: it cancels the poll timer, stops the spinner, clears
                    // refreshing, and rebuilds the first 20 views like MSG_UPATE_VIEW, keeping the
                    // existing scroll listener.
                    case MSG_REFRESH_VIEW: {
                        delayHandler.removeMessages(MSG_REFRESH_VIEW);
                        if (refreshTimer != null) {
                            refreshTimer.cancel();
                            refreshTimer = null;
                        }
                        refreshLayout.stopRefreshing();
                        refreshing = false;
                        RecentTimeLineLayout current_timeline = (RecentTimeLineLayout) timelineView.getChildAt(0);
                        current_timeline.removeAllViews();

                        if (items != null) {
                            int size = items.size();
                            int dataCount = 20;
                            if (size <= 20) {
                                dataCount = size;
                            }
                            Logger.verbose(TAG, "addView from 0  to " + dataCount + ", size=" + size);
                            synchronized (items) {
                                current_timeline.addItems(items.subList(0, dataCount), true, dataCount == size ? true : false);

                            }

                            boundaryTime = System.currentTimeMillis();
                        }
                        break;
                    }
                    default:
                        break;

                }

                // Passed on to the base Handler after the switch, inside the same try block.
                super.handleMessage(msg);
            } catch (Exception e) {
                Logger.error(TAG, "" + e.toString(), e);
            }

            Logger.debug(TAG, "handleMessage end " + msg.what);
        }
    }

    /**
     * Hiding or showing the fragment ends any spinner and clears refreshing, so a sync that
     * completes later does not reload the list.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (refreshLayout != null) {
            refreshLayout.stopRefreshing();
            Log.i(TAG, "onHiddenChanged: ");
        }
        refreshing = false;
    }

    RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
            // A sync starts only when no picked-date label is set and the Bluetooth state reported
            // by BtStateManager equals 12. In any other case the spinner is stopped after 5,000 ms
            // without a sync.
            if(TextUtil.isEmpty(topText) && BtStateManager.fromContext(getActivity()).getBleState() == 12){
                Log.i(TAG, "start refresh");
                refreshing = true;
                getActivity().sendBroadcast(new Intent("syncTimelineData"));
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                // The task keeps its own timer reference, so it can cancel that timer even after
                // refreshTimer points to a newer one.
                final Timer timer = new Timer();
                refreshTimer = timer;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Every 10,000 ms, starting 10,000 ms after the pull, the state is checked
                        // again. If it is no longer 12, polling ends, the spinner is stopped on
                        // the main thread, and refreshing is cleared.
                        int bleState = BtStateManager.fromContext(getActivity()).getBleState();
                        if(bleState != 12){
                            timer.cancel();
                            delayHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.stopRefreshing();
                                }
                            });
                            refreshing = false;
                            Log.i(TAG, "midway stop");
                        }
                    }
                };
                refreshTimer.schedule(timerTask, 10000, 10000);
            } else {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.stopRefreshing();
                    }
                }, 5000);
            }
        }

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * Reloads after a sync only when the fragment is visible and a pull refresh is in progress;
     * the query work is handed to the cached executor.
     */
    class DataRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || !intent.getAction().equals(IntentActions.SYNC_DATA_COMPLETE_ACTION)){
                return;
            }
            if(hidden){
                return;
            }
            if(!refreshing){
                return;
            }
            LogUtil.debug(TAG, "onReceive: refrshView");
            if (timelineView != null) {
                int currentY = timelineView.getScrollY();
                ExecutorHolder.getCachedExecutor().execute(refreshRunnable);

            }
        }
    }

    /**
     * Reloads from 1000 ms before the newest item's start up to now. With an empty list it calls
     * queryTimestamp(now, 0, 0); a LIMIT 0 query yields no rows, so the start falls to 0 and every
     * record before now is read. The old first item is recycled and removed because the new range
     * reads it again. MSG_REFRESH_VIEW is then posted.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

            long recentEndTime = System.currentTimeMillis();
            long recentStartTime;
            if(items != null && items.size() > 0){
                recentStartTime = items.get(0).timeStamp - 1000;
            } else {
                recentStartTime = queryTimestamp(recentEndTime, 0, 0);
            }
            if (items != null) {
                synchronized (items) {
                    List<DataItem> datas = loadRecentData(recentStartTime, recentEndTime);
                    if (items.size() > 0) {
                        DataItem oldFirstItem = items.get(0);
                        oldFirstItem.recycle();
                        items.remove(0);
                    }
                    items.addAll(datas);
                    Collections.sort(items);
                }
            }

            messageHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
        }
    };
}
