package com.cyrero.movetime.wifiwatch.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.android.fota.FotaManager;
import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadEngineTest;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubserver.fota.FotaServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch", shadows = DownloadEngineTest.RealClock.class)
public class FirmwareDownloadTest {
    public static final String CUREF = "MT10-2AALUS1";

    /**
     * A firmware package of that version: main (of that size), second and third bins (a 20-byte
     * version header, then data) and its xml.
     */
    public static Map<String, byte[]> firmware(String version, int mainSize) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        Random random = new Random(version.hashCode());
        int[] sizes = {mainSize, 3000, 2000};
        String[] prefixes = {"M1", "S1", "Q1"};
        for (int i = 0; i < 3; i++) {
            byte[] bin = new byte[sizes[i]];
            random.nextBytes(bin);
            byte[] header = (prefixes[i] + version + "00").getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(header, 0, bin, 0, header.length);
            Arrays.fill(bin, header.length, 20, (byte) 0);
            files.put(prefixes[i] + version + ".ota", bin);
        }
        files.put("M1" + version + ".xml", "<root><format_flag>0</format_flag></root>".getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /**
     * The stand-in watch runs 14J of reference CUREF: runs the app until, linked to the watch, it
     * has compared the watch's version with the update server's.
     */
    public static void link(LinkedApp linked) throws Exception {
        linked.watch.reply(0x57, 0x72, (CUREF + "@U100@B100@MM14J00@B0@WW14J00@AA14J00@HW1").getBytes());
        linked.pump(() -> linked.broadcasts().stream().anyMatch(intent -> "check_rom_ok".equals(intent.getAction())));
    }

    /** The notifications of that operation the server received. */
    static long reports(FotaServer server, String op) {
        return server.notifications().stream().filter(form -> op.equals(form.get("op"))).count();
    }

    /**
     * Opening the settings screen checks for firmware; the server offers 14K for download at once:
     * each file arrives whole, the main bin in two parts, the checksums match, and the download's
     * completion is reported to the server.
     */
    @Test
    public void settingsCheckDownloadsThePackageInPartsAndReportsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            link(linked);
            FotaServer server = linked.hosts.fota;
            Map<String, byte[]> files = firmware("14K", 200 * 1024);
            server.publish(CUREF, "14K", true, files);
            WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
            hub.findViewById(R.id.watch_settings_layout).performClick();
            linked.next(hub, GoWatchSettingsActivity.class);
            linked.pump(() -> reports(server, "1000") > 0);

            File dir = FotaManager.getInstance().getDownloadDir();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File(dir, file.getKey()).toPath()));
            }
            List<String> ranges = server.ranges();
            assertTrue(ranges.toString(), ranges.contains("bytes=0-102399") && ranges.contains("bytes=102400-204799"));
            assertTrue(FotaManager.getInstance().isAlreadyDownloaded());
            Map<String, String> report = server.notifications().get(server.notifications().size() - 1);
            assertEquals("14J", report.get("fv"));
            assertEquals("14K", report.get("tv"));
            assertEquals("001122334455", report.get("id"));
        }
    }
}
