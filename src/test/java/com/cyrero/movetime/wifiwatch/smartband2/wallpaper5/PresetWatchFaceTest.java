package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.List;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "stubserver.watch")
public class PresetWatchFaceTest {

    /** The image data the watch received: the items of its wallpaper data frames, in order. */
    public static byte[] image(LinkedApp linked) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (StubWatch.Frame frame : linked.received(0x57, 0x91)) {
            image.write(frame.items.get(0), 0, frame.items.get(0).length);
        }
        return image.toByteArray();
    }

    /** Once the watch is connected, the watch hub's faces, then the second of the six face types: its screen. */
    static WatchFaceApplyActivityNew secondTypeScreen(LinkedApp linked) throws Exception {
        linked.pump(() -> BtStateManager.getInstance().isBleConnected());
        WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
        hub.findViewById(R.id.watch_face_layout).performClick();
        WatchFaceActivity types = linked.next(hub, WatchFaceActivity.class);
        GridView grid = types.findViewById(R.id.grid_view);
        grid.performItemClick(null, 1, 1);
        return linked.next(types, WatchFaceApplyActivityNew.class);
    }

    /** The second of the six face types, with its first preset: its header and wallpaper 21 reach the watch. */
    @Test
    public void presetFaceOfTheSecondTypeReachesTheWatch() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            WatchFaceApplyActivityNew apply = secondTypeScreen(linked);
            apply.findViewById(R.id.apply_button).performClick();
            linked.pump(apply::isFinishing);

            List<StubWatch.Frame> headers = linked.received(0x57, 0x98);
            byte[] header = headers.get(headers.size() - 1).items.get(0);
            byte[] expected = WatchFaceSender.loadWallpaperBytes(apply.getResources(), 21);
            // type, needle, image wallpaper, its slot, preset, home time, 0, 0, image length (LE)
            assertEquals(1, header[0]);
            assertEquals(1, header[4]);
            assertEquals(expected.length, (header[8] & 0xFF) | (header[9] & 0xFF) << 8 | (header[10] & 0xFF) << 16);
            assertArrayEquals(expected, image(linked));
        }
    }
}
