/*
 * Lets the user pick one daily activity goal (steps, calories, distance or active duration, and
 * sleep) on a wheel of fixed options, then derives and saves the matching values for the other
 * goals. onCreate reads the goal type from the launching intent and builds the views. onResume
 * posts message 1, and its handler rebuilds the wheel adapter, moves the wheel to the saved goal
 * and redraws the summary tiles from preferences. When a scroll finishes, the tiles show a preview
 * of the values derived through GoalsCalcUtil and snapped to the option tables. Save writes them
 * through GoalsPreferences, syncs them with SettingsSyncManager, broadcasts a UI update and, 300
 * ms later, message 100 opens the move activity and closes this one. The goalType field and the
 * static activityContext are shared by the wheel adapters, the rounding helpers and the static
 * utilities, so both must be set before those run.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.LogUtil;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SportSummary;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.GoalsCalcUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NumberUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.OnWheelChangedListener;
import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.OnWheelScrollListener;
import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.WheelView;
import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.adapters.WheelArrayAdapter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * The screen's state lives in instance fields that the Handler, the listeners and the inner
 * adapters all read. The option tables are static so that the static helpers below can check
 * stored goals without an instance.
 */
public class NewGoalsSetActivity extends BaseActivity {
    /**
     * Set to the newest instance in onCreate. The static helpers and the adapters read the unit
     * system through it, so they depend on onCreate having run first.
     */
    private static Context activityContext = null;

    public WheelView goalWheel;
    private ImageView backButton;
    private ImageView saveButton;
    private Switch reminderSwitch;
    private LinearLayout reminderArea;
    private TextView goalText;

    private TextView tipText;
    /**
     * Opaque ARGB colours for the wheel rows. Unselected rows use the grey one and the selected
     * row uses the colour of the active goal type.
     */
    private int normalItemColor = 0xFF6E6E6E;
    private int stepsItemColor = 0xFF22BDE8;
    private int caloriesItemColor = 0xFFEE6A6B;
    private int sleepItemColor = 0xFFCB72F0;
    private int durationItemColor = 0xFFF8981A;
    private int distanceItemColor = 0xFF46BE64;
    /**
     * Both sizes are 24, so the selected wheel row stands out only by colour.
     */
    private int chosenTextSize = 24;
    private int normalTextSize = 24;

    private boolean pendingUpdate;
    private ImageView goalTypeIcon;
    private TextView goalTypeUnit;
    private TextView stepsValueText;
    private TextView stepsUnitText;
    private TextView caloriesValueText;
    private TextView caloriesUnitText;
    private TextView distanceValueText;
    private TextView distanceUnitText;
    private TextView durationValueText;
    private TextView durationUnitText;

    private RelativeLayout stepsLayout;
    private RelativeLayout caloriesLayout;
    private RelativeLayout distanceLayout;
    private RelativeLayout durationLayout;

    /**
     * Replaced in onCreate by the intent extra and later by GoalClickListener. Every switch that
     * picks an adapter, a table or a tile reads this field.
     */
    protected GoalType goalType = GoalType.STEPS;

    private SportSummary sportSummary = null;
    private UnitSystem unitSystem = UnitSystem.metric;
    private Object lock = new Object();
    private long timeStampFirst = 0;
    private long timeStampSecond = 0;
    /**
     * Raised while onResume sets the switch from stored settings, so that the change listener does
     * not write the same value back and start a sync.
     */
    private boolean ignoreSwitchChange = false;
    /**
     * Wheel index when the current scroll began, recorded by the scrolling listener.
     */
    private int scrollStartIndex = 0;
    private GoalsPreferences goalPreferences;
    private SettingsSyncManager goalSyncManager;
    private GoalsCalcUtil goalConverter;

    /**
     * Index-aligned with stepsGoalValues, and both hold the same 13 counts. StepsWheelAdapter
     * shows these entries, while goalValueAt and the rounding helper use the goal table.
     */
    static final int[] stepsLabelValues = {
            4000, 6000, 8000, 10000, 12000, 14000,
            16000, 18000, 20000, 22000, 24000, 26000,
            28000
    };

    /**
     * Stored step goals in ascending order. getMaxStepsGoal and the nearest-entry search in
     * roundStepsGoal both depend on that order.
     */
    static final int[] stepsGoalValues = {
            4000, 6000, 8000, 10000, 12000, 14000,
            16000, 18000, 20000, 22000, 24000, 26000,
            28000
    };

    /**
     * Wheel labels for calories. Entry i shows calorieGoalValues[i], 100 to 800 in steps of 50, 15
     * entries.
     */
    static final String[] calorieLabels = {
            "100", "150", "200", "250", "300", "350",
            "400", "450", "500", "550", "600", "650",
            "700", "750", "800"
    };
    /**
     * Ascending calorie goals. indexOfGoalValue falls back to index 4 (300) when a stored value is
     * not in this table.
     */
    static final int[] calorieGoalValues = {100, 150, 200, 250, 300, 350,
            400, 450, 500, 550, 600, 650, 700, 750, 800
    };

    /**
     * Labels for 5 to 14 hours, index-aligned with sleepGoalHours.
     */
    static final String[] sleepLabels = new String[]{
            "5", "6", "7", "8", "9", "10", "11", "12", "13", "14"
    };
    /**
     * Hours. goalValueAt multiplies an entry by 3,600,000 before storing it, so 8 is saved as
     * 28,800,000 ms.
     */
    static final int[] sleepGoalHours = new int[]{
            5, 6, 7, 8, 9, 10, 11, 12, 13, 14
    };// Hour

    /**
     * Minute labels from 30 to 240 in steps of 15, index-aligned with durationGoalMinutes.
     */
    static final String[] durationLabels = new String[]{
            "30", "45", "60", "75", "90", "105", "120", "135", "150", "165", "180", "195", "210",
            "225", "240"
    };
    /**
     * Minutes. Stored duration goals are these values times 60,000, so 90 becomes 5,400,000 ms.
     */
    static final int[] durationGoalMinutes = new int[]{
            30, 45, 60, 75, 90, 105,
            120, 135, 150, 165, 180,
            195, 210, 225, 240
    };// Min

    /**
     * Whole-kilometre labels from 3 to 20, used by DistanceWheelAdapter and onUnitSystemChanged
     * when the unit system is metric.
     */
    static final String[] metricDistanceLabels = new String[]{
            "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19", "20"
    };
    /**
     * Whole-mile labels from 2 to 14, index-aligned with imperialDistanceValues. The lookups match
     * these strings against a rounded mile count turned into text.
     */
    static final String[] imperialDistanceLabels = new String[]{
            "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14"
    };// mile
    /**
     * Stored metric distance goals in metres, label km times 1000, so label "8" at index 5 stores
     * 8000.
     */
    static final int[] metricDistanceValues = new int[]{
            3000, 4000, 5000, 6000, 7000,
            8000, 9000, 10000, 11000, 12000,
            13000, 14000, 15000, 16000, 17000,
            18000, 19000, 20000
    };// meter
    /**
     * Stored distance goals in metres for the mile labels. Entry i is what gets saved when label i
     * is chosen, and roundDistanceGoal snaps derived distances to these entries in British mode.
     */
    static final int[] imperialDistanceValues = new int[]{
            3218, 4828, 6437, 8046, 9656, 11265, 12874, 14484, 16093, 17702, 19312,
            20921, 22530
    };// meter
    /**
     * Recreated in onResume by buildLabelMap for the current goal type and unit system, and
     * emptied in onDestroy.
     */
    private HashMap<String, Integer> labelToValue;

    /**
     * Indexed by the integer code taken by isValueInRange: 1 Steps, 2 Calories, 3 Sleep, 4
     * Duration, 5 Distance. This order differs from the enum's unit codes.
     */
    static final String[] goalTypeNames = {"none", "Steps", "Calories", "Sleep", "Duration", "Distance"};

    /**
     * Each constant carries the unit code used to pick its label resource, a divisor and a
     * precision. Its methods read the saved goal from preferences on every call, so they always
     * reflect the latest saved value.
     */
    public enum GoalType {
        /**
         * Unit codes: STEPS 5, CALORIES 4, DISTANCE 3, DURATION 1, SLEEP 2. formatGoalValue prints
         * codes 2 and 6 as h:mm, and distanceForDisplay uses DISTANCE's divisor of 1000 for metric
         * metres.
         */
        STEPS(5, 1, 0), CALORIES(4, 1000, 0), DISTANCE(3, 1000, 2), DURATION(1, 60, 0), SLEEP(2, 60 * 1000, 0);

        private final int unitCode;
        public final int divisor;
        public final int precision;

        private GoalType(int unitCode, int divisor, int precision) {
            this.unitCode = unitCode;
            this.divisor = divisor;
            this.precision = precision;
        }

        /**
         * DURATION returns 1 when its saved goal is longer than one hour (3,600,000 ms). Every
         * other case returns the code passed to the constructor.
         */
        public int getUnitCode(Context context) {
            if (this.equals(DURATION) && readSavedValue(context) > 60 * 60 * 1000)
                return 1;
            return unitCode;
        }

        /**
         * Turns the saved value into tile text. Steps and calories are printed with locale
         * grouping of 3. Sleep is converted from ms to whole hours, duration from ms to whole
         * minutes, and distance from metres to whole km or rounded miles.
         */
        public String formatValue(Context context, UnitSystem unitSystem) {
            DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(LocaleUtil.getDefaultLocale());
            decimalFormat.setGroupingSize(3);
            switch (this) {
                case STEPS:
                    return decimalFormat.format(readSavedValue(context));
                case CALORIES:
                    return decimalFormat.format(readSavedValue(context));
                case SLEEP:
                    // The int cast binds before the division, and Locale.ENGLISH keeps ASCII
                    // digits, so 28,800,000 ms prints as "8".
                    return String.format(Locale.ENGLISH, "%d", (int) readSavedValue(context) / (60 * 60 * 1000));
                case DURATION:
                    if (getUnitCode(context) == 6)
                        return formatGoalValue(readSavedValue(context) / (60 * 1000), 0, 6);
                    else
                        return decimalFormat.format(readSavedValue(context) / (60 * 1000));
                case DISTANCE:
                    if (unitSystem == UnitSystem.british) {
                        // British example: 8046 m becomes 8.046 km, then 4.9996 miles, which
                        // rounds to 5 and prints "5".
                        float kiloMeter = 1.0f * readSavedValue(context) / 1000;
                        double miles = kiloMeter * 0.6213712096214294;
                        int milesRound = (int) NumberUtil.roundTo(miles, 0);
                        return decimalFormat.format(milesRound);
                    } else {

                        // Metric uses long division, so 8500 m prints "8".
                        return decimalFormat.format(readSavedValue(context) / 1000);
                    }
            }

            return null;
        }

        /**
         * Picks the GoalsPreferences getter for this constant. If that getter throws
         * ClassCastException, the error is logged and the method returns 0.
         */
        public long readSavedValue(Context context) {
            GoalsPreferences goalPrefs = GoalsPreferences.getInstance(context);
            long savedGoal = 0;
            try {
                switch (this) {
                    case STEPS:
                        savedGoal = goalPrefs.getDailySteps();
                        break;
                    case SLEEP:
                        savedGoal = goalPrefs.getDailySleep();
                        break;
                    case DISTANCE:
                        savedGoal = goalPrefs.getDailyDistance();
                        break;
                    case CALORIES:
                        savedGoal = goalPrefs.getDailyCalories();
                        break;
                    case DURATION:
                        savedGoal = goalPrefs.getDailyDuration();
                        break;
                }
            } catch (ClassCastException exc) {
                Logger.error("NewGoalsSetActivityDebug", "", exc);
            }

            return savedGoal;
        }

        /**
         * Opaque colours for the header unit label and the tile value texts. They are close to,
         * but separate from, the wheel item colour fields.
         */
        public int getColor() {
            switch (this) {
                case STEPS:
                    return Color.argb(255, 0x23, 0xbb, 0xe8);
                case SLEEP:
                    return Color.argb(255, 0xcb, 0x70, 0xf1);
                case CALORIES:
                    return Color.argb(255, 0xee, 0x68, 0x6c);
                case DISTANCE:
                    return Color.argb(255, 0x46, 0xbd, 0x65);
                case DURATION:
                    return Color.argb(255, 0xf8, 0x97, 0x1a);
            }
            return Color.BLACK;
        }

        /**
         * Drawable for the large header icon. refreshSummaryViews decodes it into a bitmap on each
         * refresh.
         */
        public int getLargeIconRes() {
            switch (this) {
                case STEPS:
                    return R.drawable.steps_large;
                case SLEEP:
                    return R.drawable.sleep_large;
                case DISTANCE:
                    return R.drawable.distance_large;
                case CALORIES:
                    return R.drawable.clories_large;
                case DURATION:
                    return R.drawable.duration_large;
            }
            return 0;
        }

        /**
         * Label resource from ActivityType for this constant's current unit code in the given unit
         * system.
         */
        public int getLabelRes(Context context, UnitSystem unitSystem) {
            return ActivityType.getUnitLabelResId(getUnitCode(context), unitSystem);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the thread that creates the
     * activity. Message 1 defers a wheel and tile refresh until the current callback returns.
     * Message 100, sent 300 ms after save, opens the move activity and closes this screen.
     */
    Handler uiHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int msgId = msg.what;
            switch (msgId) {
                case 1:
                    refreshGoalWheel(false);
                    break;
                case 100:
                    WifiWatchApp.startMoveActivity(NewGoalsSetActivity.this);
                    finish();
                    break;

                default:
                    break;
            }

        }

    };

    /**
     * The order matters: activityContext and the singletons must be set before loadSportSummary
     * and initViews, which read through them, and setContentView must run before initViews looks
     * up views.
     */
    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        getIntent();

        activityContext = this;
        goalPreferences = GoalsPreferences.getInstance(this);
        goalSyncManager = SettingsSyncManager.getInstance(this);
        // The extra must be an exact GoalType constant name. Enum.valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException when the extra is
        // missing.
        goalType = GoalType.valueOf(getIntent().getStringExtra("summary_type_tag"));
        setContentView(R.layout.activity_set_goals);
        loadSportSummary();
        goalConverter = GoalsCalcUtil.getInstance(activityContext);

        initViews();

    }

    /**
     * Reapplies state that can change while the screen is hidden: the label map, the reminder
     * switch, the distance goal's fit to the current unit system, and the reminder area's
     * visibility.
     */
    @Override
    protected void onResume() {
        LogUtil.debug("NewGoalsSetActivityDebug", "----onResume()----");
        super.onResume();

        buildLabelMap();

        // The flag is cleared only after setChecked returns, so a listener fired during setChecked
        // sees it raised and skips the write and sync.
        ignoreSwitchChange = true;
        boolean savedValue = WatchSettings.getInstance(this).isDailyGoalReminder();
        reminderSwitch.setChecked(savedValue);
        ignoreSwitchChange = false;

        // Queued rather than called directly, so the refresh runs after onResume returns and after
        // onUnitSystemChanged below has saved any snapped distance.
        uiHandler.sendEmptyMessage(1);

        // Rewrites the stored distance when it does not belong to the current unit system's table,
        // so the wheel and tiles show a value the wheel can select.
        onUnitSystemChanged(this);

        // Watch type 2 shows the reminder row and type 1 hides it. Any other value leaves the
        // visibility the layout or an earlier resume gave it.
        if (2 == BtStateManager.getInstance().getWatchType())
            reminderArea.setVisibility(View.VISIBLE);
        else if (1 == BtStateManager.getInstance().getWatchType())
            reminderArea.setVisibility(View.GONE);

        pendingUpdate = false;
    }

    @Override
    public void onDestroy() {
        LogUtil.debug("NewGoalsSetActivityDebug", "----onDestroy----");

        super.onDestroy();

        // The map exists only once onResume has run, since buildLabelMap is its single creator.
        labelToValue.clear();
    }

    /**
     * Returns the last table entry, 28000, which is the largest because the table is ascending.
     */
    public static int getMaxStepsGoal() {

        LogUtil.debug("NewGoalsSetActivityDebug", "----getMaxStepsOptionsValue()----");
        return stepsGoalValues[stepsGoalValues.length - 1];
    }

    /**
     * Keeps a stored distance goal only if it matches an entry of the current unit system's table.
     * Otherwise it converts the goal to a whole number of km or miles, saves the matching table
     * entry and syncs. Nothing is written when the converted number has no label.
     */
    public static void onUnitSystemChanged(Context context) {

        Logger.info("NewGoalsSetActivityDebug", "onUnitValueChanged");
        int distanceValue = GoalsPreferences.getInstance(context).getDailyDistance();
        Logger.info("NewGoalsSetActivityDebug", "distanceValue = " + distanceValue);
        // The unit system is read through activityContext, while preferences are read and written
        // through the context parameter.
        if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.british) {

            boolean needChange = false;

            // needChange flips to true on each mismatch and back to false with a break on a match,
            // so after the loop it is true exactly when no entry matched.
            for (int i = 0; i < imperialDistanceValues.length; i++) {
                if (distanceValue == imperialDistanceValues[i]) {
                    needChange = false;
                    break;
                } else {
                    needChange = true;
                }
            }
            if (needChange) {
                // distanceValue / 1000 is int division. For example, 8000 becomes 8.0, which is
                // 4.97 miles, rounds to 5 and finds label "5" at index 3, so 8046 is saved.
                double kiloMeter = distanceValue / 1000;
                double miles = kiloMeter * 0.6213712096214294;
                LogUtil.debug("NewGoalsSetActivityDebug", "string = " +  String.valueOf((int) NumberUtil.roundTo(miles, 0)));
                for (int i = 0; i < imperialDistanceLabels.length; i++) {
                    if (imperialDistanceLabels[i].equals(String.valueOf((int) NumberUtil.roundTo(miles, 0)))) {

                        // The table entry is saved, not the converted number, so a second call
                        // finds a match and returns without changes.
                        GoalsPreferences.getInstance(context).setDailyDistance(imperialDistanceValues[i]);
                        SettingsSyncManager.getInstance(context).syncTargetValue();
                        break;
                    }
                }
            } else {
                return;
            }

        } else if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.metric) {
            boolean needChange = false;
            for (int i = 0; i < metricDistanceValues.length; i++) {
                if (distanceValue == metricDistanceValues[i]) {
                    needChange = false;
                    break;
                } else {
                    needChange = true;
                }
            }
            if (needChange) {
                // The float multiplication keeps the fraction. For example, 8046 becomes 8.046 km,
                // rounds to 8 and matches label "8" at index 5, so 8000 is saved.
                double kiloMeter = 1.0F * distanceValue / 1000;
                LogUtil.debug("NewGoalsSetActivityDebug", "string = " +String.valueOf((int) NumberUtil.roundTo(kiloMeter, 0)));
                for (int i = 0; i < metricDistanceLabels.length; i++) {
                    if (metricDistanceLabels[i].equals(String.valueOf((int) NumberUtil.roundTo(kiloMeter, 0)))) {
                        Logger.info("NewGoalsSetActivityDebug", "index = " + i + " save new value:" + metricDistanceValues[i]);
                        GoalsPreferences.getInstance(context).setDailyDistance(metricDistanceValues[i]);
                        SettingsSyncManager.getInstance(context).syncTargetValue();
                        break;
                    }
                }
            } else {
                return;
            }
        }

    }

    /**
     * Reports whether a raw stored value is one of the options for integer code goalType (1 to 5,
     * as in goalTypeNames). A code outside 0 to 5 throws on the name lookup below, and code 0
     * returns false.
     */
    public static boolean isValueInRange(int value, int goalType) {
        LogUtil.debug("NewGoalsSetActivityDebug", "----valueInRange----");
        boolean valueInRange = false;
        LogUtil.info("NewGoalsSetActivityDebug", goalTypeNames[goalType] + " value = " + value);
        switch (goalType) {
            case 1:
                for (int i = 0; i < stepsGoalValues.length; i++) {
                    if (value == stepsGoalValues[i]) {
                        valueInRange = true;
                        break;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < calorieGoalValues.length; i++) {
                    if (value == calorieGoalValues[i]) {
                        valueInRange = true;
                        break;
                    }
                }
                break;
            case 3:
                for (int i = 0; i < sleepGoalHours.length; i++) {
                    // Int division by 3,600,000 means any value in the same whole hour passes, for
                    // example 28,800,000 up to 32,399,999 both count as 8 hours.
                    if (value / (60 * 60 * 1000) == sleepGoalHours[i]) {
                        valueInRange = true;
                        break;
                    }
                }
                break;
            case 4:
                for (int i = 0; i < durationGoalMinutes.length; i++) {
                    // Any value within the same whole minute as an entry passes, for example
                    // 5,400,000 to 5,459,999 match 90.
                    if (value / (60 * 1000) == durationGoalMinutes[i]) {
                        valueInRange = true;
                        break;
                    }
                }
                break;
            case 5:
                // Only the current unit system's table is checked, so a metric value such as 8000
                // fails in British mode.
                if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.british) {
                    for (int i = 0; i < imperialDistanceValues.length; i++) {
                        if (value == imperialDistanceValues[i]) {
                            valueInRange = true;
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < metricDistanceValues.length; i++) {
                        if (value == metricDistanceValues[i]) {
                            valueInRange = true;
                            break;
                        }
                    }
                }

                break;
        }
        LogUtil.info("NewGoalsSetActivityDebug", " valueInRange = " + valueInRange);
        return valueInRange;
    }

    /**
     * Converts the saved goal into the unit of the option tables (hours for sleep, minutes for
     * duration, metres for distance) and moves the wheel to its index. For example, a sleep goal
     * of 28,800,000 ms becomes 8 and selects index 3.
     */
    private void syncWheelToSavedGoal() {

        int goalValue = 0;
        switch (goalType) {
            case CALORIES:
                goalValue = goalPreferences.getDailyCalories();
                break;
            case DISTANCE:
                goalValue = goalPreferences.getDailyDistance();
                break;
            case STEPS:
                goalValue = goalPreferences.getDailySteps();
                break;
            case SLEEP:
                goalValue = goalPreferences.getDailySleep() / (60 * 60 * 1000);
                break;
            case DURATION:
                goalValue = goalPreferences.getDailyDuration() / (60 * 1000);
                break;
        }
        int index = indexOfGoalValue(goalValue);
        goalWheel.setCurrentItem(index);
    }

    /**
     * Returns the wheel index of a value in table units. An exact match returns its index. With no
     * match, calories fall back to 4, distance to 3 after a unit-conversion attempt, and steps,
     * sleep and duration to 3 at the end.
     */
    private int indexOfGoalValue(int value) {
        switch (goalType) {
            case STEPS:
                for (int i = 0; i < stepsGoalValues.length; i++) {
                    if (value == stepsGoalValues[i])
                        return i;
                }
                break;

            case SLEEP:
                for (int i = 0; i < sleepGoalHours.length; i++) {
                    if (value == sleepGoalHours[i])
                        return i;
                }
                break;

            case CALORIES:
                for (int i = 0; i < calorieGoalValues.length; i++) {
                    if (value == calorieGoalValues[i])
                        return i;
                }
                // Unlike the other types, calories return here with no match, giving index 4 (300
                // kcal).
                return 4;

            case DURATION:
                for (int i = 0; i < durationGoalMinutes.length; i++) {
                    if (value == durationGoalMinutes[i])
                        return i;
                }
                break;
            case DISTANCE:
                for (int imperialValue : imperialDistanceValues)
                    LogUtil.debug("goalsdebug", "a = " + imperialValue);


                LogUtil.debug("goalsdebug", "value = " + value);
                // The match loops below reset this to -1 on every mismatch, so it ends as -1
                // unless an entry matched.
                int index4 = 0;

                if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.british) {
                    for (int i = 0; i < imperialDistanceValues.length; i++) {
                        if (value == imperialDistanceValues[i]) {
                            index4 = i;
                            break;
                        } else {
                            index4 = -1;
                        }
                    }
                    LogUtil.debug("goalsdebug", "index = " + index4);
                    // A British lookup converts only whole-kilometre values, which the metric
                    // table holds. For example, 8000 becomes 8, then 4.97 miles, rounds to 5 and
                    // gives index 3. A value that is neither listed nor a multiple of 1000 falls
                    // back to index 3.
                    if (-1 == index4 && value % 1000 == 0) {
                        double kiloMeter = value / 1000;
                        double miles = kiloMeter * 0.6213712096214294;
                        LogUtil.debug("goalsdebug", "string = " +String.valueOf((int) NumberUtil.roundTo(miles, 0)));
                        for (int i = 0; i < imperialDistanceLabels.length; i++) {
                            if (imperialDistanceLabels[i].equals(String.valueOf((int) NumberUtil.roundTo(miles, 0)))) {
                                index4 = i;
                                break;
                            }
                        }
                    }

                } else {

                    for (int i = 0; i < metricDistanceValues.length; i++) {
                        if (value == metricDistanceValues[i]) {
                            index4 = i;
                            break;
                        } else {
                            index4 = -1;
                        }
                    }

                    // The metric lookup converts only values that are not whole kilometres, which
                    // is the form of the imperial entries. For example, 8046 becomes 8.046, rounds
                    // to 8 and gives index 5.
                    if (-1 == index4 && value % 1000 != 0) {
                        final int indexValue = value;
                        double kiloMeter = 1.0F * indexValue / 1000;
                        for (int i = 0; i < metricDistanceLabels.length; i++) {
                            if (metricDistanceLabels[i].equals(String.valueOf((int) NumberUtil.roundTo(kiloMeter, 0)))) {
                                index4 = i;
                                break;
                            }
                        }
                    }
                }
                // Index 3 is the fallback: 6 km in metric or 5 miles in British.
                if (-1 == index4) index4 = 3;
                LogUtil.debug("goalsdebug", "retrun: index = " + index4);
                return index4;

        }

        return 3;
    }

    /**
     * Inverse of indexOfGoalValue, giving the value to store for a wheel index. The index must fit
     * the table of the current goal type and unit system, or the array access throws. The adapters
     * report those same lengths, so the wheel's indexes fit.
     */
    private int goalValueAt(int index) {
        switch (goalType) {
            case STEPS:
                return stepsGoalValues[index];
            case SLEEP:
                // Hours become milliseconds, so index 3 (8 h) returns 28,800,000.
                return sleepGoalHours[index] * 60 * 60 * 1000;

            case CALORIES:
                return calorieGoalValues[index];

            case DISTANCE:
                if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.british) {
                    return imperialDistanceValues[index];
                } else {
                    return metricDistanceValues[index];
                }

            case DURATION:
                // Minutes become milliseconds, so 90 returns 5,400,000.
                return durationGoalMinutes[index] * 60 * 1000;
        }
        return 0;
    }

    /**
     * Saves the goal under the wheel and, unless it is sleep, derives the other three goals from it through
     * goalConverter. Each derived figure is rounded and snapped to the nearest entry of its own
     * option table, so every stored goal is always a table value. All four preferences are written
     * before the single sync call, so the band receives them together.
     */
    private void saveGoalsValue() {
        LogUtil.debug("NewGoalsSetActivityDebug", "--saveGoalsValue--");
        // Wheel index of the selected row. goalValueAt turns it into the stored unit for the
        // current goalType.
        int moveItem = goalWheel.getCurrentItem();
        double steps = 0;
        double calories = 0;
        double distance = 0;
        double duration = 0;
        int roundSteps = 0;
        int roundCalories = 0;
        int roundDistance = 0;
        int roundDurantion = 0;
        switch (goalType) {
            case STEPS:
                steps = goalValueAt(moveItem);
                calories = goalConverter.getCaloriesFromSteps(steps);
                distance = goalConverter.getDistanceFromSteps(steps);
                duration = goalConverter.getDurationFromSteps(steps);
                LogUtil.debug("NewGoalsSetActivityDebug",
                        "steps = " + steps + " calories = " + calories + " distance = " + distance + " duration = "
                                + duration);
                break;
            case CALORIES:
                calories = goalValueAt(moveItem);
                steps = goalConverter.getStepsFromCalories(calories);
                distance = goalConverter.getDistanceFromCalories(calories);
                duration = goalConverter.getDurationFromCalories(calories);
                LogUtil.debug("NewGoalsSetActivityDebug",
                        "steps = " + steps + " calories = " + calories + " distance = " + distance + " duration = "
                                + duration);
                break;
            case DURATION:
                duration = goalValueAt(moveItem);
                // Brings milliseconds back to minutes, for example 5,400,000 becomes 90. Minutes
                // are the unit that roundDurationGoal compares against.
                duration /= 60000;
                steps = goalConverter.getStepsFromDuration(duration);
                calories = goalConverter.getCaloriesFromDuration(duration);
                distance = goalConverter.getDistanceFromDuration(duration);
                LogUtil.debug("NewGoalsSetActivityDebug",
                        "steps = " + steps + " calories = " + calories + " distance = " + distance + " duration = "
                                + duration);
                break;
            case SLEEP:
                // Sleep is stored on its own and does not drive the other goals.
                goalPreferences.setDailySleep(goalValueAt(moveItem));
                // The other three goals stay as they were, and the sync call sends the new sleep
                // target.
                goalSyncManager.syncTargetValue();
                return;
            case DISTANCE: {
                distance = goalValueAt(moveItem);
                steps = goalConverter.getStepsFromDistance(distance);
                calories = goalConverter.getCaloriesFromDistance(distance);
                duration = goalConverter.getDurationFromDistance(distance);
                LogUtil.debug("NewGoalsSetActivityDebug",
                        "steps = " + steps + " calories = " + calories + " distance = " + distance + " duration = "
                                + duration);
            }
            break;
        }

        // Each derived double is rounded to a whole number before snapping, so the rounding
        // helpers compare plain ints.
        int stepsGoal = (int) NumberUtil.roundTo(1.00 * steps, 0);
        int caloriesGoal = (int) NumberUtil.roundTo(1.00 * calories, 0);
        int distanceGoal =(int) NumberUtil.roundTo(1.00 * distance, 0);
        int durationGoal = (int) NumberUtil.roundTo(1.00 * duration, 0);
        LogUtil.debug("NewGoalsSetActivityDebug", "stepsValue = " + stepsGoal + " caloriesValue = " + caloriesGoal
                + " distanceValue = " + distanceGoal + " durationValue = " + durationGoal);
        roundSteps = roundStepsGoal(stepsGoal);
        roundCalories = roundCaloriesGoal(caloriesGoal);
        // Distance snaps to the table of the unit system in force when saving, metres in both
        // cases.
        roundDistance = roundDistanceGoal(distanceGoal);
        roundDurantion = roundDurationGoal(durationGoal);
        LogUtil.debug("NewGoalsSetActivityDebug",
                "roundSteps = " + roundSteps + " roundCalories = " + roundCalories + " roundDistance = "
                        + roundDistance + " roundDuration = " + roundDurantion);
        goalPreferences.setDailySteps(roundSteps);
        goalPreferences.setDailyCalories(roundCalories);
        goalPreferences.setDailyDistance(roundDistance);
        // The snapped minutes are stored as milliseconds, for example 90 becomes 5,400,000, the
        // unit read back by syncWheelToSavedGoal and formatValue.
        goalPreferences.setDailyDuration(roundDurantion * 60 * 1000);
        goalSyncManager.syncTargetValue();
    }

    /**
     * Looks up every view, wires the tile, wheel, button and switch listeners, and sets up the
     * wheel for the initial goal type. It must run after setContentView, and before onResume uses
     * reminderSwitch and reminderArea.
     */
    private void initViews() {
        goalTypeIcon = (ImageView) findViewById(R.id.goal_type_icon);
        goalTypeUnit = (TextView) findViewById(R.id.goal_type_unit);
        stepsValueText = (TextView) findViewById(R.id.steps_value);
        stepsUnitText = (TextView) findViewById(R.id.steps_unit);
        caloriesValueText = (TextView) findViewById(R.id.calories_value);
        caloriesUnitText = (TextView) findViewById(R.id.calories_unit);
        distanceValueText = (TextView) findViewById(R.id.distance_value);
        distanceUnitText = (TextView) findViewById(R.id.distance_unit);
        durationValueText = (TextView) findViewById(R.id.duration_value);
        durationUnitText = (TextView) findViewById(R.id.duration_unit);

        // One listener serves all four tiles and tells them apart by view id.
        final GoalClickListener listener = new GoalClickListener();

        stepsLayout = (RelativeLayout) findViewById(R.id.steps_value_layout);
        caloriesLayout = (RelativeLayout) findViewById(R.id.calories_value_layout);
        distanceLayout = (RelativeLayout) findViewById(R.id.distance_value_layout);
        durationLayout = (RelativeLayout) findViewById(R.id.duration_value_layout);

        stepsLayout.setOnClickListener(listener);
        caloriesLayout.setOnClickListener(listener);
        distanceLayout.setOnClickListener(listener);
        durationLayout.setOnClickListener(listener);

        goalWheel = (WheelView) findViewById(R.id.goals_set_wheel_view);
        // Five rows are visible, with the selected row in the middle of the wheel.
        goalWheel.setVisibleItems(5);
        goalWheel.setWheelBackground(R.drawable.wheel_bg_goals);
        goalWheel.setWheelForeground(R.drawable.wheel_val_goals);
        goalWheel.setShadowColors(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
        goalWheel.setNormalItemTextColor(normalItemColor);
        goalWheel.setChosenTextSize(chosenTextSize);
        goalWheel.setNormalTextSize(normalTextSize);
        goalWheel.setInterpolator(new LinearInterpolator());
        goalWheel.setCyclic(false);
        // Index 0 is only a starting point. syncWheelToSavedGoal further down moves the wheel to
        // the saved goal once the adapter is set.
        goalWheel.setCurrentItem(0);
        goalWheel.setDrawShadows(false);
        // The same adapter and colour choice is repeated in refreshGoalWheel, so a new goal type
        // needs a case in both places.
        switch (goalType) {
            case STEPS:
                goalWheel.setCustomedItemTextColor(stepsItemColor);
                goalWheel.setViewAdapter(new StepsWheelAdapter(this));
                break;
            case CALORIES:
                goalWheel.setCustomedItemTextColor(caloriesItemColor);
                goalWheel.setViewAdapter(new CalorieWheelAdapter(this));
                break;
            case SLEEP:
                goalWheel.setCustomedItemTextColor(sleepItemColor);
                goalWheel.setViewAdapter(new SleepWheelAdapter(this));
                break;
            case DURATION:
                goalWheel.setCustomedItemTextColor(durationItemColor);
                goalWheel.setViewAdapter(new DurationWheelAdapter(this));
                break;
            case DISTANCE:
                goalWheel.setCustomedItemTextColor(distanceItemColor);
                goalWheel.setViewAdapter(new DistanceWheelAdapter(this));
                break;
        }
        syncWheelToSavedGoal();

        backButton = (ImageView) findViewById(R.id.set_goal_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving this way saves nothing, since only the save button calls saveGoalsValue.
                WifiWatchApp.startMoveActivity(NewGoalsSetActivity.this);
                finish();
            }
        });
        saveButton = (ImageView) findViewById(R.id.set_goal_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goalWheel.getCurrentItem();
                // Preferences are written before the broadcast, so screens reacting to
                // "action.ui.updateuitext" read the new goals.
                saveGoalsValue();

                // Broadcast so that other screens update their text
                Intent intent = new Intent();
                intent.setAction("action.ui.updateuitext");
                NewGoalsSetActivity.this.sendBroadcast(intent);
                // The delay leaves the broadcast 300 ms to be delivered before message 100 opens
                // the move activity and finishes this one.
                uiHandler.sendEmptyMessageDelayed(100, 300);
            }
        });

        goalWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                LogUtil.debug("charlie2", "---onScrollingStarted---");
                scrollStartIndex = wheel.getCurrentItem();
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                int currentIndex = wheel.getCurrentItem();
                // Called only when scrolling stops. It fills the other tiles with a preview for
                // the row under the wheel, and nothing is saved until the save button is pressed.
                updateSummaryTexts(currentIndex);
            }
        });

        goalWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wv, int oldvalue, int newvalue) {
                // Passes the old and new indexes back to the wheel so that it can update its own
                // rows while the value changes.
                goalWheel.handleItemChanged(oldvalue, newvalue);
            }
        });

        reminderSwitch = (Switch) findViewById(R.id.daily_goal_reminder_switch);
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user toggle writes the daily reminder setting and syncs it through the default
                // SettingsSyncManager. Programmatic changes from onResume are skipped through
                // ignoreSwitchChange.
                if (!ignoreSwitchChange) {
                    boolean checked = reminderSwitch.isChecked();
                    WatchSettings.getInstance(NewGoalsSetActivity.this).setDailyGoalReminder(checked);
                    SettingsSyncManager.getDefaultInstance().syncDailyGoalReminder();
                }
            }
        });
        reminderArea = (LinearLayout) findViewById(R.id.daily_goal_reminder_area);
    }

    /**
     * Builds a fresh map from each label string to its value in table units: steps as counts,
     * sleep in hours, duration in minutes, distance in metres for the unit system in force now.
     * Each loop stops at the shorter of its two arrays, so arrays of different lengths cannot
     * overrun.
     */
    private void buildLabelMap() {
        labelToValue = new HashMap<String, Integer>();
        switch (goalType) {
            case STEPS:
                int stepsLabelCount = Math.min(stepsLabelValues.length, stepsGoalValues.length);
                for (int i = 0; i < stepsLabelCount; i++) {
                    // Keys come from Integer.toString without grouping, for example "10000", not
                    // the locale-grouped text the steps wheel shows.
                    labelToValue.put(Integer.toString(stepsLabelValues[i]), stepsGoalValues[i]);
                }
                break;
            case DISTANCE:

                if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.british) {
                    int distanceLabelCount = Math.min(imperialDistanceLabels.length, imperialDistanceValues.length);
                    for (int i = 0; i < distanceLabelCount; i++) {
                        labelToValue.put(imperialDistanceLabels[i],
                                imperialDistanceValues[i]);

                    }
                } else {
                    int distanceLabelCount = Math.min(metricDistanceLabels.length, metricDistanceValues.length);
                    for (int i = 0; i < distanceLabelCount; i++) {
                        labelToValue.put(metricDistanceLabels[i],
                                metricDistanceValues[i]);
                    }
                }
                break;
            case DURATION:
                int durationLabelCount = Math.min(durationLabels.length, durationGoalMinutes.length);
                for (int i = 0; i < durationLabelCount; i++) {
                    labelToValue.put(durationLabels[i], durationGoalMinutes[i]);

                }
                break;
            case SLEEP:
                int sleepLabelCount = Math.min(sleepLabels.length, sleepGoalHours.length);
                for (int i = 0; i < sleepLabelCount; i++)
                    labelToValue.put(sleepLabels[i], sleepGoalHours[i]);

                break;
            case CALORIES:
                int calorieLabelCount = Math.min(calorieLabels.length, calorieGoalValues.length);
                for (int i = 0; i < calorieLabelCount; i++)
                    labelToValue.put(calorieLabels[i], calorieGoalValues[i]);
                break;
        }

    }

    /**
     * Wheel rows for steps, built from the goals_set_item layout with text in goals_info and a tip
     * line in tip_info.
     */
    private class StepsWheelAdapter extends WheelArrayAdapter {

        protected StepsWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            View view = super.getItemView(index, convertView, parent);
            // goalText and tipText are shared fields that each call overwrites, so they only hold
            // the row built most recently.
            goalText = (TextView) view.findViewById(R.id.goals_info);
            tipText = (TextView) view.findViewById(R.id.tip_info);
            // Rows 1 and 3 carry the two tip strings. All other rows get empty text, which is
            // needed because a recycled convertView may still hold a tip.
            if (index == 1) {
                tipText.setText(R.string.string_goals_set_tip1);
                tipText.setTextColor(0xFFCCCCCC);
            } else if (index == 3) {
                tipText.setText(R.string.string_goals_set_tip2);
                tipText.setTextColor(0xFFC6C9C9);
            } else {
                tipText.setText("");
            }
            // The row under the wheel is highlighted when it is built, so the highlight moves as
            // rows are redrawn.
            if (index == goalWheel.getCurrentItem()) {
                goalText.setTextColor(stepsItemColor);
                goalText.setTextSize(chosenTextSize);
            } else {
                goalText.setTextColor(normalItemColor);
                goalText.setTextSize(normalTextSize);
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            return stepsLabelValues.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Labels use locale grouping, for example 10000 shows as "10,000" in English locales.
            DecimalFormat decimalFormat =
                    (DecimalFormat) DecimalFormat.getInstance(LocaleUtil.getDefaultLocale());
            decimalFormat.setGroupingSize(3);
            return decimalFormat.format(stepsLabelValues[index]);
        }

    }

    /**
     * Codes 2 and 6 print the value as h:mm after truncating to int, for example 125 → "2:05". For
     * the other codes, a positive value smaller than the last shown digit prints as that smallest
     * step ("0.1", "0.01" or "1"), so it never shows as zero. Zero and negative values are
     * formatted as they are.
     */
    public static String formatGoalValue(double value, int precision, int unitCode) {
        try {
            // Grouping of 3 applies to every branch that uses decimalFormat. The h:mm branch
            // formats by hand instead.
            DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(LocaleUtil.getDefaultLocale());
            decimalFormat.setGroupingSize(3);
            // Setting minimum and maximum fraction digits to the same precision fixes the
            // decimals, for example precision 2 prints 3.5 as "3.50" and precision 0 prints 7.6 as
            // "8".
            decimalFormat.setMaximumFractionDigits(precision);
            decimalFormat.setMinimumFractionDigits(precision);
            if (unitCode == 2 || unitCode == 6) {
                // Fractional minutes are dropped before splitting, for example 125.9 becomes 125,
                // which prints "2:05".
                int totalMinutes = (int) value;
                int hours = totalMinutes / 60;
                int minutes = totalMinutes % 60;
                return String.format(Locale.ENGLISH, "%d:%02d", hours, minutes);
            } else if (unitCode == 1 || unitCode == 3 || unitCode == 4) {
                if (precision == 1) {
                    if (value < 0.1f && value > 0)
                        return "0.1";
                    return "" + decimalFormat.format(value);
                } else if (precision == 2) {
                    if (value < 0.01f && value > 0)
                        return "0.01";
                    return "" + decimalFormat.format(value);
                } else {
                    if (value < 1 && value > 0)
                        return "1";
                    return "" + decimalFormat.format(value);
                }
            } else {
                if (value < 1 && value > 0)
                    return "1";
                return "" + decimalFormat.format(value);
            }
        } catch (NullPointerException e) {
            Logger.error("NewGoalsSetActivityDebug", "", e);
        }
        return String.valueOf((int) value);
    }

    /**
     * Reads the summary at index 0 through activityContext, so it must run after onCreate has set
     * that field.
     */
    private void loadSportSummary() {
        sportSummary = SportSummary.getInstanceForIndex(activityContext, 0);
        Logger.debug("NewGoalsSetActivityDebug", "getSportSum=" + sportSummary);
    }

    /**
     * British metres become whole miles, for example 8046 gives 5.0. Metric uses DISTANCE's
     * divisor with int division, before conversion to double.
     */
    private double distanceForDisplay(int meters) {
        if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.british)
            return NumberUtil.roundTo(meters / 1000.0 * 0.6213712096214294, 0);
        return meters / GoalType.DISTANCE.divisor;
    }

    /**
     * Preview of the other goals for the row at selectedItem. Each case derives the other three
     * from the selected value, rounds them, snaps them to their tables and sets only those tiles,
     * whose values are not saved. Sleep has no case, so a sleep scroll changes no tile.
     */
    private synchronized void updateSummaryTexts(int selectedItem) {
        // The views are null until initViews has run, and then the method does nothing.
        if (stepsValueText != null && caloriesValueText != null && distanceValueText != null && durationValueText != null) {
            double steps = 0;
            double calories = 0;
            double distance = 0;
            double duration = 0;
            int roundSteps = 0;
            int roundCalories = 0;
            int roundDistance = 0;
            int roundDurantion = 0;
            // Each case leaves its own type's tile unchanged, since refreshSummaryViews hides that
            // tile.
            switch (goalType) {
                case STEPS:
                    steps = goalValueAt(selectedItem);
                    calories = goalConverter.getCaloriesFromSteps(steps);
                    distance = goalConverter.getDistanceFromSteps(steps);
                    duration = goalConverter.getDurationFromSteps(steps);

                    LogUtil.debug("NewGoalsSetActivityDebug", "steps = " + steps + " calories = " + calories + " distance = " + distance + " duration = " + duration);

                    int stepsGoal = (int) NumberUtil.roundTo(1.00 * steps, 0);
                    int caloriesGoal = (int) NumberUtil.roundTo(1.00 * calories, 0);
                    int distanceGoal = (int) NumberUtil.roundTo(1.00 * distance, 0);
                    int durationGoal = (int) NumberUtil.roundTo(1.00 * duration, 0);

                    LogUtil.debug("NewGoalsSetActivityDebug", "stepsValue = " + stepsGoal + " caloriesValue = " + caloriesGoal + " distanceValue = " + distanceGoal + " durationValue = " + durationGoal);
                    roundSteps = roundStepsGoal(stepsGoal);
                    roundCalories = roundCaloriesGoal(caloriesGoal);
                    roundDistance = roundDistanceGoal(distanceGoal);
                    roundDurantion = roundDurationGoal(durationGoal);

                    LogUtil.debug("NewGoalsSetActivityDebug", "roundSteps = " + roundSteps + " roundCalories = " + roundCalories + " roundDistance = " + roundDistance + " roundDuration = " + roundDurantion);

                    // Calories use unit code 4 with precision 0, so a value is printed whole with
                    // locale grouping.
                    caloriesValueText.setText(formatGoalValue(roundCalories, 0, GoalType.CALORIES.getUnitCode(activityContext)));
                    // Metric uses integer division by the DISTANCE divisor: 8000 m shows as "8".
                    // British shows whole miles.
                    distanceValueText.setText(formatGoalValue(distanceForDisplay(roundDistance), 0, GoalType.DISTANCE.getUnitCode(activityContext)));
                    // DURATION's unit code is 1 in both branches of getUnitCode, so snapped
                    // minutes print as a plain number, for example 90 prints "90".
                    durationValueText.setText(formatGoalValue(roundDurantion, 0, GoalType.DURATION.getUnitCode(activityContext)));
                    break;
                case CALORIES:
                    calories = goalValueAt(selectedItem);
                    steps = goalConverter.getStepsFromCalories(calories);
                    distance = goalConverter.getDistanceFromCalories(calories);
                    duration = goalConverter.getDurationFromCalories(calories);
                    LogUtil.debug("NewGoalsSetActivityDebug", "steps = " + steps + " calories = " + calories + " distance = " + distance + " duration = " + duration);


                    int stepsGoal2 = (int) NumberUtil.roundTo(1.00 * steps, 0);
                    int caloriesGoal2 = (int) NumberUtil.roundTo(1.00 * calories, 0);
                    int distanceGoal2 = (int) NumberUtil.roundTo(1.00 * distance, 0);
                    int durationGoal2 = (int) NumberUtil.roundTo(1.00 * duration, 0);
                    LogUtil.debug("NewGoalsSetActivityDebug", "stepsValue = " + stepsGoal2 + " caloriesValue = " + caloriesGoal2 + " distanceValue = " + distanceGoal2 + " durationValue = " + durationGoal2);
                    roundSteps = roundStepsGoal(stepsGoal2);
                    roundCalories = roundCaloriesGoal(caloriesGoal2);
                    roundDistance = roundDistanceGoal(distanceGoal2);
                    roundDurantion = roundDurationGoal(durationGoal2);
                    LogUtil.debug("NewGoalsSetActivityDebug", "roundSteps = " + roundSteps + " roundCalories = " + roundCalories + " roundDistance = " + roundDistance + " roundDuration = " + roundDurantion);
                    stepsValueText.setText(formatGoalValue(roundSteps, 0, GoalType.CALORIES.getUnitCode(activityContext)));
                    distanceValueText.setText(formatGoalValue(distanceForDisplay(roundDistance), 0, GoalType.DISTANCE.getUnitCode(activityContext)));
                    durationValueText.setText(formatGoalValue(roundDurantion, 0, GoalType.DURATION.getUnitCode(activityContext)));
                    break;
                case DURATION:
                    duration = goalValueAt(selectedItem);
                    // goalValueAt returns milliseconds. Dividing turns them back into minutes, for
                    // example 5,400,000 becomes 90.
                    duration /= 60000;
                    steps = goalConverter.getStepsFromDuration(duration);
                    calories = goalConverter.getCaloriesFromDuration(duration);
                    distance = goalConverter.getDistanceFromDuration(duration);
                    LogUtil.debug("NewGoalsSetActivityDebug", "steps = " + steps + " calories = " + calories + " distance = " + distance + " duration = " + duration);


                    int stepsGoal3 = (int) NumberUtil.roundTo(1.00 * steps, 0);
                    int caloriesGoal3 = (int) NumberUtil.roundTo(1.00 * calories, 0);
                    int distanceGoal3 = (int) NumberUtil.roundTo(1.00 * distance, 0);
                    int durationGoal3 = (int) NumberUtil.roundTo(1.00 * duration, 0);
                    LogUtil.debug("NewGoalsSetActivityDebug", "stepsValue = " + stepsGoal3 + " caloriesValue = " + caloriesGoal3 + " distanceValue = " + distanceGoal3 + " durationValue = " + durationGoal3);
                    roundSteps = roundStepsGoal(stepsGoal3);
                    roundCalories = roundCaloriesGoal(caloriesGoal3);
                    roundDistance = roundDistanceGoal(distanceGoal3);
                    roundDurantion = roundDurationGoal(durationGoal3);
                    LogUtil.debug("NewGoalsSetActivityDebug", "roundSteps = " + roundSteps + " roundCalories = " + roundCalories + " roundDistance = " + roundDistance + " roundDuration = " + roundDurantion);
                    stepsValueText.setText(formatGoalValue(roundSteps, 0, GoalType.CALORIES.getUnitCode(activityContext)));
                    caloriesValueText.setText(formatGoalValue(roundCalories, 0, GoalType.CALORIES.getUnitCode(activityContext)));
                    distanceValueText.setText(formatGoalValue(distanceForDisplay(roundDistance), 0, GoalType.DISTANCE.getUnitCode(activityContext)));
                    break;
                case DISTANCE:
                    distance = goalValueAt(selectedItem);
                    steps = goalConverter.getStepsFromDistance(distance);
                    calories = goalConverter.getCaloriesFromDistance(distance);
                    duration = goalConverter.getDurationFromDistance(distance);
                    LogUtil.debug("NewGoalsSetActivityDebug", "steps = " + steps + " calories = " + calories + " distance = " + distance + " duration = " + duration);


                    int stepsGoal4 = (int) NumberUtil.roundTo(1.00 * steps, 0);
                    int caloriesGoal4 = (int) NumberUtil.roundTo(1.00 * calories, 0);
                    int distanceGoal4 =(int) NumberUtil.roundTo(1.00 * distance, 0);
                    int durationGoal4 = (int) NumberUtil.roundTo(1.00 * duration, 0);
                    LogUtil.debug("NewGoalsSetActivityDebug", "stepsValue = " + stepsGoal4 + " caloriesValue = " + caloriesGoal4 + " distanceValue = " + distanceGoal4 + " durationValue = " + durationGoal4);
                    roundSteps = roundStepsGoal(stepsGoal4);
                    roundCalories = roundCaloriesGoal(caloriesGoal4);
                    roundDistance = roundDistanceGoal(distanceGoal4);
                    roundDurantion = roundDurationGoal(durationGoal4);
                    LogUtil.debug("NewGoalsSetActivityDebug", "roundSteps = " + roundSteps + " roundCalories = " + roundCalories + " roundDistance = " + roundDistance + " roundDuration = " + roundDurantion);
                    stepsValueText.setText(formatGoalValue(roundSteps, 0, GoalType.CALORIES.getUnitCode(activityContext)));
                    caloriesValueText.setText(formatGoalValue(roundCalories, 0, GoalType.CALORIES.getUnitCode(activityContext)));
                    durationValueText.setText(formatGoalValue(roundDurantion, 0, GoalType.DURATION.getUnitCode(activityContext)));
                    break;
            }
        }
    }

    /**
     * Runs for message 1. It drops other queued refresh messages first, so several quick tile taps
     * end in one rebuild for the latest goalType.
     */
    private synchronized void refreshGoalWheel(boolean preserveIndex) {

        uiHandler.removeMessages(1);
        switch (goalType) {
            case STEPS:
                goalWheel.setCustomedItemTextColor(stepsItemColor);
                goalWheel.setViewAdapter(new StepsWheelAdapter(this));
                break;
            case CALORIES:
                goalWheel.setCustomedItemTextColor(caloriesItemColor);
                goalWheel.setViewAdapter(new CalorieWheelAdapter(this));
                break;
            case SLEEP:
                goalWheel.setCustomedItemTextColor(sleepItemColor);
                goalWheel.setViewAdapter(new SleepWheelAdapter(this));
                break;
            case DURATION:
                goalWheel.setCustomedItemTextColor(durationItemColor);
                goalWheel.setViewAdapter(new DurationWheelAdapter(this));
                break;
            case DISTANCE:
                goalWheel.setCustomedItemTextColor(distanceItemColor);
                goalWheel.setViewAdapter(new DistanceWheelAdapter(this));
                break;
        }
        // Runs after the new adapter is set, so the index maps to the table of the current goal
        // type.
        syncWheelToSavedGoal();
        // Must be updated before refreshSummaryViews, which uses this field for the unit labels
        // and for distance formatting.
        unitSystem = UserPreferences.getInstance(activityContext).getUnitSystem();

        refreshSummaryViews();

    }

    /**
     * Sets the header icon, colour and unit label for goalType, then shows all four tiles with
     * values read from saved preferences, not the wheel. Finally it hides the tile of the selected
     * type. With SLEEP selected, all four tiles stay visible.
     */
    public void refreshSummaryViews() {
        int precision = goalType.precision;

        goalTypeUnit.setTextColor(goalType.getColor());
        goalTypeIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), goalType.getLargeIconRes()));
        // Goes through getUnitCode, so a DURATION label depends on the saved duration at the time
        // of the call.
        goalTypeUnit.setText(getString(goalType.getLabelRes(activityContext, unitSystem)));

        // Every tile is made visible first, so a tile hidden for the previous goal type comes back
        // before the new one is hidden.
        stepsLayout.setVisibility(View.VISIBLE);
        caloriesLayout.setVisibility(View.VISIBLE);
        distanceLayout.setVisibility(View.VISIBLE);
        durationLayout.setVisibility(View.VISIBLE);

        stepsValueText.setTextColor(GoalType.STEPS.getColor());
        stepsValueText.setText(GoalType.STEPS.formatValue(activityContext, unitSystem));
        stepsUnitText.setText(getString(GoalType.STEPS.getLabelRes(activityContext, unitSystem)));

        caloriesValueText.setTextColor(GoalType.CALORIES.getColor());
        caloriesValueText.setText(GoalType.CALORIES.formatValue(activityContext, unitSystem));
        caloriesUnitText.setText(getString(GoalType.CALORIES.getLabelRes(activityContext, unitSystem)));

        durationValueText.setTextColor(GoalType.DURATION.getColor());
        durationValueText.setText(GoalType.DURATION.formatValue(activityContext, unitSystem));
        durationUnitText.setText(getString(GoalType.DURATION.getLabelRes(activityContext, unitSystem)));

        distanceValueText.setTextColor(GoalType.DISTANCE.getColor());
        distanceValueText.setText(GoalType.DISTANCE.formatValue(activityContext, unitSystem));
        distanceUnitText.setText(getString(GoalType.DISTANCE.getLabelRes(activityContext, unitSystem)));

        switch (goalType) {
            case STEPS:
                stepsLayout.setVisibility(View.GONE);
                break;
            case CALORIES:
                caloriesLayout.setVisibility(View.GONE);
                break;
            case DURATION:
                durationLayout.setVisibility(View.GONE);
                break;
            case DISTANCE:
                distanceLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Duration rows in minutes from durationLabels, with the same tip and highlight rules as the
     * steps rows, but no tip colour is set here.
     */
    private class DurationWheelAdapter extends WheelArrayAdapter {

        protected DurationWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            View view = super.getItemView(index, convertView, parent);
            goalText = (TextView) view.findViewById(R.id.goals_info);
            tipText = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) {
                tipText.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) {
                tipText.setText(R.string.string_goals_set_tip2);
            } else {
                tipText.setText("");
            }
            // Selected rows take the duration colour, and all others the shared grey.
            if (index == goalWheel.getCurrentItem()) {
                goalText.setTextColor(durationItemColor);
                goalText.setTextSize(chosenTextSize);
            } else {
                goalText.setTextColor(normalItemColor);
                goalText.setTextSize(normalTextSize);
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            return durationLabels.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return durationLabels[index];
        }

    }

    /**
     * Calorie rows from calorieLabels. Tips and highlight work as in the duration adapter, with
     * the calorie colour.
     */
    private class CalorieWheelAdapter extends WheelArrayAdapter {

        protected CalorieWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            View view = super.getItemView(index, convertView, parent);
            goalText = (TextView) view.findViewById(R.id.goals_info);
            tipText = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) {
                tipText.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) {
                tipText.setText(R.string.string_goals_set_tip2);
            } else {
                tipText.setText("");
            }
            if (index == goalWheel.getCurrentItem()) {
                goalText.setTextColor(caloriesItemColor);
                goalText.setTextSize(chosenTextSize);
            } else {
                goalText.setTextColor(normalItemColor);
                goalText.setTextSize(normalTextSize);
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            return calorieLabels.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return calorieLabels[index];
        }

    }

    /**
     * Sleep rows in whole hours from sleepLabels. Tips and highlight work as in the other
     * adapters, with the sleep colour.
     */
    private class SleepWheelAdapter extends WheelArrayAdapter {

        protected SleepWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            View view = super.getItemView(index, convertView, parent);
            goalText = (TextView) view.findViewById(R.id.goals_info);
            tipText = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) {
                tipText.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) {
                tipText.setText(R.string.string_goals_set_tip2);
            } else {
                tipText.setText("");
            }
            if (index == goalWheel.getCurrentItem()) {
                goalText.setTextColor(sleepItemColor);
                goalText.setTextSize(chosenTextSize);
            } else {
                goalText.setTextColor(normalItemColor);
                goalText.setTextSize(normalTextSize);
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            return sleepLabels.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return sleepLabels[index];
        }

    }

    /**
     * Distance rows for the current unit system: km labels in metric, mile labels in British.
     */
    private class DistanceWheelAdapter extends WheelArrayAdapter {

        protected DistanceWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            View view = super.getItemView(index, convertView, parent);
            goalText = (TextView) view.findViewById(R.id.goals_info);
            tipText = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) {
                tipText.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) {
                tipText.setText(R.string.string_goals_set_tip2);
            } else {
                tipText.setText("");
            }
            if (index == goalWheel.getCurrentItem()) {
                goalText.setTextColor(distanceItemColor);
                goalText.setTextSize(chosenTextSize);
            } else {
                goalText.setTextColor(normalItemColor);
                goalText.setTextSize(normalTextSize);
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            // The unit system is read on every call, so the row count follows the same table that
            // goalValueAt and indexOfGoalValue use.
            if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.british)
                return imperialDistanceValues.length;
            else
                return metricDistanceValues.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Label i lines up with value i of the same unit system's table, which goalValueAt
            // returns for that row.
            if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.british)
                return imperialDistanceLabels[index];
            else
                return metricDistanceLabels[index];
        }

    }


    // Snaps the value to the nearest entry of the steps options.
    private int roundStepsGoal(int originalSteps) {
        // The table is scanned in ascending order, which the search below depends on.
        LogUtil.debug("NewGoalsSetActivityDebug", "  getRoundStepsGoal  originalSteps = " + originalSteps);
        int index = 0;
        for (int i = 0; i < stepsGoalValues.length; i++) {
            // Values at or below the first entry give the first entry, for example 3000 returns
            // 4000.
            if (i == 0 && originalSteps <= stepsGoalValues[i]) {
                index = i;
                break;
            } else if (i < (stepsGoalValues.length - 1)) {
                if (originalSteps <= stepsGoalValues[i]) {
                    continue;
                } else if (originalSteps > stepsGoalValues[i] && originalSteps <= stepsGoalValues[i + 1]) {


                    // Picks the nearer end of the bracket, and ties go to the upper entry, for
                    // example 11000 returns 12000 and 10900 returns 10000.
                    if (stepsGoalValues[i + 1] - originalSteps <= originalSteps - stepsGoalValues[i]) {
                        index = i + 1;
                    } else {
                        index = i;

                    }
                    break;
                } else {
                    continue;
                }
            } else {
                // Reaching the last index means no earlier pair bracketed the value, so anything
                // above 28000 returns 28000, for example 30000.
                index = i;
                break;
            }
        }
        return stepsGoalValues[index];
    }

    /**
     * Snaps to the nearest calorie entry in the same way: below 100 gives 100, above 800 gives
     * 800, and ties go up.
     */
    private int roundCaloriesGoal(int originalCalories) {
        LogUtil.debug("NewGoalsSetActivityDebug", "  getRoundCaloriesGoal  originalCalories = " + originalCalories);
        int index = 0;
        for (int i = 0; i < calorieGoalValues.length; i++) {
            if (i == 0 && originalCalories <= calorieGoalValues[i]) {
                index = i;
                break;
            } else if (i < (calorieGoalValues.length - 1)) {
                if (originalCalories <= calorieGoalValues[i]) {
                    continue;
                } else if (originalCalories > calorieGoalValues[i] && originalCalories <= calorieGoalValues[i + 1]) {


                    // For example, 330 lies between 300 and 350 and is 20 from the upper entry
                    // against 30 from the lower, so it returns 350, while 320 returns 300.
                    if (calorieGoalValues[i + 1] - originalCalories <= originalCalories - calorieGoalValues[i]) {
                        index = i + 1;
                    } else {
                        index = i;

                    }
                    break;
                } else {
                    continue;
                }
            } else {
                index = i;
                break;
            }
        }
        return calorieGoalValues[index];
    }

    /**
     * Snaps metres to the nearest entry of the current unit system's table, with the same clamping
     * and tie rule as the other rounding helpers.
     */
    private int roundDistanceGoal(int originalDistance) {
        LogUtil.debug("NewGoalsSetActivityDebug", "  getRoundDistanceGoal  originalDistance = " + originalDistance);
        int index = 0;
        if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.british) {

            for (int i = 0; i < imperialDistanceValues.length; i++) {
                if (i == 0 && originalDistance <= imperialDistanceValues[i]) {
                    index = i;
                    break;
                } else if (i < (imperialDistanceValues.length - 1)) {
                    if (originalDistance <= imperialDistanceValues[i]) {
                        continue;
                    } else if (originalDistance > imperialDistanceValues[i] && originalDistance <= imperialDistanceValues[i + 1]) {


                        // British example: 7000 lies between 6437 and 8046 and is 563 from the
                        // lower entry against 1046 from the upper, so it returns 6437.
                        if (imperialDistanceValues[i + 1] - originalDistance <= originalDistance - imperialDistanceValues[i]) {
                            index = i + 1;
                        } else {
                            index = i;

                        }
                        break;
                    } else {
                        continue;
                    }
                } else {
                    index = i;
                    break;
                }
            }
            return imperialDistanceValues[index];
        } else {
            if (UserPreferences.getInstance(activityContext).getUnitSystem() == UnitSystem.metric) {
                for (int i = 0; i < metricDistanceValues.length; i++) {
                    if (i == 0 && originalDistance <= metricDistanceValues[i]) {
                        index = i;
                        break;
                    } else if (i < (metricDistanceValues.length - 1)) {
                        if (originalDistance <= metricDistanceValues[i]) {
                            continue;
                        } else if (originalDistance > metricDistanceValues[i] && originalDistance <= metricDistanceValues[i + 1]) {


                            // Metric example: 8400 is 400 from 8000 and 600 from 9000, so it
                            // returns 8000, and 8500 returns 9000 on the tie.
                            if (metricDistanceValues[i + 1] - originalDistance <= originalDistance - metricDistanceValues[i]) {
                                index = i + 1;
                            } else {
                                index = i;

                            }
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        index = i;
                        break;
                    }
                }
                return metricDistanceValues[index];
            }
        }

        // Reached only when the unit system is neither British nor metric, and then it returns 0,
        // the starting index.
        return index;

    }

    /**
     * Snaps minutes to the nearest entry from 30 to 240. For example, 100 is 5 from 105 and 10
     * from 90, so it returns 105.
     */
    private int roundDurationGoal(int originalDuration) {
        LogUtil.debug("NewGoalsSetActivityDebug", "  getRoundDurationGoal  originalDuration = " + originalDuration);
        int index = 0;
        for (int i = 0; i < durationGoalMinutes.length; i++) {
            if (i == 0 && originalDuration <= durationGoalMinutes[i]) {
                index = i;
                break;
            } else if (i < (durationGoalMinutes.length - 1)) {
                if (originalDuration <= durationGoalMinutes[i]) {
                    continue;
                } else if (originalDuration > durationGoalMinutes[i] && originalDuration <= durationGoalMinutes[i + 1]) {


                    if (durationGoalMinutes[i + 1] - originalDuration <= originalDuration - durationGoalMinutes[i]) {
                        index = i + 1;
                    } else {
                        index = i;

                    }
                    break;
                } else {
                    continue;
                }
            } else {
                index = i;
                break;
            }
        }
        return durationGoalMinutes[index];
    }

    /**
     * Tapping a tile makes that tile's type the wheel's goal type and queues message 1 to rebuild
     * the wheel and tiles. Nothing is saved, and sleep has no tile, so it can only be chosen
     * through the launching intent.
     */
    private class GoalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.steps_value_layout:
                    goalType = GoalType.STEPS;
                    uiHandler.sendEmptyMessage(1);
                    break;
                case R.id.calories_value_layout:
                    goalType = GoalType.CALORIES;
                    uiHandler.sendEmptyMessage(1);
                    break;

                case R.id.distance_value_layout:
                    goalType = GoalType.DISTANCE;
                    uiHandler.sendEmptyMessage(1);
                    break;

                case R.id.duration_value_layout:
                    goalType = GoalType.DURATION;
                    uiHandler.sendEmptyMessage(1);
                    break;
            }
        }

    }

    /**
     * Opens the move activity before the default handling finishes this screen, as the back button
     * does, and unsaved wheel changes are dropped.
     */
    @Override
    public void onBackPressed() {
        WifiWatchApp.startMoveActivity(NewGoalsSetActivity.this);
        super.onBackPressed();
    }
}
