/*
 * Drives the watch hub's screens against a linked stub watch and checks that each changed setting
 * is sent to the watch as a settings frame. The test waits for the BLE link and walks from the
 * app's main screen into the hub, then into each sub-screen through linked.next. After each
 * change, awaitFrame pumps until the newest frame with model 0x57 and the expected event carries
 * the expected bytes.
 */
package com.cyrero.movetime.wifiwatch.smartband2.task;

import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.GesureActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.WatchDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
public class WatchSettingsSyncTest {

    /**
     * Settings changed on the watch hub's screens reach the linked watch as their frames: the screen
     * time-out (two values), flip-to-mute (watch settings) and the music, camera and video
     * gesture controls.
     */
    @Test
    public void changedSettingsReachTheWatch() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            // The screens are only driven once the link reports itself connected.
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());
            Activity move = linked.openApp();
            move.findViewById(R.id.menu_list_watch_layout).performClick();
            Activity hub = linked.next(move, WatchActivity.class);

            // the time-out row opens the screen whose time-out the bound watch (type 2) takes
            hub.findViewById(R.id.watch_screen_timeout_layout).performClick();
            Activity display = linked.next(hub, WatchDisplayActivity.class);
            TextView timeout = display.findViewById(R.id.watch_screen_time_out_value);
            // Plus is pressed first, then minus. Each press must change the displayed number, and
            // that displayed number is what the frame must carry.
            for (int button : new int[]{R.id.wake_screen_time_plus_button, R.id.wake_screen_time_minus_button}) {
                int before = Integer.parseInt(timeout.getText().toString());
                display.findViewById(button).performClick();
                int chosen = Integer.parseInt(timeout.getText().toString());
                assertNotEquals(before, chosen);
                // Event 0x0C carries the time-out as a single byte, the number shown cast to byte.
                awaitFrame(linked, 0x0C, new byte[]{(byte) chosen});
            }

            hub.findViewById(R.id.watch_settings_layout).performClick();
            Activity settings = linked.next(hub, GoWatchSettingsActivity.class);
            Switch flip = settings.findViewById(R.id.flip_to_mute_switch);
            // Flipping from the current state keeps the test independent of the switch's default.
            flip.setChecked(!flip.isChecked());
            // The first byte is the new switch state (1 on, 0 off); the three bytes after it are
            // expected to be 1, 1 and 0.
            awaitFrame(linked, 0x8E, new byte[]{(byte) (flip.isChecked() ? 1 : 0), 1, 1, 0});

            hub.findViewById(R.id.watch_gesture_layout).performClick();
            Activity gestures = linked.next(hub, GesureActivity.class);
            int[] switches = {R.id.gesure_music_control_switch, R.id.gesure_camera_control_switch, R.id.gesure_video_control_switch};
            // Events pair with the switches by index: music 0x86, camera 0x87, video 0x89.
            int[] events = {0x86, 0x87, 0x89};
            for (int i = 0; i < switches.length; i++) {
                Switch control = gestures.findViewById(switches[i]);
                control.setChecked(!control.isChecked());
                awaitFrame(linked, events[i], new byte[]{(byte) (control.isChecked() ? 1 : 0)});
            }
        }
    }

    /** Pumps until the watch's last settings frame (0x57, event) carries the value. */
    private static void awaitFrame(LinkedApp linked, int event, byte[] value) throws Exception {
        linked.pump(() -> {
            List<StubWatch.Frame> frames = linked.received(0x57, event);
            // Only the newest frame for the event is compared, and only its first item, so an
            // earlier frame that held the old value cannot end the wait.
            return !frames.isEmpty() && Arrays.equals(value, frames.get(frames.size() - 1).items.get(0));
        });
    }
}
