package com.cyrero.movetime.wifiwatch.smartband2.gopro;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.gopro.GoProCamera;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class GoProServiceTest {
    private GoProCamera camera;

    @After
    public void stop() {
        camera.stop();
    }

    /**
     * The watch's GoPro request binds the GoPro service, which finds the phone on the camera's
     * Wi-Fi and reads the camera's status: the watch gets the result, state 0 and the camera's mode.
     */
    @Test
    public void watchRequestStartsTheServiceAndGetsTheCameraMode() throws Exception {
        camera = GoProCamera.start(2, 0);
        try (LinkedApp linked = startGoPro(camera)) {
            assertArrayEquals(new byte[]{0, 2}, linked.received(0x66, 0x65).get(0).items.get(0));
        }
    }

    /**
     * The app with the watch linked and the phone on the camera's Wi-Fi, after the watch's GoPro
     * request has been answered.
     */
    static LinkedApp startGoPro(GoProCamera camera) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MultProcessPrefrecenSharedUtil.write(app, GoProService.PREFERENCE_CAMERA_HOST, camera.host());
        LinkedApp linked = LinkedApp.withBoundWatch();
        linked.pump(() -> BtStateManager.getInstance().isBleConnected());
        // The network state is a sticky broadcast: the GoPro service, which the app creates at its bind, gets it.
        app.sendStickyBroadcast(wifiConnected());

        linked.watch.send(0x66, 0x01, new byte[]{0});
        linked.pump(() -> !linked.received(0x66, 0x65).isEmpty());
        return linked;
    }

    /** The phone has joined the camera's Wi-Fi. */
    private static Intent wifiConnected() {
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }
}
