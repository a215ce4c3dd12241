/*
 * Shows today's progress toward the daily goals for steps, calories, distance and active duration
 * as a segmented ring chart with one tile per type, and lets the user pick which type the ring
 * shows. onCreate reads the type from the launching intent, loads the SportSummary and wires the
 * views. onResume restores the reminder switch and posts message 1, which the handler turns into
 * refreshData. refreshData fills the text views, then runs a Runnable on a cached executor that
 * builds sorted arc segments from today's sport items and hands them, with the goal, to the
 * dashboard view. Tile taps change summaryType and post the same message.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.ExecutorHolder;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SportSummary;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NumberUtil;
import com.cyrero.movetime.wifiwatch.ui.views.DashboardSummeryView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewGoalsActivity extends BaseActivity {
    /**
     * Shared by every instance and created lazily by the locale path of formatValue, using the
     * locale LocaleUtil gives at that first call; later locale changes do not rebuild them.
     */
    static DecimalFormat twoDecimalFormat;
    static DecimalFormat twoDigitFormat;
    static DecimalFormat zeroPadFormat;
    static DecimalFormat oneDecimalFormat;
    static DecimalFormat countFormat;
    private ImageView backButton;
    /**
     * Type the ring and header currently show. onCreate and the tile listener overwrite it; each
     * background update task copies it when created, so a later tap cannot change a task already
     * queued.
     */
    protected SummaryType summaryType = SummaryType.STEPS;
    private DashboardSummeryView dashboardView;
    private SportSummary sportSummary = null;
    private UnitSystem unitSystem = UnitSystem.metric;
    private TextView targetUnitText;
    private TextView targetValueText;
    private TextView stepsValue;
    private TextView stepsUnit;
    private TextView caloriesValue;
    private TextView caloriesUnit;
    private TextView distanceValue;
    private TextView distanceUnit;
    private TextView durationValue;
    private TextView durationUnit;
    private RelativeLayout stepsLayout;
    private RelativeLayout caloriesLayout;
    private RelativeLayout distanceLayout;
    private RelativeLayout durationLayout;
    private ImageView targetTitleImage;
    private TextView dashboardUnitText;
    private TextView averageValue;
    private TextView averageValueNight;
    private Switch reminderSwitch;
    /**
     * Held for the whole body of each update task, so tasks on the executor build and set chart
     * data one at a time.
     */
    private Object lock = new Object();
    /**
     * Segments last handed to the dashboard view; null while the chart is cleared or has no data.
     */
    private List<DashboardSummeryView.ArcSegment> shapes;
    /**
     * Today's window, from the start of the day to the moment of the last update, written by the
     * background task before it loads sport items.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Holds the activity itself once onCreate runs; the enum methods and the background task read
     * preferences and sport data through it.
     */
    private static Context appContext;

    /**
     * True only while onResume sets the switch in code, so the listener skips saving and syncing a
     * value that came from the settings.
     */
    private boolean suppressSwitchCallback = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * refreshData runs there. Message 1 means refresh, and the handler is also passed to the
     * dashboard view with each setData call.
     */
    Handler updateHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                NewGoalsActivity.this.refreshData(false);
            }
        }
    };
    /**
     * Most recent update task. Each refresh replaces it, and a running task that is no longer this
     * instance stops before drawing.
     */
    private Runnable updateTask;

    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i("GoalsDebug", "----onCreate----");
        super.onCreate(savedInstanceState);

        appContext = this;

        // Enum.valueOf needs the extra to hold a constant name; a missing extra makes it throw
        // NullPointerException and an unknown name throws IllegalArgumentException.
        summaryType = SummaryType.valueOf(getIntent().getStringExtra("summary_type_tag"));

        setContentView(R.layout.activity_new_goals);
        // On recreation from saved state the ring starts on STEPS, whatever the intent asked for.
        if (savedInstanceState != null) {
            summaryType = SummaryType.STEPS;
        }

        // sportSummary must be loaded before any refresh, because updateViews and the update task
        // both read it.
        loadSportSummary();
        bindViews();
    }

    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    private void bindViews() {
        this.backButton = ((ImageView)findViewById(R.id.new_goals_back));
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                NewGoalsActivity.this.finish();
            }
        });
        this.targetValueText = ((TextView)findViewById(R.id.target_value_text_view));
        this.targetUnitText = ((TextView)findViewById(R.id.target_unit_text_view));
        this.stepsValue = ((TextView)findViewById(R.id.steps_value));
        this.stepsUnit = ((TextView)findViewById(R.id.steps_unit));
        this.caloriesValue = ((TextView)findViewById(R.id.calories_value));
        this.caloriesUnit = ((TextView)findViewById(R.id.calories_unit));
        this.distanceValue = ((TextView)findViewById(R.id.distance_value));
        this.distanceUnit = ((TextView)findViewById(R.id.distance_unit));
        this.durationValue = ((TextView)findViewById(R.id.duration_value));
        this.durationUnit = ((TextView)findViewById(R.id.duration_unit));
        this.dashboardView = ((DashboardSummeryView)findViewById(R.id.dashboard_summery_view));
        // One listener serves all four tiles and tells them apart by view id.
        SummaryTypeClickListener summaryTypeClickListener = new SummaryTypeClickListener();
        this.stepsLayout = ((RelativeLayout)findViewById(R.id.steps_value_layout));
        this.caloriesLayout = ((RelativeLayout)findViewById(R.id.calories_value_layout));
        this.distanceLayout = ((RelativeLayout)findViewById(R.id.distance_value_layout));
        this.durationLayout = ((RelativeLayout)findViewById(R.id.duration_value_layout));
        this.stepsLayout.setOnClickListener(summaryTypeClickListener);
        this.caloriesLayout.setOnClickListener(summaryTypeClickListener);
        this.distanceLayout.setOnClickListener(summaryTypeClickListener);
        this.durationLayout.setOnClickListener(summaryTypeClickListener);
        this.targetTitleImage = ((ImageView)findViewById(R.id.dashboard_target_title_image_view));
        this.dashboardUnitText = ((TextView)findViewById(R.id.dashboard_target_unit_text_view));
        this.averageValue = ((TextView)findViewById(R.id.average_value));
        this.averageValueNight = ((TextView)findViewById(R.id.average_value_nuit));
        this.reminderSwitch = ((Switch)findViewById(R.id.daily_goal_reminder_switch));
        this.reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // A user change is written to WatchSettings first, then the sync manager is asked
                // to push the reminder setting.
                if (!NewGoalsActivity.this.suppressSwitchCallback)
                {
                    boolean checked = NewGoalsActivity.this.reminderSwitch.isChecked();
                    WatchSettings.getInstance(NewGoalsActivity.this).setDailyGoalReminder(checked);
                    SettingsSyncManager.getDefaultInstance().syncDailyGoalReminder();
                }
            }
        });
    }

    protected void onResume()
    {
        Log.i("GoalsDebug", "----onResume()----");
        super.onResume();
        // The flag brackets setChecked so the listener sees this change as coming from code and
        // does not write it back or sync it.
        this.suppressSwitchCallback = true;
        boolean reminderOn = WatchSettings.getInstance(this).isDailyGoalReminder();
        this.reminderSwitch.setChecked(reminderOn);
        this.suppressSwitchCallback = false;
        // The first refresh is posted rather than called, so it runs after onResume returns, with
        // force false.
        this.updateHandler.sendEmptyMessage(1);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Formats a number for display according to its unit data type. Types 2 and 6 take minutes and
     * return h:mm, so 135 becomes "2:15". Other types clamp small positive values to the smallest
     * shown unit so progress never reads as zero: with one fraction digit 0.04 becomes "0.1", with
     * two digits 0.004 becomes "0.01", otherwise 0.4 becomes "1". Zero and negative values are
     * formatted as they are. When LocaleUtil asks for locale formatting, the cached static formats
     * are used instead of a fresh default DecimalFormat.
     */
    public static String formatValue(double value, int fractionDigits, int dataType)
    {
        if (!LocaleUtil.useLocaleFormat())
        {
            try
            {
                // A fresh instance per call, so the fraction-digit settings of one call never
                // carry into another.
                DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance();
                decimalFormat.setGroupingSize(3);
                decimalFormat.setMaximumFractionDigits(fractionDigits);
                decimalFormat.setMinimumFractionDigits(fractionDigits);

                // unit types 2 and 6 hold minutes, shown as h:mm
                if (dataType == 2 || dataType == 6)
                {
                    // The cast truncates to whole minutes; 135.9 is treated as 135.
                    int i = (int)value;
                    int j = i / 60;
                    int k = i % 60;
                    return String.format("%d:%02d", new Object[]{Integer.valueOf(j), Integer.valueOf(k)});
                }
                if (dataType == 1 || dataType == 3 || dataType == 4)
                {
                    if (fractionDigits == 1)
                    {
                        // Without this clamp a value such as 0.04 would be rounded to "0.0".
                        if ((value >= 0.1F) || (value <= 0.0D))
                            return String.valueOf("" + decimalFormat.format(value));
                        return "0.1";
                    }
                    if (fractionDigits == 2)
                    {
                        if ((value >= 0.01F) || (value <= 0.0D))
                            return String.valueOf("" + decimalFormat.format(value));
                        return "0.01";
                    }
                    if ((value >= 1.0D) || (value <= 0.0D))
                        return String.valueOf("" + decimalFormat.format(value));
                    return "1";
                }
                if ((value >= 1.0D) || (value <= 0.0D))
                    return String.valueOf("" + decimalFormat.format(value));
                return "1";
            }
            catch (NullPointerException e)
            {
                Logger.warn("GoalsDebug", "", e);
                // Fallback drops the fraction, so 12.7 is shown as "12".
                return String.valueOf((int)value);
            }
        }

        // Only two of the formats are checked; all five are created together, so either being null
        // means none exist yet.
        if ((countFormat == null) || (twoDigitFormat == null))
        {
            countFormat = (DecimalFormat)NumberFormat.getNumberInstance(LocaleUtil.getDefaultLocale());
            countFormat.setGroupingSize(3);
            countFormat.setMaximumFractionDigits(fractionDigits);
            countFormat.setMinimumFractionDigits(fractionDigits);
            twoDigitFormat = (DecimalFormat)NumberFormat.getNumberInstance(LocaleUtil.getDefaultLocale());
            // Pattern "00" pads the minutes to two digits, so 5 prints as "05".
            twoDigitFormat.applyPattern("00");
            oneDecimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(LocaleUtil.getDefaultLocale());
            // Unlike the default path, "#.#" sets no minimum fraction digits, so 2.0 prints as "2"
            // here and as "2.0" on the default path.
            oneDecimalFormat.applyPattern("#.#");
            twoDecimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(LocaleUtil.getDefaultLocale());
            twoDecimalFormat.applyPattern("#.##");
            zeroPadFormat = (DecimalFormat)NumberFormat.getNumberInstance(LocaleUtil.getDefaultLocale());
            zeroPadFormat.applyPattern("00");
        }
        // countFormat is shared between calls, so its fraction digits are reset on every call to
        // this call's argument.
        countFormat.setMaximumFractionDigits(fractionDigits);
        countFormat.setMinimumFractionDigits(fractionDigits);
        try
        {
            if (dataType == 2 || dataType == 6)
            {
                int i = (int)value;
                int j = i / 60;
                int k = i % 60;
                // 135 minutes gives "2:15", with digits from the locale's format.
                return countFormat.format(j) + ":" + twoDigitFormat.format(k);
            }
            if (dataType == 1 || dataType == 3 || dataType == 4)
            {
                if (fractionDigits == 1) {
                    // The test is written the other way round from the other branches but keeps
                    // the same clamp: only values strictly between 0 and 0.1 become "0.1".
                    if ((value < 0.1F) && (value > 0.0D)) {
                        return "0.1";
                    }
                    return "" + oneDecimalFormat.format(value);
                }
                if (fractionDigits == 2) {
                    if ((value >= 0.01F) || (value <= 0.0D)) {
                        return "" + twoDecimalFormat.format(value);
                    }
                    return "0.01";
                }
                if ((value >= 1.0D) || (value <= 0.0D)) {
                    return "" + countFormat.format(value);
                }
                return "1";
            }
            if ((value >= 1.0D) || (value <= 0.0D)) {
                return "" + countFormat.format(value);
            }
            return "1";
        }
        catch (NullPointerException e)
        {
            Logger.warn("GoalsDebug", "", e);
            // Fallback keeps locale digits and grouping but drops the fraction.
            return countFormat.format((int)value);
        }
    }

    private void loadSportSummary()
    {
        // Relies on appContext having been set earlier in onCreate.
        this.sportSummary = SportSummary.getInstanceForIndex(appContext, 0);
        Logger.info("GoalsDebug", "getSportSum=" + this.sportSummary);
    }

    /**
     * Runs on the main thread through updateHandler. The chart data is then built on a cached
     * executor thread, and other callers can force a redraw with the force flag.
     */
    private synchronized void refreshData(final boolean force) {
        // Removes pending refresh messages so a burst of posts collapses into this one run.
        this.updateHandler.removeMessages(1);
        final boolean animating = this.dashboardView.isAnimating();
        // While the ring is animating and no redraw is forced, the refresh is reposted for 500 ms
        // later, so the animation is not cut off.
        if ((force) || (!animating))
        {
            // The text views are filled at once on the calling thread; only the chart data goes to
            // the executor.
            updateViews();

            this.unitSystem = UserPreferences.getInstance(appContext).getUnitSystem();
            try
            {
                // Each refresh creates a new task and makes it the current one. The task keeps its
                // own copy of force and summaryType, taken when it is created.
                this.updateTask = new Runnable() {
                    boolean animate = force;
                    SummaryType summaryType = NewGoalsActivity.this.summaryType;
                    public boolean running = false;

                    public void run()
                    {
                        long startMillis = System.currentTimeMillis();
                        try
                        {
                            // A task waiting behind another for this lock is checked again after
                            // it gets in, so an older queued task still gives way to the current
                            // one.
                            synchronized (NewGoalsActivity.this.lock)
                            {
                                if (NewGoalsActivity.this.updateTask == null)
                                    return;
                                this.running = true;
                                // The goal comes from GoalsPreferences for the type captured by
                                // this task.
                                long goal = this.summaryType.getValue(NewGoalsActivity.appContext);
                                // A forced update clears the ring first.
                                if (this.animate)
                                    NewGoalsActivity.this.resetChart(this.summaryType);
                                try {
                                    // Each task takes at least 100 ms before drawing: if reading
                                    // the goal took 30 ms, it sleeps 70 ms. In that time a newer
                                    // tap can replace updateTask, and the check below then drops
                                    // this task.
                                    long time = System.currentTimeMillis() - startMillis;
                                    if (time < 100)
                                        Thread.sleep(100L - time);
                                }
                                catch (InterruptedException e) {
                                    Logger.debug("GoalsDebug", "mUpdateThread[] ==>InterruptedException");
                                    return;
                                }
                                if (NewGoalsActivity.this.updateTask != this) {
                                    Logger.debug("GoalsDebug", "mUpdateTask[" + NewGoalsActivity.this.updateTask + "] != this [" + this + "] return");
                                    return;
                                }
                                // Today's cached step count, divided by STEPS.divisor, which is 1;
                                // it only decides whether the duration ring is drawn.
                                int i = (int)NewGoalsActivity.this.getTargetValue(SummaryType.STEPS) / SummaryType.STEPS.divisor;
                                boolean showData = true;
                                if (this.summaryType == SummaryType.DURATION)
                                {
                                    // The duration goal is divided by 1000, so 1,800,000 becomes
                                    // 1,800; with no steps recorded today, the duration chart is
                                    // cleared instead of drawn.
                                    goal /= 1000L;
                                    if (i == 0)
                                        showData = false;
                                }
                                else
                                {
                                    if (this.summaryType == SummaryType.CALORIES)
                                        goal *= this.summaryType.divisor;
                                }
                                NewGoalsActivity.this.startTime = DateTimeUtil.getTodayStartMillis();
                                NewGoalsActivity.this.endTime = System.currentTimeMillis();
                                if (showData) {
                                    // Segments span from today's start to now, built from the type
                                    // this task captured.
                                    NewGoalsActivity.this.shapes = NewGoalsActivity.this.buildShapes(this.summaryType, NewGoalsActivity.this.startTime, NewGoalsActivity.this.endTime);
                                    boolean animateNow = this.animate;
                                    NewGoalsActivity.this.dashboardView.setData(NewGoalsActivity.this.shapes, goal, animateNow, updateHandler);
                                } else {
                                    Logger.verbose("GoalsDebug", "not show data " + showData + " ," + i + " " + this.summaryType.name());
                                    NewGoalsActivity.this.shapes = null;
                                    // Blanks the ring with a zero goal and no animation.
                                    NewGoalsActivity.this.dashboardView.setData(null, 0L, false, updateHandler);
                                }
                            }
                            Logger.debug("GoalsDebug", "mShapeDraw size:" + (NewGoalsActivity.this.shapes != null ? NewGoalsActivity.this.shapes.size() : 0));
                        } catch (Exception e) {
                            Logger.error("GoalsDebug", "mUpdateTask doInBackground", e);
                        }
                        this.running = false;
                    }
                };
                // Runs on the shared cached executor. Several tasks may be queued at once; the
                // lock and the identity check make sure only the latest one draws.
                ExecutorHolder.getCachedExecutor().execute(this.updateTask);
            } catch (Exception e) {
                Logger.error("GoalsDebug", "", e);
            }
        }
        else {
            this.updateHandler.sendEmptyMessageDelayed(1, 500L);
            Logger.debug("GoalsDebug", "mUpdateThread :mAnimationRunning:" + animating + " animation:" + force);
        }
    }
    /**
     * Loads sport items between the two times under the SportSummary's lock and adds one segment
     * per item, with the item's value for the requested type. Returns null if loading throws
     * SportDataException. For SLEEP it returns null as soon as there is one item, but an empty
     * list when there are none. The list is sorted by the segments' natural ordering before it is
     * returned.
     */
    private List<DashboardSummeryView.ArcSegment> buildShapes(final SummaryType summaryType, long fromMillis, long toMillis){
        List<DashboardSummeryView.ArcSegment> shapes = new ArrayList<>();
        synchronized(sportSummary.getLock())
        {
            List<SportSummary.SportItem> sportItems = null;
            try {
                sportItems = sportSummary.loadSportItems(appContext, fromMillis, toMillis);
            }catch (SportSummary.SportDataException e){
                Logger.error("GoalsDebug", "", e);
                return null;
            }
            for (SportSummary.SportItem  sportItem: sportItems){
                // the colour follows the currently selected type, not the one being built
                int color = sportItem.action.getColor(this.summaryType.getDataType(appContext));
                int code = sportItem.action.getCode();
                String name = sportItem.action.name();
                double d = 0;
                switch (summaryType)
                {
                    default:
                        d = 0;
                        break;
                    case STEPS:
                        d = sportItem.steps;
                        break;
                    case SLEEP:
                        // Sleep has no per-item segments, so the chart gets no data for it.
                        return null;
                    case DISTANCE:
                        d = sportItem.distance;
                        break;
                    case CALORIES:
                        d = sportItem.calories;
                        break;
                    case DURATION:
                        d = sportItem.duration;
                        break;
                }
                Logger.debug("GoalsDebug", "new DashboardSummeryView.ShapeDraw:" + name);
                shapes.add(DashboardSummeryView.ArcSegment.obtain().set(name, code, d, color));
            }
        }
        Collections.sort(shapes);
        return shapes;
    }
    /**
     * Must run on the view thread. Fills the header with the current type's goal, icon and unit,
     * fills all four tiles with their own goals, and shows the seven-day average. Then it hides
     * the tile of the current type so it is not shown twice; SLEEP has no tile, so all four stay
     * visible.
     */
    public void updateViews() {
        // Decimal places are 2 for DISTANCE and 0 for every other type.
        int i = this.summaryType.decimalPlaces;
        this.targetValueText.setTextColor(this.summaryType.getColor());
        this.targetValueText.setText(this.summaryType.formatValue(appContext, this.unitSystem));
        this.targetTitleImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), this.summaryType.getIconRes()));
        this.dashboardUnitText.setText(getString(this.summaryType.getUnitFormat(appContext, this.unitSystem)));
        // All tiles are made visible first, because the tile hidden by the last call may no longer
        // match the current type.
        this.stepsLayout.setVisibility(View.VISIBLE);
        this.caloriesLayout.setVisibility(View.VISIBLE);
        this.distanceLayout.setVisibility(View.VISIBLE);
        this.durationLayout.setVisibility(View.VISIBLE);
        // stepsvalue
        this.stepsValue.setTextColor(SummaryType.STEPS.getColor());
        this.stepsValue.setText(SummaryType.STEPS.formatValue(appContext, this.unitSystem));
        this.stepsUnit.setText(getString(SummaryType.STEPS.getUnitFormat(appContext, this.unitSystem)));
        // caloriesvalue
        this.caloriesValue.setTextColor(SummaryType.CALORIES.getColor());
        this.caloriesValue.setText(SummaryType.CALORIES.formatValue(appContext, this.unitSystem));
        this.caloriesUnit.setText(getString(SummaryType.CALORIES.getUnitFormat(appContext, this.unitSystem)));

        // durationvalue
        this.durationValue.setTextColor(SummaryType.DURATION.getColor());
        this.durationValue.setText(SummaryType.DURATION.formatValue(appContext, this.unitSystem));
        this.durationUnit.setText(getString(SummaryType.DURATION.getUnitFormat(appContext, this.unitSystem)));

        // distancevalue
        this.distanceValue.setTextColor(SummaryType.DISTANCE.getColor());
        this.distanceValue.setText(SummaryType.DISTANCE.formatValue(appContext, this.unitSystem));
        this.distanceUnit.setText(getString(SummaryType.DISTANCE.getUnitFormat(appContext, this.unitSystem)));

        double average = getAverageValue(this.summaryType);
        // Formatted with the type's decimal places and data type: a steps average of 7000 passes
        // through the type-5 branch and, in an English locale, reads "7,000".
        this.averageValue.setText(formatValue(average, i, this.summaryType.getDataType(appContext)));
        this.averageValueNight.setText(getString(this.summaryType.getUnitFormat(appContext, this.unitSystem)));
        switch(this.summaryType){
            case STEPS:
                this.stepsLayout.setVisibility(View.GONE);
                break;
            case CALORIES:
                this.caloriesLayout.setVisibility(View.GONE);
                break;
            case SLEEP:
                break;
            case DISTANCE:
                this.distanceLayout.setVisibility(View.GONE);
                break;
            case DURATION:
                this.durationLayout.setVisibility(View.GONE);
        }
    }

    public void onClick(View view){
        Log.i("goalsdebug","onClick");
        if (appContext != null){
            // Opens the goal-setting screen for the current type, under the same extra key that
            // onCreate reads.
            Intent intent = new Intent(appContext, NewGoalsSetActivity.class).putExtra("summary_type_tag", this.summaryType.name());
            // The activity is started through the static appContext, and NEW_TASK is added to the
            // intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    /**
     * Maps a tile's id to a type and posts a refresh; clicks on other views change nothing.
     */
    private class SummaryTypeClickListener
            implements View.OnClickListener
    {
        private SummaryTypeClickListener()
        {
        }

        public void onClick(View v)
        {
            int i = v.getId();
            if (i == R.id.steps_value_layout) {
                NewGoalsActivity.this.summaryType = SummaryType.STEPS;
                NewGoalsActivity.this.updateHandler.sendEmptyMessage(1);
            } else if (i == R.id.calories_value_layout){
                NewGoalsActivity.this.summaryType = SummaryType.CALORIES;
                NewGoalsActivity.this.updateHandler.sendEmptyMessage(1);
            } else if (i == R.id.distance_value_layout){
                NewGoalsActivity.this.summaryType = SummaryType.DISTANCE;
                NewGoalsActivity.this.updateHandler.sendEmptyMessage(1);
            } else if (i == R.id.duration_value_layout){
                NewGoalsActivity.this.summaryType = SummaryType.DURATION;
                NewGoalsActivity.this.updateHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Each constant carries a unit data type (passed to formatValue and to ActivityType for unit
     * labels), a divisor and the decimal places used for its average. The divisor is read for
     * STEPS, where it is 1, and for CALORIES, where the goal is multiplied by 1000 before drawing.
     */
    public  enum SummaryType
    {
        STEPS(5,1,0),CALORIES(4,1000,0),DISTANCE(3, 1000,2),DURATION(1,60,0),SLEEP(2,60000,0);

        private final int typeId;
        public final int divisor;
        public final int decimalPlaces;

        private SummaryType(int typeId, int divisor, int decimalPlaces)
        {
            this.typeId = typeId;
            this.divisor = divisor;
            this.decimalPlaces = decimalPlaces;
        }

        /**
         * Reads the stored goal on every call. The boundary is strict: a goal of exactly 3,600,000
         * ms keeps type 1, while a 90-minute goal of 5,400,000 ms gets type 6.
         */
        public int getDataType(Context context)
        {
            // durations over an hour use unit type 6 (h:mm)
            if ((equals(DURATION)) && (getValue(context) > 3600000L))
                return 6;
            return this.typeId;
        }

        /**
         * Formats the stored goal, not today's progress. Metric distance uses integer division by
         * 1000, so a goal of 12,500 becomes "12". Sleep is whole hours, so 27,000,000 becomes "7".
         * Duration is whole minutes, and goals over an hour use h:mm, so 5,400,000 becomes 90
         * minutes and then "1:30".
         */
        public String formatValue(Context context, UnitSystem unitSystem)
        {
            DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance();
            decimalFormat.setGroupingSize(3);
            switch (this)
            {
                case STEPS:
                    return decimalFormat.format(getValue(context));
                case DISTANCE:
                    if (unitSystem == UnitSystem.british)
                    {
                        // Divides metres by 1000 to get kilometres and multiplies by the
                        // kilometre-to-mile factor, so 10,000 becomes 6.21 miles before
                        // NumberUtil.roundTo rounds it to zero places.
                        int i = (int)NumberUtil.roundTo(1.0F * getValue(context) / 1000.0F * 0.6213712096214294D, 0);
                        return decimalFormat.format(i);
                    }
                    return decimalFormat.format(getValue(context) / 1000L);
                case CALORIES:
                    return decimalFormat.format(getValue(context));
                case SLEEP:
                    // The goal is cast to int before dividing, and the division truncates to whole
                    // hours.
                    int i = (int)getValue(context);
                    int j = i / 3600000;
                    return String.format("%d", new Object[] { Integer.valueOf(j) });
                case DURATION:
                    int dataType = getDataType(context);
                    if (dataType == 6 )
                    {
                        long l = getValue(context);
                        return NewGoalsActivity.formatValue(l / 60000L, 0, dataType);
                    }
                    return decimalFormat.format(getValue(context) / 60000L);
                default:
                    return null;
            }
        }

        /**
         * Each type reads its own daily goal from GoalsPreferences. If a read throws
         * ClassCastException, the exception is logged and 0 is returned.
         */
        public long getValue(Context context)
        {
            GoalsPreferences goalsPreferences = GoalsPreferences.getInstance(context);
            long l = 0L;
            try
            {
                switch (this)
                {
                    case STEPS:
                        l = goalsPreferences.getDailySteps();
                        break;
                    case DISTANCE:
                        l = goalsPreferences.getDailyDistance();
                        break;
                    case SLEEP:
                        l = goalsPreferences.getDailySleep();
                        break;
                    case CALORIES:
                        l = goalsPreferences.getDailyCalories();
                        break;
                    case DURATION:
                        l = goalsPreferences.getDailyDuration();
                }
            }
            catch (ClassCastException e)
            {
                Logger.warn("GoalsDebug", "", e);
            }
            return l;
        }

        /**
         * A fixed colour for each type, used for the header value and the tiles.
         */
        public int getColor()
        {
            switch (this)
            {
                case STEPS:
                    return Color.argb(255, 35, 187, 232);
                case DISTANCE:
                    return Color.argb(255, 70, 189, 101);
                case SLEEP:
                    return Color.argb(255, 203, 112, 241);
                case CALORIES:
                    return Color.argb(255, 238, 104, 108);
                case DURATION:
                    return Color.argb(255, 248, 151, 26);
            }
            return Color.BLACK;
        }

        /**
         * Large icon drawable for the header.
         */
        public int getIconRes()
        {
            switch (this)
            {
                case STEPS:
                    return R.drawable.steps_large;
                case DISTANCE:
                    return R.drawable.distance_large;
                case SLEEP:
                    return R.drawable.sleep_large;
                case CALORIES:
                    return R.drawable.clories_large;
                case DURATION:
                    return R.drawable.duration_large;
            }
            return 0;
        }

        /**
         * The name shown for the summary, for example on the dashboard's trend tabs.
         */
        public int getLabel()
        {
            switch (this)
            {
                case STEPS:
                    return R.string.summary_type_steps;
                case CALORIES:
                    return R.string.summary_type_calories;
                case DISTANCE:
                    return R.string.summary_type_distance;
                case DURATION:
                    return R.string.summary_type_duration;
                default:
                    return R.string.summary_type_sleep;
            }
        }

        /**
         * The label depends on getDataType, so the duration unit label changes once the duration
         * goal is over an hour.
         */
        public int getUnitFormat(Context context, UnitSystem unitSystem)
        {
            return ActivityType.getUnitLabelResId(getDataType(context), unitSystem);
        }
    }

    /**
     * Returns today's achieved amount from SportSummary's cached totals: sleep uses the sleep
     * total for today, and any exception is logged and gives 0.
     */
    private double getTargetValue(SummaryType summaryType)
    {
        try
        {
            double d = 0;
            if (summaryType == SummaryType.STEPS)
            {
                d = sportSummary.getCachedSteps();
            }
            else if (summaryType == SummaryType.CALORIES)
            {
                d = sportSummary.getCachedCalories();
            }
            else if (summaryType == SummaryType.DURATION)
            {
                d = sportSummary.getCachedDuration();
            }
            else if (summaryType == SummaryType.DISTANCE)
            {
                d = sportSummary.getCachedDistance();
            }
            else if (summaryType == SummaryType.SLEEP)
            {
                d = this.sportSummary.getSleepTotalToday();
            }
            Logger.debug("GoalsDebug", summaryType.name() + " targetValue:" + d);
            return d;
        }
        catch (Exception e)
        {
            Logger.warn("GoalsDebug", e.toString(), e);
        }
        return 0.0D;
    }

    /**
     * Sums the period from seven days ago up to one millisecond before today's start, so today's
     * partial day is left out. The sum is always divided by 7, whatever the number of days that
     * actually have data: 42,000 steps in the period gives 6,000. Any exception is logged and
     * gives 0.
     */
    private double getAverageValue(SummaryType summaryType)
    {
        try
        {
            double d = 0;
            if (summaryType == SummaryType.STEPS)
            {
                d = sportSummary.getSteps(DateTimeUtil.getMillisDaysAgo(7), DateTimeUtil.getTodayStartMillis() - 1L);
            }
            else if (summaryType == SummaryType.CALORIES)
            {
                d = sportSummary.getCalories(DateTimeUtil.getMillisDaysAgo(7), DateTimeUtil.getTodayStartMillis() - 1L);
            }
            else if (summaryType == SummaryType.DURATION)
            {
                d = sportSummary.getDuration(DateTimeUtil.getMillisDaysAgo(7), DateTimeUtil.getTodayStartMillis() - 1L);
            }
            else if (summaryType == SummaryType.DISTANCE)
            {
                d = sportSummary.getDistance(DateTimeUtil.getMillisDaysAgo(7), DateTimeUtil.getTodayStartMillis() - 1L);
            }
            else if (summaryType == SummaryType.SLEEP)
                d = sportSummary.getCalories(DateTimeUtil.getMillisDaysAgo(6), DateTimeUtil.getTodayStartMillis() - 1L);
            Logger.debug("GoalsDebug", summaryType.name() + " targetValue:" + d);
            d = d / 7;
            return d;
        }
        catch (Exception e) {
            Logger.warn("GoalsDebug", e.toString(), e);
        }
        return 0.0D;
    }
    private void resetChart(SummaryType summaryType) {
        // Clears the shapes and blanks the ring with a zero goal and no animation. It is called
        // from the update task while that task holds the lock.
        this.shapes = null;
        this.dashboardView.setData(this.shapes, 0L, false, updateHandler);
    }
}
