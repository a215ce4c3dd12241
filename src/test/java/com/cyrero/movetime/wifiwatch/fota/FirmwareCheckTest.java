/*
 * Checks the firmware row of the watch settings screen against the local update server. The watch
 * is linked and reports 14J, then the server publishes 14J and later 14K. With only 14J, a tap on
 * the row shows the up-to-date toast; once 14K is published, a tap shows the offer panel naming
 * v14K.
 */
package com.cyrero.movetime.wifiwatch.fota;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.fota.FotaServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class FirmwareCheckTest {

    /**
     * The watch runs 14J. A tap on the firmware row asks the update server: with 14J published the
     * screen says the watch is up to date; once 14K is published it offers 14K.
     */
    @Test
    public void firmwareRowOffersANewerVersionAndOtherwiseSaysUpToDate() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            // link returns only after the app has compared the watch's 14J with the server, so the
            // later taps start from a finished check.
            FirmwareDownloadTest.link(linked);
            FotaServer server = linked.hosts.fota;
            // This publishes only the version the watch already runs, so the server has nothing
            // newer to offer.
            server.publish(FirmwareDownloadTest.CUREF, "14J", false, FirmwareDownloadTest.firmware("14J", 4000));
            WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
            hub.findViewById(R.id.watch_settings_layout).performClick();
            GoWatchSettingsActivity settings = linked.next(hub, GoWatchSettingsActivity.class);

            View row = settings.findViewById(R.id.watch_firmware_layout);
            row.performClick();
            String upToDate = settings.getString(R.string.string_no_new_version_ext);
            // The expected text comes from the screen's own resources, and pump keeps running the
            // app until the latest toast shows it.
            linked.pump(() -> upToDate.equals(ShadowToast.getTextOfLatestToast()));

            server.publish(FirmwareDownloadTest.CUREF, "14K", false, FirmwareDownloadTest.firmware("14K", 4000));
            row.performClick();
            TextView offer = settings.findViewById(R.id.firmware_ota_text);
            // The offer panel becoming visible marks the server's answer; its text fills the
            // version in as "(v14K)".
            linked.pump(() -> settings.findViewById(R.id.watch_ota_firmware_layout).isShown());
            assertEquals(settings.getString(R.string.dfu_upgrade_new_firmware, "(v14K)"), offer.getText().toString());
        }
    }
}
