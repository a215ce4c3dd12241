/*
 * Shows the next daily step goal in a dialog, along with the calories, distance and duration goals
 * derived from it, and lets the user store them. Taps on the four rows change the selected
 * GoalType and post message 256 to the handler. refreshData then posts 257, so updateViews redraws
 * the text on the UI thread, and starts a background Runnable that fills the summary chart with
 * per-item daily averages from SportSummary. The updateTask field and the lock object let a newer
 * task supersede an older one. The set button writes all four goals to GoalsPreferences, syncs
 * them through SettingsSyncManager and broadcasts an intent before closing.
 */
package com.cyrero.movetime.wifiwatch.smartband2.goal;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.ExecutorHolder;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SportSummary;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.GoalsCalcUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NumberUtil;
import com.cyrero.movetime.wifiwatch.ui.views.DashboardSummeryView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Dialog-style activity that offers the next daily goals.
 */
public class IncreaseGoalActivity extends BaseActivity {
    /**
     * Holds the most recent chart update task. A running task returns early once this no longer
     * points to it, and onDestroy sets it to null so pending work stops.
     */
    private Runnable updateTask;
    private Context context;

    private TextView targetValueText;
    private TextView targetUnitText;
    private TextView stepsValue;
    private TextView stepsUnit;
    private TextView caloriesValue;
    private TextView caloriesUnit;
    private TextView distanceValue;
    private TextView distanceUnit;
    private TextView durationValue;
    private TextView durationUnit;
    private DashboardSummeryView summaryView;
    private List<DashboardSummeryView.ArcSegment> shapes;
    private RelativeLayout stepsLayout;
    private RelativeLayout caloriesLayout;
    private RelativeLayout distanceLayout;
    private RelativeLayout durationLayout;
    /**
     * The goal shown in the large target area and in the chart. It starts as STEPS and is changed
     * by row taps in GoalLayoutClickListener.
     */
    protected GoalType goalType = GoalType.STEPS;
    private ImageView targetIcon;
    private TextView targetUnitImage;
    private Button setButton;
    private Button laterButton;
    /**
     * Summary at index 0, loaded in onCreate before the views exist. getTodayValue and buildShapes
     * both read from it.
     */
    private SportSummary sportSum = null;
    private UnitSystem unitSystem = UnitSystem.metric;
    /**
     * Each update task holds this for its whole computation, so two tasks never build or set chart
     * data at the same time.
     */
    private Object lock = new Object();
    private long startTime = 0;
    private long endTime = 0;

    private SettingsSyncManager settings;
    // 256: refresh the chart data, 257: update the goal views
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 256:
                refreshData(false);
                break;
            case 257:
                updateViews();
                break;
            default:
                Logger.info("IncreaseGoalActivtyLog", "return;");
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.verbose("IncreaseGoalActivtyLog", "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.increase_goal_dialog);
        // context must be set before loadSportData and SettingsSyncManager.getInstance, which both
        // use it.
        context = this;
        loadSportData();
        settings = SettingsSyncManager.getInstance(context);
        initViews();
    }

    private void initViews(){
        Logger.verbose("IncreaseGoalActivtyLog", "onCreate");

        targetValueText = (TextView) findViewById(R.id.target_value_text_view);
        targetUnitText = (TextView) findViewById(R.id.target_unit_text_view);

        stepsValue = (TextView) findViewById(R.id.steps_value);
        stepsUnit = (TextView) findViewById(R.id.steps_unit);

        caloriesValue = (TextView) findViewById(R.id.calories_value);
        caloriesUnit = (TextView) findViewById(R.id.calories_unit);

        distanceValue = (TextView) findViewById(R.id.distance_value);
        distanceUnit = (TextView) findViewById(R.id.distance_unit);

        durationValue = (TextView) findViewById(R.id.duration_value);
        durationUnit = (TextView) findViewById(R.id.duration_unit);

        summaryView = (DashboardSummeryView) findViewById(R.id.dashboard_summery_view);

        // One shared listener handles all four rows and tells them apart by view id.
        GoalLayoutClickListener listener = new GoalLayoutClickListener();


        stepsLayout = (RelativeLayout) findViewById(R.id.steps_value_layout);
        caloriesLayout = (RelativeLayout) findViewById(R.id.calories_value_layout);
        distanceLayout = (RelativeLayout) findViewById(R.id.distance_value_layout);
        durationLayout = (RelativeLayout) findViewById(R.id.duration_value_layout);

        stepsLayout.setOnClickListener(listener);
        caloriesLayout.setOnClickListener(listener);
        distanceLayout.setOnClickListener(listener);
        durationLayout.setOnClickListener(listener);

        targetIcon=(ImageView)findViewById(R.id.dashboard_target_title_image_view);
        targetUnitImage=(TextView)findViewById(R.id.dashboard_target_unit_text_view);


        setButton = (Button) findViewById(R.id.set_button);
        setButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(context != null){
                    GoalsPreferences prefs = GoalsPreferences.getInstance(context);
                    // Computes the next step goal from the current daily step goal, the same way
                    // GoalType.getValue does for STEPS.
                    long newStepGoal = prefs.nextStepGoal(prefs.getDailySteps());
                    // The shown distance (km or miles) and duration (minutes) in the units they are
                    // kept in, metres and milliseconds, read before the step goal they follow moves.
                    int distance = (int) GoalType.DISTANCE.getValue(context);
                    int duration = (int) GoalType.DURATION.getValue(context) * 60 * 1000;
                    // Calories are read as the shown figure's value, before the step goal moves.
                    int calories = (int) GoalType.CALORIES.getValue(context);
                    prefs.setDailySteps((int)newStepGoal);
                    prefs.setDailyCalories(calories);
                    prefs.setDailyDistance(distance);
                    prefs.setDailyDuration(duration);
                    // Pushes the stored targets through the sync manager, then broadcasts on this
                    // action so any registered receiver can react to the new goals.
                    settings.syncTargetValue();
                    Intent intent = new Intent("action.dialog.set.target.receiver");
                    context.sendBroadcast(intent);
                }
                // The dialog closes whether or not the goals were saved.
                finish();


            }
        });

        laterButton = (Button) findViewById(R.id.later_button);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // First draw: once the views are bound, refreshData(false) runs from the handler.
        handler.sendEmptyMessage(256);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Logger.verbose("IncreaseGoalActivtyLog", "onDestroy");
        // Drops queued 256 and 257 messages, including a delayed retry, so refreshData and
        // updateViews never run after destruction. Setting updateTask to null makes an in-flight
        // task return at its next check.
        handler.removeCallbacksAndMessages(null);
        updateTask = null;
        super.onDestroy();
    }

    /**
     * Formats a value for display.
     * @param value the input value
     * @param decimalPlaces the number of fraction digits to show (e.g 1.23 = 2 decimal places)
     * @param specialType the value type; types 2 and 6 are shown as m:ss
     * @return the formatted value; small positive values are shown as the smallest displayable value
     */
    public static String formatValue(double value, int decimalPlaces, int specialType){
        try {
            DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(LocaleUtil.getDefaultLocale());
            decimalFormat.setGroupingSize(3);
            decimalFormat.setMaximumFractionDigits(decimalPlaces);
            decimalFormat.setMinimumFractionDigits(decimalPlaces);
            // shown in m:ss form
            if (specialType == 2 || specialType == 6){
                // The value is cast to int before dividing, so fractions of a second are dropped.
                // For example, 125.9 gives 2 minutes and 5 seconds, shown as 2:05.
                int minute = (int) value/60;
                int second =  (int) value % 60;
                return String.format(Locale.ENGLISH, "%d:%02d",minute,second);
            }
            // Types 1, 3 and 4 keep small positive amounts visible at the chosen precision. With
            // one decimal place 0.04 becomes 0.1; with two, 0.004 becomes 0.01; with any other
            // precision, a value between 0 and 1 becomes 1.
            if (specialType == 1 || specialType == 3 || specialType == 4){

                if (decimalPlaces == 1){
                    if ( value < 0.1f && value > 0) {
                        return "0.1";
                    }
                    return decimalFormat.format(value);
                } else if (decimalPlaces == 2){
                    if ( value < 0.01f && value > 0) {
                        return "0.01";
                    }
                    return decimalFormat.format(value);
                } else if (value < 1 && value > 0) {
                    return "1";
                }
            } else {
                // Other types show any amount between 0 and 1 as 1. Zero and negative values fall
                // through to the normal format.
                if (value < 1 && value > 0) {
                    return "1";
                }
            }
            return "" + decimalFormat.format(value);
        } catch (NullPointerException ex){
            //Just in case
            Logger.warn("IncreaseGoalActivtyLog", "", ex);
            // This fallback truncates toward zero without grouping, so 1234.7 gives 1234.
            return String.valueOf((int)value);
        }
    }

    /**
     * Called in onCreate before initViews, so the first refresh already has summary data.
     */
    private void loadSportData(){
        sportSum = SportSummary.getInstanceForIndex(context, 0);
        Logger.verbose("IncreaseGoalActivtyLog", "getSportSum=" + sportSum);
    }

    private synchronized void refreshData(final boolean animation) {
        // Removing queued 256 messages collapses repeated requests into this one run.
        handler.removeMessages(256);
        final boolean animationRunning = summaryView.isAnimating();
        // While the chart is animating and no animated refresh was requested, the work is retried
        // 500 ms later instead of interrupting the animation.
        if (!animation && animationRunning) {
            // retry after 500 ms
            handler.sendEmptyMessageDelayed(256, 500);
            Logger.debug("IncreaseGoalActivtyLog", "mUpdateThread :mAnimationRunning:"
                    + animationRunning + " animation:" + animation);
            return;

        } else {
            // refreshData runs from handleMessage on the UI thread, so this 257 message is handled
            // only after the method returns. By then unitSystem below holds the current
            // preference.
            handler.sendEmptyMessage(257);
            unitSystem = UserPreferences.getInstance(context).getUnitSystem();

            try {
                updateTask = new Runnable() {
                    // These are snapshots taken when the task is created, so a later tap that
                    // changes goalType does not alter a task already queued.
                    boolean shouldRefresh = animation;
                    GoalType goalType = IncreaseGoalActivity.this.goalType;

                    public boolean running = false;

                    @Override
                    public void run() {
                        long time_span = System.currentTimeMillis();
                        try{
                            synchronized (lock) {
                                // A task that starts after onDestroy finds updateTask null and
                                // does nothing.
                                if (updateTask == null) return;
                                running = true;
                                long value = goalType.getValue(context);
                                boolean valueShow = true;
                                if (shouldRefresh) {
                                    clearChartData(goalType);
                                }
                                try {
                                    long delta = System.currentTimeMillis() - time_span;
                                    // wait at least 100 ms since the task started
                                    if (delta < 100) {
                                        Thread.sleep(100 - delta);
                                    }
                                } catch (InterruptedException ex) {
                                    Logger.debug("IncreaseGoalActivtyLog",
                                            "mUpdateThread[] ==>InterruptedException");
                                    return;
                                }
                                // A newer refreshData replaced updateTask during the wait, so this
                                // older task quits and leaves the drawing to the newer one.
                                if (updateTask != this) {
                                    Logger.debug("IncreaseGoalActivtyLog",
                                            "mUpdateTask[" + updateTask + "] != this [" + this + "] return");
                                    return;

                                }
                                // step target check
                                double mStepAverage=getTodayValue(GoalType.STEPS);
                                // STEPS has unitDivisor 1, so met is simply today's cached step
                                // count truncated to an int.
                                double stepAverage= mStepAverage / GoalType.STEPS.unitDivisor;
                                int met =(int)stepAverage;
                                // For DURATION, the chart target is the goal divided by 1000. When
                                // today's step count is zero (met is 0), the chart is emptied
                                // instead of drawn.
                                if (goalType == GoalType.DURATION){
                                    value = value / 1000;
                                    if (met == 0) {
                                        valueShow = false;
                                    }
                                }
                                // The calories goal is multiplied by its unitDivisor of 1000
                                // before it becomes the chart target, so a goal of 300 becomes
                                // 300000.
                                if (goalType == GoalType.CALORIES){
                                    value = value * goalType.unitDivisor;
                                }



                                //set the time range
                                startTime = DateTimeUtil.getTodayStartMillis();
                                endTime = System.currentTimeMillis();

                                if (valueShow) {
                                    // Items from seven days ago up to now feed the chart, and
                                    // buildShapes divides each one by 7.
                                    shapes = buildShapes(goalType, DateTimeUtil.getMillisDaysAgo(7), endTime);
                                    boolean anim = shouldRefresh;
                                    summaryView.setData(shapes, value, anim, handler);
                                    Logger.debug("IncreaseGoalActivtyLog", "target " + value);

                                } else{
                                    Logger.info("IncreaseGoalActivtyLog","not show data "+ valueShow +" ,"+met+" " + goalType.name());
                                    shapes = null;
                                    // Passing null shapes and a zero target empties the chart.
                                    summaryView.setData(shapes, 0, false, handler);
                                }
                            }
                            Logger.debug("IncreaseGoalActivtyLog","mShapeDraw size:" + (shapes != null ? shapes.size() : 0));
                        } catch (Exception ex) {
                            Logger.error("IncreaseGoalActivtyLog", "mUpdateTask doInBackground", ex);
                        }
                        running = false;
                    }
                };
                // The chart data is computed off the UI thread on the shared cached executor.
                ExecutorHolder.getCachedExecutor().execute(updateTask);
            } catch(Exception ex){
                Logger.error("IncreaseGoalActivtyLog","",ex);
            }
        }
    }
    public void updateViews(){
        int decimalPlaces = goalType.decimalPlaces;
        targetValueText.setTextColor(goalType.getColor());
        targetValueText.setText(goalType.formatValue(context,unitSystem));
        // The icon, text colour, value and unit label all follow the selected goalType.
        this.targetIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), goalType.getIconRes()));
        targetUnitImage.setText(getString(goalType.getLabelRes(context, unitSystem)));


        // All four rows are shown first, then the selected goal's row is hidden below so that goal
        // appears only in the large target area. SLEEP matches no case and leaves all four rows
        // visible.
        stepsLayout.setVisibility(View.VISIBLE);
        caloriesLayout.setVisibility(View.VISIBLE);
        distanceLayout.setVisibility(View.VISIBLE);
        durationLayout.setVisibility(View.VISIBLE);

        stepsValue.setTextColor(GoalType.STEPS.getColor());
        stepsValue.setText(GoalType.STEPS.formatValue(context,unitSystem));
        stepsUnit.setText(getString(GoalType.STEPS.getLabelRes(context, unitSystem)));

        caloriesValue.setTextColor(GoalType.CALORIES.getColor());
        caloriesValue.setText(GoalType.CALORIES.formatValue(context,unitSystem));
        caloriesUnit.setText(getString(GoalType.CALORIES.getLabelRes(context, unitSystem)));

        durationValue.setTextColor(GoalType.DURATION.getColor());
        durationValue.setText(GoalType.DURATION.formatValue(context,unitSystem));
        durationUnit.setText(getString(GoalType.DURATION.getLabelRes(context, unitSystem)));

        distanceValue.setTextColor(GoalType.DISTANCE.getColor());
        distanceValue.setText(GoalType.DISTANCE.formatValue(context,unitSystem));
        distanceUnit.setText(getString(GoalType.DISTANCE.getLabelRes(context, unitSystem)));
        switch (goalType) {
            case STEPS:
                stepsLayout.setVisibility(View.GONE);
                break;
            case CALORIES:
                caloriesLayout.setVisibility(View.GONE);
                break;
            case DISTANCE:
                distanceLayout.setVisibility(View.GONE);
                break;
            case DURATION:
                durationLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Empties the chart before an animated redraw, so the old segments are not shown under the new
     * data.
     */
    private void clearChartData(GoalType goalType) {
        shapes = null;
        summaryView.setData(shapes, 0, false, handler);
    }

    /**
     * Reads today's cached total for a goal type from sportSum. Any exception, for example a
     * NullPointerException when sportSum is null, is logged and yields 0.
     */
    private double getTodayValue(GoalType goalType){
        try {
            double todayValue = 0;
            if (goalType == GoalType.STEPS){
                todayValue = sportSum.getCachedSteps();
            } else if (goalType == GoalType.CALORIES){
                todayValue = sportSum.getCachedCalories();
            } else if (goalType == GoalType.DURATION){
                todayValue = sportSum.getCachedDuration();
            } else if (goalType == GoalType.DISTANCE){
                todayValue = sportSum.getCachedDistance();
            } else if (goalType == GoalType.SLEEP){
                todayValue = sportSum.getSleepTotalToday();
            }
            Logger.debug("IncreaseGoalActivtyLog", goalType.name() +  " targetValue:" + todayValue);
            return todayValue;
        } catch (Exception ex){
            Logger.warn("IncreaseGoalActivtyLog", ex.toString(), ex);
            return 0;
        }
    }

    /**
     * Builds one arc segment per sport item between startTime and endTime, using the item value
     * that matches goalType divided by 7 to fit the seven-day range refreshData passes. For
     * example, 14,000 walking steps give a 2,000 segment. Returns null if loading fails or the
     * goal is SLEEP.
     */
    private List<DashboardSummeryView.ArcSegment> buildShapes(GoalType goalType,
                                                                  long startTime, long endTime) {
        List<DashboardSummeryView.ArcSegment> markers = new ArrayList<DashboardSummeryView.ArcSegment>();

        // Synchronizes on the lock object that SportSummary exposes while its items are loaded and
        // read.
        synchronized(sportSum.getLock())
        {
            List<SportSummary.SportItem> sportItems = null;

            try {
                sportItems = sportSum.loadSportItems(context, startTime, endTime);
            } catch (SportSummary.SportDataException e) {
                Logger.error("IncreaseGoalActivtyLog", "", e);
                return null;
            }
            for (SportSummary.SportItem item : sportItems) {

                // the color follows the goal type passed in
                int color = item.action.getColor(goalType.getChartIndex(context));

                int category = item.action.getCode();
                String label = item.action.name();
                double value;
                switch (goalType) {

                    default:
                        value = 0;
                        break;

                    case STEPS:
                        value = item.steps;
                        break;
                    case DISTANCE:
                        value = item.distance;
                        break;
                    case CALORIES:
                        value = item.calories;
                        break;
                    case SLEEP:
                        return null;

                    case DURATION:
                        value = item.duration;
                        break;

                }
                double val = value/7;
                Logger.debug("IncreaseGoalActivtyLog","new DashboardSummeryView.ShapeDraw:" + label);
                markers.add(DashboardSummeryView.ArcSegment.obtain().set(label, category, val, color));
            }
        }

        // Collections.sort orders the segments by ArcSegment's own compareTo before they are
        // handed to the chart.
        Collections.sort(markers);
        return markers;
    }

    /**
     * Each constant carries a chart index, a unitDivisor used in the chart scaling above, and a
     * number of fraction digits. getValue derives every goal except SLEEP from the next step goal.
     */
    public enum GoalType {

        STEPS(5, 1, 0) {
            @Override
            public String formatValue(Context context, UnitSystem unitSystem) {
                DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getInstance(LocaleUtil.getDefaultLocale());
                numberFormat.setGroupingSize(3);
                return numberFormat.format(getValue(context));
            }
        },

        CALORIES(4, 1000, 0) {
            @Override
            public String formatValue(Context context, UnitSystem unitSystem) {
                DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getInstance(LocaleUtil.getDefaultLocale());
                numberFormat.setGroupingSize(3);
                return numberFormat.format(getValue(context));
            }
        },

        DISTANCE(3, 1000, 2) {
            @Override
            public String formatValue(Context context, UnitSystem unitSystem) {
                //show only while integer
                DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getInstance(LocaleUtil.getDefaultLocale());
                numberFormat.setGroupingSize(3);
                if (unitSystem == UnitSystem.british) {
                    // Converts metres to kilometres, then to miles at 0.6213712 per km, rounded to
                    // whole miles. For example, 8000 m gives 4.97 miles, shown as 5.
                    int unitInt = (int) NumberUtil.roundTo(
                            ((getValue(context) * 1.0f) / 1000.0f) * 0.6213712096214294, 0);
                    return numberFormat.format(unitInt);
                } else {
                    // Integer division truncates to whole kilometres, so 8500 m shows as 8.
                    return numberFormat.format(getValue(context) / 1000);
                }

            }
        },

        DURATION(1, 60, 0) {
            @Override
            public String formatValue(Context context, UnitSystem unitSystem) {
                // Above 3,600,000 the chart index becomes 6, and the value is then shown in m:ss
                // form by the static formatValue.
                if (getChartIndex(context) == 6) return IncreaseGoalActivity.formatValue(getValue(context), 0, 6);
                DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getInstance(LocaleUtil.getDefaultLocale());
                numberFormat.setGroupingSize(3);
                return numberFormat.format(getValue(context));
            }
        },

        SLEEP(2,60000, 0) {
            @Override
            public String formatValue(Context context, UnitSystem unitSystem) {
                // The long value is cast to int before the division, and the quotient is
                // truncated. For example, 27,000,000 gives 7.
                return String.format(Locale.ENGLISH,"%d",(int) getValue(context)/3600000);
            }
        };
        private final int chartIndex;
        public final int unitDivisor;
        public final int decimalPlaces;

        private GoalType(int chartIndex, int unitDivisor, int decimalPlaces) {
            this.chartIndex = chartIndex;
            this.unitDivisor = unitDivisor;
            this.decimalPlaces = decimalPlaces;
        }

        public int getChartIndex(Context context) {
            // Only DURATION changes its index: it switches to 6 once its goal value exceeds
            // 3,600,000. That index also selects the unit label and the m:ss format.
            if (equals(DURATION) && getValue(context) > 3600000) {
                return 6;
            }

            return chartIndex;
        }
        public abstract String formatValue(Context context, UnitSystem unitSystem);

        /**
         * CALORIES, DISTANCE and DURATION each convert the next step goal with GoalsCalcUtil,
         * bring it to a whole number, then pass it through the matching getRound method. A
         * ClassCastException from the preferences is logged, and the method returns 0.
         */
        public long getValue(Context context) {
            long value = 0;
            GoalsPreferences settings = GoalsPreferences.getInstance(context);
            GoalsCalcUtil goals = GoalsCalcUtil.getInstance(context);

            try {
                switch (this) {
                case STEPS:
                    value = settings.nextStepGoal(settings.getDailySteps());
                    break;
                case CALORIES:
                    value = goals.getRoundCaloriesGoal(
                            (int) NumberUtil.roundTo(goals.getCaloriesFromSteps(
                                    settings.nextStepGoal(settings.getDailySteps())) * 1.0, 0));
                    break;
                case DISTANCE:
                    value = goals.getRoundDistanceGoal(
                            (int) NumberUtil.roundTo((long) goals.getDistanceFromSteps(
                                    settings.nextStepGoal(settings.getDailySteps())) * 1.0, 0));
                    break;
                case DURATION:
                    value = goals.getRoundDurationGoal(
                            (int) NumberUtil.roundTo((long) goals.getDurationFromSteps(
                                    settings.nextStepGoal(settings.getDailySteps())) * 1.0, 0));
                    break;

                case SLEEP:
                    value = settings.getDailySleep();
                    break;
                }
            } catch (ClassCastException ex){
                Logger.warn("IncreaseGoalActivtyLog","", ex);
            }

            return value;
        }

        public int getColor() {
            switch (this) {
            case STEPS:
                return Color.argb(0xff, 0x23, 0xbb, 0xe8);
            case CALORIES:
                return Color.argb(0xff, 0xee, 0x68, 0x6c);
            case DISTANCE:
                return Color.argb(0xff, 0x46, 0xbd, 0x65);
            case DURATION:
                return Color.argb(0xff, 0xf8, 0x97, 0x1a);
            case SLEEP:
                return Color.argb(0xff, 0xcb, 0x70, 0xf1);
            }

            return Color.BLACK;
        }

        public int getIconRes() {
            switch (this) {
            case STEPS:
                return R.drawable.steps_large;
            case CALORIES:
                return R.drawable.clories_large;
            case DISTANCE:
                return R.drawable.distance_large;
            case DURATION:
                return R.drawable.duration_large;
            case SLEEP:
                return R.drawable.sleep_large;
            }

            return 0;
        }

        /**
         * The label is chosen from the chart index, so a DURATION goal above 3,600,000 gets the
         * label for index 6.
         */
        public int getLabelRes(Context context, UnitSystem unitSystem) {
            return ActivityType.getUnitLabelResId(getChartIndex(context), unitSystem);
        }




    }

    /**
     * Each row tap sets goalType and queues message 256. Taps on any other view leave everything
     * unchanged.
     */
    private class GoalLayoutClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.steps_value_layout){
                goalType = GoalType.STEPS;
                handler.sendEmptyMessage(256);
            } else  if (v.getId() == R.id.calories_value_layout){
                goalType = GoalType.CALORIES;
                handler.sendEmptyMessage(256);
            } else   if (v.getId() == R.id.distance_value_layout){
                goalType = GoalType.DISTANCE;
                handler.sendEmptyMessage(256);
            } else if (v.getId() == R.id.duration_value_layout){
                goalType = GoalType.DURATION;
                handler.sendEmptyMessage(256);
            }

        }
    }
}
