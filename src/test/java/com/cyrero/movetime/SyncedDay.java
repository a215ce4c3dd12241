package com.cyrero.movetime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.WearableProvider;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;
import com.cyrero.movetime.wifiwatch.ui.fragments.DashboardFragment.Period;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * A new user, not signed in, opens the app on its main screen with the servers on this machine;
 * the watch then syncs yesterday's walks (ten minutes after midnight, half an hour at ten, eight
 * hours from noon), the night's deep and light sleep (23:00 to 02:00 to 06:30), two heart readings
 * (09:00, 09:30), and a walk of today that reaches the daily step goal. One a test class: the
 * link's singletons stay with the process that brought it up.
 */
public final class SyncedDay implements AutoCloseable {
    public static final long HOUR = 3600_000L;
    public final Application app = RuntimeEnvironment.getApplication();
    public final long yesterday = Period.DAY.getStartTime(1);
    public final LocalHosts hosts;
    public final ActivityController<MoveActivity> controller;
    public final MoveActivity move;
    public final SyncedWatch watch = new SyncedWatch();

    public SyncedDay() throws Exception {
        hosts = LocalHosts.start(app, "1.0");
        controller = Robolectric.buildActivity(MoveActivity.class).setup();
        move = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        long now = System.currentTimeMillis();
        watch.watch.record(SyncedWatch.sport(yesterday + 600_000, yesterday + 1200_000, 500, 20_000, 400, 1))
                .record(SyncedWatch.sport(yesterday + 10 * HOUR, yesterday + 21 * HOUR / 2, 3000, 120_000, 2400, 2))
                .record(SyncedWatch.sport(yesterday + 12 * HOUR, yesterday + 20 * HOUR, 80000, 4_000_000, 56000, 3))
                .record(SyncedWatch.sport(Math.max(Period.DAY.getStartTime(0), now - 600_000), now, 12000, 480_000, 9000, 4))
                .record(SyncedWatch.sleep(yesterday - HOUR, yesterday + 2 * HOUR, 1))
                .record(SyncedWatch.sleep(yesterday + 2 * HOUR, yesterday + 13 * HOUR / 2, 2))
                .record(SyncedWatch.heart(yesterday + 9 * HOUR, 72))
                .record(SyncedWatch.heart(yesterday + 19 * HOUR / 2, 80));
        watch.connect(app);
    }

    /** Taps a tab of the main screen, then yesterday on the period strip (child 8 is today). */
    public void showYesterday(int tab) {
        ((ViewGroup) move.findViewById(R.id.summery_layout)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) move.findViewById(R.id.time_line_scroll_layout)).getChildAt(7).performClick();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The rows of a table of the app's provider that match the selection. */
    public int count(String table, String selection, String... args) {
        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://" + WearableProvider.AUTHORITY + "/" + table), null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    @Override
    public void close() {
        watch.close();
        hosts.close();
    }
}
