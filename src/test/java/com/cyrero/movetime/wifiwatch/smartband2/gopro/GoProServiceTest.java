package com.cyrero.movetime.wifiwatch.smartband2.gopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.DaemonService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.IBleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.gopro.GoProCamera;
import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class GoProServiceTest {
    private final List<ServiceController<?>> services = new ArrayList<>();
    private LocalHosts hosts;
    private StubWatch watch;
    private GoProCamera camera;

    @After
    public void stop() {
        services.forEach(ServiceController::destroy);
        if (watch != null) {
            watch.stop();
            hosts.close();
        }
        camera.stop();
    }

    /**
     * The watch's GoPro request binds the GoPro service, which finds the phone on the camera's
     * Wi-Fi and reads the camera's status: the watch gets the result, state 0 and the camera's mode.
     */
    @Test
    public void watchRequestStartsTheServiceAndGetsTheCameraMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        camera = GoProCamera.start(2, 0);
        MultProcessPrefrecenSharedUtil.write(app, GoProService.PREFERENCE_CAMERA_HOST, camera.host());
        startLinkedApp(app);
        // bindService hands the app the binder of the GoPro service built here
        ServiceController<GoProService> service = Robolectric.buildService(GoProService.class, new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GoProService.class),
                new ComponentName(app, GoProService.class), service.get().onBind(new Intent()));
        services.add(service.create());
        app.sendBroadcast(wifiConnected());

        watch.send(0x66, 0x01, new byte[]{0});
        pump(() -> !replies(0x66, 0x65).isEmpty());

        assertArrayEquals(new byte[]{0, 2}, replies(0x66, 0x65).get(0));
    }

    /** A recording command reaches the camera with the camera's password. */
    @Test
    public void recordReachesTheCameraWithItsPassword() throws Exception {
        camera = GoProCamera.start(1, 0);
        MultProcessPrefrecenSharedUtil.write(RuntimeEnvironment.getApplication(),
                GoProService.PREFERENCE_CAMERA_HOST, camera.host());
        GoProService service = Robolectric.buildService(GoProService.class).create().get();
        RuntimeEnvironment.getApplication().sendBroadcast(wifiConnected());
        ShadowLooper.idleMainLooper();

        new Messenger(service.onBind(new Intent())).send(Message.obtain(null, 513));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("/bacpac/SH?t=WIFIPASS&p=%01"), camera.commands());
    }

    /** The phone has joined the camera's Wi-Fi. */
    private static Intent wifiConnected() {
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private List<byte[]> replies(int model, int event) {
        List<byte[]> replies = new ArrayList<>();
        for (StubWatch.Frame frame : watch.received()) {
            if (frame.model == model && frame.event == event) {
                replies.add(frame.items.get(0));
            }
        }
        return replies;
    }

    /** The app with the user's watch bound and in reach, its link up as WatchLinkTest brings it up. */
    private void startLinkedApp(Application app) throws Exception {
        hosts = LocalHosts.start(app, "1.0");
        watch = new StubWatch("00:11:22:33:44:55", "MOVETIME WIFI WATCH", new byte[]{2, 0, 0, 0});
        CloudRequest.setUserId("u1");
        Tracker.saveTracker(app, "MOVETIME WIFI WATCH", "00:11:22:33:44:55", 1);
        Tracker.setBindAddress("00:11:22:33:44:55", app);
        ServiceController<?> link = null;
        for (Class<? extends Service> type : List.of(DaemonService.class, CoreService.class, BleCmdService.class)) {
            // bindService hands the program's connections the binder of the service built here
            ServiceController<? extends Service> service = Robolectric.buildService(type, new Intent());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), service.get().onBind(new Intent()));
            if (type == CoreService.class) {
                services.add(service.create());
            } else if (type == BleCmdService.class) {
                services.add(link = service.create().startCommand(0, 1));
            }
        }
        IBleCmdService binder = IBleCmdService.Stub.asInterface(link.get().onBind(new Intent()));
        pump(() -> binder.getState() == 0x100000 && binder.isConnected());
    }

    /** Runs the main looper, its clock 100 ms on a step, until the condition holds (at most a minute). */
    private static void pump(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }
}
