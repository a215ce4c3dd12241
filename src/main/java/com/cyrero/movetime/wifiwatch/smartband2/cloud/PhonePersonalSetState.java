package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;

/**
 * Both preferences are static and set by the constructor. Every instance therefore reads from the
 * most recently constructed one, and the static isStateBit7 works only after a construction.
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

    // Before any instance is constructed, the mask is 0.
    if (personalPreference == null || stateStore==null) {
      return ret;
    }

    // Bits 0 to 10 come from WatchSettings, and bits 11 and 12 (2048, 4096) come from
    // CloudSyncPreference. Because bit 10 is always set, the mask is at least 1024. For example,
    // with only bits 0 and 3 also on, it is 1|8|1024 = 1033.
    if (isStateBit0()) {
      ret |= 1;
    }
    if (isStateBit1()) {
      ret |= 2;
    }
    if (isStateBit2()) {
      ret |= 4;
    }
    if (isStateBit3()) {
      ret |= 8;
    }
    if (isStateBit4()) {
      ret |= 16;
    }
    if (isStateBit5()) {
      ret |= 32;
    }
    if (isStateBit6()) {
      ret |= 64;
    }
    if (isStateBit7()) {
      ret |= 128;
    }
    if (isStateBit8()) {
      ret |= 256;
    }
    if (isStateBit9()) {
      ret |= 512;
    }
    if (isStateBit10()) {
      ret |= 1024;
    }
    if (isMasterControl()) {
      ret |= 2048;
    }
    if (isWifiMasterControl()) {
      ret |= 4096;
    }

    Log.d("PhonePersonalSetState", "getCurPhoneStateValue ret = " + ret);
    return ret;
  }

  public boolean isStateBit0() {
    return  personalPreference.isMusicReminder();
  }

  public boolean isStateBit1() {
    return personalPreference.isCameraReminder();
  }

  public boolean isStateBit2() {
    return personalPreference.isCallingAlarmSwitcher();
  }

  public boolean isStateBit3() {
    return personalPreference.isAlarmEnabled();
  }

  public boolean isStateBit4() {
    return personalPreference.isAntiLossReminder();
  }

  public boolean isStateBit5() {
    return personalPreference.isBlockingMode();
  }

  public boolean isStateBit6() {
    return personalPreference.isSedentaryReminder();
  }

  public static boolean isStateBit7() {
    return personalPreference.isSosReminder();
  }

  public boolean isStateBit8() {
    return personalPreference.isNfcControl();
  }

  public boolean isStateBit9() {
    return personalPreference.isCalendarReminder();
  }

  /**
   * Always reported as enabled.
   */
  public boolean isStateBit10() {
    boolean isOpen = personalPreference.isNotificationReminder();
    return true;
  }

  public boolean isMasterControl() {
    return stateStore.isMasterControl();
  }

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
