/*
 * Keeps cloud sync settings and the latest real-time activity totals in a preferences file named
 * after the device serial, so each paired device has its own store. The master switches, last sync
 * time and auto-sync flag use fixed keys. The activity totals and the sync time append
 * CloudRequest.getUserId() to a base key, which keeps users apart within one device file. Every
 * setter commits at once through the single editor created in the constructor.
 */
package com.cyrero.movetime.wifiwatch.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;

public final class CloudSyncPreference {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * The walk, run, calories, distance and duration keys below are only prefixes here: every
	 * access in this class appends the current user id to them.
	 */
	public static String sportTypeKey = "syncRealTimeSportType";
	public static String walkStepsKey = "syncRealTimeWalkStepsData";
	public static String runStepsKey = "syncRealTimeRunStepsData";
	public static String caloriesKey = "syncRealTimeCaloriesData";
	public static String distanceKey = "syncRealTimeDistanceData";
	public static String durationKey = "syncRealTimeDurationData";
	public static String needBindDeviceKey = "syncNeedBindDevice";

	private CloudSyncPreference(Context context) {
		// The passed context is overwritten with the application context, so every instance opens
		// the store through the same context whatever the caller supplies.
		context = WifiWatchApp.getApplication().getApplicationContext();
		// Remember current device for file name
		String uuid = Tracker.getDeviceSerial();
		// The file name is "cloud_sync_" plus the serial read at construction, so a later change
		// of serial is seen only by instances built after it.
		prefs = new NamedPreferences(context, "cloud_sync_"
				+ uuid);
		editor = prefs.edit();
	}

	public static void initialize() {
	}

	/**
	 * Builds a fresh instance on each call instead of caching one, so the device serial and file
	 * name are looked up again every time.
	 */
	public static synchronized CloudSyncPreference getInstance(Context context) {
		return new CloudSyncPreference(context);
	}

	/*
	 * master sync control
	 */
	public void setMasterControl(boolean isEnabled) {
		editor.putBoolean("sync_data_master_control", isEnabled).commit();
	}

	public boolean isMasterControl() {
		// Defaults to true, so sync stays on until it is switched off; the Wi-Fi switch below uses
		// the same default.
		return prefs.getBoolean("sync_data_master_control", true);
	}

	public void setWifiMasterControl(boolean isEnabled) {
		editor.putBoolean("sync_data_master_wifi_control", isEnabled)
				.commit();
	}

	public boolean isWifiMasterControl() {
		return prefs.getBoolean("sync_data_master_wifi_control", true);
	}

	/*
	 * supported data history
	 */
	public void setLastSyncTime(long time) {
		editor.putLong("sync_data_lasttime", time).commit();
	}

	public long getLastSyncTime() {
		// 0 means no last sync time has been stored yet.
		return prefs.getLong("sync_data_lasttime", 0);
	}

	public void setCloudAutoSyncEnabled(boolean isEnabled) {
		editor.putBoolean("cloudAutoSyncDataFlag", isEnabled)
				.commit();
	}

	public boolean isCloudAutoSyncEnabled() {
		// Auto-sync is off by default, unlike the two master switches.
		return prefs.getBoolean("cloudAutoSyncDataFlag", false);
	}
	
	public void setRealTimeWalkSteps(long value) {
		// Example: with user id 7 the key becomes "syncRealTimeWalkStepsData7", so the totals of
		// another user signed in on the same device stay separate.
		String realTimeWalkStepsKey = walkStepsKey + CloudRequest.getUserId();
		editor.putLong(realTimeWalkStepsKey, value).commit();
		Log.i("SyncDataTCloudPreferenc", "setSyncRealTimeWalkStepsData: " + realTimeWalkStepsKey + "," + value);
	}
	
	public long getRealTimeWalkSteps() {
		String realTimeWalkStepsKey = walkStepsKey + CloudRequest.getUserId();
		Log.i("SyncDataTCloudPreferenc", "getSyncRealTimeWalkStepsData: " + realTimeWalkStepsKey + "," + prefs.getLong(realTimeWalkStepsKey, 0));
		return prefs.getLong(realTimeWalkStepsKey, 0);
	}
	
	public void setRealTimeRunSteps(long value) {
		String realTimeRunStepsKey = runStepsKey + CloudRequest.getUserId();
		editor.putLong(realTimeRunStepsKey, value).commit();
		Log.i("SyncDataTCloudPreferenc", "setSyncRealTimeRunStepsData: " + realTimeRunStepsKey + "," + value);
	}

	public long getRealTimeRunSteps() {
		String realTimeRunStepsKey = runStepsKey + CloudRequest.getUserId();
		Log.i("SyncDataTCloudPreferenc", "getSyncRealTimeRunStepsData: " + realTimeRunStepsKey + "," + prefs.getLong(realTimeRunStepsKey, 0));
		return prefs.getLong(realTimeRunStepsKey, 0);
	}
	
	public void setRealTimeCalories(float value) {
		String realTimeCaloriesKey = caloriesKey + CloudRequest.getUserId();
		editor.putFloat(realTimeCaloriesKey, value).commit();
	}
	
	public float getRealTimeCalories() {
		String realTimeCaloriesKey = caloriesKey + CloudRequest.getUserId();
		return prefs.getFloat(realTimeCaloriesKey, 0.0f);
	}

	public void setRealTimeDistance(float value) {
		String realTimeDistanceKey = distanceKey + CloudRequest.getUserId();
		editor.putFloat(realTimeDistanceKey, value).commit();
	}
	
	public float getRealTimeDistance() {
		String realTimeDistanceKey = distanceKey + CloudRequest.getUserId();
		return prefs.getFloat(realTimeDistanceKey, 0.0f);
	}
	
	public void setRealTimeDuration(long value) {
		String realTimeDurationKey = durationKey + CloudRequest.getUserId();
		editor.putLong(realTimeDurationKey, value).commit();
	}

	/**
	 * The value was stored with putLong, so it has to be read with getLong; the long is then
	 * widened to the float return type.
	 */
	public float getRealTimeDuration() {
		String realTimeDurationKey = durationKey + CloudRequest.getUserId();
		return prefs.getLong(realTimeDurationKey, 0);
	}

	/*
	 * Stores the cloud sync time keyed by user id.
	 */
	public void setSyncTime(long time) {
		// Keyed per user like the real-time totals, unlike setLastSyncTime, which uses one key for
		// the whole device file.
		String key = "syncTime" + CloudRequest.getUserId();
		editor.putLong(key, time).commit();
	}
	
	public long getSyncTime() {
		String key = "syncTime" + CloudRequest.getUserId();
		return prefs.getLong(key, 0);
	}
	
	public void setNotificationText(int notificationId, String text) {
		// One entry per notification id, so setting text again for the same id overwrites the
		// earlier text.
		String notificationKey = "notification_id_" + notificationId;
		editor.putString(notificationKey, text).commit();
	}
}
