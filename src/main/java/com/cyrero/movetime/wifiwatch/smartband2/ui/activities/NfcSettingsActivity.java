/*
 * Shows the NFC settings screen and writes each control straight to storage. The switch saves to
 * WatchSettings and, when the user is logged in with sync on, uploads the personal config. The two
 * check boxes save to NfcSettingsStore. onResume reloads all three controls from storage each time
 * the screen returns, setting ignoreChanges around the reload so the switch's listener does not
 * treat it as a user edit. The unlock row appears only when a system setting reports support.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudPersonalConfigManager;
import com.cyrero.movetime.wifiwatch.smartband2.nfc.NfcSettingsStore;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.smartings.data.model.AccountModel;

public class NfcSettingsActivity extends BaseActivity {

    private ImageView backButton;

    private Switch nfcSwitch;

    private CheckBox unlockPhoneCheckBox;
    private CheckBox launchSmartbandCheckBox;

    private WatchSettings preferences;
    /**
     * True only during onResume's reload, when the switch listener skips saving and the cloud
     * upload. The check box listeners do not read it. Because they are set from the store, any
     * callback they fire writes back the same value.
     */
    private boolean ignoreChanges = false;
    private NfcSettingsStore nfcManager;

    private LinearLayout unlockPhoneLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("NfcLog", "----onCreate----");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_settings);

        nfcManager = NfcSettingsStore.getInstance(this);
        preferences = WatchSettings.getInstance(this);

        initViews();
    }

    private void initViews() {

        backButton = (ImageView) findViewById(R.id.nfc_settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nfcSwitch = (Switch) findViewById(R.id.nfc_setting_switch);
        nfcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!ignoreChanges) {
                    preferences.setNfcControl(isChecked);
                    // The change is pushed to the cloud only when an account is logged in and sync
                    // is enabled. Otherwise it stays local.
                    if (AccountModel.getInstance().isLoggedIn() && UserPreferences.getInstance(NfcSettingsActivity.this).isSyncEnabled()) {
                        CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(NfcSettingsActivity.this);
                    }
                }
            }
        });

        unlockPhoneLayout = (LinearLayout) findViewById(R.id.nfc_unlock_phone_checkbox_layout);
        unlockPhoneCheckBox = (CheckBox) findViewById(R.id.nfc_unlock_phone_checkbox);
        unlockPhoneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Log.i("NfcLog", "---onCheckedChanged---");
                // Reads the state from the view rather than from the callback argument; at this
                // point both hold the new state.
                if (unlockPhoneCheckBox.isChecked()) {
                    Log.i("NfcLog", "---unlock checkbox --onCheckedChanged: on---");
                    nfcManager.setUnlockPhoneEnabled(true);
                } else {
                    Log.i("NfcLog", "---unlock checkbox --onCheckedChanged: off---");
                    nfcManager.setUnlockPhoneEnabled(false);
                }
            }
        });

        launchSmartbandCheckBox = (CheckBox) findViewById(R.id.nfc_launch_smartband2_checkbox);
        launchSmartbandCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("NfcLog", "---onCheckedChanged---");
                if (launchSmartbandCheckBox.isChecked()) {
                    nfcManager.setLaunchApkEnabled(true);
                    Log.i("NfcLog", "---launch checkbox --onCheckedChanged: on---");
                } else {
                    Log.i("NfcLog", "---launch checkbox --onCheckedChanged: off---");
                    nfcManager.setLaunchApkEnabled(false);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        Log.i("NfcLog", "----onResume()----");
        super.onResume();
        ignoreChanges = true;
        // The unlock row is shown only when this system setting is exactly "yes". A missing
        // setting reads as null and hides the row, as does any other value.
        String isNfcSupportUnlock = Settings.System.getString(getContentResolver(), "com.jrdcom.nfc.support.unlock");
        Log.i("NfcLog", "isNfcSupportUnlock = " + isNfcSupportUnlock);
        if (isNfcSupportUnlock != null && "yes".equals(isNfcSupportUnlock)) {
            unlockPhoneLayout.setVisibility(View.VISIBLE);
            boolean isEnableUnlockPhone = nfcManager.isUnlockPhoneEnabled();
            unlockPhoneCheckBox.setChecked(isEnableUnlockPhone);
        } else {
            // phone not support unlock,hide the layout
            unlockPhoneLayout.setVisibility(View.GONE);
        }
        // launch smartband
        boolean isEnableLaunchApk = nfcManager.isLaunchApkEnabled();
        launchSmartbandCheckBox.setChecked(isEnableLaunchApk);

        // Set last, inside the ignoreChanges window, so loading the stored value neither saves it
        // again nor starts an upload.
        nfcSwitch.setChecked(preferences.isNfcControl());
        ignoreChanges = false;
    }

}
