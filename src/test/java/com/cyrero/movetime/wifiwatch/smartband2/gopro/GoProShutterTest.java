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
public class GoProShutterTest {
    private GoProCamera camera;

    @After
    public void stop() {
        camera.stop();
    }

    /**
     * In video mode the watch triggers the shutter, then stops it: the camera records, then stops,
     * and the watch gets each state the camera reported in the video result frame.
     */
    @Test
    public void watchShutterRecordsAndStopsTheVideo() throws Exception {
        camera = GoProCamera.start(0, 0);
        try (LinkedApp linked = GoProServiceTest.startGoPro(camera)) {
            // the first status read reports the camera stopped
            linked.pump(() -> linked.received(0x66, 0x67).size() == 1);

            linked.watch.send(0x66, 0x02, new byte[]{0});
            linked.pump(() -> linked.received(0x66, 0x67).size() == 2);
            assertArrayEquals(new byte[]{0, 1}, linked.received(0x66, 0x67).get(1).items.get(0));
            assertEquals(1, camera.busy());

            linked.watch.send(0x66, 0x04, new byte[]{0});
            linked.pump(() -> linked.received(0x66, 0x67).size() == 3);
            assertArrayEquals(new byte[]{0, 0}, linked.received(0x66, 0x67).get(2).items.get(0));
            assertEquals(0, camera.busy());
        }
    }
}
