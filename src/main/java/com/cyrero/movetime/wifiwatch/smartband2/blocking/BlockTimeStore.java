/*
 * Persists the do-not-disturb switch, the start and end time strings, a repeat option and the band
 * sync flag in a named preference file, through one instance shared across the process. Every
 * getter reads the preferences afresh and every setter commits at once, so BlockActivity and
 * BlockSyncTask see each other's writes.
 */
package com.cyrero.movetime.wifiwatch.smartband2.blocking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.preference.NamedPreferences;

public class BlockTimeStore {

    private Context context;
    private static BlockTimeStore instance;
    private SharedPreferences prefs;
    /**
     * One editor is reused for every write, and each put is committed immediately.
     */
    private SharedPreferences.Editor editor;
    /**
     * Holds the last value read or written; the getters refresh it from preferences before
     * returning, so it is never returned stale.
     */
    private Boolean enabled = false;
    private Boolean syncFlag = false;


    private BlockTimeStore(Context context) {
        // Only the application context is kept, so the long-lived instance does not hold on to the
        // calling Activity.
        this.context = context.getApplicationContext();

        this.prefs = new NamedPreferences(this.context, "Smartband2_Not_Disturb_Time");
        this.editor = prefs.edit();
    }

    /**
     * Get the store singleton object.
     *
     * @param context Used when create store, context's application context will
     *                be reference.
     * @return BlockTimeStore instance
     */

    public static synchronized BlockTimeStore getInstance(Context context) {
        if (instance == null) {
            Log.i("BlockTime", "getInstance");
            instance = new BlockTimeStore(context);
        }

        return instance;
    }


    public Boolean getEnabled() {
        enabled = prefs.getBoolean("SWITCH_ENABLE", false);
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
        editor.putBoolean("SWITCH_ENABLE", enabled).commit();
    }

    public void setRepeat(Boolean repeat) {
        editor.putBoolean("REPEAT", repeat).commit();
    }

    public Boolean getSyncFlag() {
        syncFlag = prefs.getBoolean("SYNC_FLAGE", false);
        return syncFlag;
    }

    public void setSyncFlag(Boolean syncFlag) {
        this.syncFlag = syncFlag;
        editor.putBoolean("SYNC_FLAGE", syncFlag).commit();
    }

    /**
     * Index 0 writes the start time and 1 the end time; a null time or any other index is ignored.
     */
    public void saveTime(String time, int index) {
        if(time == null) return;
        if(index == 0){
            editor.putString("START_TIME", time).commit();
        }else if(1 == index){
            editor.putString("END_TIME", time).commit();
        }
    }
    /**
     * Returns null when no start time has been saved; the end-time getter below behaves the same
     * way.
     */
    public String getStartTime()
    {
        return prefs.getString("START_TIME", null);
    }
    public String getEndTime()
    {
        return prefs.getString("END_TIME", null);
    }
}
