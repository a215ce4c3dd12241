/*
 * Checks the notification app picker from the watch hub. Three packages with launcher activities
 * are registered, and notification-listener access is granted to the app's listener. The watch is
 * linked, and the picker is opened from the hub. The test unticks the first row, then checks the
 * stored package set and the last type-state frame sent to the watch.
 */
package com.cyrero.movetime.wifiwatch.smartband2.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class ChooseApplicationActivityTest {

    /**
     * Nothing picked yet, every app of the picker shows ticked; unticking the e-mail app leaves the
     * two messengers on, and the watch gets the types' states: e-mail (6) off, 9 and 19 on.
     */
    @Test
    public void untickingOneAppLeavesTheOthersOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each package gets a MAIN/LAUNCHER activity, so a launcher query on the shadow package
        // manager finds all three.
        for (String pkg : new String[]{"com.tct.email", "com.tencent.mm", "com.tencent.mobileqq"}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, NotificationsListener.class), true);
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());
            WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
            hub.findViewById(R.id.watch_apps_layout).performClick();
            chooseApplicationActivity picker = linked.next(hub, chooseApplicationActivity.class);
            ListView list = picker.findViewById(R.id.lv0);
            // Waits until all three rows are laid out, so child 0 exists for the click below.
            linked.pump(() -> list.getChildCount() == 3);
            // Counting the 0x51/0x83 frames sent so far lets the wait below end only on a frame
            // sent after the click.
            int statesBefore = linked.received(0x51, 0x83).size();

            // sorted by type: e-mail (6) first
            list.performItemClick(list.getChildAt(0), 0, 0);
            linked.pump(() -> linked.received(0x51, 0x83).size() > statesBefore);

            Set<String> picked = WatchSettings.getInstance(app).getNotificationApplicationIds();
            assertEquals(Set.of("@name_com.tencent.mm@number_com.tencent.mm",
                    "@name_com.tencent.mobileqq@number_com.tencent.mobileqq"), picked);
            List<StubWatch.Frame> sent = linked.received(0x51, 0x83);
            // The newest frame's first item starts with a pair count, followed by one type byte
            // and one state byte per pair.
            byte[] states = sent.get(sent.size() - 1).items.get(0);
            Map<Integer, Integer> byType = new TreeMap<>();
            // With a count of 3, the loop reads bytes 1 and 2, then 3 and 4, then 5 and 6; keying
            // a map by type makes the comparison independent of the pair order in the frame.
            for (int i = 0; i < states[0]; i++) {
                byType.put((int) states[1 + 2 * i], (int) states[2 + 2 * i]);
            }
            assertEquals(Map.of(6, 0, 9, 1, 19, 1), byType);
        }
    }
}
