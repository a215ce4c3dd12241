package com.cyrero.movetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        assertEquals(CoreService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(CloudService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }
}
