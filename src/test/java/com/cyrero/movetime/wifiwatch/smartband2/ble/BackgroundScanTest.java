package com.cyrero.movetime.wifiwatch.smartband2.ble;

import static org.junit.Assert.assertEquals;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundScanTest {

    /**
     * The bound watch is out of reach when the app starts: the link gives up connecting and starts
     * the background scan for it; once the watch is back in reach the scan finds it, the link
     * reconnects and logs in, and the paired-watch store holds the watch again.
     */
    @Test
    public void boundWatchOutOfReachIsScannedForAndReconnected() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.watch.setInReach(false);
            linked.pump(() -> BleScannerManager.isScanning);

            linked.watch.setInReach(true);
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());
            assertEquals(LinkedApp.ADDRESS, Tracker.getAddress(linked.app));
        }
    }
}
