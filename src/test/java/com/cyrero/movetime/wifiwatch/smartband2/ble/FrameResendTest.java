package com.cyrero.movetime.wifiwatch.smartband2.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyrero.movetime.LinkedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
public class FrameResendTest {

    /** The clock set after login (SET_TIME) is not acked by the watch, so the link sends that frame again, sid and all. */
    @Test
    public void frameWithoutAckIsSentAgain() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.watch.holdAck(0x57, 0x04);
            linked.pump(() -> setTime(linked).size() == 2);

            List<StubWatch.Frame> sent = setTime(linked);
            assertEquals(sent.get(0).sid, sent.get(1).sid);
            assertArrayEquals(sent.get(0).items.get(0), sent.get(1).items.get(0));
        }
    }

    private static List<StubWatch.Frame> setTime(LinkedApp linked) {
        return linked.watch.received().stream().filter(frame -> frame.model == 0x57 && frame.event == 0x04)
                .collect(Collectors.toList());
    }
}
