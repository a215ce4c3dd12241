/*
 * Keeps three NFC settings, two on/off flags and a Bluetooth address string, in a private
 * SharedPreferences file. The file name ends with the value of Tracker.getDeviceSerial(), read
 * when the shared instance is first built. Setters write through the one editor made in the
 * constructor and commit synchronously. Getters read the preferences directly and fall back to
 * false or an empty string when nothing was saved.
 */
package com.cyrero.movetime.wifiwatch.smartband2.nfc;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;

public class NfcSettingsStore {

    private static NfcSettingsStore instance;
    /**
     * Static because getInstance must fill it before the constructor uses it to name the file.
     */
    private static String userId;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    
    private NfcSettingsStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; a serial of "A1" would give the file "nfc_settings_A1".
        preferences = context.getSharedPreferences("nfc_settings_" + userId, 0);
        editor = preferences.edit();
    }

    /**
     * Only the first call reads the serial and builds the store. Later calls return that same
     * object whatever context they pass, so the file name stays fixed for the life of the process.
     */
    public static NfcSettingsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (NfcSettingsStore.class) {
                userId = Tracker.getDeviceSerial();
                instance = new NfcSettingsStore(context);
            }
        }
        return instance;
    }

    public void setUnlockPhoneEnabled(boolean enabled) {
        editor.putBoolean("key_settings_nfc_unlock_phone", enabled).commit();
    }

    public boolean isUnlockPhoneEnabled() {
        return preferences.getBoolean("key_settings_nfc_unlock_phone", false);
    }

    public void setLaunchApkEnabled(boolean enabled) {
        editor.putBoolean("key_settings_nfc_launch_apk", enabled).commit();
    }

    public boolean isLaunchApkEnabled() {
        return preferences.getBoolean("key_settings_nfc_launch_apk", false);
    }

    public void setTagBtAddress(String address) {
        editor.putString("key_nfc_tag_bt_address", address).commit();
    }

    public String getTagBtAddress() {
        return preferences.getString("key_nfc_tag_bt_address", "");
    }
}
