/*
 * Starts the app with a bound watch in reach and waits for the BLE link to come up. It then checks
 * the order of the frames the watch received: the version check comes before login. It also checks
 * the login payload and the final BLE state.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {

    /** The app starts with a bound watch in reach: CoreService starts the link, which connects, checks the version and logs in. */
    @Test
    public void connectsToTheBoundWatchAndLogsIn() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());

            List<StubWatch.Frame> frames = linked.watch.received();
            int version = indexOf(frames, 0x40, 0x02), login = indexOf(frames, 0x56, 0x02);
            // This fails if there is no version frame (-1) or if login came first; a missing login
            // gives -1, which also fails.
            assertTrue(version >= 0 && version < login);
            // The user name's bytes are padded with zeros to 33, and the last byte is set to 1.
            // For example, a 5-byte name gives 5 bytes, 27 zeros, then 1.
            byte[] user = Arrays.copyOf(linked.user.getBytes(), 33);
            user[32] = 1;
            assertArrayEquals(user, frames.get(login).items.get(0));
            assertEquals(12, BtStateManager.getInstance().getBleState());
        }
    }

    /**
     * Gives the index of the first frame with that model and event, or -1 if there is none.
     */
    private static int indexOf(List<StubWatch.Frame> frames, int model, int event) {
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).model == model && frames.get(i).event == event) {
                return i;
            }
        }
        return -1;
    }
}
