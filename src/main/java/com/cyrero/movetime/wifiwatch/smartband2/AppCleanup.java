/*
 * Tears down app-wide state once every activity is gone: it releases the settings sync and
 * firmware-update managers, reinitializes the sync, goals, user, cloud sync and watch preference
 * holders, frees dashboard resources and cached bitmaps, then asks for garbage collection. Any
 * exception is logged and swallowed, so the steps after the failing one are skipped.
 */
package com.cyrero.movetime.wifiwatch.smartband2;

import android.content.Context;

import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.bitmaps.BitmapCache;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.ui.fragments.DashboardFragment;
import com.android.fota.FotaManager;

public class AppCleanup {

  static void onAllActivitiesDestroyed(Context context) {
    try {
      Logger.info("Destroy", "onAllActivityDestroy");
      SettingsSyncManager.release();
      SyncPreferences.init();
      GoalsPreferences.init();
      UserPreferences.reset();
      CloudSyncPreference.initialize();
      WatchSettings.init();
      FotaManager.release();
      releaseUi();
      Runtime.getRuntime().gc();
    } catch (Exception e) {
      Logger.d(AppCleanup.class.getSimpleName(), "", e);
    }
  }

  /**
   * Callable on its own to free dashboard resources and recycle cached bitmaps without touching
   * any preferences.
   */
  public static void releaseUi() {
    DashboardFragment.releaseResources();
    BitmapCache.recycleAll();
  }
}
