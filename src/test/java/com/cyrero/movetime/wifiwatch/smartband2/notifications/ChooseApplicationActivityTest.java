package com.cyrero.movetime.wifiwatch.smartband2.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.DaemonService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.IBleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class ChooseApplicationActivityTest {
    private final List<ServiceController<?>> services = new ArrayList<>();
    private LocalHosts hosts;
    private StubWatch watch;

    @After
    public void stop() {
        services.forEach(ServiceController::destroy);
        watch.stop();
        hosts.close();
    }

    /**
     * Nothing picked yet, every app of the picker shows ticked; unticking the e-mail app leaves the
     * two messengers on, and the watch gets the types' states: e-mail (6) off, 9 and 19 on.
     */
    @Test
    public void untickingOneAppLeavesTheOthersOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[]{"com.tct.email", "com.tencent.mm", "com.tencent.mobileqq"}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, NotificationsListener.class), true);
        startLinkedApp(app);
        WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
        hub.findViewById(R.id.watch_apps_layout).performClick();
        chooseApplicationActivity picker = Robolectric.buildActivity(chooseApplicationActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.lv0);
        pump(() -> list.getChildCount() == 3);
        int statesBefore = replies(0x51, 0x83).size();

        // sorted by type: e-mail (6) first
        list.performItemClick(list.getChildAt(0), 0, 0);
        pump(() -> replies(0x51, 0x83).size() > statesBefore);

        Set<String> picked = WatchSettings.getInstance(app).getNotificationApplicationIds();
        assertEquals(Set.of("@name_com.tencent.mm@number_com.tencent.mm",
                "@name_com.tencent.mobileqq@number_com.tencent.mobileqq"), picked);
        byte[] states = replies(0x51, 0x83).get(replies(0x51, 0x83).size() - 1);
        Map<Integer, Integer> byType = new TreeMap<>();
        for (int i = 0; i < states[0]; i++) {
            byType.put((int) states[1 + 2 * i], (int) states[2 + 2 * i]);
        }
        assertEquals(Map.of(6, 0, 9, 1, 19, 1), byType);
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
