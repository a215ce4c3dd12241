package com.cyrero.movetime.wifiwatch.smartband2.activity;

import static org.junit.Assert.assertEquals;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import stubserver.watch.StubWatch;

@RunWith(RobolectricTestRunner.class)
public class WatchHistorySyncTest {

    /**
     * With the app open, the linked watch's history lands in the app's tables: sport (with the
     * dashboard), sleep, heart rate and two workouts (work_out rows with their heart rates, one over
     * 127, and a WORKOUT timeline row each); the next sync asks from the app's resume index, so only
     * the records the watch has made since are added.
     */
    @Test
    public void historySyncStoresTheWatchRecordsOnceEach() throws Exception {
        LinkedApp.afternoon();
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            long start = (System.currentTimeMillis() - DateTimeUtil.getEpochBaseMillis()) / 1000 / 60 * 60 - 3 * 3600;
            linked.watch.reply(0x57, 0x05, new byte[]{0})
                    .record(workout(start, 140, start + 900, 150))
                    .record(sleep(start + 3600, start + 5400, 1))
                    .record(heart(start + 7200, 72))
                    .record(sport(start + 7200, start + 7800, 1200, 50));
            linked.openApp();
            linked.pump(() -> linked.query("sport_detail", "count(*)", "steps>0") == 1
                    && linked.query("timeline_table", "count(*)", "state='WORKOUT'") == 1);

            assertEquals(1200, linked.query("dashboard_table", "sum(steps)", null));
            assertEquals(SleepState.DEEP.getCode(), linked.query("sleep_detail", "state", null));
            assertEquals(72, linked.query("health_heart_rate", "value", null));
            assertEquals(150, linked.query("work_out", "max(heart_rate)", null));
            long sleepRows = linked.query("sleep_detail", "count(*)", null);

            linked.watch.record(workout(start + 8400, 90, start + 9000, 95))
                    .record(sport(start + 9000, start + 9600, 800, 30));
            linked.pump(() -> linked.query("timeline_table", "count(*)", "state='WORKOUT'") == 2);
            linked.pump(() -> linked.query("sport_detail", "sum(steps)", null) == 2000);
            assertEquals(2, linked.query("sport_detail", "count(*)", null));
            assertEquals(4, linked.query("work_out", "count(*)", null));
            assertEquals(1, linked.query("health_heart_rate", "count(*)", null));
            assertEquals(sleepRows, linked.query("sleep_detail", "count(*)", null));
        }
    }

    /** A SYNC_SEND_DATA item: [type u16] then the record; times in seconds after the watch's epoch. */
    private static ByteBuffer item(int type, int size) {
        return ByteBuffer.allocate(2 + size).order(ByteOrder.LITTLE_ENDIAN).putShort((short) type);
    }

    private static byte[] sport(long start, long end, int steps, int kcal) {
        return item(1, 28).putInt((int) start).putInt((int) end).putInt(steps).putInt(kcal).array();
    }

    private static byte[] sleep(long start, long end, int state) {
        return item(0, 12).putInt((int) start).putInt((int) end).put((byte) state).array();
    }

    private static byte[] heart(long time, int bpm) {
        return item(2, 8).putInt((int) time).put((byte) bpm).array();
    }

    /** Workout heart rates (version 0): the beginning (state 1) and the end (state 6), each [time u32][bpm][level][state][version]. */
    private static byte[] workout(long begin, int beginBpm, long end, int endBpm) {
        return item(5, 16).putInt((int) begin).put((byte) beginBpm).put((byte) 0).put((byte) 1).put((byte) 0)
                .putInt((int) end).put((byte) endBpm).put((byte) 0).put((byte) 6).put((byte) 0).array();
    }
}
