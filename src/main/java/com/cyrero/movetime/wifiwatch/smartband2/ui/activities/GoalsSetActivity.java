/*
 * Shows a scrolling wheel for one daily goal (steps, calories, sleep, active duration or distance)
 * and saves the chosen value. The goal type comes from the "goals_type" intent extra. onCreate
 * picks a layout and calls setupWheel, which installs a per-type adapter and moves the wheel to
 * the saved goal through selectSavedGoal and indexOfValue. Saving turns the wheel index into
 * stored units with valueAt, and saveGoal writes it to GoalsPreferences and calls syncTargetValue.
 * Sleep and duration are shown in hours and minutes but stored in milliseconds, and distance is
 * stored in metres, with one item set per unit system. The static helpers read the unit system
 * through appContext, which only onCreate assigns.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NumberUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.OnWheelChangedListener;
import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.OnWheelScrollListener;
import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.WheelView;
import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.adapters.WheelArrayAdapter;

import java.text.DecimalFormat;
import java.util.HashMap;

public class GoalsSetActivity extends BaseActivity {
    /**
     * Static and overwritten by each onCreate, so it refers to the most recently created instance.
     * convertGoalsForUnit, isValueInRange, the distance adapter and the other unit checks all use
     * it to read UserPreferences.
     */
    private static Context appContext;
    /**
     * Numbers shown on the steps wheel, paired by index with stepsValues below. The two arrays
     * hold the same numbers, so index 3 shows and stores 10000.
     */
    static final int[] stepsDisplayValues = {4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000, 20000};
    static final int[] stepsValues = {4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000, 20000};
    /**
     * Calorie labels and stored values are parallel arrays, so the wheel index picks both the text
     * and the saved number.
     */
    static final String[] caloriesLabels = {"200", "300", "400", "500", "600", "700", "800", "900", "1000"};
    static final int[] caloriesValues = {200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Sleep items are whole hours. valueAt multiplies them by 3600000 to get the stored
     * milliseconds.
     */
    static final String[] sleepLabels = {"5", "6", "7", "8", "9", "10"};
    static final int[] sleepValues = {5, 6, 7, 8, 9, 10};
    /**
     * Duration items are minutes in steps of 15. valueAt multiplies them by 60000 to get the
     * stored milliseconds.
     */
    static final String[] durationLabels = {"15", "30", "45", "60", "75", "90", "105", "120"};
    static final int[] durationValues = {15, 30, 45, 60, 75, 90, 105, 120};
    /**
     * Metric labels are kilometres. distanceMetricValues holds the same distances in metres at the
     * same index.
     */
    static final String[] distanceMetricLabels = {"2", "3", "4", "5", "6", "7", "8", "9", "10"};
    /**
     * Imperial labels are whole miles, 1 to 6. distanceBritishValues holds their metre
     * equivalents, so index 0 pairs "1" with 1609.
     */
    static final String[] distanceBritishLabels = {"1", "2", "3", "4", "5", "6"};
    static final int[] distanceMetricValues = {2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000};
    static final int[] distanceBritishValues = {1609, 3218, 4828, 6437, 8046, 9656};

    /**
     * Entry 0 is a placeholder, so a goal type from 1 to 5 can index this array directly when
     * logging.
     */
    static final String[] goalTypeNames = {"none", "Steps", "Calories", "Sleep", "Duration", "Distance"};
    /**
     * Label-to-stored-value lookup for the current goal type. buildLabelMap rebuilds it on every
     * resume, and onDestroy empties it.
     */
    private HashMap<String, Integer> labelToValue;
    public WheelView wheelView;
    /**
     * Shared by all adapters and reassigned on every getItemView call, so these fields only point
     * at the views of the item built last.
     */
    private TextView tipView;
    private TextView goalInfoView;

    /**
     * ARGB colours. Each goal type highlights the chosen item in its own colour, and every other
     * item uses normalItemColor.
     */
    private int normalItemColor = 0xff6e6e6e;
    private int stepsChosenColor = 0xff22bde8;
    private int caloriesChosenColor = 0xffee6a6b;
    private int sleepChosenColor = 0xffcb72f0;
    private int durationChosenColor = 0xfff8981a;
    private int distanceChosenColor = 0xff46be64;
    /**
     * Chosen and normal text sizes are equal, so only the colour marks the chosen item.
     */
    private int chosenTextSize = 24;
    private int normalTextSize = 24;

    private boolean needsReload;
    // index into goalTypeNames: 1 steps, 2 calories, 3 sleep, 4 duration, 5 distance
    private int goalType;

    /**
     * Preferences store the goals, and the sync manager pushes them on after each save.
     */
    private GoalsPreferences goalPreferences;
    private SettingsSyncManager goalManager;

    private TextView distanceUnitView;
    private ImageView backButton;
    private ImageView saveButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        appContext = this;
        goalPreferences = GoalsPreferences.getInstance(this);
        goalManager = SettingsSyncManager.getInstance(this);
        // A missing extra gives 0, which falls to the default branch and closes the screen.
        goalType = intent.getIntExtra("goals_type", 0);

        switch (goalType) {
            case 1: {
                setContentView(R.layout.activity_set_steps_goals);
                break;
            }
            case 2: {
                setContentView(R.layout.activity_set_calories_goals);
                break;
            }
            case 3: {
                setContentView(R.layout.activity_set_sleep_goals);
                break;
            }
            case 4: {
                setContentView(R.layout.activity_set_duration_goals);
                break;
            }
            case 5: {
                setContentView(R.layout.activity_set_distance_goals);
                // Only the distance layout has a unit label. For the other goal types this field
                // stays null.
                distanceUnitView = (TextView) findViewById(R.id.distance_goal_unit);
                break;
            }
            // Returns before setupWheel, which would otherwise look for a wheel in a layout that
            // was never set.
            default: {
                finish();
                return;
            }
        }
        // setupWheel must follow setContentView because it finds its views in the layout just set.
        setupWheel();
    }

    @Override
    protected void onResume() {
        Log.i("GoalsDebug", "----onResume()----");
        super.onResume();
        // Rebuilt here and not in onCreate, so the distance map follows a unit change made while
        // this screen was in the background.
        buildLabelMap();
        // Metric shows the kilometre unit text, and any other unit system shows the miles text.
        if (goalType == 5) {
            if (distanceUnitView != null && UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.metric) {
                distanceUnitView.setText(getString(R.string.string_goals_unit_distance_km_new));
            } else {
                distanceUnitView.setText(getString(R.string.string_goals_unit_distance_miles_new));
            }
        }
        // Snaps the stored distance onto an item of the current unit set, so the saved value
        // matches one of the wheel's entries.
        convertGoalsForUnit(this);
        needsReload = false;
    }

    @Override
    public void onDestroy() {
        Log.i("GoalsDebug", "----onDestroy----");
        super.onDestroy();
        if (labelToValue != null) {
            labelToValue.clear();
        }
    }

    /**
     * Reads the stored daily distance in metres. If it is not an exact item of the current unit's
     * value array, it converts it to that unit and rounds it. When the result matches a label, it
     * stores that label's metre value and syncs. If nothing matches, nothing is written.
     * appContext must already be set by an onCreate, because the unit system is read through it.
     */
    public static void convertGoalsForUnit(Context context) {
        Logger.debug("GoalsDebug", "onUnitValueChanged");
        int distanceValue = GoalsPreferences.getInstance(context).getDailyDistance();
        Logger.debug("GoalsDebug", "distanceValue = " + distanceValue);
        if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.british) {
            boolean valueFound = false;
            for (int i = 0; i < distanceBritishValues.length; i++) {
                if (distanceValue == distanceBritishValues[i]) {
                    valueFound = true;
                    break;
                }
            }
            // Metric values such as 5000 are not in the imperial set, so they reach this
            // conversion.
            if (!valueFound) {
                // kilometres to miles
                double value = distanceValue / 1000 * 0.6213712096214294;
                Log.i("GoalsDebug", "string = " + String.valueOf((int) NumberUtil.roundTo(value, 0)));
                for (int i = 0; i < distanceBritishLabels.length; i++) {
                    if (distanceBritishLabels[i].equals(String.valueOf((int) NumberUtil.roundTo(value, 0)))) {
                        Logger.debug("GoalsDebug", "index = " + i + " save new value:" + distanceBritishValues[i]);
                        // The goal is written before syncTargetValue, so the sync sends the new
                        // value.
                        GoalsPreferences.getInstance(context).setDailyDistance(distanceBritishValues[i]);
                        SettingsSyncManager.getInstance(context).syncTargetValue();
                        break;
                    }
                }
            }
        } else if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.metric) {
            boolean valueFound = false;
            for (int i = 0; i < distanceMetricValues.length; i++) {
                if (distanceValue == distanceMetricValues[i]) {
                    valueFound = true;
                    break;
                }
            }
            if (!valueFound) {
                // Float division keeps the fraction. An imperial value of 1609 becomes 1.609, and
                // if roundTo gives 2, that matches label "2", and 2000 is stored.
                double value = distanceValue * 1f / 1000;
                Log.i("GoalsDebug", "string = " + String.valueOf((int) NumberUtil.roundTo(value, 0)));
                for (int i = 0; i < distanceMetricLabels.length; i++) {
                    if (distanceMetricLabels[i].equals(String.valueOf((int) NumberUtil.roundTo(value, 0)))) {
                        Logger.debug("GoalsDebug", "index = " + i + " save new value:" + distanceMetricValues[i]);
                        GoalsPreferences.getInstance(context).setDailyDistance(distanceMetricValues[i]);
                        SettingsSyncManager.getInstance(context).syncTargetValue();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when value is exactly one of the wheel's stored items for the given type.
     * Sleep and duration values are taken in milliseconds and cut down to hours and minutes first.
     * Distance is checked against the set for the current unit system. A type of 0 returns false.
     */
    public static boolean isValueInRange(int value, int type) {
        boolean valueInRange = false;
        Log.i("GoalsDebug", "----valueInRange----");
        // type must be from 0 to 5. Any other value makes this array lookup throw before any check
        // runs.
        Logger.debug("GoalsDebug", goalTypeNames[type] + " value = " + value);
        if (type == 1) {
            for (int i = 0; i < stepsValues.length; i++) {
                if (value == stepsValues[i]) {
                    valueInRange = true;
                    break;
                }
            }
        } else if (type == 2) {
            for (int i = 0; i < caloriesValues.length; i++) {
                if (value == caloriesValues[i]) {
                    valueInRange = true;
                    break;
                }
            }
        } else if (type == 3) {
            for (int i = 0; i < sleepValues.length; i++) {
                // Integer division truncates, so 25200000 ms gives 7 and passes, and 25300000 also
                // gives 7 and passes.
                if ((value / 3600000L) == sleepValues[i]) {
                    valueInRange = true;
                    break;
                }
            }
        } else if (type == 4) {
            for (int i = 0; i < durationValues.length; i++) {
                // A value of 3600000 ms gives 60, which is an item. 3500000 gives 58 and fails.
                if ((value / 60000) == durationValues[i]) {
                    valueInRange = true;
                    break;
                }
            }
        } else if (type == 5) {
            // Only the distance set for the current unit system counts. Metric 5000 is out of
            // range while imperial units are selected.
            if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.british) {
                for (int i = 0; i < distanceBritishValues.length; i++) {
                    if (value == distanceBritishValues[i]) {
                        valueInRange = true;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < distanceMetricValues.length; i++) {
                    if (value == distanceMetricValues[i]) {
                        valueInRange = true;
                        break;
                    }
                }
            }
        }
        Logger.debug("GoalsDebug", " valueInRange = " + valueInRange);
        return valueInRange;
    }

    /**
     * Reads the stored goal and turns it into the wheel's units: sleep milliseconds to hours and
     * duration milliseconds to minutes. Then it selects the matching item. With no known goal type
     * the value stays 0, and indexOfValue returns 0.
     */
    private void selectSavedGoal() {
        int value = 0;
        switch (goalType) {
            case 1: {
                value = goalPreferences.getDailySteps();
                break;
            }
            case 2: {
                value = goalPreferences.getDailyCalories();
                break;
            }
            case 3: {
                // For example, 28800000 ms gives 8 hours, which is index 3 of sleepValues.
                value = (int) (goalPreferences.getDailySleep() / 3600000L);
                break;
            }
            case 4: {
                value = (int) (goalPreferences.getDailyDuration() / 60000L);
                break;
            }
            case 5: {
                value = goalPreferences.getDailyDistance();
                break;
            }
            default: {
                break;
            }
        }
        int itemIndex = indexOfValue(value);
        wheelView.setCurrentItem(itemIndex);
    }

    // Falls back to a default position when the value is not one of the wheel's items
    private int indexOfValue(int value) {
        // The fallback index 3 selects 10000 steps, 500 calories, 8 hours, 60 minutes, 5 km in
        // metric or 4 miles in imperial.
        switch (goalType) {
            case 1: {
                for (int i = 0; i < stepsValues.length; i++) {
                    if (value == stepsValues[i]) {
                        return i;
                    }
                }
                return 3;
            }
            case 2: {
                for (int i = 0; i < caloriesValues.length; i++) {
                    if (value == caloriesValues[i]) {
                        return i;
                    }
                }
                return 3;
            }
            case 3: {
                for (int i = 0; i < sleepValues.length; i++) {
                    if (value == sleepValues[i]) {
                        return i;
                    }
                }
                return 3;
            }
            case 4: {
                for (int i = 0; i < durationValues.length; i++) {
                    if (value == durationValues[i]) {
                        return i;
                    }
                }
                return 3;
            }
            case 5: {
                // -1 marks "not found yet". It is replaced by an exact match, by a converted
                // match, or by the default 3.
                int index = -1;
                for (int i : distanceBritishValues) {
                    Log.i("goalsdebug", "a = " + i);
                }
                Log.i("goalsdebug", "value = " + value);
                if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.british) {
                    for (int i = 0; i < distanceBritishValues.length; i++) {
                        if (value == distanceBritishValues[i]) {
                            index = i;
                            break;
                        }
                    }
                    Log.i("goalsdebug", "index = " + index);
                    // Only whole-kilometre values are converted to miles, using the same
                    // integer-division formula as convertGoalsForUnit. 5000 gives 5 × 0.6214 ≈
                    // 3.107, and with a rounded 3 that is label index 2. This only selects an item
                    // and writes nothing.
                    if (-1 == index && (0 == (value % 1000))) {
                        double valueDouble = value / 1000 * 0.6213712096214294;
                        Log.i("goalsdebug", "string = " + String.valueOf((int) NumberUtil.roundTo(valueDouble, 0)));
                        for (int i = 0; i < distanceBritishLabels.length; i++) {
                            if (distanceBritishLabels[i].equals(String.valueOf((int) NumberUtil.roundTo(valueDouble, 0)))) {
                                index = i;
                                break;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < distanceMetricValues.length; i++) {
                        if (value == distanceMetricValues[i]) {
                            index = i;
                            break;
                        }
                    }
                    // Only values that are not whole kilometres, such as the imperial 1609, are
                    // mapped back. 1.609 km, rounded to 2, selects label "2" at index 0.
                    if (-1 == index && (0 != (value % 1000))) {
                        for (int i = 0; i < distanceMetricLabels.length; i++) {
                            if (distanceMetricLabels[i].equals(String.valueOf((int) NumberUtil.roundTo(value * 1f / 1000, 0)))) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                if (-1 == index) {
                    index = 3;
                }
                Log.i("goalsdebug", "retrun: index = " + index);
                return index;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Inverse of selectSavedGoal. It turns a wheel index into the value stored in preferences.
     * Sleep 7 becomes 25200000 ms, and duration 60 becomes 3600000 ms. The largest sleep item, 10
     * h or 36000000 ms, still fits in an int. position must be a valid index for the current
     * type's array.
     */
    private int valueAt(int position) {
        int value = 0;
        switch (goalType) {
            case 1: {
                value = stepsValues[position];
                break;
            }
            case 2: {
                value = caloriesValues[position];
                break;
            }
            case 3: {
                value = (int) (sleepValues[position] * 3600000L);
                break;
            }
            case 4: {
                value = (int) (durationValues[position] * 60000L);
                break;
            }
            case 5: {
                // The unit check has to match the adapter's, or the index would be read from the
                // other unit's array.
                if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.british) {
                    value = distanceBritishValues[position];
                } else {
                    value = distanceMetricValues[position];
                }
                break;
            }
            default: {
                break;
            }
        }
        // goalTypeNames[goalType] is only reached after onCreate has kept goalType within 1 to 5.
        Logger.debug("GoalsDebug", goalTypeNames[goalType] + " save value = " + value);
        return value;
    }

    /**
     * Writes the value to the goal that matches goalType, then syncs. The preference must be
     * written before syncTargetValue so the sync carries the new goal. An unknown goal type writes
     * nothing.
     */
    private void saveGoal(int value) {
        switch (goalType) {
            case 1: {
                goalPreferences.setDailySteps(value);
                goalManager.syncTargetValue();
                break;
            }
            case 2: {
                goalPreferences.setDailyCalories(value);
                goalManager.syncTargetValue();
                break;
            }
            case 3: {
                goalPreferences.setDailySleep(value);
                goalManager.syncTargetValue();
                break;
            }
            case 4: {
                goalPreferences.setDailyDuration(value);
                goalManager.syncTargetValue();
                break;
            }
            case 5: {
                goalPreferences.setDailyDistance(value);
                goalManager.syncTargetValue();
                break;
            }
            default: {
                break;
            }
        }

    }
    /**
     * Sets the wheel's look, installs the adapter for the goal type, selects the saved goal and
     * wires the buttons and wheel listeners. wheelView must be assigned first because every
     * adapter's getItemView reads its current item.
     */
    private void setupWheel() {
        wheelView = (WheelView) findViewById(R.id.goals_set_wheel_view);
        wheelView.setVisibleItems(9);
        wheelView.setWheelBackground(R.drawable.wheel_bg_goals);
        wheelView.setWheelForeground(R.drawable.wheel_val_goals);
        wheelView.setShadowColors(0x88ffffff, 0x88ffffff, 0x88ffffff);
        wheelView.setNormalItemTextColor(normalItemColor);
        wheelView.setChosenTextSize(chosenTextSize);
        wheelView.setNormalTextSize(normalTextSize);
        wheelView.setInterpolator(new LinearInterpolator());
        wheelView.setCyclic(false);
        // Starts at the first item. selectSavedGoal later moves it to the saved goal.
        wheelView.setCurrentItem(0);
        wheelView.setDrawShadows(false);

        // Each goal type gets its own highlight colour and adapter. Adapters that are not listed
        // here leave the wheel without items.
        switch (goalType) {
            case 1: {
                wheelView.setCustomedItemTextColor(stepsChosenColor);
                wheelView.setViewAdapter(new StepsAdapter(this));
                break;
            }
            case 2: {
                wheelView.setCustomedItemTextColor(caloriesChosenColor);
                wheelView.setViewAdapter(new CaloriesAdapter(this));
                break;
            }
            case 3: {
                wheelView.setCustomedItemTextColor(sleepChosenColor);
                wheelView.setViewAdapter(new SleepAdapter(this));
                break;
            }
            case 4: {
                wheelView.setCustomedItemTextColor(durationChosenColor);
                wheelView.setViewAdapter(new DurationAdapter(this));
                break;
            }
            case 5: {
                wheelView.setCustomedItemTextColor(distanceChosenColor);
                wheelView.setViewAdapter(new DistanceAdapter(this));
                break;
            }
            default: {
                break;
            }
        }

        // Must follow setViewAdapter, because selecting an item needs the adapter's items.
        selectSavedGoal();
        backButton = (ImageView) findViewById(R.id.set_goal_back);
        // Back leaves without saving and opens the move screen before closing this one.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiWatchApp.startMoveActivity(GoalsSetActivity.this);
                finish();
            }
        });
        saveButton = (ImageView) findViewById(R.id.set_goal_save);
        // Save reads the current index, converts it with valueAt, stores and syncs, then goes to
        // the move screen.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = wheelView.getCurrentItem();
                saveGoal(valueAt(currentItem));
                WifiWatchApp.startMoveActivity(GoalsSetActivity.this);
                finish();
            }
        });
        wheelView.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                Log.i("charlie2", "---onScrollingStarted---");
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                Log.i("charlie2", "---onScrollingFinished---");
            }
        });

        // Passes the old and new item indexes to the wheel so it can update the item display on
        // each change.
        wheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                wheelView.handleItemChanged(oldValue, newValue);
            }
        });

    }

    /**
     * Creates a fresh map from each label to its stored value, pairing entries up to the shorter
     * of the two arrays. Sleep and duration map to hours and minutes, not milliseconds. Distance
     * uses the set for the current unit system, for example "1" to 1609 in imperial.
     */
    private void buildLabelMap() {
        labelToValue = new HashMap<String, Integer>();

        switch (goalType) {
            case 1: {
                // Keys are the plain digits, such as "10000", not the grouped text that
                // StepsAdapter displays.
                int length = Math.min(stepsDisplayValues.length, stepsValues.length);
                for (int i = 0; i < length; i++) {
                    labelToValue.put(Integer.toString(stepsDisplayValues[i]), stepsValues[i]);
                }
                break;
            }
            case 2: {
                int length = Math.min(caloriesLabels.length, caloriesValues.length);
                for (int i = 0; i < length; i++) {
                    labelToValue.put(caloriesLabels[i], caloriesValues[i]);
                }
                break;
            }
            case 3: {
                int length = Math.min(sleepLabels.length, sleepValues.length);
                for (int i = 0; i < length; i++) {
                    labelToValue.put(sleepLabels[i], sleepValues[i]);
                }
                break;
            }
            case 4: {
                int length = Math.min(durationLabels.length, durationValues.length);
                for (int i = 0; i < length; i++) {
                    labelToValue.put(durationLabels[i], durationValues[i]);
                }
                break;
            }
            case 5: {
                if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.british) {
                    int length = Math.min(distanceBritishLabels.length, distanceBritishValues.length);
                    for (int i = 0; i < length; i++) {
                        labelToValue.put(distanceBritishLabels[i], distanceBritishValues[i]);
                    }
                } else {
                    int length = Math.min(distanceMetricLabels.length, distanceMetricValues.length);
                    for (int i = 0; i < length; i++) {
                        labelToValue.put(distanceMetricLabels[i], distanceMetricValues[i]);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Opens the move screen before the default back handling closes this activity.
     */
    @Override
    public void onBackPressed() {
        WifiWatchApp.startMoveActivity(this);
        super.onBackPressed();
    }

    /**
     * Wheel adapter for calories. It shows the labels, writes tip text on items 1 and 3, and
     * highlights the chosen item.
     */
    private class CaloriesAdapter extends WheelArrayAdapter {
        protected CaloriesAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public int getItemsCount() {
            return caloriesLabels.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return caloriesLabels[index];
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {
            // The superclass builds the item view or reuses cachedView, so every field set below
            // has to be set again on every call.
            View view = super.getItemView(index, cachedView, parent);
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView = (TextView) view.findViewById(R.id.tip_info);
            // Empty text for the other items clears tip text left over when a reused view held
            // item 1 or 3.
            if (index == 1) {
                tipView.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) {
                tipView.setText(R.string.string_goals_set_tip2);
            } else {
                tipView.setText("");
            }
            // Compared with the wheel's current item on each build, so the colour changes as items
            // are rebuilt during scrolling.
            if (index == wheelView.getCurrentItem()) {
                goalInfoView.setTextColor(caloriesChosenColor);
                goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalItemColor);
                goalInfoView.setTextSize(normalTextSize);
            }
            return view;
        }
    }

    /**
     * Wheel adapter for distance. The item count and labels depend on the unit system at each
     * call: 6 miles items in imperial and 9 kilometre items otherwise.
     */
    private class DistanceAdapter extends WheelArrayAdapter {
        protected DistanceAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public int getItemsCount() {
            if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.british) {
                return distanceBritishValues.length;
            } else {
                return distanceMetricValues.length;
            }
        }

        @Override
        protected CharSequence getItemText(int index) {
            if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.british) {
                return distanceBritishLabels[index];
            } else {
                return distanceMetricLabels[index];
            }
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {
            View view = super.getItemView(index, cachedView, parent);
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) {
                tipView.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) {
                tipView.setText(R.string.string_goals_set_tip2);
            } else {
                tipView.setText("");
            }
            if (index == wheelView.getCurrentItem()) {
                goalInfoView.setTextColor(distanceChosenColor);
                goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalItemColor);
                goalInfoView.setTextSize(normalTextSize);
            }
            return view;
        }
    }

    /**
     * Wheel adapter for duration minutes, with the same tip and highlight behaviour as the
     * calories adapter.
     */
    private class DurationAdapter extends WheelArrayAdapter {
        protected DurationAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public int getItemsCount() {
            return durationLabels.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return durationLabels[index];
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {
            View view = super.getItemView(index, cachedView, parent);
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) {
                tipView.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) {
                tipView.setText(R.string.string_goals_set_tip2);
            } else {
                tipView.setText("");
            }
            if (index == wheelView.getCurrentItem()) {
                goalInfoView.setTextColor(durationChosenColor);
                goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalItemColor);
                goalInfoView.setTextSize(normalTextSize);
            }
            return view;
        }
    }

    /**
     * Wheel adapter for sleep hours, with the same tip and highlight behaviour as the calories
     * adapter.
     */
    private class SleepAdapter extends WheelArrayAdapter {
        protected SleepAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public int getItemsCount() {
            return sleepLabels.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return sleepLabels[index];
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {
            View view = super.getItemView(index, cachedView, parent);
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) {
                tipView.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) {
                tipView.setText(R.string.string_goals_set_tip2);
            } else {
                tipView.setText("");
            }
            if (index == wheelView.getCurrentItem()) {
                goalInfoView.setTextColor(sleepChosenColor);
                goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalItemColor);
                goalInfoView.setTextSize(normalTextSize);
            }
            return view;
        }
    }

    /**
     * Wheel adapter for steps. It shows locale-grouped numbers and also colours the two tip lines.
     */
    private class StepsAdapter extends WheelArrayAdapter {
        protected StepsAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setTextViewResourceId(R.id.goals_info);
        }

        @Override
        public int getItemsCount() {
            return stepsDisplayValues.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Uses the default-locale number format, grouped by threshold, so 10000 may display as
            // "10,000" or "10.000".
            final DecimalFormat decFormat = (DecimalFormat) DecimalFormat.getInstance();
            decFormat.setGroupingSize(3);

            return decFormat.format(stepsDisplayValues[index]);
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {
            View view = super.getItemView(index, cachedView, parent);
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView = (TextView) view.findViewById(R.id.tip_info);
            // Tip colour is set only on items 1 and 3. Other items just get empty text.
            if (index == 1) {
                tipView.setText(R.string.string_goals_set_tip1);
                tipView.setTextColor(0xffcccccc);
            } else if (index == 3) {
                tipView.setText(R.string.string_goals_set_tip2);
                tipView.setTextColor(0xffc6c9c9);
            } else {
                tipView.setText("");
            }
            if (index == wheelView.getCurrentItem()) {
                goalInfoView.setTextColor(stepsChosenColor);
                goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalItemColor);
                goalInfoView.setTextSize(normalTextSize);
            }
            return view;
        }
    }
}
