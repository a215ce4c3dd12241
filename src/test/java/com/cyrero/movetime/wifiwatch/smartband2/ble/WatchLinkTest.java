package com.cyrero.movetime.wifiwatch.smartband2.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String NAME = "MOVETIME WIFI WATCH";
    private StubWatch watch;

    @After
    public void stopWatch() {
        watch.stop();
    }

    /** The bound watch is in reach: the link connects, checks the version and logs in with the user id. */
    @Test
    public void connectsToTheBoundWatchAndLogsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudRequest.setUserId("u1");
        Tracker.saveTracker(app, NAME, ADDRESS, 1);
        Tracker.setBindAddress(ADDRESS, app);
        watch = new StubWatch(ADDRESS, NAME, new byte[]{2, 0, 0, 0});

        BleCmdService service = Robolectric.buildService(BleCmdService.class, new Intent()).create().startCommand(0, 1).get();
        IBleCmdService link = IBleCmdService.Stub.asInterface(service.onBind(new Intent()));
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
        Intent status = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (BtStateManager.ACTION_BLE_CONNECT_STATUS.equals(sent.getAction())) {
                status = sent;
            }
        }
        assertEquals(12, status.getIntExtra("extra.connect.status", 0));
        assertEquals(14, status.getIntExtra("extra.connect.reason", 0));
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
