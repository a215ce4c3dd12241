/*
 * Drives the watch hub in Robolectric without a linked watch. Each test clicks a hub row, catches
 * the intent the hub starts, and builds the target screen from that same intent, so the screen
 * gets whatever extras the hub passed. The anti-loss test then checks the value stored in
 * WatchSettings and the last broadcast sent, and the about test checks the text shown on the
 * opened window.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.WatchAntiLossActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchHubScreensTest {

    /** The hub opens the anti-loss screen, which stores the packed setting and asks the link to send it. */
    @Test
    public void antiLossFromTheHubSavesTheLevelAndSyncsIt() {
        Application app = RuntimeEnvironment.getApplication();
        WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
        hub.findViewById(R.id.watch_anti_loss_layout).performClick();
        // getNextStartedActivity only records the start, so nothing runs until the screen is built
        // from this intent on the next step.
        Intent opened = shadowOf(hub).getNextStartedActivity();
        assertEquals(WatchAntiLossActivity.class.getName(), opened.getComponent().getClassName());

        WatchAntiLossActivity screen = Robolectric.buildActivity(WatchAntiLossActivity.class, opened).setup().get();
        screen.findViewById(R.id.switch_anti_loss).performClick();
        // With the switch on and ten meters chosen, the packed value is 1 + 18 * 256 = 4609
        // (0x1201), and the low byte holds the switch state.
        screen.findViewById(R.id.radio_ten_meters).performClick();

        // byte 0: on, byte 1: level 18 (ten meters), little-endian
        assertEquals(1 + 18 * 256, WatchSettings.getInstance(app).getAntiLossValue());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so earlier broadcasts sent during setup do not
        // affect the result; an empty list throws here instead of failing an assert.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE, last.getAction());
        // The default of 0 makes a missing extra fail the comparison rather than pass by chance.
        assertEquals(129, last.getIntExtra("extra.sync.event.id", 0));
    }

    /** The hub's about row opens the screen that tells what the watch does. */
    @Test
    public void aboutTheWatchFromTheHub() {
        Application app = RuntimeEnvironment.getApplication();
        WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
        hub.findViewById(R.id.watch_about_layout).performClick();
        Intent opened = shadowOf(hub).getNextStartedActivity();
        assertEquals(AboutWatchActivity.class.getName(), opened.getComponent().getClassName());

        AboutWatchActivity screen = Robolectric.buildActivity(AboutWatchActivity.class, opened).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        // The search starts at the decor view, so every view of the window is looked at and not
        // only the content layout.
        screen.getWindow().getDecorView().findViewsWithText(shown, app.getString(R.string.about_watch),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }
}
