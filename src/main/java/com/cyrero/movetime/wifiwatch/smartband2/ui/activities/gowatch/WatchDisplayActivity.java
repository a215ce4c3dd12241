/*
 * Edits two watch display settings: waking the screen on wrist raise with a three-step sensitivity
 * slider, and a screen timeout changed by minus and plus buttons. onCreate first finds the views
 * and attaches listeners. It then restores the stored packed sensitivity value, which moves the
 * slider and switch and so runs those listeners, and finally builds the timeout controls from the
 * timeout that the restore step read. The settingsRestored flag keeps the switch listener from
 * syncing until restore applies the final state, and each setting is written to WatchSettings
 * before SettingsSyncManager pushes it to the watch.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Activity for screen present function in Watch.
 */
public class WatchDisplayActivity extends BaseActivity {
    private TextView screenTimeOutText;
    private ImageButton minusButton;
    private ImageButton plusButton;

    private TextView lowText;
    private TextView mediumText;
    private TextView highText;

    private Switch wristRaiseSwitch;
    private SeekBar sensitivitySeekBar;
    /**
     * Read from WatchSettings during restore and moved in steps of 5 between 5 and 30 by the
     * buttons.
     */
    private int screenTimeOut;
    /**
     * Follows the slider progress through onProgressChanged; 10 is the middle position, used until
     * a restored value replaces it.
     */
    private int sensitivity = 10;
    /**
     * Stays false until restore has set the switch to the opposite state, so only the final
     * restore step and later user toggles sync.
     */
    private boolean settingsRestored = false;

    private WatchSettings watchPreferences;
    private SettingsSyncManager syncManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("WatchDisplayActivityDebug", "---OnCreate---");
        watchPreferences = WatchSettings.getInstance(this);
        syncManager = SettingsSyncManager.getInstance(this);
        setContentView(R.layout.activity_settings_display);
        ((ImageButton) findViewById(R.id.display_back_button)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
        // Listeners must exist before restore so that its setProgress and setChecked calls update
        // sensitivity, the enabled state and the colors; setupScreenTimeOut needs screenTimeOut,
        // which restore sets.
        setupSwitchAndSeekBar();
        restoreSwitchSensitivity();
        setupScreenTimeOut();
    }

    /** Reset all sensitivity labels to the unselected text color. */
    private void resetTextColors() {
        // Used while wrist raise is off, so no level appears selected.
        lowText.setTextColor(getResources().getColor(R.color.color_sub_content_text));
        mediumText.setTextColor(getResources().getColor(R.color.color_sub_content_text));
        highText.setTextColor(getResources().getColor(R.color.color_sub_content_text));
    }

    /** Highlight the sensitivity label matching the given slider value. */
    private void highlightSensitivityText(int sensitivity) {
        // 0 highlights low, 20 highlights high, and any other value, including in-between ones,
        // highlights medium.
        if (sensitivity == 0) {
            lowText.setTextColor(getResources().getColor(R.color.menu_item_selected_text));
            mediumText.setTextColor(getResources().getColor(R.color.color_sub_content_text));
            highText.setTextColor(getResources().getColor(R.color.color_sub_content_text));
        } else if (sensitivity == 20) {
            lowText.setTextColor(getResources().getColor(R.color.color_sub_content_text));
            mediumText.setTextColor(getResources().getColor(R.color.color_sub_content_text));
            highText.setTextColor(getResources().getColor(R.color.menu_item_selected_text));
        } else {
            lowText.setTextColor(getResources().getColor(R.color.color_sub_content_text));
            mediumText.setTextColor(getResources().getColor(R.color.menu_item_selected_text));
            highText.setTextColor(getResources().getColor(R.color.color_sub_content_text));
        }
    }

    /** Convert the value from sensitivity slider to byte variable that can be processed by watch. */
    private byte sensitivityToByte(int sensitivity) {
        // Integer division maps the snapped positions 0, 10 and 20 to level codes 1, 2 and 3; an
        // unsnapped 15 would give 2.
        return (byte)((sensitivity + 0) / 10 + 1);
    }

    /** Sync Screen Sensitivity Settings for Activate Screen on Wrist-up to Watch.
     * @param isChecked Whether the switch is checked in the UI
     * @param sensitivity The sensitivity value from UI
     */
    private void syncSwitchSensitivity(boolean isChecked, int sensitivity) {
        Logger.debug("WatchDisplayActivityDebug", "---Sync Switch Sensitivity Setting---");
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Byte 0 holds the switch flag and byte 1 the level; absolute puts keep the position at 0,
        // so getInt reads the whole buffer little-endian, e.g. on at position 20 gives 1 + 3*256 =
        // 769.
        buffer.put(0, isChecked ? (byte)1 : (byte)0);
        buffer.put(1, sensitivityToByte(sensitivity));
        watchPreferences.setActivateSwitchSensitivityLevel(buffer.getInt());
        syncManager.syncWristRaiseActivation();
    }

    /** Restore previous setting from watch preferences. */
    private void restoreSwitchSensitivity() {
        Logger.debug("WatchDisplayActivityDebug", "---Restore Switch Sensitivity Setting---");
        int sensitivitySetting = watchPreferences.getActivateSwitchSensitivityLevel();
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian order puts the stored low byte at index 0 (switch flag) and the next byte
        // at index 1 (level code).
        buffer.putInt(sensitivitySetting);

        byte sensitivityLevel = buffer.get(1);
        sensitivitySeekBar.setProgress(sensitivity);
        // Each setProgress that changes the value calls onProgressChanged, so sensitivity ends
        // equal to the restored position.
        switch (sensitivityLevel) {
            case 1:
                sensitivitySeekBar.setProgress(0);
                break;
            case 2:
                sensitivitySeekBar.setProgress(10);
                break;
            case 3:
                sensitivitySeekBar.setProgress(20);
                break;
            // A level code other than 1, 2 or 3, including 0, stops the activity with an
            // exception.
            default:
                throw new RuntimeException("Sensitivity Level is error!");
        }
        boolean isChecked = buffer.get(0)==1;
        // Show the in-proper status
        wristRaiseSwitch.setChecked(!isChecked);
        // Setting the opposite state first makes the next setChecked a real change, so the
        // listener runs with the restored state: it enables or disables the slider, colors the
        // labels and, now that the flag is true, syncs.
        settingsRestored = true;
        // Then raise to the proper status
        wristRaiseSwitch.setChecked(isChecked);
        
        
        // Read here, before setupScreenTimeOut builds the text and buttons from it.
        screenTimeOut = watchPreferences.getScreenTimeOut();
    }

    private void setupSwitchAndSeekBar() {
        wristRaiseSwitch = (Switch)findViewById(R.id.switch_activate_on_wrist_raise);
        wristRaiseSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Logger.debug("WatchDisplayActivityDebug", "---Switch Check Is Changed---");
                        // A disabled slider cannot be dragged, so while wrist raise is off the
                        // level stays fixed.
                        sensitivitySeekBar.setEnabled(isChecked);
                        if (!isChecked) {
                            resetTextColors();
                        } else {
                            highlightSensitivityText(sensitivity);
                        }

                        // In case that the sync method is called from initial setting
                        if (settingsRestored) syncSwitchSensitivity(isChecked, sensitivity);
                    }
                }
        );

        sensitivitySeekBar = (SeekBar)findViewById(R.id.sensitivity_seek_bar);
        lowText = (TextView) findViewById(R.id.sensitivity_text_low);
        highText = (TextView) findViewById(R.id.sensitivity_text_high);
        mediumText = (TextView) findViewById(R.id.sensitivity_text_medium);

        // The range 0 to 20 gives three rest positions, 0, 10 and 20, which map to levels 1, 2 and
        // 3.
        sensitivitySeekBar.setMax(20);

        sensitivitySeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Logger.debug("WatchDisplayActivityDebug", "---Slider Progress Is Changed---");
                        // This also runs for programmatic setProgress calls, so the snapping below
                        // updates this field before it is used.
                        sensitivity = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Logger.debug("WatchDisplayActivityDebug", "---Slider Tracking Touch Is Stopped---");
                        // Snaps to the nearest rest position: a drag released at 13 goes to 10 and
                        // one released at 16 goes to 20; setProgress updates sensitivity through
                        // onProgressChanged before the highlight and the sync read it.
                        if (sensitivity < 5) {
                            sensitivitySeekBar.setProgress(0);
                        } else if (sensitivity < 15) {
                            sensitivitySeekBar.setProgress(10);
                        } else {
                            sensitivitySeekBar.setProgress(20);
                        }
                        highlightSensitivityText(sensitivity);
                        // The slider is disabled while the switch is off, so a drag only reaches
                        // this point when wrist raise is on.
                        syncSwitchSensitivity(wristRaiseSwitch.isChecked(), sensitivity);
                    }
                });
    }
    
    /**
     * Each button's handler refreshes the other button's icon; plusButton is assigned below,
     * before any click can arrive.
     */
    private void setupScreenTimeOut() {
        screenTimeOutText = (TextView)findViewById(R.id.watch_screen_time_out_value);
        screenTimeOutText.setText(String.valueOf(screenTimeOut));

        minusButton = (ImageButton) findViewById(R.id.wake_screen_time_minus_button);
        // Grey icons mark the limits 5 and 30, but only at exact values.
        if (screenTimeOut == 5) {
            minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
        }
        minusButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.debug("WatchDisplayActivityDebug", "---Minus Button Is Clicked---");
                        // The value changes only above 5, so a click at 5 neither saves nor syncs
                        // anything, though the icons are still refreshed.
                        if (screenTimeOut > 5) {
                            screenTimeOut = screenTimeOut - 5;
                            screenTimeOutText.setText(String.valueOf(screenTimeOut));
                            Logger.debug("WatchDisplayActivityDebug", "---Sync Watch Screen Time Out Value after Minus Button Is Clicked---");
                            watchPreferences.setScreenTimeOut(screenTimeOut);
                            // Sync to Watch device
                            syncManager.syncBlackLight();
                        }

                        // The icon follows the new value; e.g. going from 10 to 5 turns the minus
                        // icon grey.
                        if (screenTimeOut > 5) {
                            minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus);
                        } else {
                            minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
                        }

                        plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus);
                    }
                }
        );

        plusButton = (ImageButton) findViewById(R.id.wake_screen_time_plus_button);
        if (screenTimeOut == 30) {
            plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
        }
        plusButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("WatchDisplayActivityDebug", "---Plus Button Is Clicked---");
                    // The value changes only below 30; e.g. 25 becomes 30, is saved and synced,
                    // and the plus icon turns grey.
                    if (screenTimeOut < 30) {
                        screenTimeOut = screenTimeOut + 5;
                        screenTimeOutText.setText(String.valueOf(screenTimeOut));
                        Logger.debug("WatchDisplayActivityDebug", "---Sync Watch Screen Time Out Value after Plus Button Is Clicked---");
                        watchPreferences.setScreenTimeOut(screenTimeOut);
                        // Sync to Watch device
                        syncManager.syncBlackLight();
                    }

                    if (screenTimeOut < 30) {
                        plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus);
                    } else {
                        plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
                    }

                    // After any plus click the value is above 5, so the minus icon is shown as
                    // active.
                    minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus);
                }
            }
        );
    }
}
