/*
 * Checks that a usage report built while offline is held and then uploaded once connectivity
 * returns. The test links the firmware stub, publishes 14K, opens the watch settings and waits for
 * a finished update check with result 0. It then makes Wi-Fi and mobile look disconnected and
 * sends the watch's crash count and twelve entry counts. It waits for the reporter to mark an
 * upload as pending and asserts that nothing was posted yet. Restoring the saved network state and
 * broadcasting CONNECTIVITY_ACTION must then produce exactly one report carrying the watch data
 * and both firmware versions.
 */
package com.cyrero.movetime.wifiwatch.smartband2.userinformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.fota.FirmwareDownloadTest;
import com.cyrero.movetime.wifiwatch.fota.service.FotaCheckService;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import stubserver.fota.FotaServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class UsageReportTest {

    /**
     * The settings screen has found 14K on the update server; the phone then goes offline, the
     * watch reports its crash count and app entries, and the report waits; the network's return
     * sends it to the server.
     */
    @Test
    public void watchReportMadeOfflineReachesTheServerAfterAConnectivityChange() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            FirmwareDownloadTest.link(linked);
            FotaServer server = linked.hosts.fota;
            server.publish(FirmwareDownloadTest.CUREF, "14K", false, FirmwareDownloadTest.firmware("14K", 4000));
            WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
            hub.findViewById(R.id.watch_settings_layout).performClick();
            linked.next(hub, GoWatchSettingsActivity.class);
            // Only a finished-check broadcast with check_result 0 ends the wait; the default of -1
            // keeps broadcasts without that extra from matching.
            linked.pump(() -> linked.broadcasts().stream().anyMatch(intent -> intent.getIntExtra("check_result", -1) == 0
                    && FotaCheckService.ACTION_UPDATE_CHECK_FINISHED.equals(intent.getAction())));

            ConnectivityManager connectivity = linked.app.getSystemService(ConnectivityManager.class);
            ShadowConnectivityManager network = shadowOf(connectivity);
            // The original network infos are kept so the same objects can be put back after the
            // offline part.
            NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo active = connectivity.getActiveNetworkInfo();
            // With no active network and both types disconnected, the phone looks offline to any
            // connectivity check in the app.
            network.setActiveNetworkInfo(null);
            for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
                network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, false, NetworkInfo.State.DISCONNECTED));
            }
            // Twelve little-endian ints fill the 48 bytes. Entry i gets i * 10, so the last one is
            // 11 * 10 = 110, the value asserted in the report.
            ByteBuffer entries = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
            for (int app = 0; app < 12; app++) {
                entries.putInt(app * 10);
            }
            // A 4-byte little-endian 3, which the report must carry as the crash count.
            linked.watch.send(0x41, 0x03, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(3).array());
            linked.watch.send(0x41, 0x02, entries.array());
            linked.pump(() -> UserInfoReporter.getInstance(linked.app).isNeedUploadWatch());
            // The report is pending, but nothing has been posted while offline.
            assertEquals(0, reports(server));

            network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
            network.setActiveNetworkInfo(active);
            // The broadcast is sent by hand after the shadow state is restored, and the upload is
            // expected to follow from it.
            linked.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            linked.pump(() -> reports(server) == 1);
            Map<String, String> report = server.notifications().get(server.notifications().size() - 1);
            String data = report.get("stat_data");
            assertTrue(data, data.contains("<WatchCrashTimes>3</WatchCrashTimes>"));
            assertTrue(data, data.contains("<name>AIRLANE</name><entryTimes>110</entryTimes>"));
            assertTrue(data, data.contains("<BTMAC>001122334455</BTMAC>"));
            assertEquals("14J", report.get("fv"));
            assertEquals("14K", report.get("tv"));
        }
    }

    /**
     * Counts only notifications with op 5000, so other posts to the server are not taken as
     * reports.
     */
    private static long reports(FotaServer server) {
        return server.notifications().stream().filter(form -> "5000".equals(form.get("op"))).count();
    }
}
