/*
 * Checks that a mode change sent by the watch reaches the camera stub and comes back to the watch.
 * For each of modes 1 and 2 the watch sends a frame, and the test waits for a new 0x66/0x6A answer
 * whose item holds 0 and the mode.
 */
package com.cyrero.movetime.wifiwatch.smartband2.gopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyrero.movetime.LinkedApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.gopro.GoProCamera;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class GoProModeTest {
    private GoProCamera camera;

    @After
    public void stop() {
        camera.stop();
    }

    /** The watch sets the camera's mode: the camera takes it and the watch gets SEND_SET_MODE_RESULT with it. */
    @Test
    public void watchSetsTheCameraMode() throws Exception {
        camera = GoProCamera.start(0, 0);
        try (LinkedApp linked = GoProServiceTest.startGoPro(camera)) {
            for (int mode : new int[]{1, 2}) {
                // The frame list grows across both rounds, so counting it first lets the wait and
                // get(answers) pick only this round's answer.
                int answers = linked.received(0x66, 0x6A).size();
                linked.watch.send(0x66, 0x05, new byte[]{(byte) mode});
                linked.pump(() -> linked.received(0x66, 0x6A).size() > answers);

                assertArrayEquals(new byte[]{0, (byte) mode}, linked.received(0x66, 0x6A).get(answers).items.get(0));
                assertEquals(mode, camera.mode());
            }
        }
    }
}
