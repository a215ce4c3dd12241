/*
 * Shows and edits the watch's anti-loss reminder: an on/off switch plus three radio buttons that
 * choose a distance level. onCreate reads the stored packed int into antiLossEnabled and
 * lossLevel, labels the distance options by the profile's unit system, wires the radios, and only
 * then sets up the switch, because setupSwitch drives the radios and syncSettings reads the switch
 * back. Every change goes through syncSettings, which repacks the switch state and lossLevel into
 * one int, stores it in WatchSettings and asks SettingsSyncManager to push it to the watch.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Activity for Anti Loss function in Watch.
 */
public class WatchAntiLossActivity extends BaseActivity {

    private Switch antiLossSwitch;
    private RadioButton immediatelyRadio;
    private RadioButton fiveMetersRadio;
    private RadioButton tenMetersRadio;

    /**
     * Restored from byte 0 of the stored value and used only for the initial switch and radio
     * state; syncSettings reads the live switch instead.
     */
    private boolean antiLossEnabled;
    /**
     * Level code kept in byte 1 of the stored value; the radio listeners set it to 0, 9 or 18, and
     * setRadioButtonStatus recognizes only these three, so any other restored value leaves every
     * radio unchecked.
     */
    private byte lossLevel;

    private WatchSettings watchPreferences;
    private SettingsSyncManager syncManager;
    private UserPreferences profileManager;

    private String logTag = "WatchAntiLossActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "---OnCreate---");
        watchPreferences = WatchSettings.getInstance(this);
        syncManager = SettingsSyncManager.getInstance(this);
        profileManager = UserPreferences.getInstance(this);

        setContentView(R.layout.activity_settings_anti_loss);

        ((ImageButton) findViewById(R.id.anti_loss_back_button)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        // Order matters: restoreSetting fills the fields that setupSwitch reads, and the radios
        // must be found before setupSwitch checks them.
        restoreSetting();
        setUpDisplayText();
        setupRadioButton();
        setupSwitch();
    }

    /** Restore Anti Loss Reminder setting from Watch preferences. */
    private void restoreSetting() {
        Logger.debug(logTag, "---RestoreSetting---");

        int antiLossValue = watchPreferences.getAntiLossValue();
        // Writing the int little-endian puts its low byte at index 0 and the next byte at index 1,
        // e.g. 2305 (0x0901) gives bytes 1, 9, 0, 0, so the switch is on and the level is 9.
        ByteBuffer buffer=ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(antiLossValue);

        lossLevel = buffer.get(1);
        antiLossEnabled = buffer.get(0) == 1;
    }

    /** Sync Anti Loss Reminder Settings to Watch side. */
    private void syncSettings() {
        Logger.debug(logTag, "---SyncSettings---");
        // Reads the live switch rather than antiLossEnabled, so a call from the switch-off path
        // stores 0 while lossLevel keeps the last level.
        int enable = (antiLossSwitch.isChecked()) ? 1 : 0;
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Absolute puts leave the position at 0, so getInt reads all four bytes little-endian: on
        // with level 18 gives 1 + 18*256 = 4609, and bytes 2 and 3 stay zero.
        buffer.put(0, (byte)enable);
        buffer.put(1, lossLevel);
        watchPreferences.setAntiLossValue(buffer.getInt());
        syncManager.syncAntiLossReminder();
    }

    private void setUpDisplayText() {
        Logger.debug(logTag, "---SetUpDisplayText---");
        TextView fiveMetersText = (TextView) findViewById(R.id.five_meter_text);
        TextView tenMetersText = (TextView) findViewById(R.id.ten_meter_text);

        UnitSystem unit = profileManager.getUnitSystem();

        // A missing unit system stops the screen with an exception instead of falling back to the
        // metric labels.
        if (unit == null) {
            throw new RuntimeException("The profile unit returns null!");
        }

        switch (unit) {
            case metric:
                fiveMetersText.setText(getString(R.string.anti_loss_five_meter));
                tenMetersText.setText(getString(R.string.anti_loss_ten_meter));
                break;
            case british:
                fiveMetersText.setText(getString(R.string.anti_loss_five_meter_british_profile));
                tenMetersText.setText(getString(R.string.anti_loss_ten_meter_british_profile));
                break;
            // Any unit other than british gets the metric labels.
            default:
                fiveMetersText.setText(getString(R.string.anti_loss_five_meter));
                tenMetersText.setText(getString(R.string.anti_loss_ten_meter));
        }
    }

    private void setupRadioButton() {

        Logger.debug(logTag, "---SetupRadioButton---");

        immediatelyRadio = (RadioButton) findViewById(R.id.radio_immediately);
        fiveMetersRadio = (RadioButton) findViewById(R.id.radio_five_meters);
        tenMetersRadio = (RadioButton) findViewById(R.id.radio_ten_meters);

        immediatelyRadio.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking the other two radios fires their listeners with isChecked false,
                    // and those do nothing, so each selection syncs once, from the radio that
                    // became checked.
                    if (isChecked) {
                        fiveMetersRadio.setChecked(false);
                        tenMetersRadio.setChecked(false);
                        // Set the level to Immediately
                        lossLevel = 0;
                        syncSettings();
                    }
                }
            }
        );

        fiveMetersRadio.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        immediatelyRadio.setChecked(false);
                        tenMetersRadio.setChecked(false);
                        // Set the level to 5 Meters
                        lossLevel = 9;
                        syncSettings();
                    }
                }
            }
        );

        tenMetersRadio.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        immediatelyRadio.setChecked(false);
                        fiveMetersRadio.setChecked(false);
                        // Set the level to 10 Meters
                        lossLevel = 18;
                        syncSettings();
                    }
                }
            }
        );
    }

    private void setRadioButtonStatus(boolean enabled) {
        Logger.debug(logTag, "---setRadioButtonStatus---");
        if (enabled) { // Sync the radio button status with last setting
            immediatelyRadio.setEnabled(true);
            fiveMetersRadio.setEnabled(true);
            tenMetersRadio.setEnabled(true);

            // Sync last settings
            if (lossLevel == 0) {
                immediatelyRadio.setChecked(true);
            } else if (lossLevel == 9) {
                fiveMetersRadio.setChecked(true);
            } else if (lossLevel == 18) {
                tenMetersRadio.setChecked(true);
            }
        } else {
            // Clearing unchecked radios triggers no listener, so syncSettings is called directly
            // and stores the off flag together with the unchanged lossLevel.
            immediatelyRadio.setEnabled(false);
            fiveMetersRadio.setEnabled(false);
            tenMetersRadio.setEnabled(false);
            immediatelyRadio.setChecked(false);
            fiveMetersRadio.setChecked(false);
            tenMetersRadio.setChecked(false);
            syncSettings();
        }
    }
    
    private void setupSwitch() {
        antiLossSwitch =(Switch) findViewById(R.id.switch_anti_loss);

        // The initial state is set before the listener is attached, so it does not fire here, and
        // setRadioButtonStatus is called directly instead.
        antiLossSwitch.setChecked(antiLossEnabled);
        setRadioButtonStatus(antiLossEnabled);

        antiLossSwitch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setRadioButtonStatus(isChecked);
                }
            }
        );

    }
}
