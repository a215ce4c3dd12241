/*
 * Base for alarm fragments: onCreate fetches the shared SettingsSyncManager, and refreshAlarm
 * sends the alarm reminders to it.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;

public abstract class ClockAlarmFragment extends Fragment {

    SettingsSyncManager alarmSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmSettings = SettingsSyncManager.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returning null gives the fragment no view unless a subclass overrides this.
        return null;
    }
    /**
     * The index is ignored, so every call runs the same full syncAlarmReminder; onCreate must have
     * run first so that alarmSettings is set.
     */
    protected void refreshAlarm(int index) {
        alarmSettings.syncAlarmReminder();
    }
}
