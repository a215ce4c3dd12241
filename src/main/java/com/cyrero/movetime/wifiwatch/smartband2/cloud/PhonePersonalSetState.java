/*
 * Reports the phone-side watch settings held in WatchSettings and CloudSyncPreference, each as a
 * boolean and all together as one bit mask. getPhoneStateValue asks each settings getter in turn
 * and ORs in a distinct power of two for each true answer. The two master controls are the only
 * settings read from CloudSyncPreference, and the only ones that can be written. All the others
 * are read-only views of WatchSettings.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;

/**
 * Both preferences are static and set by the constructor. Every instance therefore reads from the
 * most recently constructed one, and the static isSosReminder works only after a construction.
 */
public class PhonePersonalSetState {
  private static WatchSettings personalPreference;
  private static CloudSyncPreference stateStore;

  public PhonePersonalSetState(Context context){
    personalPreference = WatchSettings.getInstance(context);
    stateStore = CloudSyncPreference.getInstance(context);
  }

  /**
   * Packs each setting into one bit of the returned mask.
   */
  public int getPhoneStateValue() {
    Log.d("PhonePersonalSetState", "getCurPhoneStateValue");
    int ret = 0;

    // Before any instance has been constructed, both stores are null, so the mask is 0 instead of
    // a NullPointerException from the getters.
    if (personalPreference == null || stateStore==null) {
      return ret;
    }

    // With only the music and alarm settings on, the mask is 1 + 8 + 1024 = 1033, because the
    // notification bit is set whenever the stores exist.
    if (isMusicReminder()) {
      ret |= 1;
    }
    if (isCameraReminder()) {
      ret |= 2;
    }
    if (isCallingAlarmSwitcher()) {
      ret |= 4;
    }
    if (isAlarmEnabled()) {
      ret |= 8;
    }
    if (isAntiLossReminder()) {
      ret |= 16;
    }
    if (isBlockingMode()) {
      ret |= 32;
    }
    if (isSedentaryReminder()) {
      ret |= 64;
    }
    if (isSosReminder()) {
      ret |= 128;
    }
    if (isNfcControl()) {
      ret |= 256;
    }
    if (isCalendarReminder()) {
      ret |= 512;
    }
    if (isNotificationReminder()) {
      ret |= 1024;
    }
    // Bits 2048 and 4096 come from CloudSyncPreference; bits 1 through 1024 come from
    // WatchSettings.
    if (isMasterControl()) {
      ret |= 2048;
    }
    if (isWifiMasterControl()) {
      ret |= 4096;
    }

    Log.d("PhonePersonalSetState", "getCurPhoneStateValue ret = " + ret);
    return ret;
  }

  public boolean isMusicReminder() {
    return  personalPreference.isMusicReminder();
  }

  public boolean isCameraReminder() {
    return personalPreference.isCameraReminder();
  }

  public boolean isCallingAlarmSwitcher() {
    return personalPreference.isCallingAlarmSwitcher();
  }

  public boolean isAlarmEnabled() {
    return personalPreference.isAlarmEnabled();
  }

  public boolean isAntiLossReminder() {
    return personalPreference.isAntiLossReminder();
  }

  public boolean isBlockingMode() {
    return personalPreference.isBlockingMode();
  }

  public boolean isSedentaryReminder() {
    return personalPreference.isSedentaryReminder();
  }

  public static boolean isSosReminder() {
    return personalPreference.isSosReminder();
  }

  public boolean isNfcControl() {
    return personalPreference.isNfcControl();
  }

  public boolean isCalendarReminder() {
    return personalPreference.isCalendarReminder();
  }

  /**
   * Always reported as enabled.
   */
  public boolean isNotificationReminder() {
    boolean isOpen = personalPreference.isNotificationReminder();
    return true;
  }

  public boolean isMasterControl() {
    return stateStore.isMasterControl();
  }

  /**
   * Writes through to the shared CloudSyncPreference instance that isMasterControl reads.
   */
  public void setMasterControl(boolean flag) {
    stateStore.setMasterControl(flag);
  }

  public boolean isWifiMasterControl() {
    return stateStore.isWifiMasterControl();
  }

  public void setWifiMasterControl(boolean flag) {
    stateStore.setWifiMasterControl(flag);
  }
}
