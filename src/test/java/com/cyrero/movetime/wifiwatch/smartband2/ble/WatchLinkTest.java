package com.cyrero.movetime.wifiwatch.smartband2.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.WearableProvider;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.watch.StubWatch;

/**
 * The link's singletons (BleCmdManager, TaskManager, BtStateManager, ActivityTracker) live as long as
 * the process: a sandbox of its own (another instrumentation set) gives these tests a fresh one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class WatchLinkTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String NAME = "MOVETIME WIFI WATCH";
    private StubWatch watch;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void stopWatch() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        watch.stop();
    }

    /** The user's watch is bound and in reach; the link service starts as CoreService starts it. */
    private IBleCmdService startLink(Application app) {
        CloudRequest.setUserId("u1");
        Tracker.saveTracker(app, NAME, ADDRESS, 1);
        Tracker.setBindAddress(ADDRESS, app);
        ServiceController<BleCmdService> link = bindable(app, BleCmdService.class);
        services.add(link.create().startCommand(0, 1));
        return IBleCmdService.Stub.asInterface(link.get().onBind(new Intent()));
    }

    /** A service whose binder is what bindService hands the program's connections (BtStateManager binds the link). */
    private <T extends Service> ServiceController<T> bindable(Application app, Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type, new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.get().onBind(new Intent()));
        return service;
    }

    /** The bound watch is in reach: the link connects, checks the version and logs in with the user id. */
    @Test
    public void connectsToTheBoundWatchAndLogsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        watch = new StubWatch(ADDRESS, NAME, new byte[]{2, 0, 0, 0});
        IBleCmdService link = startLink(app);
        pump(() -> link.getState() == 0x100000 && link.isConnected());

        StubWatch.Frame login = null;
        for (StubWatch.Frame frame : watch.received()) {
            if (frame.model == 0x56 && frame.event == 0x02) {
                login = frame;
            }
        }
        byte[] user = Arrays.copyOf("u1".getBytes(), 33);
        user[32] = 1;
        assertArrayEquals(user, login.items.get(0));
        assertEquals(0x40, watch.received().get(0).model);
        Intent status = sent(app, BtStateManager.ACTION_BLE_CONNECT_STATUS);
        assertEquals(12, status.getIntExtra("extra.connect.status", 0));
        assertEquals(14, status.getIntExtra("extra.connect.reason", 0));
    }

    /**
     * After login the settings go out; the watch's profile reply allows the history sync, and the
     * sport, sleep and heart-rate records it sends land in the app's tables.
     */
    @Test
    public void historySyncStoresTheWatchRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(WearableProvider.class, WearableProvider.AUTHORITY);
        // A screen of the app is in front: the sync runs only then.
        ActivityTracker.getInstance().onActivityResumed(Robolectric.buildActivity(Activity.class).get());
        long start = (System.currentTimeMillis() - DateTimeUtil.getEpochBaseMillis()) / 1000 / 60 * 60 - 3 * 3600;
        watch = new StubWatch(ADDRESS, NAME, new byte[]{2, 0, 0, 0})
                .reply(0x57, 0x05, new byte[]{0})
                .record(sport(start, start + 600, 1200, 50, 27))
                .record(sleep(start + 3600, start + 5400, 1))
                .record(heart(start + 7200, 72));
        bindable(app, DaemonService.class);
        services.add(bindable(app, CoreService.class).create());
        startLink(app);
        ContentResolver resolver = app.getContentResolver();
        pump(() -> sent(app, IntentActions.SYNC_DATA_COMPLETE_ACTION) != null);

        assertEquals(1200, column(resolver, "sport_detail", "steps", "steps>0"));
        assertEquals(1200, column(resolver, "dashboard_table", "sum(steps)", null));
        assertEquals(SleepState.DEEP.getCode(), column(resolver, "sleep_detail", "state", null));
        assertEquals(72, column(resolver, "health_heart_rate", "value", null));
        // The profile went out as SettingTask builds it: 1,0,0,0, height 170 cm, weight 70 kg (the defaults).
        ByteBuffer profile = null;
        for (StubWatch.Frame frame : watch.received()) {
            if (frame.model == 0x57 && frame.event == 0x05) {
                profile = ByteBuffer.wrap(frame.items.get(0)).order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        assertEquals(1, profile.getInt(0));
        assertEquals(170, profile.getInt(4));
        assertEquals(70, profile.getInt(8));
    }

    /** A SYNC_SEND_DATA item: [type u16] then the record; times in seconds after the watch's epoch. */
    private static ByteBuffer item(int type, int size) {
        return ByteBuffer.allocate(2 + size).order(ByteOrder.LITTLE_ENDIAN).putShort((short) type);
    }

    private static byte[] sport(long start, long end, int steps, int kcal, int index) {
        return item(1, 28).putInt((int) start).putInt((int) end).putInt(steps).putInt(kcal).putShort(28, (short) index).array();
    }

    private static byte[] sleep(long start, long end, int state) {
        return item(0, 12).putInt((int) start).putInt((int) end).put((byte) state).array();
    }

    private static byte[] heart(long time, int bpm) {
        return item(2, 8).putInt((int) time).put((byte) bpm).array();
    }

    /** The last broadcast of this action. */
    private static Intent sent(Application app, String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static long column(ContentResolver resolver, String table, String column, String where) {
        try (Cursor cursor = resolver.query(Uri.parse("content://" + WearableProvider.AUTHORITY + "/" + table),
                new String[]{column}, where, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    /** Runs the main looper and moves the clock on in 100 ms steps until the condition holds (at most 2 minutes). */
    static void pump(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }
}
