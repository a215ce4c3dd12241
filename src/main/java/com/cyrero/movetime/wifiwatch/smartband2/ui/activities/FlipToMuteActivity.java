/*
 * Shows a flip-to-mute master switch with two checkboxes, one for incoming calls and one for
 * calendar events. Every change is saved in WatchSettings and then broadcast as
 * ACTION_BLE_SYNC_SETTINGS_PROFILE carrying the flip-to-mute sub-command. Each listener writes its
 * own value, runs syncMuteSettings to derive the two on-watch flags, and only then broadcasts. The
 * checkbox rows stay enabled only while the master switch is on, and onResume restores all three
 * controls from the stored values.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;

/**
 * show flip to mute switch
 */
public class FlipToMuteActivity extends BaseActivity {

    private ImageButton backButton;

    private Switch muteSwitch;
    private CheckBox incomingCallCheckBox;
    private CheckBox calendarCheckBox;
    private LinearLayout incomingCallLayout;
    private LinearLayout calendarEventsLayout;

    /**
     * With the master switch off, both flags are forced false. With it on, a ticked box sets its
     * flag true and an unticked box keeps the stored flag. For example, master on with a stored
     * call flag of false and the box ticked gives true, while master on with a stored true and the
     * box unticked stays true.
     */
    private void syncMuteSettings() {
        WatchSettings watchSettings = WatchSettings.getInstance(this);
        boolean muteFalg = watchSettings.isMuteOnWatchSwitcher();
        // 1.get call status and calendar status
        boolean setIncomingCallMuteOnWatch = watchSettings.isIncomingMuteOnWatchSwitch();
        boolean setCalendarEventsMuteOnWatch = watchSettings.isCalendarMuteOnWatchSwitch();
        if (!muteFalg) {
            setIncomingCallMuteOnWatch = false;
            setCalendarEventsMuteOnWatch = false;
        }
        // 2.check call status
        if (muteFalg) {
            if (incomingCallCheckBox.isChecked()) {
                setIncomingCallMuteOnWatch = true;
            }
        }

        // 3.check calendar
        if (muteFalg) {
            if (calendarCheckBox.isChecked()) {
                setCalendarEventsMuteOnWatch = true;
            }
        }
        // Only the on-watch flags are written here. The separate checkbox-state values stay as
        // they were, so onResume can restore the ticks after the master switch is turned back on.
        watchSettings.setIncomingMuteOnWatchSwitch(setIncomingCallMuteOnWatch);
        Log.d("FlipToMuteActivity", "setIncomingCallMuteOnWatch: "
                + setIncomingCallMuteOnWatch);
        watchSettings
                .setCalendarMuteOnWatchSwitch(setCalendarEventsMuteOnWatch);
        Log.d("FlipToMuteActivity", "setCalendarEventsMuteOnWatch: "
                + setCalendarEventsMuteOnWatch);

    }

    /**
     * Only the row itself and its direct TextView and CheckBox children change; views nested
     * deeper keep their state.
     */
    private void setLayoutEnabled(LinearLayout layout, boolean isEnabled) {
        layout.setEnabled(isEnabled);
        layout.setClickable(isEnabled);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                child.setEnabled(isEnabled);
                child.setClickable(isEnabled);
            }
            if(child instanceof CheckBox){
                child.setEnabled(isEnabled);
                child.setClickable(isEnabled);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flip_to_mute);

        //Init back button
        backButton = (ImageButton) findViewById(R.id.flip_to_mute_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        incomingCallLayout = (LinearLayout) findViewById(R.id.incoming_call_mute_layout);
        calendarEventsLayout = (LinearLayout) findViewById(R.id.calendar_events_layout);

        muteSwitch = (Switch) findViewById(R.id.flip_to_mute_switch);
        muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                WatchSettings watchSettings = WatchSettings
                        .getInstance(FlipToMuteActivity.this);

                // Saved first because syncMuteSettings reads the master value back from
                // WatchSettings.
                watchSettings.setMuteOnWatchSwitcher(isChecked);
                setLayoutEnabled(incomingCallLayout, isChecked);
                setLayoutEnabled(calendarEventsLayout, isChecked);
                syncMuteSettings();
                Intent intent = new Intent(
                        BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
                // All three listeners send the same sub-command, so the event id doesn't say which
                // control changed.
                intent.putExtra(
                        "extra.sync.event.id",
                        BandProtocol.BandCommand.SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER.subCommand);
                sendBroadcast(intent);
            }
        });

        incomingCallCheckBox = (CheckBox) findViewById(R.id.incoming_call_mute_checkbox);
        incomingCallCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        WatchSettings pref = WatchSettings.getInstance(FlipToMuteActivity.this);
                        // Both the on-watch flag and the remembered box state are saved.
                        // syncMuteSettings may still force the flag off if the master switch is
                        // off.
                        pref.setIncomingMuteOnWatchSwitch(isChecked);
                        pref.setIncomingMuteCheckBoxState(isChecked);
                        syncMuteSettings();
                        Intent intent = new Intent(
                                BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
                        intent.putExtra(
                                "extra.sync.event.id",
                                BandProtocol.BandCommand.SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER.subCommand);
                        sendBroadcast(intent);
                    }
                });

        calendarCheckBox = (CheckBox)findViewById(R.id.calendar_events_checkbox);
        calendarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                WatchSettings pref = WatchSettings
                        .getInstance(FlipToMuteActivity.this);
                pref.setCalendarMuteOnWatchSwitch(isChecked);
                pref.setCalendarEventsMuteCheckBoxState(isChecked);
                syncMuteSettings();
                Intent intent = new Intent(
                        BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
                intent.putExtra(
                        "extra.sync.event.id",
                        BandProtocol.BandCommand.SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER.subCommand);
                sendBroadcast(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        WatchSettings watchSettings = WatchSettings.getInstance(this);
        // setChecked runs the switch listener only when the state actually changes, and the
        // listener then saves and broadcasts again. syncMuteSettings here reads the checkboxes
        // before the next lines restore them from WatchSettings.
        muteSwitch.setChecked(watchSettings.isMuteOnWatchSwitcher());
        syncMuteSettings();
        // Restoring the boxes can likewise fire their listeners, which rewrite the same values and
        // broadcast once per changed box.
        calendarCheckBox.setChecked(watchSettings.isCalendarEventsMuteCheckBoxState());
        incomingCallCheckBox.setChecked(watchSettings.isIncomingMuteCheckBoxState());
        // The rows follow the stored master value, so they are disabled whenever flip to mute is
        // off.
        setLayoutEnabled(incomingCallLayout,watchSettings.isMuteOnWatchSwitcher());
        setLayoutEnabled(calendarEventsLayout,watchSettings.isMuteOnWatchSwitcher());

    }


}
