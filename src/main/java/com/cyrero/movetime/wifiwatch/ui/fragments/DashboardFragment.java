/*
 * Shows one tab of the host's move screen: the steps page with a selectable summary, its daily
 * goal and four totals, or the sleep page with sleep totals and bed and wake times, each with an
 * optional history panel. The host sets period, item and panel state through updateData.
 * selectTab, showStepsPage, showSleepPage and the panel methods change what is displayed,
 * updatePages applies visibility, title and colour, and refresh fetches numbers. refresh snapshots
 * the state, runs load on one static single-thread executor shared by every instance, and posts
 * show back to the main thread, where a result overtaken by a newer refresh is discarded.
 * notifyHost posts the host's callback after changes to the summary or panel.
 */
package com.cyrero.movetime.wifiwatch.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SportSummary;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.NewGoalsActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.NewGoalsActivity.SummaryType;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.ShareActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ScreenshotUtil;
import com.cyrero.movetime.wifiwatch.ui.views.DashboardHorizontalScrollView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tabs 0 (steps) and 3 (sleep) of MoveActivity. The steps page shows the chosen summary (steps,
 * calories, distance or duration) of the selected period with its daily goal, plus the four
 * totals; the sleep page shows total, deep, light and awake sleep with bed and wake times. Tapping
 * the main value opens the history panel, one row per hour, day or month of the period.
 * Values come from SportSummary on a loader thread; a load that has been overtaken by a newer one
 * drops its result.
 */
public class DashboardFragment extends Fragment implements MoveFragment {
    private static final String TAG = "Move/DashboardFragment";

    /**
     * A period of the strip below the dashboard; item counts how many periods back (0 = current).
     */
    public enum Period {
        DAY, WEEK, MONTH, YEAR;

        /**
         * Each branch hands item to DateTimeUtil as the number of periods back. WEEK alone also
         * depends on the locale through firstDayOfWeek.
         */
        public long getStartTime(int item) {
            switch (this) {
                case WEEK:
                    return DateTimeUtil.getWeekStartMillis(item, firstDayOfWeek());
                case MONTH:
                    return DateTimeUtil.getMonthStartMillisAgo(item);
                case YEAR:
                    return DateTimeUtil.getYearStartMillisAgo(item);
                default:
                    return DateTimeUtil.getMillisDaysAgo(item);
            }
        }

        /**
         * The start of the next period, so a period spans [start, end).
         */
        public long getEndTime(int item) {
            // For DAY item 2 the span runs from getMillisDaysAgo(2) to getMillisDaysAgo(1). For
            // item 0 the end comes from getStartTime(-1).
            return getStartTime(item - 1);
        }

        /**
         * Columns of the period: 24 hours, 7 days, the days of the month or 12 months.
         */
        public int getCount(int item) {
            switch (this) {
                case WEEK:
                    return 7;
                case MONTH:
                    // Month lengths vary, so the count is asked for per item rather than fixed.
                    return DateTimeUtil.getMaxDayOfMonthAgo(item);
                case YEAR:
                    return 12;
                default:
                    return 24;
            }
        }

        /**
         * Length of one column in ms; for YEAR, whose months differ, the mean month.
         */
        public long getStep(int item) {
            switch (this) {
                case WEEK:
                case MONTH:
                    return 24 * 3600 * 1000L;
                case YEAR:
                    // For a 365-day year this gives 365/12 days, about 30.4 days. getTimeAt does
                    // not use it for YEAR.
                    return (getEndTime(item) - getStartTime(item)) / 12;
                default:
                    return 3600 * 1000L;
            }
        }

        /**
         * Start of a column of the period.
         */
        public long getTimeAt(int item, int column) {
            if (this == YEAR) {
                // Each YEAR column starts at its real month start, so labels and column bounds
                // fall on month boundaries rather than on multiples of the mean month.
                return DateTimeUtil.getMonthStartMillis(item, column);
            }
            // Fixed-length columns: for DAY, column 5 starts at start + 5 × 3,600,000 = start +
            // 18,000,000 ms. WEEK and MONTH step 86,400,000 ms per day.
            return getStartTime(item) + column * getStep(item);
        }

        /**
         * Weeks start on Monday in Chinese and Russian, on Sunday otherwise, as on the strip.
         */
        private static int firstDayOfWeek() {
            return (LocaleUtil.isChinese() || LocaleUtil.isRussian()) ? 2 : 1;
        }
    }

    /**
     * Shared by all instances and created lazily by getLoader. Having one thread means queued
     * loads run one after another in submission order.
     */
    private static ExecutorService loader;

    /**
     * Loader results are posted through this handler so the views are touched only on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SummaryType currentTab = SummaryType.STEPS;
    private boolean sleepPage;
    private Period period = Period.DAY;
    private int currentItem;
    private boolean showHistory;
    private Runnable refreshCallback;
    /**
     * Incremented by each refresh. A finished load is shown only if no refresh was issued after
     * it.
     */
    private int loadGeneration;

    private View stepsPage;
    private View sleepPageView;
    private TextView titleText;
    private TextView dateText;
    private TextView valueText;
    private TextView unitText;
    private TextView goalText;
    private ProgressBar goalProgress;
    private TextView stepsValue;
    private TextView caloriesValue;
    private TextView distanceValue;
    private TextView durationValue;
    private TextView sleepTotalText;
    private TextView sleepDeepText;
    private TextView sleepLightText;
    private TextView sleepAwakeText;
    private TextView sleepBedText;
    private TextView sleepWakeText;
    private View historyPanel;
    private LinearLayout historyList;

    public DashboardFragment() {
    }

    /**
     * Starts on the steps page with today's step count.
     */
    public void init() {
        // Only resets fields; the views change on the next updatePages and the values on the next
        // refresh.
        currentTab = SummaryType.STEPS;
        sleepPage = false;
        period = Period.DAY;
        currentItem = 0;
        showHistory = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        stepsPage = root.findViewById(R.id.dashboard_steps_page);
        sleepPageView = root.findViewById(R.id.dashboard_sleep_page);
        titleText = (TextView) root.findViewById(R.id.dashboard_title_text);
        dateText = (TextView) root.findViewById(R.id.dashboard_date_text);
        valueText = (TextView) root.findViewById(R.id.dashboard_value_text);
        unitText = (TextView) root.findViewById(R.id.dashboard_unit_text);
        goalText = (TextView) root.findViewById(R.id.dashboard_goal_text);
        goalProgress = (ProgressBar) root.findViewById(R.id.dashboard_goal_progress);
        stepsValue = (TextView) root.findViewById(R.id.dashboard_steps_value);
        caloriesValue = (TextView) root.findViewById(R.id.dashboard_calories_value);
        distanceValue = (TextView) root.findViewById(R.id.dashboard_distance_value);
        durationValue = (TextView) root.findViewById(R.id.dashboard_duration_value);
        sleepTotalText = (TextView) root.findViewById(R.id.dashboard_sleep_total);
        sleepDeepText = (TextView) root.findViewById(R.id.dashboard_sleep_deep);
        sleepLightText = (TextView) root.findViewById(R.id.dashboard_sleep_light);
        sleepAwakeText = (TextView) root.findViewById(R.id.dashboard_sleep_awake);
        sleepBedText = (TextView) root.findViewById(R.id.dashboard_sleep_bed_time);
        sleepWakeText = (TextView) root.findViewById(R.id.dashboard_sleep_wake_time);
        historyPanel = root.findViewById(R.id.dashboard_history_panel);
        historyList = (LinearLayout) root.findViewById(R.id.dashboard_history_list);

        View.OnClickListener openHistory = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPanel();
            }
        };
        // Both the steps summary area and the whole sleep page open the same history panel.
        root.findViewById(R.id.dashboard_summary_layout).setOnClickListener(openHistory);
        sleepPageView.setOnClickListener(openHistory);
        bindTile(root, R.id.dashboard_steps_tile, SummaryType.STEPS);
        bindTile(root, R.id.dashboard_calories_tile, SummaryType.CALORIES);
        bindTile(root, R.id.dashboard_distance_tile, SummaryType.DISTANCE);
        bindTile(root, R.id.dashboard_duration_tile, SummaryType.DURATION);
        // Applies the state left by init or earlier calls to the fresh views; numbers only arrive
        // with a later refresh.
        updatePages();
        return root;
    }

    private void bindTile(View root, int id, final SummaryType tab) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes reload true so the values of the newly chosen summary are loaded at once.
                selectTab(tab.name(), true);
            }
        });
    }

    /**
     * The summary shown: STEPS, CALORIES, DISTANCE or DURATION on the steps page, SLEEP on the
     * sleep page.
     */
    public String getCurrentTab() {
        return sleepPage ? SummaryType.SLEEP.name() : currentTab.name();
    }

    /**
     * Shows another summary on the steps page; a name that is no steps-page summary is ignored.
     * The host is told, since the page colour follows the summary.
     */
    public void selectTab(String tabName, boolean reload) {
        SummaryType tab;
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null; both are logged and the call is ignored.
            tab = SummaryType.valueOf(tabName);
        } catch (IllegalArgumentException | NullPointerException e) {
            Logger.warn(TAG, "selectTab " + tabName);
            return;
        }
        // SLEEP is reached only through showSleepPage. While the sleep page is shown, the steps
        // summary is left untouched.
        if (tab == SummaryType.SLEEP || sleepPage) {
            return;
        }
        currentTab = tab;
        updatePages();
        if (reload) {
            refresh();
        }
        // The host is told even when reload is false, because its colour depends on currentTab.
        notifyHost();
    }

    public void showStepsPage() {
        sleepPage = false;
        // Neither this nor showSleepPage reloads or notifies the host; refresh reads sleepPage
        // afresh when it next runs.
        updatePages();
    }

    public void showSleepPage() {
        sleepPage = true;
        updatePages();
    }

    /**
     * The name of the summary shown, for the host's title while history is open.
     */
    public CharSequence getTitle() {
        SummaryType tab = sleepPage ? SummaryType.SLEEP : currentTab;
        Context context = getContext();
        // Without a context, such as before attachment, the enum name is returned instead of the
        // label.
        return context != null ? context.getString(tab.getLabel()) : tab.name();
    }

    public boolean hasOpenPanel() {
        return showHistory;
    }

    private void openPanel() {
        if (!showHistory) {
            showHistory = true;
            updatePages();
            // A reload is required because load fills the history columns only while showHistory
            // is true.
            refresh();
            notifyHost();
        }
    }

    public void closePanel(View view) {
        if (showHistory) {
            showHistory = false;
            updatePages();
            // Reloading with showHistory false yields null columns, which empties the list in
            // showHistoryRows.
            refresh();
            notifyHost();
        }
    }

    /**
     * Opens the share screen with a picture of the dashboard, the summary's type (its colour
     * there) and the value shown.
     */
    public void onClickShare(View view) {
        if (getActivity() == null || valueText == null) {
            return;
        }
        // getCurrentTab always returns a constant's name, so valueOf cannot throw here.
        SummaryType tab = SummaryType.valueOf(getCurrentTab());
        String picture = ScreenshotUtil.getInstance(getActivity()).takeScreenshot(getView(), R.drawable.fitness,
                R.color.dashboard_bg, 0);
        Intent intent = new Intent(getActivity(), ShareActivity.class);
        intent.putExtra("pic_path", picture);
        intent.putExtra("summary_type", tab.getDataType(getActivity()));
        // Uses the texts currently displayed, so a load still running is not reflected in the
        // shared value.
        intent.putExtra("text_value", valueText.getText() + " " + unitText.getText());
        startActivity(intent);
    }

    /**
     * Opens the goal screen of the summary shown.
     */
    public void onSetGoal(View view) {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), NewGoalsActivity.class);
        intent.putExtra("summary_type_tag", getCurrentTab());
        startActivity(intent);
    }

    /**
     * Reloads after new data arrived; with resetSums the summary's cached sums are dropped first.
     */
    public void refreshData(boolean resetSums) {
        if (resetSums && getActivity() != null) {
            // The reset happens on the calling thread before refresh queues its load, so that load
            // reads after the reset.
            SportSummary.getInstance(getActivity().getApplicationContext()).resetSums();
        }
        refresh();
    }

    /**
     * Stops the loader thread; the next load starts a new one.
     */
    public static synchronized void releaseResources() {
        if (loader != null) {
            // shutdownNow interrupts a running load, and queued loads never run. A later refresh
            // gets a new executor from getLoader.
            loader.shutdownNow();
            loader = null;
        }
    }

    /**
     * Synchronized on the class like releaseResources, so creation and release never race on the
     * static field.
     */
    private static synchronized ExecutorService getLoader() {
        if (loader == null) {
            loader = Executors.newSingleThreadExecutor();
        }
        return loader;
    }

    @Override
    public void updateData(String periodName, int item, boolean showHistory) {
        Period newPeriod;
        try {
            newPeriod = Period.valueOf(periodName);
        } catch (IllegalArgumentException | NullPointerException e) {
            // An unknown or null name falls back to DAY instead of failing.
            newPeriod = Period.DAY;
        }
        boolean historyChanged = this.showHistory != showHistory;
        this.period = newPeriod;
        this.currentItem = item;
        this.showHistory = showHistory;
        // Only the panel flag changes visibility, so updatePages is skipped when just the period
        // or item moved; refresh always runs.
        if (historyChanged) {
            updatePages();
        }
        refresh();
    }

    @Override
    public void onShown() {
        updatePages();
    }

    @Override
    public int getBackgroundColor() {
        int colorRes;
        if (sleepPage) {
            colorRes = R.color.color_border_sleep;
        } else {
            switch (currentTab) {
                case CALORIES:
                    colorRes = R.color.color_trend_calorise;
                    break;
                case DISTANCE:
                    colorRes = R.color.color_trend_distance;
                    break;
                case DURATION:
                    colorRes = R.color.color_trend_durations;
                    break;
                default:
                    colorRes = R.color.dashboard_title_bg;
                    break;
            }
        }
        Context context = getContext();
        // Returns 0 when no context is attached.
        return context != null ? context.getResources().getColor(colorRes) : 0;
    }

    @Override
    public void setRefreshCallback(Runnable callback) {
        refreshCallback = callback;
    }

    @Override
    public boolean isShowHistory() {
        return showHistory;
    }

    private void notifyHost() {
        if (refreshCallback != null) {
            // Posted rather than called, so the host's callback runs on the main thread after the
            // current call returns.
            mainHandler.post(refreshCallback);
        }
    }

    private void updatePages() {
        // The views are null before onCreateView. State changes made earlier are kept and applied
        // once the views exist.
        if (stepsPage == null) {
            return;
        }
        stepsPage.setVisibility(sleepPage ? View.GONE : View.VISIBLE);
        sleepPageView.setVisibility(sleepPage ? View.VISIBLE : View.GONE);
        historyPanel.setVisibility(showHistory ? View.VISIBLE : View.GONE);
        titleText.setText(getTitle());
        // Value and title share the summary's colour, the same one the host receives.
        int color = getBackgroundColor();
        valueText.setTextColor(color);
        titleText.setTextColor(color);
    }

    /**
     * Loads the values of the selected period on the loader thread and shows them.
     */
    @Override
    public void refresh() {
        // The application context, not the activity, is what the loader thread holds.
        final Context context = getActivity() != null ? getActivity().getApplicationContext() : null;
        if (context == null) {
            return;
        }
        // Every field the load depends on is copied now, so later changes to this fragment cannot
        // mix into a load already queued.
        final int generation = ++loadGeneration;
        final Period loadPeriod = period;
        final int item = currentItem;
        final boolean sleep = sleepPage;
        final boolean history = showHistory;
        final SummaryType tab = sleep ? SummaryType.SLEEP : currentTab;
        final UnitSystem unitSystem = UserPreferences.getInstance(context).getUnitSystem();
        getLoader().execute(new Runnable() {
            @Override
            public void run() {
                final Values values;
                try {
                    values = load(context, loadPeriod, item, tab, history, unitSystem);
                } catch (Exception e) {
                    Logger.warn(TAG, "load " + loadPeriod + " " + item, e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The generation check drops a load overtaken by a newer refresh. The
                        // stepsPage check skips showing when the views are not built.
                        if (generation == loadGeneration && stepsPage != null) {
                            show(values, loadPeriod, item, tab, unitSystem);
                        }
                    }
                });
            }
        });
    }

    /**
     * What one load found: the period's totals (raw SportSummary units) and the history columns.
     */
    private static class Values {
        /**
         * Only the group for the loaded summary is filled; the others stay 0. columns stays null
         * when history is off.
         */
        double steps, calories, distance, duration;
        double sleepTotal, sleepDeep, sleepLight, sleepAwake;
        long bedTime, wakeTime;
        double[] columns;
    }

    private static Values load(Context context, Period period, int item, SummaryType tab, boolean history,
                               UnitSystem unitSystem) throws SportSummary.SportDataException {
        SportSummary summary = SportSummary.getInstance(context);
        Values v = new Values();
        long start = period.getStartTime(item);
        long end = period.getEndTime(item);
        // All queries run under the summary's lock so another thread cannot interleave queries
        // into this sequence. The column order below depends on this, and so does reading the bed
        // and wake times right after loadSleepBounds.
        synchronized (summary.getLock()) {
            if (tab == SummaryType.SLEEP) {
                // A day's sleep is the night before it: from noon of the previous day to noon.
                if (period == Period.DAY) {
                    // 12 × 3600 × 1000 = 43,200,000 ms. Only DAY is shifted; longer periods use
                    // their plain bounds.
                    start -= 12 * 3600 * 1000L;
                    end -= 12 * 3600 * 1000L;
                }
                v.sleepTotal = summary.getSleepTotal(start, end);
                v.sleepDeep = summary.getSleepTotalByState(start, end, SleepState.DEEP);
                v.sleepLight = summary.getSleepTotalByState(start, end, SleepState.LIGHT);
                v.sleepAwake = summary.getSleepTotalByState(start, end, SleepState.AWAKE);
                // loadSleepBounds takes seconds, unlike the millisecond queries above; the two
                // getters then read what it loaded.
                summary.loadSleepBounds(context, start / 1000L, end / 1000L);
                v.bedTime = summary.getSleepBedTime();
                v.wakeTime = summary.getSleepWakeTime();
            } else {
                v.steps = summary.getSteps(start, end);
                v.calories = summary.getCalories(start, end);
                v.distance = summary.getDistance(start, end);
                v.duration = summary.getDuration(start, end);
            }
            if (history) {
                int count = period.getCount(item);
                v.columns = new double[count];
                // Last column first: SportSummary's cache answers a load with the last load's start
                // and an earlier end, so column 0 must not come right after the period's total.
                for (int i = count - 1; i >= 0; i--) {
                    long columnStart = period.getTimeAt(item, i);
                    // Each column ends where the next begins, and the last ends at the period end.
                    // For DAY, column 23 runs from start + 23 h to getEndTime(item).
                    long columnEnd = i + 1 < count ? period.getTimeAt(item, i + 1) : period.getEndTime(item);
                    if (tab == SummaryType.SLEEP && period == Period.DAY) {
                        // The same 12-hour shift as the totals, so the sleep columns cover the
                        // span the sleep totals were read over.
                        columnStart -= 12 * 3600 * 1000L;
                        columnEnd -= 12 * 3600 * 1000L;
                    }
                    v.columns[i] = valueOf(summary, tab, columnStart, columnEnd);
                }
            }
        }
        return v;
    }

    private static double valueOf(SportSummary summary, SummaryType tab, long start, long end)
            throws SportSummary.SportDataException {
        // SLEEP returns the total sleep only; any other tab, including STEPS, falls through to
        // steps.
        switch (tab) {
            case CALORIES:
                return summary.getCalories(start, end);
            case DISTANCE:
                return summary.getDistance(start, end);
            case DURATION:
                return summary.getDuration(start, end);
            case SLEEP:
                return summary.getSleepTotal(start, end);
            default:
                return summary.getSteps(start, end);
        }
    }

    /**
     * A raw SportSummary value as shown: steps, kcal, km or miles, minutes, h:mm of sleep.
     */
    private static String format(SummaryType tab, double raw, UnitSystem unitSystem) {
        // Each tab's divisor turns the raw stored value into the displayed unit. For british
        // units, distance is then multiplied by the kilometre-to-mile factor.
        double value = raw / tab.divisor;
        if (tab == SummaryType.DISTANCE && unitSystem == UnitSystem.british) {
            value = value * 0.6213712096214294D;
        }
        return NewGoalsActivity.formatValue(value, tab.decimalPlaces, typeIdOf(tab));
    }

    /**
     * The unit type of a summary, as ActivityType.getUnitLabelResId and formatValue take it.
     */
    private static int typeIdOf(SummaryType tab) {
        switch (tab) {
            case STEPS:
                return 5;
            case CALORIES:
                return 4;
            case DISTANCE:
                return 3;
            case DURATION:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * The daily goal in raw SportSummary units: calories are stored in kcal, duration in ms.
     */
    private static double goalOf(Context context, SummaryType tab) {
        // calories are scaled by the tab's divisor and duration is divided by 1000, so the goal
        // can be compared with the raw values in show.
        long goal = tab.getValue(context);
        if (tab == SummaryType.CALORIES) {
            return goal * (double) tab.divisor;
        } else if (tab == SummaryType.DURATION) {
            return goal / 1000d;
        }
        return goal;
    }

    private void show(Values v, Period shownPeriod, int item, SummaryType tab, UnitSystem unitSystem) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        dateText.setText(DashboardHorizontalScrollView.formatTime(shownPeriod.getStartTime(item),
                shownPeriod == Period.YEAR ? "yyyy" : shownPeriod == Period.MONTH ? "MMM yyyy" : "EEE d MMM yyyy"));
        if (tab == SummaryType.SLEEP) {
            sleepTotalText.setText(format(SummaryType.SLEEP, v.sleepTotal, unitSystem));
            sleepDeepText.setText(format(SummaryType.SLEEP, v.sleepDeep, unitSystem));
            sleepLightText.setText(format(SummaryType.SLEEP, v.sleepLight, unitSystem));
            sleepAwakeText.setText(format(SummaryType.SLEEP, v.sleepAwake, unitSystem));
            // A time of 0 or less means no bed or wake time was found, shown as "--:--".
            sleepBedText.setText(v.bedTime > 0 ? DateTimeUtil.formatHourMinute(v.bedTime) : "--:--");
            sleepWakeText.setText(v.wakeTime > 0 ? DateTimeUtil.formatHourMinute(v.wakeTime) : "--:--");
        } else {
            double value;
            switch (tab) {
                case CALORIES:
                    value = v.calories;
                    break;
                case DISTANCE:
                    value = v.distance;
                    break;
                case DURATION:
                    value = v.duration;
                    break;
                default:
                    value = v.steps;
                    break;
            }
            valueText.setText(format(tab, value, unitSystem));
            unitText.setText(tab.getUnitFormat(context, unitSystem));
            goalText.setText(context.getString(R.string.dashboard_daily_goal,
                    tab.formatValue(context, unitSystem), context.getString(tab.getUnitFormat(context, unitSystem))));
            double goal = goalOf(context, tab);
            // The goal is a daily one, so the bar is filled only for a single day.
            int percent = (shownPeriod == Period.DAY && goal > 0) ? (int) Math.min(100, value * 100 / goal) : 0;
            goalProgress.setProgress(percent);
            // INVISIBLE keeps the bar's space, so the layout does not shift between DAY and longer
            // periods.
            goalProgress.setVisibility(shownPeriod == Period.DAY ? View.VISIBLE : View.INVISIBLE);
            stepsValue.setText(format(SummaryType.STEPS, v.steps, unitSystem));
            caloriesValue.setText(format(SummaryType.CALORIES, v.calories, unitSystem));
            distanceValue.setText(format(SummaryType.DISTANCE, v.distance, unitSystem));
            durationValue.setText(format(SummaryType.DURATION, v.duration, unitSystem));
        }
        // Runs for both pages, and null columns simply empty the list.
        showHistoryRows(v.columns, shownPeriod, item, tab, unitSystem);
    }

    /**
     * One row per column of the period: its label, a bar scaled to the largest column, and its
     * value.
     */
    private void showHistoryRows(double[] columns, Period shownPeriod, int item, SummaryType tab, UnitSystem unitSystem) {
        // Clearing first ensures rows from an earlier load never remain beside the new ones.
        historyList.removeAllViews();
        if (columns == null) {
            return;
        }
        // max starts at 0, so when all columns are 0 every bar gets weight 0 instead of dividing
        // by zero.
        double max = 0;
        for (double c : columns) {
            max = Math.max(max, c);
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int color = getBackgroundColor();
        for (int i = 0; i < columns.length; i++) {
            View row = inflater.inflate(R.layout.dashboard_history_row, historyList, false);
            long time = shownPeriod.getTimeAt(item, i);
            // WEEK and MONTH both label each row by weekday and day of month.
            String pattern = shownPeriod == Period.DAY ? "HH:mm" : shownPeriod == Period.YEAR ? "MMM" : "EEE d";
            ((TextView) row.findViewById(R.id.history_row_label)).setText(DashboardHorizontalScrollView.formatTime(time, pattern));
            ((TextView) row.findViewById(R.id.history_row_value)).setText(format(tab, columns[i], unitSystem));
            View bar = row.findViewById(R.id.history_row_bar);
            bar.setBackgroundColor(color);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
            // With max 800, a column of 200 gets weight 0.25 and its rest gets 0.75, so every bar
            // is drawn relative to the largest column.
            params.weight = max > 0 ? (float) (columns[i] / max) : 0f;
            bar.setLayoutParams(params);
            View rest = row.findViewById(R.id.history_row_rest);
            LinearLayout.LayoutParams restParams = (LinearLayout.LayoutParams) rest.getLayoutParams();
            restParams.weight = 1f - params.weight;
            rest.setLayoutParams(restParams);
            historyList.addView(row);
        }
    }
}
