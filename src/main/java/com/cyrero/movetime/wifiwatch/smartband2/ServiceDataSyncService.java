/*
 * Background service that serves login, logout and "sync data to device" requests, one intent at a
 * time, on the IntentService worker thread. Login and logout only touch account state; the sync
 * path reads dashboard records through DashboardDataOperations and packs them into two binary
 * command payloads for the band. The sport payload covers today: 24 hourly walk/run summaries,
 * separate whole-day walk and run summaries, and a daily record. The sleep payload covers a
 * 24-hour window from noon to noon: light and deep totals followed by per-hour light and deep
 * durations. Records are de-duplicated with equals() before summing, and all multi-byte values are
 * big-endian.
 */
package com.cyrero.movetime.wifiwatch.smartband2;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.DataListener;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.CloudDashboardData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.DashboardDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.net.ApiClient;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ServiceDataSyncService extends IntentService {
    private final static String TAG = "ServiceDataSyncService";
    /**
     * Seconds in 12 hours; used both to find today's noon and to move to the second half of the
     * sleep window.
     */
    private final long halfDayInterval = 43200;
    private final long oneHourInterval = 60 * 60;
    /**
     * Created once per service instance and attached to the band commands just before each sync.
     */
    private DataListener sportListener;
    private DataListener sleepListener;

    public ServiceDataSyncService() {
        super(TAG);
        sportListener = new SportDataListener();
        sleepListener = new SleepDataListener();
    }

    public static void startLogin(Context context) {
        Logger.debug(TAG, "startActionLogin --->");
        Intent intent = new Intent(context, ServiceDataSyncService.class);
        intent.setAction(ACTION_LOGIN);
        context.startService(intent);
    }

    public static void startLogout(Context context) {
        Intent intent = new Intent(context, ServiceDataSyncService.class);
        intent.setAction(ACTION_LOGOUT);
        context.startService(intent);
    }

    private static final String ACTION_LOGIN = "com.cyrero.movetime.wifiwatch.action.LOGIN";
    private static final String ACTION_LOGOUT = "com.cyrero.movetime.wifiwatch.action.LOGOUT";
    private static final String ACTION_SYNC_DATA_TO_DEVICE = "com.cyrero.movetime.wifiwatch.action.SYNC_DATA_TO_DEVICE";

    @Override
    protected void attachBaseContext(Context base) {
        // The service runs on the context returned by LocaleUtil, so resources it resolves use
        // that locale.
        super.attachBaseContext(LocaleUtil.wrapContextLocale(base));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a matching action, or null intents, are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            Logger.debug(TAG, "startActionLogin action :" + action);
            if (ACTION_LOGIN.equals(action)) {
                handleActionLogin();
            } else if (ACTION_LOGOUT.equals(action)) {
                handleActionLogout();
            } else if (ACTION_SYNC_DATA_TO_DEVICE.equals(action)) {
                syncDataToDevice();
            }
        }
    }

    private void syncDataToDevice() {
        // Callbacks are registered before sending, ahead of any reply the band may give.
        BandCommand.REQUEST_SPORT_DATA.registerCallback(sportListener);
        BandCommand.REQUEST_SYNC_SLEEP_DATA.registerCallback(sleepListener);
        syncSportData();
        syncSleepData();
    }

    private void syncSleepData() {
        // 104 bytes: 8 for the light and deep totals, then 96 for the two 48-byte hourly tables.
        ByteBuffer sport = ByteBuffer.allocate(12 * 4 * 2 + 4 * 2);
        long endTime = 0, startTime = 0;
        // Seconds are compared with today's start plus 12 hours. Example: at 09:00 the window is
        // yesterday 12:00 to today 12:00; at 15:00 it is today 12:00 to tomorrow 12:00.
        if ((System.currentTimeMillis() / 1000) > ((DateTimeUtil.getTodayStartMillis() / 1000) + halfDayInterval)) {
            startTime = startOfHour(12);
            endTime = startOfNextDayHour(12);
        } else {
            startTime = startOfPreviousDayHour(12);
            endTime = startOfHour(12);
        }
        // Totals must come first; the band payload is positional, with no field markers.
        sport.put(buildSleepTotals(startTime, endTime));
        sport.put(buildSleepPayload(startTime, endTime));
        CommandManager.getInstance().sendCommandNoCallback(BandCommand.REQUEST_SYNC_SLEEP_DATA, sport.array());
    }

    private byte[] buildSleepPayload(long nightStart, long nightEnd) {
        ByteBuffer payload = ByteBuffer.allocate(12 * 4 * 2);
        payload.put(buildSleepCountsForType(SleepState.LIGHT.name(), nightStart, nightEnd));
        payload.put(buildSleepCountsForType(SleepState.DEEP.name(), nightStart, nightEnd));
        return payload.array();
    }

    /**
     * Builds 24 big-endian shorts for one sleep type: the first 12 cover the hours from startTime
     * (noon to midnight), the next 12 start 12 hours later (midnight to noon). Each slot is the
     * sum of durations of the distinct records in that hour, or 0 when there are none.
     */
    private byte[] buildSleepCountsForType(String type, long startTime, long endTime) {
        ByteBuffer typeBuffer = ByteBuffer.allocate(12 * 2 * 2);
        List<CloudDashboardData> dbDataPart = null;
        List<CloudDashboardData> dbDataHandle = new ArrayList<>();
        int sumOfDurations = 0;
        for (int i = 0; i < 12; i++) {
            dbDataPart = DashboardDataOperations.selectDashboardDataByAction(getContentResolver(), startTime + i * 3600, startTime + (i + 1) * 3600, type);
            if (dbDataPart.size() == 0) {
                typeBuffer.putShort((short) 0);
            } else {
                dbDataHandle.clear();
                for (CloudDashboardData dd : dbDataPart) {
                    // contains() uses equals(), so a record returned twice for the same hour is
                    // counted once.
                    if (dbDataHandle.contains(dd)) {
                        continue;
                    }
                    dbDataHandle.add(dd);
                }
                sumOfDurations = 0;
                for (CloudDashboardData data : dbDataHandle) {
                    sumOfDurations += data.getDurations();
                }
                // The cast keeps only the low 16 bits; a sum above 32767 wraps to a negative
                // short.
                typeBuffer.putShort((short) sumOfDurations);
            }
        }
        for (int i = 0; i < 12; i++) {
            // Same as the loop above, but offset by halfDayInterval to cover the second 12 hours.
            dbDataPart = DashboardDataOperations.selectDashboardDataByAction(getContentResolver(), startTime + halfDayInterval + i * 3600, startTime + halfDayInterval + (i + 1) * 3600, type);
            if (dbDataPart.size() == 0) {
                typeBuffer.putShort((short) 0);
            } else {
                dbDataHandle.clear();
                for (CloudDashboardData dd : dbDataPart) {
                    if (dbDataHandle.contains(dd)) {
                        continue;
                    }
                    dbDataHandle.add(dd);
                }
                sumOfDurations = 0;
                for (CloudDashboardData data : dbDataHandle) {
                    sumOfDurations += data.getDurations();
                }
                typeBuffer.putShort((short) sumOfDurations);
            }
        }
        return typeBuffer.array();
    }

    private byte[] buildSleepTotals(long startTime, long endTime) {
        ByteBuffer totals = ByteBuffer.allocate(8);
        totals.put(sleepTotalForType(SleepState.LIGHT.name(), startTime, endTime));
        totals.put(sleepTotalForType(SleepState.DEEP.name(), startTime, endTime));
        return totals.array();
    }

    /**
     * Sums durations of the distinct records of one type across the whole window and returns them
     * as a 4-byte big-endian int.
     */
    private byte[] sleepTotalForType(String type, long startTime, long endTime) {
        List<CloudDashboardData> dbData = DashboardDataOperations.selectDashboardDataByAction(getContentResolver(), startTime, endTime, type);
        List<CloudDashboardData> dbDataHandle = new ArrayList<>();
        for (CloudDashboardData dd : dbData) {
            if (dbDataHandle.contains(dd)) {
                continue;
            }
            dbDataHandle.add(dd);
        }
        int sumOfDurations = 0;
        ByteBuffer totals = ByteBuffer.allocate(4);
        for (CloudDashboardData data : dbDataHandle) {
            sumOfDurations += data.getDurations();
        }
        totals.putInt(sumOfDurations);
        return totals.array();
    }

    private void syncSportData() {
        // 326 bytes: 24 hourly records of 12 bytes, two 12-byte walk and run summaries, then the
        // 14-byte daily record.
        ByteBuffer sport = ByteBuffer.allocate(24 * 12 + 12 * 2 + 14);
        sport.put(buildHourlySportPayload());
        sport.put(buildWalkRunPayload());
        sport.put(buildDailySportPayload());
        CommandManager.getInstance().sendCommandNoCallback(BandCommand.REQUEST_SPORT_DATA, sport.array());
    }

    private byte[] buildHourlySportPayload() {
        ByteBuffer hourly = ByteBuffer.allocate(24 * 12);
        List<CloudDashboardData> dbData = null;
        List<CloudDashboardData> dbDataHandle = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            // startOfHour(24) rolls over to midnight of the next day because Calendar is lenient
            // by default, so hour 23 ends at that midnight.
            dbData = DashboardDataOperations.selectDashboardData(getContentResolver(), startOfHour(hour), startOfHour(hour + 1));
            dbDataHandle.clear();
            for (CloudDashboardData dd : dbData) {
                // Only walk and run records count toward sport; other action types are skipped.
                if (dd.getActionType().equals(ActivityType.WALK.name()) || dd.getActionType().equals(ActivityType.RUN.name())) {
                    if (dbDataHandle.contains(dd)) {
                        continue;
                    }
                    dbDataHandle.add(dd);
                }
            }
            // Hours without records still get a 12-byte entry of zeros, keeping every hour at a
            // fixed offset.
            hourly.put(encodeSportSummary(dbDataHandle));
        }
        return hourly.array();
    }

    private byte[] buildWalkRunPayload() {
        ByteBuffer walkRun = ByteBuffer.allocate(12 * 2);
        // Walk and run are queried separately for the whole day; the walk summary fills the first
        // 12 bytes and the run summary the next 12.
        List<CloudDashboardData> dbData = DashboardDataOperations.selectDashboardDataByAction(getContentResolver(), startOfHour(0), startOfHour(24), ActivityType.WALK.name());
        List<CloudDashboardData> dbDataHandle = new ArrayList<>();
        for (CloudDashboardData dd : dbData) {
            if (dbDataHandle.contains(dd)) {
                continue;
            }
            dbDataHandle.add(dd);
        }
        walkRun.put(encodeSportSummary(dbDataHandle));
        dbData = DashboardDataOperations.selectDashboardDataByAction(getContentResolver(), startOfHour(0), startOfHour(24), ActivityType.RUN.name());
        dbDataHandle.clear();
        for (CloudDashboardData dd : dbData) {
            if (dbDataHandle.contains(dd)) {
                continue;
            }
            dbDataHandle.add(dd);
        }
        walkRun.put(encodeSportSummary(dbDataHandle));
        return walkRun.array();
    }

    /**
     * 14-byte daily record: a 12-byte walk/run summary, then one byte at offset 12 and a zero byte
     * at offset 13.
     */
    private byte[] buildDailySportPayload() {
        ByteBuffer daily = ByteBuffer.allocate(14);
        List<CloudDashboardData> dbData = null;
        List<CloudDashboardData> dbDataHandle = new ArrayList<>();
        dbData = DashboardDataOperations.selectDashboardData(getContentResolver(), startOfHour(0), startOfHour(24));
        dbDataHandle.clear();
        for (CloudDashboardData dd : dbData) {
            if (dd.getActionType().equals(ActivityType.WALK.name()) || dd.getActionType().equals(ActivityType.RUN.name())) {
                if (dbDataHandle.contains(dd)) {
                    continue;
                }
                dbDataHandle.add(dd);
            }
        }
        daily.put(encodeSportSummary(dbDataHandle));
        int numberOfTypes = ActivityType.values().length;
        ActivityType[] typeValues = ActivityType.values();
        if (dbDataHandle.size() > 0) {
            for (int i = 0; i < numberOfTypes; i++) {
                // Byte 12 becomes the ordinal of the last kept record's action type within
                // ActivityType.values(). Only walk and run records are kept, so a match is found
                // whenever the list is non-empty.
                if (dbDataHandle.get(dbDataHandle.size() - 1).getActionType().equals(typeValues[i].name())) {
                    daily.put(12, (byte) i);
                }
            }
        } else {
            // With no walk or run records, byte 12 is 0.
            daily.put(12, (byte) 0);
        }
        daily.put(13, (byte) 0);
        return daily.array();
    }

    /**
     * Sums steps, calories, distance and duration over the given records and writes each as 3
     * big-endian bytes, in that order; an empty list yields 12 zero bytes.
     */
    private byte[] encodeSportSummary(List<CloudDashboardData> dbData) {
        int steps = 0;
        int calories = 0;
        float distance = 0;
        int duration = 0;
        ByteBuffer hourly = ByteBuffer.allocate(12);
        for (CloudDashboardData data : dbData) {
            steps += data.getSteps();
            calories += data.getCalories();
            distance += data.getDistance();
            duration += data.getDurations();
        }
        hourly.put(toThreeBytes(steps));
        hourly.put(toThreeBytes(calories));
        // Distance is summed as a float and rounded to the nearest whole unit only here, after
        // summing.
        hourly.put(toThreeBytesRounded(distance));
        hourly.put(toThreeBytes(duration));
        return hourly.array();
    }

    /**
     * Handle action Login in the background thread.
     */
    private void handleActionLogin() {
        Logger.debug(TAG, "startActionLogin action handleActionLogin");
        CloudRequest.loadUserId(WifiWatchApp.getApplication(), true);
    }

    private void handleActionLogout() {
        // Logout only blanks the stored access token in both the account model and ApiClient; no
        // server call is made.
        AccountModel.getInstance().getAccount().setAccess_token("");
        ApiClient.setToken("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
    }

    /**
     * Returns today's date at the given hour with minutes, seconds and milliseconds zeroed, in
     * seconds since the epoch, using the default time zone.
     */
    private long startOfHour(int hourOfDay) {
        Calendar startOfHour = Calendar.getInstance();
        startOfHour.set(Calendar.HOUR_OF_DAY, hourOfDay);
        startOfHour.set(Calendar.MILLISECOND, 0);
        startOfHour.set(Calendar.MINUTE, 0);
        startOfHour.set(Calendar.SECOND, 0);
        return startOfHour.getTimeInMillis() / 1000;
    }

    private long startOfPreviousDayHour(int hourOfDay) {
        Calendar startOfHour = Calendar.getInstance();
        // The day is moved before the hour is set, so the result is yesterday at the given hour.
        startOfHour.add(Calendar.DAY_OF_MONTH, -1);
        startOfHour.set(Calendar.HOUR_OF_DAY, hourOfDay);
        startOfHour.set(Calendar.MILLISECOND, 0);
        startOfHour.set(Calendar.MINUTE, 0);
        startOfHour.set(Calendar.SECOND, 0);
        return startOfHour.getTimeInMillis() / 1000;
    }

    private long startOfNextDayHour(int hourOfDay) {
        Calendar startOfHour = Calendar.getInstance();
        startOfHour.add(Calendar.DAY_OF_MONTH, 1);
        startOfHour.set(Calendar.HOUR_OF_DAY, hourOfDay);
        startOfHour.set(Calendar.MILLISECOND, 0);
        startOfHour.set(Calendar.MINUTE, 0);
        startOfHour.set(Calendar.SECOND, 0);
        return startOfHour.getTimeInMillis() / 1000;
    }

    /**
     * Keeps the low 24 bits, most significant byte first. Example: 70000 is 0x011170, giving bytes
     * 0x01, 0x11, 0x70; larger values lose their high bits.
     */
    private byte[] toThreeBytes(int value) {
        byte[] bytes = new byte[3];
        bytes[2] = (byte) ((value >> 0) & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[0] = (byte) ((value >> 16) & 0xFF);
        return bytes;
    }

    private byte[] toThreeBytesRounded(float value) {
        return toThreeBytes(Math.round(value));
    }

    static class SportDataListener implements DataListener {

        @Override
        public boolean onReceive(long address, int dataType, byte[] array) {
            // Logs the band's reply bytes as a string and returns true.
            Logger.error(TAG, "sendSprotData" + dataType + new String(array).toString());
            return true;
        }
    }

    static class SleepDataListener implements DataListener {

        @Override
        public boolean onReceive(long address, int dataType, byte[] array) {
            Logger.error(TAG, "sendSleepData" + dataType + new String(array).toString());
            return true;
        }
    }
}
