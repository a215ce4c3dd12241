/*
 * Shows today's steps, calories, distance, active duration and sleep against the daily goals in
 * GoalsPreferences, each as a text value and an animated progress bar. On each resume,
 * loadSportSummary reads cached totals from SportSummary into display values and goal-capped bar
 * values, and the goals are converted for the unit system. Five update messages then go through
 * messageHandler; each sets one bar's maximum to goal × totalDrawTimes and its progress to 0. A
 * progress message queued 500 ms later runs animateProgress, which grows all bars together every
 * 40 ms, and tapping a metric row opens GoalsSetActivity with a goals_type code.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SportSummary;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NumberUtil;

import java.text.DecimalFormat;

public class GoalsActivity extends BaseActivity {

    /**
     * Text views for each metric's current value (the CountText fields) and its goal (the GoalText
     * fields); distanceGoalUnit holds the unit label chosen in updateDistanceView.
     */
    private TextView stepsCountText;
    private TextView stepsGoalText;
    private TextView caloriesCountText;
    private TextView caloriesGoalText;
    private TextView sleepCountText;
    private TextView sleepGoalText;
    private TextView durationCountText;
    private TextView durationGoalText;
    private TextView distanceCountText;
    private TextView distanceGoalText;
    private TextView distanceGoalUnit;

    /**
     * Each bar's max is its goal times totalDrawTimes, and for calories also times 1000, so bar
     * progress is kept in these scaled units.
     */
    private ProgressBar stepsProgressBar;
    private ProgressBar caloriesProgressBar;
    private ProgressBar sleepProgressBar;
    private ProgressBar durationProgressBar;
    private ProgressBar distanceProgressBar;

    /**
     * Goals as read in the update methods: steps and calories as stored, distance in meters (it
     * caps distanceMeters), duration divided down to whole minutes, and sleep as stored in
     * milliseconds.
     */
    private int stepsGoal;
    private int caloriesGoal;
    private int distanceGoal;
    private int sleepGoal;
    private int durationGoal;

    /**
     * Per-tick bar increments, set to the capped counts, so after totalDrawTimes ticks each bar
     * holds count × totalDrawTimes.
     */
    private int stepsProgress;
    private int caloriesProgress;
    private int distanceProgress;
    private int sleepProgress;
    private int durationProgress;

    /**
     * Values shown as text and never capped by goals: steps, calories (cached value / 1000),
     * distance in km or miles to two places, and duration and sleep in minutes;
     * resetValuesToDefaults also writes them.
     */
    private double steps;
    private double calories;
    private double distance;
    private double sleep;
    private double duration;

    /**
     * Number of animation ticks, fixed at 20 in onCreate; it is also the factor in every bar max,
     * so each tick adds one unscaled count.
     */
    private int totalDrawTimes;
    /**
     * Tick counter of this instance's animation. It goes back to 0 when an animation reaches its
     * last tick or a new animation is queued on resume.
     */
    private int drawTimes1 = 0;
    /**
     * Holds this instance. It is used for unit-system and goal-conversion
     * lookups.
     */
    private Context context;
    /**
     * Shared formatter that starts as "#.#"; updateDistanceView switches it to "#.##" for good, so
     * calorie text formatted after a distance update uses that pattern too.
     */
    private DecimalFormat decimalFormat;
    private ImageView backButton;

    private GoalsPreferences goalsPreference;
    /**
     * Bar values capped at each goal: steps, calories in thousandths (calories × 1000, capped at
     * goal × 1000), distance in meters, duration and sleep in minutes. Example: 12000 steps
     * against a 10000 goal gives stepsCount 10000 and a full bar, while the text still shows
     * 12000.
     */
    private int stepsCount;
    private int caloriesCount;
    private int distanceMeters;
    private int durationMinutes;
    private int sleepMinutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("GoalsDebug", "----onCreate----");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goals);
        goalsPreference = GoalsPreferences.getInstance(this);

        // Twenty ticks 40 ms apart make the fill last about 0.8 s after its 500 ms start delay.
        totalDrawTimes = 20;
        Log.i("charlie", "mTotalDrawTimes = " + totalDrawTimes);

        decimalFormat = new DecimalFormat("#.#");
        context = this;
        initViews();
    }

    /**
     * Called only for message 1, which posts itself again every 5 s. For each metric whose display
     * value differs from its default, it writes the default and posts that metric's update
     * message. Capped bar values such as stepsCount are left as they are, so the bars still
     * animate to the loaded totals.
     */
    private void resetValuesToDefaults() {
        if (steps != getDefaultSteps()) {
            steps = getDefaultSteps();
            messageHandler.sendEmptyMessage(MENU_STEPS);
        }

        if (calories != getDefaultCalories()) {
            calories = getDefaultCalories();
            messageHandler.sendEmptyMessage(MENU_CALORIES);
        }
        if (distance != getDefaultDistance()) {
            distance = getDefaultDistance();
            messageHandler.sendEmptyMessage(MENU_DISTANCE);
        }
        if (duration != getDefaultDuration()) {
            duration = getDefaultDuration();
            messageHandler.sendEmptyMessage(MENU_DURATION);
        }

        if (sleep != getDefaultSleep()) {
            sleep = getDefaultSleep();
            messageHandler.sendEmptyMessage(MENU_SLEEP);
        }
    }

    /**
     * DEFAULT_DURATION is 30 minutes and DEFAULT_SLEEP 90 minutes, both written as milliseconds
     * (1,800,000 and 5,400,000).
     */
    private static final int DEFAULT_STEPS = 1000;
    private static final int DEFAULT_CALORIES = 1500;
    private static final int DEFAULT_DISTANCE = 1500;
    private static final int DEFAULT_DURATION = 1000 * 60 * 30;
    private static final int DEFAULT_SLEEP = 60 * 90 * 1000;

    private int getDefaultSteps() {
        return DEFAULT_STEPS;
    }

    private int getDefaultCalories() {
        return DEFAULT_CALORIES;
    }

    private int getDefaultDistance() {
        return DEFAULT_DISTANCE;
    }

    private int getDefaultDuration() {
        return DEFAULT_DURATION;
    }

    private int getDefaultSleep() {
        return DEFAULT_SLEEP;
    }

    private void initViews() {
        stepsCountText = (TextView) findViewById(R.id.steps_count_text);
        stepsGoalText = (TextView) findViewById(R.id.steps_goal_text);
        stepsProgressBar = (ProgressBar) findViewById(R.id.steps_progressbar);
        RelativeLayout stepsLayout = (RelativeLayout) findViewById(R.id.steps_goals_layout);
        // Each row opens GoalsSetActivity with a goals_type code: 1 steps, 2 calories, 3 sleep, 4
        // duration, 5 distance.
        stepsLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 1);
                startActivity(intent);
            }
        });

        caloriesCountText = (TextView) findViewById(R.id.calories_count_text);
        caloriesGoalText = (TextView) findViewById(R.id.calories_goal_text);
        caloriesProgressBar = (ProgressBar) findViewById(R.id.calories_progressbar);
        RelativeLayout caloriesLayout = (RelativeLayout) findViewById(R.id.calories_goals_layout);
        caloriesLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 2);
                startActivity(intent);
            }
        });

        sleepCountText = (TextView) findViewById(R.id.sleep_count_text);
        sleepGoalText = (TextView) findViewById(R.id.sleep_goal_text);
        sleepProgressBar = (ProgressBar) findViewById(R.id.sleep_progressbar);
        RelativeLayout sleepLayout = (RelativeLayout) findViewById(R.id.sleep_goals_layout);
        sleepLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 3);
                startActivity(intent);
            }
        });
        durationCountText = (TextView) findViewById(R.id.duration_count_text);
        durationGoalText = (TextView) findViewById(R.id.duration_goal_text);
        durationProgressBar = (ProgressBar) findViewById(R.id.duration_progressbar);
        RelativeLayout durationLayout = (RelativeLayout) findViewById(R.id.duration_goals_layout);
        durationLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 4);
                startActivity(intent);
            }
        });

        distanceCountText = (TextView) findViewById(R.id.distance_count_text);
        distanceGoalText = (TextView) findViewById(R.id.distance_goal_text);
        distanceProgressBar = (ProgressBar) findViewById(R.id.distance_progressbar);
        RelativeLayout distanceLayout = (RelativeLayout) findViewById(R.id.distance_goals_layout);
        distanceLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 5);
                startActivity(intent);
            }
        });

        distanceGoalUnit = (TextView) findViewById(R.id.distance_goal_unit);

        backButton = (ImageView) findViewById(R.id.goals_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        Log.i("GoalsDebug", "----onResume()----");
        super.onResume();
        // The summary must be loaded and the goals converted before the update messages run,
        // because the update methods read the capped counts and the goals.
        loadSportSummary();
        GoalsSetActivity.convertGoalsForUnit(context);
        messageHandler.sendEmptyMessage(MENU_STEPS);
        messageHandler.sendEmptyMessage(MENU_CALORIES);
        messageHandler.sendEmptyMessage(MENU_DISTANCE);
        messageHandler.sendEmptyMessage(MENU_DURATION);
        messageHandler.sendEmptyMessage(MENU_SLEEP);
        // Drops any pending tick from an earlier animation and resets the counter, so two
        // animations never add increments to the same bars; the update messages queued above run
        // before this delayed one and zero the bars first.
        messageHandler.removeMessages(MENU_PROGRESS);
        drawTimes1 = 0;
        messageHandler.sendEmptyMessageDelayed(MENU_PROGRESS, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called for each progress message. Calls 0 to 18 add each metric's increment to its bar and
     * queue the next tick 40 ms later; the twentieth call sets the exact final value, count ×
     * totalDrawTimes, and stops. Example: a steps goal of 1000 and stepsCount 500 give max 20000;
     * nineteen ticks reach 9500 and the last call sets 10000, half full.
     */
    private void animateProgress() {
        Log.i("charlie", "mDrawTimes = " + drawTimes1);
        if (drawTimes1 < totalDrawTimes - 1) {
            stepsProgressBar.setProgress(stepsProgress + stepsProgressBar.getProgress());
            caloriesProgressBar.setProgress(caloriesProgress + caloriesProgressBar.getProgress());
            distanceProgressBar.setProgress(distanceProgress + distanceProgressBar.getProgress());
            durationProgressBar.setProgress(durationProgress + durationProgressBar.getProgress());
            sleepProgressBar.setProgress(sleepProgress + sleepProgressBar.getProgress());
            drawTimes1++;
            messageHandler.sendEmptyMessageDelayed(MENU_PROGRESS, 40);
        } else {
            stepsProgressBar.setProgress(stepsCount * totalDrawTimes);
            caloriesProgressBar.setProgress(caloriesCount * totalDrawTimes);
            distanceProgressBar.setProgress(distanceMeters * totalDrawTimes);
            durationProgressBar.setProgress(durationMinutes * totalDrawTimes);
            sleepProgressBar.setProgress(sleepMinutes * totalDrawTimes);

            drawTimes1 = 0;
            messageHandler.removeMessages(MENU_PROGRESS);
        }
    }

    /**
     * Sets the bar max from the goal and zeroes progress so the animation starts empty; the text
     * shows the uncapped step total cast to int.
     */
    private void updateStepsView() {
        stepsGoal = goalsPreference.getDailySteps();
        int maxValue = stepsGoal;
        stepsProgress = stepsCount;
        stepsProgressBar.setMax(maxValue * totalDrawTimes);
        stepsGoalText.setText(String.valueOf(maxValue));
        stepsProgressBar.setProgress(0);
        stepsCountText.setText(String.valueOf((int) steps));
    }

    private void updateCaloriesView() {
        caloriesGoal = goalsPreference.getDailyCalories();
        Log.i("charlie", "mCaloriesGoal = " + caloriesGoal);
        Log.i("charlie", "mProgressCalories = " + caloriesCount);

        int maxValue = caloriesGoal;
        caloriesProgress = caloriesCount;
        // The extra factor of 1000 matches caloriesCount, which is kept in thousandths. Example: a
        // 1500 goal gives max 30,000,000, which a capped count of 1,500,000 × 20 fills exactly.
        caloriesProgressBar.setMax(maxValue * totalDrawTimes * 1000);

        String showCalories = decimalFormat.format(NumberUtil.roundTo(calories, 0));
        caloriesCountText.setText(showCalories);
        caloriesGoalText.setText(String.valueOf(maxValue));
        caloriesProgressBar.setProgress(0);
    }

    private void updateDistanceView() {
        // Both branches use the goal in meters for the bar. They differ only in the unit label and
        // the goal text: metric shows whole km (5000 gives "5"), and british multiplies km by
        // 0.6213712 (5000 gives 3.1, shown as "3"). Any other unit system leaves the distance
        // views untouched.
        if (UserPreferences.getInstance(context).getUnitSystem() == UnitSystem.metric) {
            Log.i("goalsdebug", "unit = metric");
            distanceGoalUnit.setText(getString(R.string.string_goals_unit_distance_km_new));
            distanceGoal = goalsPreference.getDailyDistance();
            Log.i("goalsdebug", " mDistanceGoal =" + distanceGoal);
            int maxValue = distanceGoal;
            distanceProgress = distanceMeters;
            distanceProgressBar.setMax(maxValue * totalDrawTimes);
            // Changes the shared formatter's pattern for every later use, including calorie text.
            decimalFormat.applyPattern("#.##");
            String showDistance = decimalFormat.format(NumberUtil.roundTo(distance, 2));
            distanceCountText.setText(showDistance);
            distanceGoalText.setText(String.valueOf((int) NumberUtil.roundTo((float) distanceGoal / 1000, 0)));
            distanceProgressBar.setProgress(0);
        } else if (UserPreferences.getInstance(context).getUnitSystem() == UnitSystem.british) {
            Log.i("goalsdebug", "unit = british");

            distanceGoalUnit.setText(getString(R.string.string_goals_unit_distance_miles_new));

            distanceGoal = goalsPreference.getDailyDistance();
            Log.i("goalsdebug", " mDistanceGoal =" + distanceGoal);

            int maxValue = distanceGoal;
            distanceProgress = distanceMeters;
            distanceProgressBar.setMax(maxValue * totalDrawTimes);
            decimalFormat.applyPattern("#.##");
            String showDistance = decimalFormat.format(NumberUtil.roundTo(distance, 2));
            distanceCountText.setText(showDistance);
            distanceGoalText.setText(String.valueOf((int) NumberUtil.roundTo((float) distanceGoal / 1000 * 0.6213712096214294, 0)));
            distanceProgressBar.setProgress(0);
        }
    }

    private void updateDurationView() {
        // The stored duration goal is in milliseconds; integer division by 60000 gives whole
        // minutes, e.g. 1,800,000 becomes 30.
        durationGoal = goalsPreference.getDailyDuration() / 60000;
        int maxValue = durationGoal;
        durationProgress = durationMinutes;
        durationProgressBar.setMax(maxValue * totalDrawTimes);
        durationCountText.setText(String.valueOf((int) NumberUtil.roundTo(duration, 0)));
        durationGoalText.setText(String.valueOf(durationGoal));
        durationProgressBar.setProgress(0);
    }

    private void updateSleepView() {
        sleepGoal = goalsPreference.getDailySleep();
        // The bar max uses whole minutes, while the goal text formats the full millisecond value.
        int maxValue = sleepGoal / 60000;
        sleepProgress = sleepMinutes;
        sleepProgressBar.setMax(maxValue * totalDrawTimes);
        // sleep holds minutes, so it is turned back into milliseconds for formatDuration; e.g. 95
        // minutes shows "01:35".
        sleepCountText.setText(formatDuration((int) NumberUtil.roundTo(sleep, 0) * 60 * 1000));
        sleepGoalText.setText(formatDuration(sleepGoal));
        sleepProgressBar.setProgress(0);
    }

    /**
     * Turns milliseconds into "HH:MM" and drops seconds. Example: 5,400,000 gives hour 1 and
     * minutes (5,400,000 − 3,600,000) / 60000 = 30, so "01:30". Hours don't wrap at 24 and %02d
     * only pads, so 100 hours prints "100:00".
     */
    private String formatDuration(int sleepDurationMillis) {
        int sleepHour = sleepDurationMillis / (1000 * 60 * 60);
        int sleepMinutes = 0;
        if (sleepHour > 0) {
            sleepMinutes = (sleepDurationMillis - sleepHour * (1000 * 60 * 60)) / (1000 * 60);
        } else {
            sleepMinutes = sleepDurationMillis / (1000 * 60);
        }

        return String.format("%02d", sleepHour) + ":" + String.format("%02d", sleepMinutes);
    }


    /**
     * Fills the display fields and the goal-capped bar counts from SportSummary's cached values.
     * Calories and distance are divided by 1000, duration is divided by 60 and sleep by 60000,
     * giving the minute values the bars use.
     */
    private void loadSportSummary() {
        Log.i("charlie", "getSportDetailSummary");
        SportSummary ss = SportSummary.getInstance(this);
        try {
            steps = ss.getCachedSteps();
            stepsCount = (int) NumberUtil.roundTo(steps, 0);
            // Capped at the goal so the bar cannot overfill, while steps keeps the uncapped figure
            // for the text.
            if (stepsCount >= goalsPreference.getDailySteps()) {
                stepsCount = goalsPreference.getDailySteps();
            }
            calories = NumberUtil.roundTo((ss.getCachedCalories() / 1000.0), 0);
            // A positive value below 0.1 is raised to 0.1 before scaling to thousandths.
            if (calories > 0 && calories < 0.1f) {
                calories = 0.1f;
            }
            caloriesCount = (int) NumberUtil.roundTo(calories * 1000, 0);

            Log.i("charlie", "mProgressCalories = " + caloriesCount);

            if (caloriesCount >= goalsPreference.getDailyCalories() * 1000) {
                caloriesCount = goalsPreference.getDailyCalories() * 1000;
            }
            if (UserPreferences.getInstance(context).getUnitSystem() == UnitSystem.british) {
                // British: miles = km × 0.6213712, kept to two places and at least 0.01 when
                // positive. distanceMeters converts the rounded miles back to meters so they can
                // be compared with the goal in meters; e.g. 1609 m gives 1.00 mi and then 1609 m
                // again.
                distance = NumberUtil.roundTo((ss.getCachedDistance() / 1000.0) * 0.6213712096214294, 2);
                if (distance > 0 && distance < 0.01f) {
                    distance = 0.01f;
                }
                distanceMeters = (int) NumberUtil.roundTo(distance / 0.6213712096214294 * 1000, 0);
            } else {
                distance = NumberUtil.roundTo((ss.getCachedDistance() / 1000.0), 2);
                if (distance > 0 && distance < 0.01f) {
                    distance = 0.01f;
                }
                distanceMeters = (int) NumberUtil.roundTo(distance * 1000, 0);
            }

            if (distanceMeters >= goalsPreference.getDailyDistance()) {
                distanceMeters = goalsPreference.getDailyDistance();
            }
            duration = NumberUtil.roundTo((ss.getCachedDuration() / 60.0), 0);
            if (duration > 0 && duration < 1) {
                duration = 1;
            }
            durationMinutes = (int) NumberUtil.roundTo(duration, 0);
            // The goal is in milliseconds, so it is compared in whole minutes.
            if (durationMinutes >= goalsPreference.getDailyDuration() / 60000) {
                durationMinutes = goalsPreference.getDailyDuration() / 60000;
            }
            sleep = NumberUtil.roundTo((ss.getSleepTotalToday() / 60000.0), 0);
            if (sleep > 0 && sleep < 1) {
                sleep = 1;
            }
            sleepMinutes = (int) NumberUtil.roundTo(sleep, 0);
            if (sleepMinutes >= goalsPreference.getDailySleep() / 60000) {
                sleepMinutes = goalsPreference.getDailySleep() / 60000;
            }
            Logger.debug("GoalsDebug", "mFinishedSteps" + steps);
            Logger.debug("GoalsDebug", "mFinishedCalories" + calories);
            Logger.debug("GoalsDebug", "mFinishedDistance" + distance);
            Logger.debug("GoalsDebug", "mFinishedDuration" + duration);
            Logger.debug("GoalsDebug", "mFinishedSleep" + sleep);
        } catch (SportSummary.SportDataException e) {
            Logger.error("GoalsDebug", "", e);
        }
    }

    //Handler
    private static final int MENU_STEPS = 2;
    /**
     * Message codes for messageHandler; code 1 is used directly for the repeating reset.
     */
    private static final int MENU_CALORIES = 3;
    private static final int MENU_DISTANCE = 4;
    private static final int MENU_DURATION = 5;
    private static final int MENU_SLEEP = 6;
    private static final int MENU_PROGRESS = 7;

    /**
     * Created without a Looper, so it uses the looper of the thread that creates the activity and
     * handles messages there in queue order. Message 1 repeats every 5 s through
     * resetValuesToDefaults until removed; codes 2 to 7 each refresh one metric or advance the
     * animation.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    resetValuesToDefaults();
                    messageHandler.sendEmptyMessageDelayed(1, 1000 * 5);
                    break;
                case MENU_STEPS:
                    updateStepsView();
                    break;
                case MENU_CALORIES:
                    updateCaloriesView();
                    break;
                case MENU_DISTANCE:
                    updateDistanceView();
                    break;
                case MENU_DURATION:
                    updateDurationView();
                    break;
                case MENU_SLEEP:
                    updateSleepView();
                    break;
                case MENU_PROGRESS:
                    animateProgress();
                    break;
            }
        }
    };
}
