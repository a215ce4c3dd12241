package com.cyrero.movetime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;
import com.cyrero.movetime.wifiwatch.ui.fragments.DashboardFragment.Period;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The user opens the app on its main screen with the bound watch in reach, and the watch syncs
 * yesterday's walks (ten minutes after midnight, half an hour at ten, eight hours from noon), the
 * night's deep and light sleep (23:00 to 02:00 to 06:30), two heart readings (09:00, 09:30), and a
 * walk of today that reaches the daily step goal. One a test class: the link's singletons stay
 * with the process that brought it up.
 */
public final class SyncedDay implements AutoCloseable {
    public static final long HOUR = 3600_000L;
    public final long yesterday = Period.DAY.getStartTime(1);
    public final LinkedApp linked;
    public final ActivityController<MoveActivity> controller;
    public final MoveActivity move;

    /** The signed-in user's day (LinkedApp.withBoundWatch). */
    public SyncedDay() throws Exception {
        this(LinkedApp.withBoundWatch());
    }

    /** The day synced on that app, whose watch is bound; waits until the app has merged the history the watch sent. */
    public SyncedDay(LinkedApp linked) throws Exception {
        this.linked = linked;
        long now = System.currentTimeMillis();
        // the profile reply allows the history sync
        linked.watch.reply(0x57, 0x05, new byte[]{0})
                .record(sport(yesterday + 600_000, yesterday + 1200_000, 500, 20_000, 400))
                .record(sport(yesterday + 10 * HOUR, yesterday + 21 * HOUR / 2, 3000, 120_000, 2400))
                .record(sport(yesterday + 12 * HOUR, yesterday + 20 * HOUR, 80000, 4_000_000, 56000))
                .record(sport(Math.max(Period.DAY.getStartTime(0), now - 600_000), now, 12000, 480_000, 9000))
                .record(sleep(yesterday - HOUR, yesterday + 2 * HOUR, 1))
                .record(sleep(yesterday + 2 * HOUR, yesterday + 13 * HOUR / 2, 2))
                .record(heart(yesterday + 9 * HOUR, 72))
                .record(heart(yesterday + 19 * HOUR / 2, 80));
        // the sync runs while a screen of the app is in front
        controller = Robolectric.buildActivity(MoveActivity.class).setup();
        move = controller.get();
        linked.pump(this::synced);
    }

    /** The app has merged the synced records: a sync-complete over their span (a refresh with nothing new says 0 to 0). */
    private boolean synced() {
        // a copy: the app's threads broadcast meanwhile
        for (Intent intent : shadowOf(linked.app).getBroadcastIntents().toArray(new Intent[0])) {
            if (IntentActions.SYNC_DATA_COMPLETE_ACTION.equals(intent.getAction()) && intent.getLongExtra("end", 0) > 0) {
                return true;
            }
        }
        return false;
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

    @Override
    public void close() {
        linked.close();
    }

    /** A time as the watch counts it: seconds after its epoch. */
    private static int watchTime(long millis) {
        return (int) ((millis - DateTimeUtil.getEpochBaseMillis()) / 1000);
    }

    /** A SYNC_SEND_DATA item: [type u16] then the record. */
    private static ByteBuffer item(int type, int size) {
        return ByteBuffer.allocate(2 + size).order(ByteOrder.LITTLE_ENDIAN).putShort((short) type);
    }

    /** A walk: its steps, calories (cal) and distance (m); the watch puts in its index. */
    private static byte[] sport(long startMillis, long endMillis, int steps, int calories, float metres) {
        return item(1, 28).putInt(watchTime(startMillis)).putInt(watchTime(endMillis)).putInt(steps).putInt(calories)
                .putFloat(metres).array();
    }

    private static byte[] sleep(long startMillis, long endMillis, int state) {
        return item(0, 12).putInt(watchTime(startMillis)).putInt(watchTime(endMillis)).put((byte) state).array();
    }

    private static byte[] heart(long millis, int bpm) {
        return item(2, 8).putInt(watchTime(millis)).put((byte) bpm).array();
    }
}
