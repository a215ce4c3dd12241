package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch settings ("personal config") that come down from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudPersonalConfigManagerTest {

    /**
     * A new account has no settings in the cloud: its first main screen and the login's sync keep
     * the phone's. Two settings her other phone changes then come down at her next login here.
     */
    @Test
    public void aNewAccountKeepsSyncOnAndSettingsChangedInTheCloudComeDownAfterLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (CloudUser ann = CloudUser.signUp("ann.walker", "ann@mail.example", "Walk1234")) {
            CloudUser.signIn("ann.walker", "Walk1234");
            CloudUser.pump(() -> SyncPreferences.getInstance(app).getProfileSettingsSynced());
            assertTrue(CloudSyncPreference.getInstance(app).isMasterControl());
            assertTrue(CloudSyncPreference.getInstance(app).isWifiMasterControl());

            ann.send("PUT", "settings/" + ann.uid, "{\"device_id\":\"" + ann.uid + "\",\"syncData\":true,\"syncDataWifiOnly\":true,"
                    + "\"notification\":true,\"calender\":false,\"climbing\":true}");
            CloudLoginState.revokeToken(null, app);
            CloudUser.logIn("ann.walker", "Walk1234");
            CloudUser.pump(() -> SyncPreferences.getInstance(app).getProfileSettingsSynced());
            assertTrue(WatchSettings.getInstance(app).isClimbingEnabled());
            assertFalse(WatchSettings.getInstance(app).isCalendarReminder());
            assertTrue(CloudSyncPreference.getInstance(app).isMasterControl());
        }
    }
}
