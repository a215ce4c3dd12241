/*
 * Runs a whole firmware update on the Robolectric app. A stub watch is scripted with OTA replies,
 * and a stub FOTA host publishes a three-file 14K package. The test then opens the settings
 * screen, taps the firmware row and then the Update button. Once the screen reports the upload
 * complete, it rebuilds each bin from the frames the watch received (start frames give the bin
 * index and size, packet frames give offset and bytes) and compares them with the published files.
 * It then waits for the format-flag frame and checks its one byte.
 */
package com.cyrero.movetime.wifiwatch.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import stubserver.watch.StubWatch;

/**
 * The RealClock shadow gives SystemClock.sleep a real sleep, as the download engine's watchdog
 * needs while the package downloads; instrumentedPackages lets Robolectric load the stub watch
 * package through its own class loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch", shadows = DownloadEngineTest.RealClock.class)
public class FirmwareToWatchTest {

    /**
     * The firmware row offers 14K and the package downloads; "Update" sends its three bins to the
     * watch, which has none of them yet, and the screen shows the transfer through to its end. The
     * package's xml says format_flag 0 and names no base version, so the watch is told not to format.
     */
    @Test
    public void updateSendsTheDownloadedBinsToTheWatchWithProgress() throws Exception {
        // Set before LinkedApp starts the app, so the app sees mounted storage from its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Closing the LinkedApp at the end of the try block ends the linked app for the next test.
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            // The replies are registered before any screen opens, so they are in place when the
            // app sends the matching OTA frames.
            linked.watch
                    .reply(0x21, 0x02, new byte[]{0, -1})   // OTA check: bin 0 has no package
                    .reply(0x21, 0x01, new byte[]{0})       // OTA start accepted
                    .reply(0x21, 0x04, new byte[]{0});      // OTA end: bin stored
            FirmwareDownloadTest.link(linked);
            // The map goes from file name to content; the last checks compare its M, S and Q
            // entries with what the watch received.
            Map<String, byte[]> files = FirmwareDownloadTest.firmware("14K", 200 * 1024);
            linked.hosts.fota.publish(FirmwareDownloadTest.CUREF, "14K", true, files);
            WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
            hub.findViewById(R.id.watch_settings_layout).performClick();
            GoWatchSettingsActivity settings = linked.next(hub, GoWatchSettingsActivity.class);
            settings.findViewById(R.id.watch_firmware_layout).performClick();
            TextView text = settings.findViewById(R.id.firmware_ota_text);
            String offer = settings.getString(R.string.dfu_upgrade_new_firmware, "(v14K)");
            // Update is tapped only when both hold: the row shows the offer for v14K, and
            // FotaManager reports the package already downloaded to the phone.
            linked.pump(() -> offer.equals(text.getText().toString()) && FotaManager.getInstance().isAlreadyDownloaded());

            settings.findViewById(R.id.version_update_key).performClick();
            String sent = settings.getString(R.string.ota_upgrade_upload_complete1, "14K");
            // The completion text, formatted with 14K, marks the end of the transfer; the frames
            // are read only after it appears.
            linked.pump(() -> sent.equals(text.getText().toString()));

            ProgressBar bar = settings.findViewById(R.id.ota_progressbar);
            // A full bar shows that progress reached the end and did not stop short.
            assertEquals(bar.getMax(), bar.getProgress());
            Map<Integer, byte[]> bins = new HashMap<>();
            // bin holds the index from the latest start frame, so each bin's packets must follow
            // its own start frame.
            int bin = -1;
            for (StubWatch.Frame frame : linked.watch.received()) {
                // A frame with no items gives null here; only the two branches below read item,
                // and those frames carry one.
                byte[] item = frame.items.isEmpty() ? null : frame.items.get(0);
                if (frame.model == 0x21 && frame.event == 0x01) {
                    // OTA start: [bin][20-byte header][size LE4]
                    bin = item[0];
                    // The size is read from bytes 21 to 24, after the bin byte and the 20-byte
                    // header. For example, LE bytes 00 20 03 00 give 204800, and a buffer of that
                    // size is made for the bin.
                    bins.put(bin, new byte[ByteBuffer.wrap(item, 21, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()]);
                } else if (frame.model == 0x21 && frame.event == 0x03) {
                    // a packet: [offset LE4][bytes]
                    int offset = ByteBuffer.wrap(item, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // Each packet is copied to its own offset, so packets may arrive in any order;
                    // one that runs past the buffer's end throws.
                    System.arraycopy(item, 4, bins.get(bin), offset, item.length - 4);
                }
            }
            // Bins 0, 1 and 2 must hold the M, S and Q files in that order, each byte for byte.
            assertArrayEquals(files.get("M114K.ota"), bins.get(0));
            assertArrayEquals(files.get("S114K.ota"), bins.get(1));
            assertArrayEquals(files.get("Q114K.ota"), bins.get(2));

            // The format-flag frame can come after the completion text, so the test pumps again
            // for it.
            linked.pump(() -> !linked.received(0x21, 0x06).isEmpty());   // OTA format flag
            // Its one byte is 0, the format_flag the package's xml gives.
            assertArrayEquals(new byte[]{0x00}, linked.received(0x21, 0x06).get(0).items.get(0));
        }
    }
}
