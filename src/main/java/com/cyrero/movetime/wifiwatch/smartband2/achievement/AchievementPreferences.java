/*
 * Keeps one process-wide store of achievement timestamps in a private SharedPreferences file.
 * Callers get the shared instance through getInstance, then save and read longs whose keys get a
 * "_time" suffix. Both calls lock on the same object, and reading a key that was never saved
 * returns -1.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import android.content.Context;
import android.content.SharedPreferences;

public class AchievementPreferences {

    private static AchievementPreferences instance;
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Object lock = new Object();

    public static synchronized AchievementPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AchievementPreferences(context);
        }

        return instance;
    }

    private AchievementPreferences(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(
                "go_watch_achievement_share_preferences", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public void saveTime(String key, long time) {
        synchronized (lock) {
            // commit writes synchronously, so the value is stored before saveTime returns.
            editor.putLong(key + "_time", time).commit();
        }
    }
    
    public long getTime(String key) {
        synchronized (lock) {
            return prefs.getLong(key + "_time", -1L);
        }
    }
    
}
