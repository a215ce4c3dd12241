/*
 * Checks that the main screen's side drawer opens and that its me, watch and help items each start
 * the right screen. Local servers from LocalHosts are started before each test and closed after
 * it. The test opens the drawer by stepping the main looper and the drawer's scroll by hand. It
 * then passes each item to open(), which checks the started intent, builds the screen from it and
 * lets it run for a second.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.HelpOptionsActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.MeActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import com.cyrero.movetime.LocalHosts;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    private LocalHosts hosts;

    @Before
    public void setUp() throws Exception {
        // The version check and the cloud calls at start go to servers on this machine.
        hosts = LocalHosts.start(RuntimeEnvironment.getApplication(), "1.0");
    }

    @After
    public void tearDown() {
        hosts.close();
    }

    /** Taps the drawer item and starts the screen it asks for, as the system would. */
    private static Activity open(Activity host, int item, Class<? extends Activity> expected) {
        host.findViewById(item).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.isFinishing());
        return screen;
    }

    @Test
    public void drawerOpensMeWatchAndHelp() {
        MoveActivity move = Robolectric.buildActivity(MoveActivity.class).setup().get();
        // Idling once runs the work posted during setup before the drawer views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = move.findViewById(R.id.flip_drawer_layout);
        View menu = move.findViewById(R.id.menu_list_drawer);
        move.findViewById(R.id.main_menu_list).performClick();
        // No frames are drawn here: the drawer's slide is stepped as each frame would step it.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(menu); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(menu));

        open(move, R.id.menu_list_me_layout, MeActivity.class);
        open(move, R.id.menu_list_watch_layout, WatchActivity.class);
        open(move, R.id.menu_list_help_layout, HelpOptionsActivity.class);
    }
}
