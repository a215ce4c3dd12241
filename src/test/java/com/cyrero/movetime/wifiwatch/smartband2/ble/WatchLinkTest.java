package com.cyrero.movetime.wifiwatch.smartband2.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {

    /** The app starts with a bound watch in reach: CoreService starts the link, which connects, checks the version and logs in. */
    @Test
    public void connectsToTheBoundWatchAndLogsIn() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());

            StubWatch.Frame login = linked.watch.received().stream()
                    .filter(frame -> frame.model == 0x56 && frame.event == 0x02).findFirst().get();
            byte[] user = Arrays.copyOf(LinkedApp.USER.getBytes(), 33);
            user[32] = 1;
            assertArrayEquals(user, login.items.get(0));
            assertEquals(0x40, linked.watch.received().get(0).model);
            assertEquals(12, BtStateManager.getInstance().getBleState());
        }
    }
}
