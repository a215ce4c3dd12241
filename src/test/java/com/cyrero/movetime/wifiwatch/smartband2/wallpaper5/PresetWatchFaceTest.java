package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.cyrero.movetime.LinkedWatch;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "stubserver.watch")
public class PresetWatchFaceTest {

    private static StubWatch watch() {
        return new StubWatch(LinkedWatch.ADDRESS, LinkedWatch.NAME, new byte[]{2, 0, 0, 0});
    }

    /** The image data the watch received: the items of its wallpaper data frames, in order. */
    public static byte[] image(StubWatch watch) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (StubWatch.Frame frame : watch.received()) {
            if (frame.model == 0x57 && frame.event == 0x91) {
                image.write(frame.items.get(0), 0, frame.items.get(0).length);
            }
        }
        return image.toByteArray();
    }

    /** The second of the six face types, with its first preset: its header and wallpaper 21 reach the watch. */
    @Test
    public void presetFaceOfTheSecondTypeReachesTheWatch() throws Exception {
        try (LinkedWatch linked = new LinkedWatch(watch())) {
            WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
            WatchFaceActivity types = linked.open(hub, R.id.watch_face_layout, WatchFaceActivity.class);
            GridView grid = types.findViewById(R.id.grid_view);
            grid.performItemClick(null, 1, 1);
            Intent chosen = shadowOf(types).getNextStartedActivity();
            WatchFaceApplyActivityNew apply = Robolectric.buildActivity(WatchFaceApplyActivityNew.class, chosen).setup().get();
            apply.findViewById(R.id.apply_button).performClick();
            linked.pump(apply::isFinishing);

            byte[] header = null;
            for (StubWatch.Frame frame : linked.watch.received()) {
                if (frame.model == 0x57 && frame.event == 0x98) {
                    header = frame.items.get(0);
                }
            }
            byte[] expected = WatchFaceSender.loadWallpaperBytes(apply.getResources(), 21);
            // type, needle, image wallpaper, its slot, preset, home time, 0, 0, image length (LE)
            assertEquals(1, header[0]);
            assertEquals(1, header[4]);
            assertEquals(expected.length, (header[8] & 0xFF) | (header[9] & 0xFF) << 8 | (header[10] & 0xFF) << 16);
            assertArrayEquals(expected, image(linked.watch));
        }
    }
}
