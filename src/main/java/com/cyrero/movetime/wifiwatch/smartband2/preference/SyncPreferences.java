/*
 * Persists login data and incremental-sync markers in a preferences file named per device serial.
 * Token, user name and user id fall back to the current AccountModel values when nothing is
 * stored. The heart-rate, dashboard, timeline and workout markers use keys suffixed with
 * CloudRequest.getUserId(), so each cloud user keeps separate markers in the same file. Each
 * setter commits its single key at once, and the profile flags default to false.
 */
package com.cyrero.movetime.wifiwatch.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.smartings.data.model.AccountModel;

public final class SyncPreferences {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private SyncPreferences(Context mContext) {
        // The prefix differs from the goals store but the serial suffix is the same, so each
        // device has its own login and sync state.
        prefs = new NamedPreferences(mContext, "cloud_login_sync_" + Tracker.getDeviceSerial());
        editor = prefs.edit();
    }

    /**
     * Builds a new instance per call from the application context; the argument is ignored.
     */
    public synchronized static SyncPreferences getInstance(Context context) {
        return new SyncPreferences(WifiWatchApp.getApplication().getApplicationContext());
    }

    public static void init() {

    }

    public void setLoggedIn(boolean logged) {
        editor.putBoolean("sync_data_is_login", logged).commit();
    }

    public void setAccessToken(String token) {
        // The key is spelled "acess", and getAccessToken reads that same spelling, so the two must
        // stay identical.
        editor.putString("sync_data_acess_token", token).commit();
    }

    public String getAccessToken() {
        // Java evaluates the fallback argument before the lookup, so
        // AccountModel.getInstance().getAccount() is called and must return an account even when a
        // token is already stored.
        return prefs.getString("sync_data_acess_token", AccountModel.getInstance().getAccount().getAccess_token());
    }

    public void setUserName(String name) {
        editor.putString("sync_data_user_name", name).commit();
    }

    public String getUserName() {
        // The stored name wins; otherwise AccountModel's current user name is returned.
        return prefs.getString("sync_data_user_name", AccountModel.getInstance().getUsername());
    }

    public void setUserId(String userid) {
        editor.putString("sync_data_user_id", userid).commit();
    }

    public String getUserId() {
        // Returns the stored id or else the account uid; this is separate from the CloudRequest id
        // that suffixes the marker keys below.
        return prefs.getString("sync_data_user_id", AccountModel.getInstance().getAccount().getUid());
    }

    public void setLastSyncUserId(String userid) {
        // Uses its own key, so it is not overwritten when sync_data_user_id changes.
        editor.putString("last_sync_data_user_id", userid).commit();
    }

    // hr
    public void setHeartRateLastTime(long time) {
        // Key example: for user id "42" this writes sync_data_heartrate_lasttime42; the setter and
        // getter must build the suffix the same way or the marker is not found.
        String key = "sync_data_heartrate_lasttime" + CloudRequest.getUserId();
        editor.putLong(key, time).commit();
    }

    public long getHeartRateLastTime() {
        String key = "sync_data_heartrate_lasttime" + CloudRequest.getUserId();
        // Returns 0 when this user has no marker yet.
        return prefs.getLong(key, 0);
    }

    // dashboard
    public void setDashboardLastTime(long time) {
        String key = "sync_data_dashboard_lasttime" + CloudRequest.getUserId();
        editor.putLong(key, time).commit();
    }

    public long getDashboardLastTime() {
        String key = "sync_data_dashboard_lasttime" + CloudRequest.getUserId();
        return prefs.getLong(key, 0);
    }

    // timeline
    public void  setTimelineLastTime(long time) {
        String key = "sync_data_timeline_lasttime" + CloudRequest.getUserId();
        editor.putLong(key, time).commit();
    }

    public long getTimelineLastTime() {
        String key = "sync_data_timeline_lasttime" + CloudRequest.getUserId();
        return prefs.getLong(key, 0);
    }

    // workout
    public void setWorkoutLastId(long workout_id) {
        // This marker holds an id rather than a time, but it is keyed per user in the same way.
        String key = "sync_data_workout_last_id" + CloudRequest.getUserId();
        editor.putLong(key, workout_id).commit();
    }

    public long getWorkoutLastId() {
        String key = "sync_data_workout_last_id" + CloudRequest.getUserId();
        return prefs.getLong(key, 0);
    }

    // settings
    public void setProfileSettingsSynced(boolean settingsSynced) {
        // Unlike the markers, the profile flags use fixed keys, so every user of this device's
        // file shares them.
        editor.putBoolean("profile_settings_state_is_sync", settingsSynced).commit();
    }

    public boolean getProfileSettingsSynced() {
        return prefs.getBoolean("profile_settings_state_is_sync", false);
    }

    public void setProfileNameFlag(boolean flag) {
        editor.putBoolean("profile_name_flag", flag).commit();
    }

    public boolean getProfileNameFlag() {
        return prefs.getBoolean("profile_name_flag", false);
    }

    public void setProfileGenderFlag(boolean flag) {
        editor.putBoolean("profile_gender_flag", flag).commit();
    }

    public boolean getProfileGenderFlag() {
        return prefs.getBoolean("profile_gender_flag",false);
    }

    public void setProfileAgeFlag(boolean flag) {
        editor.putBoolean("profile_age_flag", flag).commit();
    }

    public boolean getProfileAgeFlag() {
        return prefs.getBoolean("profile_age_flag",false);
    }

    public void setProfileHeightFlag(boolean flag) {
        editor.putBoolean("profile_height_flag", flag).commit();
    }

    public boolean getProfileHeightFlag() {
        return prefs.getBoolean("profile_height_flag", false);
    }

    public void setProfileWeightFlag(boolean flag) {
        editor.putBoolean("profile_weight_flag", flag).commit();
    }

    public boolean getProfileWeightFlag() {
        return prefs.getBoolean("profile_weight_flag", false);
    }
    public void setLastLoginUserName(String username){
        // Kept under a key separate from sync_data_user_name, so the last login's name is stored
        // apart from the sync user name.
        editor.putString("last_login_user_name", username).commit();
    }
}
