package com.cyrero.movetime.wifiwatch.smartband2.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyrero.movetime.LinkedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
public class FrameResendTest {

    /** The clock set after login (SET_TIME) is not acked by the watch, so the link sends that frame again, sid and all. */
    @Test
    public void frameWithoutAckIsSentAgain() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.watch.holdAck(0x57, 0x04);
            linked.pump(() -> linked.received(0x57, 0x04).size() == 2);

            List<StubWatch.Frame> sent = linked.received(0x57, 0x04);
            assertEquals(sent.get(0).sid, sent.get(1).sid);
            assertArrayEquals(sent.get(0).items.get(0), sent.get(1).items.get(0));
        }
    }
}
