package com.cyrero.movetime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.DaemonService;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.watch.StubWatch;

/**
 * The user's bound watch (the stand-in) in reach, with the link and the services that take its
 * records up as WatchLinkTest brings them up; the watch sends its history when the app asks for
 * it. A test class using it runs in the watch's own sandbox
 * ({@code @Config(instrumentedPackages = "stubserver.watch")}), and a screen of the app is in
 * front, since the sync runs only then.
 */
public final class SyncedWatch implements AutoCloseable {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "MOVETIME WIFI WATCH";

    public final StubWatch watch;
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** The watch, whose profile reply allows the history sync; add its records before {@link #connect}. */
    public SyncedWatch() {
        watch = new StubWatch(ADDRESS, NAME, new byte[]{2, 0, 0, 0}).reply(0x57, 0x05, new byte[]{0});
    }

    /** Binds the watch, brings the link up and waits until the app has stored the history the watch sent. */
    public SyncedWatch connect(Application app) throws Exception {
        Tracker.saveTracker(app, NAME, ADDRESS, 1);
        Tracker.setBindAddress(ADDRESS, app);
        bindable(app, DaemonService.class);
        services.add(bindable(app, CoreService.class).create());
        // The watch comes into reach once CoreService's task thread has created the app's tasks
        // (a task created while the link's connect destroys the others would be half made).
        Thread.sleep(1000);
        services.add(bindable(app, BleCmdService.class).create().startCommand(0, 1));
        pump(() -> synced(app));
        return this;
    }

    private static boolean synced(Application app) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (IntentActions.SYNC_DATA_COMPLETE_ACTION.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** A service whose binder is what bindService hands the program's connections. */
    private static <T extends Service> ServiceController<T> bindable(Application app, Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type, new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.get().onBind(new Intent()));
        return service;
    }

    @Override
    public void close() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        watch.stop();
    }

    /** A time as the watch counts it: seconds after its epoch. */
    public static int watchTime(long millis) {
        return (int) ((millis - DateTimeUtil.getEpochBaseMillis()) / 1000);
    }

    /** A SYNC_SEND_DATA item: [type u16] then the record. */
    private static ByteBuffer item(int type, int size) {
        return ByteBuffer.allocate(2 + size).order(ByteOrder.LITTLE_ENDIAN).putShort((short) type);
    }

    /** A walk: its steps, calories (cal) and distance (m); index counts the watch's records. */
    public static byte[] sport(long startMillis, long endMillis, int steps, int calories, float metres, int index) {
        return item(1, 28).putInt(watchTime(startMillis)).putInt(watchTime(endMillis)).putInt(steps).putInt(calories)
                .putFloat(metres).putShort(28, (short) index).array();
    }

    public static byte[] sleep(long startMillis, long endMillis, int state) {
        return item(0, 12).putInt(watchTime(startMillis)).putInt(watchTime(endMillis)).put((byte) state).array();
    }

    public static byte[] heart(long millis, int bpm) {
        return item(2, 8).putInt(watchTime(millis)).put((byte) bpm).array();
    }

    /** Runs the main looper and moves the clock on in 100 ms steps until the condition holds (at most 2 minutes). */
    public static void pump(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }
}
