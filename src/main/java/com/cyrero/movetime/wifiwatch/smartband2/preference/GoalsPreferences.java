/*
 * Stores the daily activity goals (steps, calories, distance, duration, sleep) in a preferences
 * file named per device serial, and packs them into the 20-byte little-endian record returned by
 * toByteArray. Each setter writes one int key and commits at once. The checked getters replace a
 * stored value that fails the range test with its default and write that default back, so reading
 * can change the file. Duration and sleep are kept in milliseconds and turned into seconds only
 * when packed.
 */
package com.cyrero.movetime.wifiwatch.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.GoalsSetActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.NewGoalsSetActivity;

public final class GoalsPreferences {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private Context context = WifiWatchApp.getApplication().getApplicationContext();
    private GoalsPreferences(Context mContext) {
        // The file name carries the device serial, so goals for one band are kept apart from
        // another's.
        prefs = new NamedPreferences(mContext, "target_info_" + Tracker.getDeviceSerial());
        editor = prefs.edit();
    }

    /**
     * Builds a fresh instance on each call from the application context; the context argument is
     * not used.
     */
    public synchronized static GoalsPreferences getInstance(Context context) {
        return new GoalsPreferences(WifiWatchApp.getApplication().getApplicationContext());
    }

    /**
     * Ascending ladder of step goals walked by nextStepGoal.
     */
    public static final int[] STEP_GOALS = new int[]{4000, 6000, 8000, 10000,
            12000, 14000, 16000, 18000, 20000, 22000, 24000};

    public static void init() {

    }

    public void setDailySteps(int steps) {
        editor.putInt("daily_steps", steps).commit();
    }

    public int getDailySteps() {
        // Reads the stored value (default 10000) and tests it with argument 1; a failing value is
        // overwritten with 10000, so later reads pass straight through.
        if(NewGoalsSetActivity.isValueInRange(prefs.getInt("daily_steps", 10000),
            1)){
            return prefs.getInt("daily_steps", 10000);
        }
        else{
            setDailySteps(10000);
            return 10000;
        }

    }

    public void setDailyCalories(int calories) {
        editor.putInt("daily_calories", calories).commit();
    }

    public int getDailyCalories() {
        // Same pattern with argument 2: a failing value is replaced by 500 and saved.
        if(NewGoalsSetActivity.isValueInRange(prefs.getInt("daily_calories", 500),
                2)){
            return prefs.getInt("daily_calories", 500);
        }
        else{
            setDailyCalories(500);
            return 500;
        }
    }

    public void setDailyDistance(int distance) {
        editor.putInt("daily_distance_m", distance).commit();
    }

    public int getDailyDistance() {
        // Unlike the other goals, distance has no range test, so any stored int is returned and
        // packed as is.
        return prefs.getInt("daily_distance_m", 5000);
    }

    public void setDailyDuration(int duration) {
        editor.putInt("daily_duration_time", duration).commit();
    }

    public int getDailyDuration() {

        // The default is one hour in milliseconds (3600 * 1000 = 3,600,000); a failed test with
        // argument 4 resets the stored value to it.
        int dailyduration = prefs.getInt("daily_duration_time", 3600 * 1000);
        if(NewGoalsSetActivity.isValueInRange(dailyduration,4)){
            return dailyduration;
        }
        else {
            setDailyDuration(3600 * 1000);
            return 3600 * 1000;
        }

    }

    public void setDailySleep(int sleep) {
        editor.putInt("daily_sleep_time", sleep).commit();
    }

    public int getDailySleep() {
        // Tested with GoalsSetActivity's range check rather than NewGoalsSetActivity's, with
        // argument 3; the default of 8 hours in milliseconds is 28,800,000.
        if(GoalsSetActivity.isValueInRange(prefs.getInt("daily_sleep_time", 8 * 3600 * 1000),
                3)){
            return prefs.getInt("daily_sleep_time", 8 * 3600 * 1000);
        }
        else{
            setDailySleep(8 * 3600 * 1000);
            return 8 * 3600 * 1000;
        }

    }

    /**
     * Advances only on an exact ladder match: 8000 gives 10000, the top 24000 stays 24000, and
     * 9000 is not in the ladder, so it comes back unchanged.
     */
    public long nextStepGoal(long steps) {
        for(int i=0; i<STEP_GOALS.length; i++) {
            if (steps == STEP_GOALS[i]) {
                if (i == (STEP_GOALS.length - 1)) {
                    return steps;
                } else {
                    return STEP_GOALS[i+1];
                }
            }
        }

        return steps;
    }

    /**
     * offset | length(bytes) | name
     * 0 4 steps(goal)
     * 4 4 calories(goal)
     * 8 4 distance(goal)
     * 12 4 duration(seconds)
     * 16 4 sleep(seconds)
     */
    public byte[] toByteArray() {
        // Each field is written low byte first, four bytes per value; calling the getters here can
        // also write defaults back to the file.
        byte[] value = new byte[20];

        int steps = getDailySteps();
        // Example: the default 10000 steps is 0x2710, giving the bytes 10 27 00 00.
        value[0] = (byte) (steps & 0x0ff);
        value[1] = (byte) ((steps >> 8) & 0x0ff);
        value[2] = (byte) ((steps >> 16) & 0x0ff);
        value[3] = (byte) ((steps >> 24) & 0x0ff);

        int calories = getDailyCalories();
        value[4] = (byte) (calories & 0x0ff);
        value[5] = (byte) ((calories >> 8) & 0x0ff);
        value[6] = (byte) ((calories >> 16) & 0x0ff);
        value[7] = (byte) ((calories >> 24) & 0x0ff);

        int distance = getDailyDistance();
        value[8] = (byte) (distance & 0x0ff);
        value[9] = (byte) ((distance >> 8) & 0x0ff);
        value[10] = (byte) ((distance >> 16) & 0x0ff);
        value[11] = (byte) ((distance >> 24) & 0x0ff);
        Log.i("goals_dev", "intBits = " + distance);

        // Integer division turns milliseconds into seconds and drops any remainder: the default
        // 3,600,000 becomes 3600 = 0x0E10, giving the bytes 10 0e 00 00.
        int duration = getDailyDuration()/1000;
        value[12] = (byte) (duration & 0x0ff);
        value[13] = (byte) ((duration >> 8) & 0x0ff);
        value[14] = (byte) ((duration >> 16) & 0x0ff);
        value[15] = (byte) ((duration >> 24) & 0x0ff);

        // The default sleep of 28,800,000 ms becomes 28800 = 0x7080, giving the bytes 80 70 00 00.
        int sleep = getDailySleep()/1000;
        value[16] = (byte) (sleep & 0x0ff);
        value[17] = (byte) ((sleep >> 8) & 0x0ff);
        value[18] = (byte) ((sleep >> 16) & 0x0ff);
        value[19] = (byte) ((sleep >> 24) & 0x0ff);

        int n = value.length;
        String byteInfo = "";
        // Builds a hex dump of two digits and a space per byte, used only for the log line below.
        for(int i=0; i<n; i++) {
            byteInfo += String.format("%02x ", value[i]);
        }

        Log.i("goals_dev", "byteInfo = " + byteInfo);

        return value;
    }
}
