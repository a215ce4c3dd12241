package com.cyrero.movetime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.common.TaskManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.DaemonService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.watch.StubWatch;

/**
 * The started app with the stand-in watch bound to the user and in reach, and the servers of
 * LocalHosts in its host settings. The services the app
 * starts run as the system runs them: the start requests it made for the given kinds are delivered
 * (the service created once, bindable), CoreService's first, whose start brings up the link to the
 * watch.
 */
public final class LinkedWatch implements AutoCloseable {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "MOVETIME WIFI WATCH";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StubWatch watch;
    public final LocalHosts hosts;
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Set<Class<?>> created = new HashSet<>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Binds the watch (a stand-in set up by the caller) to user u1 and runs the app's services until it is linked. */
    public LinkedWatch(StubWatch watch) throws Exception {
        this.watch = watch;
        hosts = LocalHosts.start(app, "1.0");
        CloudRequest.setUserId("u1");
        SyncPreferences.getInstance(app).setUserId("u1");
        Tracker.saveTracker(app, NAME, ADDRESS, 1);
        Tracker.setBindAddress(ADDRESS, app);
        // BtStateManager bound the link at start: its binder is there before the main looper runs.
        for (Class<? extends Service> type : Arrays.asList(DaemonService.class, CoreService.class, BleCmdService.class)) {
            bindable(type);
        }
        // CoreService creates its tasks on its task thread; the link's first status reaches them after.
        pump(() -> TaskManager.getInstance().mediaTask.isCreated(), CoreService.class);
        pump(() -> BtStateManager.getInstance().getBleState() == 12, CoreService.class, BleCmdService.class);
    }

    /** A screen opened by a tap on a view of another, as the user opens it. */
    public <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        View view = from.findViewById(viewId);
        view.performClick();
        Intent opened = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, opened).setup().get();
    }

    /**
     * Runs the main looper and delivers the app's start requests of those service kinds, in 100 ms
     * steps, until the condition holds (at most two minutes).
     */
    @SafeVarargs
    public final void pump(Callable<Boolean> done, Class<? extends Service>... kinds) throws Exception {
        List<Class<? extends Service>> run = Arrays.asList(kinds);
        for (int i = 0; i < 1200 && !done.call(); i++) {
            for (Intent intent : copy(shadowOf(app).getAllStartedServices())) {
                ComponentName component = intent.getComponent();
                if (component == null || delivered.contains(intent)) continue;
                Class<?> type = Class.forName(component.getClassName());
                if (!run.contains(type)) continue;
                delivered.add(intent);
                ServiceController<?> service = services.get(type);
                if (service == null) {
                    service = bindable(type.asSubclass(Service.class));
                }
                if (created.add(type)) {
                    service.create();
                }
                service.withIntent(intent).startCommand(0, delivered.size());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    /** The broadcasts the app sent so far. */
    public List<Intent> broadcasts() {
        return copy(shadowOf(app).getBroadcastIntents());
    }

    /** A copy of a list of Robolectric's that the app's threads add to meanwhile (no entry missing its item). */
    private static List<Intent> copy(List<Intent> list) {
        List<Intent> copy = new ArrayList<>(list);
        copy.removeIf(Objects::isNull);
        return copy;
    }

    /** A service whose binder is what bindService hands the app's connections. */
    private <T extends Service> ServiceController<T> bindable(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type, new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.get().onBind(new Intent()));
        services.put(type, service);
        return service;
    }

    @Override
    public void close() {
        for (Class<?> type : created) {
            services.get(type).destroy();
        }
        watch.stop();
        hosts.close();
    }
}
