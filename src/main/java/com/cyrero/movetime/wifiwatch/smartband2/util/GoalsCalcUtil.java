/*
 * Converts between steps, calories, distance and duration using the height and weight held in
 * UserPreferences, and rounds raw goal values to fixed goal tables. Every conversion is tied to a
 * step count: distance is steps × height × 0.0042, duration is steps / 120, and calories is a
 * quadratic in height × weight × steps / 180000. The constants 756 (0.0042 × 180000), 1500 (180000
 * / 120) and 0.504 (0.0042 × 120) keep all twelve conversion methods consistent, so converting A
 * to B equals converting A to steps and then to B. Height and weight are looked up through
 * UserPreferences on each call rather than stored here.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.Context;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;

public class GoalsCalcUtil {
    private static final String TAG = DateTimeUtil.class.getSimpleName();

    /**
     * Shared instance, created lazily by getInstance and kept for the life of the process.
     */
    private static GoalsCalcUtil instance;

    /**
     * Application context handed to every UserPreferences.getInstance lookup.
     */
    private Context appContext = null;

    /**
     * Step goals from 4000 to 24000 in increments of 2000, in ascending order.
     */
    final static int[] stepGoals = new int[]{
            4000,
            6000,
            8000,
            10000,
            12000,
            14000,
            16000,
            18000,
            20000,
            22000,
            24000};

    /**
     * Duration goals from 30 to 180 in increments of 15. getRoundDurationGoal's scan relies on
     * ascending order.
     */
    final static int[] durationGoals = new int[]{
            30,
            45,
            60,
            75,
            90,
            105,
            120,
            135,
            150,
            165,
            180};

    /**
     * Nine ascending distance goals, used by getRoundDistanceGoal when the unit system is british.
     */
    final static int[] imperialDistanceGoals = new int[]{
            3218,
            4828,
            6437,
            8046,
            9656,
            11265,
            12874,
            14484,
            16093
    };

    /**
     * Distance goals from 3000 to 16000 in increments of 1000, used when the unit system is
     * metric.
     */
    final static int[] metricDistanceGoals = new int[]{
            3000,
            4000,
            5000,
            6000,
            7000,
            8000,
            9000,
            10000,
            11000,
            12000,
            13000,
            14000,
            15000,
            16000
    };

    /**
     * Calorie goals from 100 to 600 in increments of 50, in ascending order as the rounding scan
     * requires.
     */
    final static int[] calorieGoals = new int[]{
            100,
            150,
            200,
            250,
            300,
            350,
            400,
            450,
            500,
            550,
            600
    };

    /**
     * The context argument is never read. The application context comes from WifiWatchApp, so the
     * singleton never keeps a reference to a caller's activity.
     */
    public GoalsCalcUtil(Context context) {
        appContext = WifiWatchApp.getApplication().getApplicationContext();
    }


    /**
     * Synchronized so that simultaneous first calls create only one instance. Every call after the
     * first ignores its context argument.
     */
    public static synchronized GoalsCalcUtil getInstance(Context context) {
        if (instance == null) {
            instance = new GoalsCalcUtil(context);
        }
        return instance;
    }

    public double getCaloriesFromSteps(double steps) {
        Log.i(TAG, "getCaloriesFromSteps steps = " + steps);

        double calories = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        double weight = (double) UserPreferences.getInstance(appContext).getWeight();
        // Example with height 170 and weight 60: the quadratic gives about −25.564 + 119.401 +
        // 0.200 = 94.037. For 10000 steps, 94.037 × 60 × 10000 / 180000 ≈ 313.46.
        calories = (-8.845743129723315E-4 * height * height + 0.7023561792172044 * height
                + 0.200237066145505) * weight * steps / 180000.0;

        Log.i(TAG, "height = " + height + " weight = " + weight + " calories = " + calories);
        return calories;
    }

    public double getDistanceFromSteps(double steps) {
        Log.i(TAG, "getDistanceFromSteps steps = " + steps);
        double distance = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        // Example: 10000 steps at height 170 give 10000 × 170 × 0.0042 = 7140.
        distance = steps * height * 0.0042;

        Log.i(TAG, "height = " + height + " distance = " + distance);
        return distance;
    }

    public double getDurationFromSteps(double steps) {
        Log.i(TAG, "getDurationFromSteps steps = " + steps);
        double duration = 0.0;
        // A fixed 120 steps per unit of duration, independent of the user, so 10000 steps give
        // about 83.33.
        duration = steps / 120;

        Log.i(TAG, " duration = " + duration);
        return duration;
    }

    public double getStepsFromCalories(double calories) {
        Log.i(TAG, "getStepsFromCalories calories = " + calories);
        double steps = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        double weight = (double) UserPreferences.getInstance(appContext).getWeight();
        // Inverse of getCaloriesFromSteps, so 313.46 calories at height 170 and weight 60 return
        // about 10000. A weight of 0 yields Infinity or NaN, because double division does not
        // throw.
        steps = calories * 180000.0 / weight / (-8.845743129723315E-4 * height * height
                + 0.7023561792172044 * height + 0.200237066145505);

        Log.i(TAG, "height = " + height + " weight = " + weight + " steps = " + steps);
        return steps;
    }

    public double getDistanceFromCalories(double calories) {
        Log.i(TAG, "getDistanceFromCalories calories = " + calories);
        double distance = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        double weight = (double) UserPreferences.getInstance(appContext).getWeight();
        // Equal to getStepsFromCalories followed by getDistanceFromSteps: calories × 180000 /
        // (weight × quadratic) × height × 0.0042, with 180000 × 0.0042 folded into 756.
        distance = calories * 756 * height / weight / (-8.845743129723315E-4 * height * height
                + 0.7023561792172044 * height + 0.200237066145505);

        Log.i(TAG, "height = " + height + " weight = " + weight + " distance = " + distance);
        return distance;
    }

    public double getDurationFromCalories(double calories) {
        Log.i(TAG, "getDurationFromCalories calories = " + calories);
        double duration = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        double weight = (double) UserPreferences.getInstance(appContext).getWeight();
        // Equal to getStepsFromCalories divided by 120, with 180000 / 120 folded into 1500.
        duration = calories * 1500.0 / weight / (-8.845743129723315E-4 * height * height
                + 0.7023561792172044 * height + 0.200237066145505);

        Log.i(TAG, "height = " + height + " weight = " + weight + " duration = " + duration);
        return duration;
    }

    public double getStepsFromDistance(double distance) {
        Log.i(TAG, "getStepsFromDistance distance = " + distance);
        double steps = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        // Inverse of getDistanceFromSteps: 7140 / 170 / 0.0042 = 10000. A height of 0 gives
        // Infinity or NaN instead of an exception.
        steps = (distance / height) / 0.0042;

        Log.i(TAG, "height = " + height + " steps = " + steps);
        return steps;
    }

    public double getCaloriesFromDistance(double distance) {
        Log.i(TAG, "getCaloriesFromDistance distance = " + distance);
        double calories = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        double weight = (double) UserPreferences.getInstance(appContext).getWeight();
        // Dividing distance by 756 × height turns it into steps / 180000, which matches
        // getCaloriesFromSteps for the same walk.
        calories = (-8.845743129723315E-4 * height * height + 0.7023561792172044 * height
                + 0.200237066145505) * weight * distance / 756.0 / height;

        Log.i(TAG, "height = " + height + " weight = " + weight + " calories = " + calories);
        return calories;
    }

    public double getDurationFromDistance(double distance) {
        Log.i(TAG, "getDurationFromDistance distance = " + distance);
        double duration = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        Log.i(TAG, "height = " + height + " distance = " + distance);
        // 0.504 is 0.0042 × 120, so 7140 at height 170 gives 7140 / 170 / 0.504 ≈ 83.33, the same
        // as 10000 steps / 120.
        duration = distance / height / 0.504;

        return duration;
    }

    public double getStepsFromDuration(double duration) {
        Log.i(TAG, "getStepsFromDuration duration = " + duration);
        double steps = 0.0;

        Log.i(TAG, "duration = " + duration);
        // Inverse of getDurationFromSteps, using the same fixed rate of 120.
        steps = duration * 120;

        return steps;
    }

    public double getCaloriesFromDuration(double duration) {
        Log.i(TAG, "getCaloriesFromDuration duration = " + duration);
        double calories = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        double weight = (double) UserPreferences.getInstance(appContext).getWeight();
        // Duration / 1500 equals steps / 180000 at 120 steps per unit, so this agrees with
        // getCaloriesFromSteps.
        calories = (-8.845743129723315E-4 * height * height + 0.7023561792172044 * height
                + 0.200237066145505) * weight * duration / 1500;

        Log.i(TAG, "height = " + height + " weight = " + weight + " calories = " + calories);
        return calories;
    }

    public double getDistanceFromDuration(double duration) {
        Log.i(TAG, "getDistanceFromDuration duration = " + duration);
        double distance = 0.0;
        double height = (double) UserPreferences.getInstance(appContext).getHeight();
        // Height × duration × 0.504 equals height × (duration × 120) × 0.0042, the distance of the
        // equivalent step count.
        distance = height * duration * 0.504;

        Log.i(TAG, "height = " + height + " distance = " + distance);
        return distance;
    }

    // Rounds to the nearest entry of the goal table; ties go to the higher entry.
    public int getRoundCaloriesGoal(int originalCalories) {
        Log.i(TAG, "  getRoundCaloriesGoal  originalCalories = " + originalCalories);
        int calorieIndex = 0;
        int i;
        // Scans for the pair of neighbouring entries that brackets the value. Index i handles
        // values greater than calorieGoals[i] and at most calorieGoals[i + 1].
        for (i = 0; i < calorieGoals.length; i++) {
            if (i == 0) {
                // Any value at or below the first entry, including zero and negatives, returns
                // 100.
                if (originalCalories <= calorieGoals[i]) {
                    break;
                }
            }
            if (i < calorieGoals.length - 1) {
                if (originalCalories <= calorieGoals[i]) {
                    continue;
                }
                // The value is above this pair, so the scan moves on to the next pair.
                if (originalCalories > calorieGoals[i + 1]) {
                    continue;
                }
                // Picks the nearer neighbour. For example, 224 lies 24 above 200 and 26 below 250,
                // so the result is 200.
                if ((calorieGoals[i + 1] - originalCalories) <= (originalCalories - calorieGoals[i])) {
                    calorieIndex = i + 1;
                } else {
                    calorieIndex = i;
                }
            } else {
                // The last index is reached only when the value exceeds every entry, so 700 is
                // clamped to 600.
                calorieIndex = i;
            }
            break;
        }

        return calorieGoals[calorieIndex];
    }

    public int getRoundDistanceGoal(int originalDistance) {
        Log.i("GoalsCalcUtil", "  getRoundDistanceGoal  originalDistance = " + originalDistance);
        int returnDistance = 0;
        // The table depends on the stored unit system. For any unit system other than british or
        // metric, neither branch runs and the method returns 0.
        if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.british) {
            int i;
            // Uses the same bracketing scan as getRoundCaloriesGoal. For example, 5000 lies
            // between 4828 and 6437 and is nearer 4828, so the result is 4828. Anything above
            // 16093 is clamped to 16093.
            for (i = 0; i < imperialDistanceGoals.length; i++) {
                if (i == 0) {
                    if (originalDistance <= imperialDistanceGoals[i]) {
                        break;
                    }
                }
                if (i < imperialDistanceGoals.length - 1) {
                    if (originalDistance <= imperialDistanceGoals[i]) {
                        continue;
                    }
                    if (originalDistance > imperialDistanceGoals[i + 1]) {
                        continue;
                    }
                    if ((imperialDistanceGoals[i + 1] - originalDistance) <= (originalDistance - imperialDistanceGoals[i])) {
                        returnDistance = i + 1;
                    } else {
                        returnDistance = i;
                    }
                } else {
                    returnDistance = i;
                }
                break;
            }
            // Until this point returnDistance holds a table index; here it is replaced by the goal
            // value at that index.
            returnDistance = imperialDistanceGoals[returnDistance];
        } else if (UserPreferences.getInstance(appContext).getUnitSystem() == UnitSystem.metric) {
            int i;
            // Metric scan: 7400 rounds to 7000, 7500 rounds up to 8000 on the tie, 2000 rounds to
            // 3000 and 20000 is clamped to 16000.
            for (i = 0; i < metricDistanceGoals.length; i++) {
                if (i == 0) {
                    if (originalDistance <= metricDistanceGoals[i]) {
                        break;
                    }
                }
                if (i < metricDistanceGoals.length - 1) {
                    if (originalDistance <= metricDistanceGoals[i]) {
                        continue;
                    }
                    if (originalDistance > metricDistanceGoals[i + 1]) {
                        continue;
                    }
                    if ((metricDistanceGoals[i + 1] - originalDistance) <= (originalDistance - metricDistanceGoals[i])) {
                        returnDistance = i + 1;
                    } else {
                        returnDistance = i;
                    }
                } else {
                    returnDistance = i;
                }
                break;
            }

            // As in the imperial branch, the index is swapped for the table value before
            // returning.
            returnDistance = metricDistanceGoals[returnDistance];
        }

        return returnDistance;
    }

    public int getRoundDurationGoal(int originalDuration) {
        Log.i("GoalsCalcUtil", "  getRoundDurationGoal  originalDuration = " + originalDuration);
        int durationIndex = 0;

        int i;
        // Uses the same bracketing scan. For example, 100 is 10 above 90 and 5 below 105, so the
        // result is 105. Values of 10 and 200 give 30 and 180.
        for (i = 0; i < durationGoals.length; i++) {
            if (i == 0) {
                if (originalDuration <= durationGoals[i]) {
                    break;
                }
            }
            if (i < durationGoals.length - 1) {
                if (originalDuration <= durationGoals[i]) {
                    continue;
                }
                if (originalDuration > durationGoals[i + 1]) {
                    continue;
                }
                if ((durationGoals[i + 1] - originalDuration) <= (originalDuration - durationGoals[i])) {
                    durationIndex = i + 1;
                } else {
                    durationIndex = i;
                }
            } else {
                durationIndex = i;
            }
            break;
        }

        return durationGoals[durationIndex];
    }

}
