/*
 * Robolectric tests that check application start-up and how the app tracks the shown activity. The
 * first test reads the services the application started, in order. The second drives one
 * MoveActivity through its lifecycle and checks the current activity and the tracker count at each
 * stage.
 */
package com.cyrero.movetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudService;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidApplicationTest {

    /** The manifest's application starts WifiWatchApp, which starts CoreService and then CloudService. */
    @Test
    public void startInitsWifiWatchAppAndStartsTheServices() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, AndroidApplication.getInstance());
        assertSame(app, WifiWatchApp.getApplication());
        ShadowApplication shadow = shadowOf(app);
        // getNextStartedService returns started intents in the order they were started and removes
        // each one, so these two lines also check that CoreService was started before
        // CloudService.
        assertEquals(CoreService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(CloudService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }

    /**
     * The app follows the shown screen once: it is the current activity that the launcher and the
     * token-invalid handler read, and the tracker holds no screen once it is destroyed.
     */
    @Test
    public void theAppFollowsTheShownScreenOnce() throws Exception {
        // try-with-resources closes hosts when the block ends, even when an assertion fails.
        try (LocalHosts hosts = LocalHosts.start(RuntimeEnvironment.getApplication(), "1.0")) {
            // setup() runs the activity through create, start and resume, so it is the shown
            // screen when the next lines read it.
            ActivityController<MoveActivity> screen = Robolectric.buildActivity(MoveActivity.class).setup();
            assertSame(screen.get(), AndroidApplication.getAppInstance().getCurrentActivity());
            assertEquals(1, ActivityTracker.getInstance().getActivityCount());
            screen.pause().stop().destroy();
            assertEquals(0, ActivityTracker.getInstance().getActivityCount());
            assertTrue(ActivityTracker.getInstance().getTopActivity() == null);
        }
    }
}
