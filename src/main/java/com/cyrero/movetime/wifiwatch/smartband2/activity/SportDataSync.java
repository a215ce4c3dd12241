/*
 * Runs the phone side of band data sync. run() asks the band for history starting from a stored
 * sport index. Each SYNC_SEND_DATA packet is routed by its two-byte type to a parser that writes
 * sleep, sport, heart-rate or workout rows and widens begin/end windows under dataLock; the packet
 * is then acknowledged and the 30-second timeout restarts. An end reply, an error report or a
 * timeout leads SyncHandler, on a background thread, to merge those windows into summary, timeline
 * and workout data, broadcast the range and zero the windows. Broadcasts switch real-time mode,
 * start memory-dump and file-system captures pulled chunk by chunk, and gate sync: onCreate must
 * run first, and run() stays idle after each connect until an allow-sync broadcast arrives.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudSyncDataUtil;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.DashboardDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.CloudSleepDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.CloudSleepDuration;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.SleepDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.CloudSportDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.SportDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.CloudTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.TimelineDataOperation;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.CloudWorkoutData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.WorkoutDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.cyrero.smartings.util.ByteUtil;
import com.cyrero.smartings.util.ConstantsCommon;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class SportDataSync extends BaseSportTask {
    private static final String logTag = SportDataSync.class.getSimpleName() + "/sportDataSync";
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructs this task. Its message 1 is posted by the BLE status branch of ActionReceiver and
     * marks the newest workout timeline row dirty.
     */
    Handler sensorHandler;
    /**
     * Start time of the sport row read when choosing a begin index, in run() and in the type-1
     * acknowledgement of SyncSendCallback.
     */
    private long lastSportStart;
    /**
     * Set in onCreate to a SyncHandler on syncThread's Looper, which serialises sync messages 1 to
     * 4; see SyncHandler for what each message does.
     */
    private Handler syncHandler;
    /**
     * Last totals broadcast by SportSumCallback, kept so that identical reports are not broadcast
     * again. onDisconnect zeroes all four, so the first report after a reconnect is broadcast
     * unless it is all zeros.
     */
    private int stepsSum;
    private int caloriesSum;
    private int distanceSum;
    private int durationSum;

    /**
     * Constant sleep-state codes, 1 for asleep and 0 for awake, the same values lastSleepState
     * takes in analyseSleepItem.
     */
    private final byte stateAsleep;
    private final byte stateAwake;

    private BandProtocol.DataListener setSyncCallback;

    /**
     * Listeners kept in fields and registered with their band commands in onCreate; the other
     * listeners are created inline at registration.
     */
    private BandProtocol.DataListener realtimeSportCallback;
    private BandProtocol.DataListener sportSumCallback;
    private BandProtocol.DataListener debugTransmitCallback;
    private BandProtocol.DataListener sensorDebugCallback;

    /**
     * Guarded by timerLock; non-null only between startSensorTimer and the next stopSensorTimer.
     */
    private Timer sensorTimer;
    private TimerTask sensorTimerTask;

    private HandlerThread syncThread;
    /**
     * timerLock guards the sensor timer pair. dataLock guards the sync timestamp windows and the
     * database writes the parsers make, and SyncHandler holds it while merging, so merging and
     * parsing do not interleave.
     */
    private Object timerLock;
    private Object dataLock;

    /**
     * Paths of the open debug, memory-dump and file-system capture files. While a dump or
     * file-system path is null, its data chunks are ignored; a null debug path makes the next
     * debug chunk open a new file.
     */
    private String debugFileName;
    private String memoryDumpFileName;
    private String bandFsFileName;

    /**
     * Total bytes the band announced for the dump and the bytes written so far. Their ratio gives
     * the progress percent, and the written count is the offset of the next requested chunk.
     */
    private int memoryDumpSize;
    private int memoryDumpWritten;

    private int fsSize;
    private int fsWritten;

    /**
     * True from a begin request or any SYNC_SEND_DATA packet until onSyncFinished or reset().
     * While it is set, run() sends no new begin request unless sendStartTime is more than 10
     * seconds old.
     */
    private boolean dataSending;

    /**
     * elapsedRealtime of the last begin request or data packet; drives the 10-second stale-session
     * check in run().
     */
    private long sendStartTime;

    /**
     * elapsedRealtime of the last run() that passed the 10-second throttle, or of the last at-once
     * full-history request. Setting it to 0 lets the next run() pass the throttle.
     */
    private long lastSyncTime;

    /**
     * Last sleep state seen, 1 for asleep and 0 for awake. RealtimeSleepCallback stores an awake
     * record only when the state changes to 0 from another value.
     */
    private byte lastSleepState;

    private final boolean enabled;
    /**
     * Set when a merge (message 1) has been queued, and cleared by the merge itself. While it is
     * set, the real-time parsers and the error callback do not queue another merge or a
     * full-history pass.
     */
    private boolean syncEndPending;
    /**
     * Sequence id of the latest SYNC_SEND_DATA packet, compared against the incoming sid before an
     * acknowledgement is sent.
     */
    private int sendSid;
    /**
     * Previous parsed record in analyseHistorySportItem, or an UNKNOWN row looked up by key. It is
     * cleared at the start of each history packet and used to decide whether a stored row is the
     * same action.
     */
    private CloudSportDetail lastAction;
    /**
     * Gate for run(). It is false after connect and after disconnect, and it is set true 5 seconds
     * after ALLOW_SYNC_DATA_ACTION, provided the band is still connected.
     */
    private boolean allowSync;

    private ActionReceiver actionReceiver;
    /**
     * 1 means real-time sync (set by the foreground action) and 2 means historical sync (the
     * default, also set by the background action); isRealTimeSync compares it with 1.
     */
    private int syncMode;
    /**
     * Mergers created in onCreate and used by SyncHandler message 1 to fold synced ranges into
     * summary, dashboard/timeline and workout data. workoutWriter also records each workout sport
     * sample as it is parsed.
     */
    private MergeData summaryWriter;
    private MergeTimelineData dashboardWriter;
    private WorkoutMerger workoutWriter;

    /**
     * The sport index last sent to the band, either in a begin request or in a type-1
     * acknowledgement.
     */
    private int beginIndex;
    /**
     * Time windows, in epoch milliseconds, covering rows written during the current sync; 0 means
     * nothing of that kind arrived. Parsers widen them under dataLock. onSyncFinished checks the
     * end values to choose between a merge and a full-history pass, and message 1 consumes them
     * and zeroes them.
     */
    private long beginSleepTimestamp;
    private long endSleepTimestamp;
    private long beginSportTimestamp;
    private long endSportTimestamp;
    private long beginWorkoutTimestamp;
    private long endWorkoutTimestamp;

    /**
     * Static, so the once-per-day goal notice state is shared by every instance and by every
     * caller of the static checkGoal.
     */
    private static long lastGoalNotifyTime;
    private static boolean goalNotified;

    /**
     * Everything starts idle: no sync is in flight, no capture file is open and sync stays gated
     * off until it is allowed.
     */
    public SportDataSync() {
        dataSending = false;
        sendStartTime = 0;
        lastSyncTime = 0;
        lastSleepState = 0;

        stateAsleep = 1;
        stateAwake = 0;

        setSyncCallback = new SetSyncCallback();
        realtimeSportCallback = new RealtimeSportCallback();
        sportSumCallback = new SportSumCallback();
        debugTransmitCallback = new DebugTransmitCallback();
        sensorDebugCallback = new SensorDebugCallback();

        timerLock = new Object();
        dataLock = new Object();

        debugFileName = null;
        memoryDumpFileName = null;
        bandFsFileName = null;

        enabled = true;
        syncEndPending = false;
        sendSid = 0;
        lastAction = null;
        allowSync = false;

        sensorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    markLastWorkoutDirty();
                }
            }
        };
    }

    /**
     * After the base binding work, inserts a zero WALK row with index 0, which run() can then read
     * back as the starting index.
     */
    @Override
    public void onBindSuccess() {
        super.onBindSuccess();

        insertWalkDetail(0);
    }

    /**
     * Writes a placeholder WALK sport row from now-1 to now+1 ms with zero steps, distance,
     * duration and calories, history data type 1 and the given index in Xinfo2. A first insert
     * that returns 0 or less is retried once, and the result of the retry is not checked. Does
     * nothing while the context is not yet set.
     */
    private void insertWalkDetail(int index) {
        if (context == null) return;

        long time = System.currentTimeMillis();

        CloudSportDetail sportDetail = CloudSportDetail.obtain();
        sportDetail.setTimestamp(time - 1);
        sportDetail.setTimeEnd(time + 1);
        sportDetail.setXinfo2(index);
        sportDetail.setUsrId(CloudRequest.getUserId());
        sportDetail.setSportType(ActivityType.WALK.name());
        sportDetail.setDataType(1);
        sportDetail.setSteps(0L);
        sportDetail.setDistance(0.0F);
        sportDetail.setDurations(0L);
        sportDetail.setCalories(0.0F);
        long cnt = SportDataInterface.insertSportDetail(context.getContentResolver(), sportDetail, true);
        if (cnt <= 0) {
            SportDataInterface.insertSportDetail(context.getContentResolver(), sportDetail, true);
        }
    }

    @Override
    public void run() {
        // The phone clock must be later than the band's epoch base, because every parser turns
        // band seconds into times by adding that base.
        boolean isTimeValid = System.currentTimeMillis() > DateTimeUtil.getEpochBaseMillis();

        int screenState = BleCmdService.screenState;
        boolean isCurrentAppActive = ActivityTracker.isAppRunInFront();

        Logger.v(logTag, "startSetSyncTimer BleCmdService.mScreenState :" + screenState + " ,  isCurrentAppActive: " + isCurrentAppActive);
        // If any gate fails, no command goes to the band, but update() is still called, just as at
        // the end of the normal path.
        if (!allowSync || !isTimeValid || !isCurrentAppActive) {
            Logger.i(logTag, "Sync data flag:mAllow = " + allowSync + " ,en" + isTimeValid + " ,isCurrentAppActive" + isCurrentAppActive);
            update();
            return;
        }
        // The user id is reloaded before any rows are built, because every parser stamps its rows
        // with CloudRequest.getUserId().
        CloudRequest.loadUserId(context, false);
        // At most one begin request is sent per 10 seconds of elapsed time; inside that window
        // only the sync-mode switch is refreshed.
        if (SystemClock.elapsedRealtime() - lastSyncTime > (1000 * 10)) {
            lastSyncTime = SystemClock.elapsedRealtime();
            sendSyncSwitch();
            // A begin request is also sent again when the previous session has been silent for
            // more than 10 seconds, so a session that stopped answering does not block new
            // requests.
            if (!dataSending || SystemClock.elapsedRealtime() - sendStartTime > (1000 * 10)) {
                // Four-byte SYNC_BEGIN_DATA payload: bytes 0 and 1 stay zero, and bytes 2 and 3
                // take the first two bytes that ByteUtil.getBytesByInt returns for the begin
                // index.
                byte[] bytes = new byte[4];
                int index = 0;
                // The begin index is the Xinfo2 of the first row getRecentSportDetails returns, or
                // 0 when there are no sport rows.
                List<CloudSportDetail> list = SportDataInterface.getRecentSportDetails(context.getContentResolver(), false, 1);
                if (list.size() != 0) {
                    lastSportStart = list.get(0).getTimestamp();
                    index = (int) list.get(0).getXinfo2();
                    final long todayStart = DateTimeUtil.getCurrentDayStartMillis();
                    // A newest row from before today's start means a new day: a fresh index-0
                    // placeholder is inserted and the request starts from 0. For example, a last
                    // row at 23:50 yesterday with index 37 gives begin index 0.
                    if (lastSportStart < todayStart) {
                        insertWalkDetail(0);
                        index = 0;
                    }
                    // 0xFFFF is treated as no index and sent as 0.
                    if (index == 0xFFFF) {
                        index = 0;
                    }
                }
                beginIndex = index;
                System.arraycopy(ByteUtil.getBytesByInt(index), 0, bytes, 2, 2);
                dataSending = true;
                Log.i(logTag, "run: beginSyncData: isDataSending " + dataSending);
                sendStartTime = SystemClock.elapsedRealtime();
                Logger.i(logTag, "begin index = " + index);

                // Stored sleep details from the sleep-day start of the last stored sleep, minus
                // one second, up to now are deleted. Sleep that arrives in this session for that
                // range is therefore not dropped or trimmed as an overlap of the old rows.
                List<CloudSleepDetail> sleepList = SleepDataInterface.selectLastSleepDuration(context.getContentResolver());
                if (sleepList.size() > 0) {
                    long startSleepTime = alignToSleepDayStart(sleepList.get(0).getTimestamp()); //aligned
                    SleepDataInterface.clearSleepDetailsInRange(context.getContentResolver(), startSleepTime - 1000, System.currentTimeMillis());
                }
                //Send command to the band client
                CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SYNC_BEGIN_DATA, bytes);
            } else {
                Logger.i(logTag, "SYNC_BEGIN_DATA is doing... " + dataSending + " , " + sendStartTime);
            }
        } else {
            // Inside the 10-second window the mode switch is still sent if syncMode has changed.
            sendSyncSwitch();
        }
        update();
    }

    /**
     * Sends the stored sensor-debug preference as one byte (1 for on, 0 for off) and clears
     * debugFileName, so the next DEBUG_TRANSMIT_DATA chunk opens a new file.
     */
    private void sendSensorDebugSwitch() {
        boolean enable = Tracker.getSensorDebugSwitch(context);
        byte[] data = new byte[1];
        data[0] = (byte) (enable ? 1 : 0);
        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SENSOR_DEBUG_SWITCH, data);
        debugFileName = null;
    }

    /**
     * Replaces any running timer with one that calls notifyChanged every 15 minutes (900000 ms),
     * first after 15 minutes, and only while connected. The task runs on the Timer's own thread,
     * not on syncThread.
     */
    private void startSensorTimer() {
        stopSensorTimer();
        synchronized (timerLock) {
            sensorTimer = new Timer(logTag + " timer");
            sensorTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (isConnected()) {
                        notifyChanged();
                        Logger.d(logTag, "startTimer SensorDataTask changed: " + System.currentTimeMillis());
                    }
                }
            };
            sensorTimer.schedule(sensorTimerTask, 900000, 900000);
        }
    }


    /**
     * Safe to call repeatedly: the timer is cancelled, purged and dropped only if one exists.
     */
    private void stopSensorTimer() {
        synchronized (timerLock) {
            if (sensorTimer != null) {
                sensorTimer.cancel();
                sensorTimer.purge();
                sensorTimer = null;
                sensorTimerTask = null;
            }
        }
    }

    /**
     * Clears the throttle and the in-flight flag before the base reset, so the next run() can send
     * a begin request at once.
     */
    @Override
    public void reset() {
        lastSyncTime = 0;
        dataSending = false;

        super.reset();
    }

    /**
     * On a new connection, turns the sync gate off and sets the base state to 1; sync resumes only
     * after an allow-sync broadcast.
     */
    @Override
    public void onConnected() {
        allowSync = false;
        state = 1;
        Logger.d("P-TaskTag", "Task[onConnect][" + this + "]" + "\r\n\r\n\r\n");

    }


    /**
     * Ends a session, whether from the end callback, the timeout or a disconnect. It clears
     * dataSending and cancels the pending timeout, then queues a merge if any window end is set,
     * or message 3 (a full-history pass) if none is.
     */
    private void onSyncFinished() {
        dataSending = false;
        // 2: sync timeout
        syncHandler.removeMessages(2);
        if (endSportTimestamp > 0 || endSleepTimestamp > 0 || endWorkoutTimestamp > 0) {
            syncEndPending = true;
            // 1: sync end, merge the received data
            syncHandler.sendEmptyMessage(1);
        } else {
            // 3: nothing received
            syncHandler.sendEmptyMessage(3);
        }
    }

    /**
     * First finishes any open session, so rows already parsed get merged. Then it clears the sum
     * cache and the remembered switch state, so that a real-time switch is sent again on the next
     * connection, resets the throttle and in-flight flags, and lets the base class run.
     */
    @Override
    public void onDisconnect() {
        allowSync = false;

        if (dataSending) {
            onSyncFinished();
        }
        stepsSum = 0;
        caloriesSum = 0;
        distanceSum = 0;
        durationSum = 0;

        lastSwitchState = false;
        reset();

        super.onDisconnect();
    }

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);

        // This plain Handler is replaced three lines below by the SyncHandler bound to syncThread;
        // every sync message goes through that one.
        syncHandler = new Handler();
        syncThread = new HandlerThread("smartBand2:SensorDataTask");
        syncThread.start();
        syncHandler = new SyncHandler(syncThread.getLooper());

        WorkoutState.load(this.context);

        // One receiver object is registered once per action, each time with its own IntentFilter;
        // the single unregisterReceiver call in onDestroy removes all of these registrations.
        actionReceiver = new ActionReceiver(context);
        actionReceiver.registerAction(IntentActions.ALLOW_SYNC_DATA_ACTION);
        actionReceiver.registerAction(IntentActions.GET_DATA_AT_ONCE_ACTION);
        actionReceiver.registerAction(IntentActions.GET_DATA_FOREGROUND_ACTION);
        actionReceiver.registerAction(IntentActions.GET_DATA_BACKGROUND_ACTION);
        actionReceiver.registerAction(IntentActions.SENSOR_DATA_DEBUG_ACTION);
        actionReceiver.registerAction(BtStateManager.ACTION_MEMORY_DUMP_START);
        actionReceiver.registerAction(BtStateManager.ACTION_BAND_FS_START);
        actionReceiver.registerAction(Intent.ACTION_SCREEN_ON);
        actionReceiver.registerAction("send_two_data_action");
        actionReceiver.registerAction(SyncKeys.WORKOUT_ACTION);
        actionReceiver.registerAction(SyncKeys.SLEEP_ACTION);
        actionReceiver.registerAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        actionReceiver.registerAction(ConstantsCommon.ACTION_APP_RUN_STATUS_CHANGE);
        actionReceiver.registerAction("syncTimelineData");

        // Band replies are dispatched per command to these listeners. The three SYNC_* listeners
        // registered below drive the history session, and REC_DATA_ERROR_INFO ends it.
        BandProtocol.BandCommand.SET_SYNC.registerCallback(setSyncCallback);
        BandProtocol.BandCommand.SYNC_REALTIME_SPORT_DATA.registerCallback(realtimeSportCallback);
        BandProtocol.BandCommand.SYNC_DATA_TEST.registerCallback(sportSumCallback);
        BandProtocol.BandCommand.DEBUG_TRANSMIT_DATA.registerCallback(debugTransmitCallback);
        BandProtocol.BandCommand.SENSOR_DEBUG_SWITCH.registerCallback(sensorDebugCallback);


        // Memory dumps and band file-system transfers each use a start, data and end trio of
        // commands; the data callbacks pull the next chunk by byte offset.
        BandProtocol.BandCommand.MEMORY_DUMP_START.registerCallback(new MemoryDumpStartCallback());
        BandProtocol.BandCommand.MEMORY_DUMP_DATA.registerCallback(new MemoryDumpDataCallback());
        BandProtocol.BandCommand.MEMORY_DUMP_END.registerCallback(new MemoryDumpEndCallback());

        BandProtocol.BandCommand.BAND_FS_START.registerCallback(new BandFsStartCallback());
        BandProtocol.BandCommand.FS_REQUEST_DATA.registerCallback(new FsRequestDataCallback());
        BandProtocol.BandCommand.BAND_FS_FS_END.registerCallback(new BandFsEndCallback());

        BandProtocol.BandCommand.SYNC_BEGIN_DATA.registerCallback(new SyncBeginCallback());
        BandProtocol.BandCommand.SYNC_SEND_DATA.registerCallback(new SyncSendCallback());
        BandProtocol.BandCommand.SYNC_END_DATA.registerCallback(new SyncEndCallback());

        BandProtocol.BandCommand.REC_DATA_ERROR_INFO.registerCallback(new SyncErrorCallback());

        BandProtocol.BandCommand.SYNC_REAL_TIME_CLIMBING_DATA.registerCallback(new ClimbCallback());

        BandProtocol.BandCommand.SYNC_REALTIME_SLEEP_DATA.registerCallback(new RealtimeSleepCallback());

        BandProtocol.BandCommand.SYNC_REALTIME_WORKOUT_SPORT_DATA.registerCallback(new WalkoutSportCallback());


        // 2: historical sync mode
        syncMode = 2;
        summaryWriter = new MergeData(this.context);
        dashboardWriter = new MergeTimelineData(this.context);
        workoutWriter = new WorkoutMerger(this.context);

        // The windows start empty, so the first merge covers only rows written after this point.
        resetTimestamps();
    }

    /**
     * Stops the sensor timer, unregisters every broadcast action, quits the sync Looper, which
     * drops any messages still pending, and interrupts its thread.
     */
    @Override
    public void onDestroy() {
        stopSensorTimer();

        context.unregisterReceiver(actionReceiver);

        syncHandler.getLooper().quit();
        syncThread.interrupt();
        super.onDestroy();
    }

    /**
     * Reads an unsigned little-endian 32-bit value into a long, so values of 2^31 and above stay
     * positive. For example, {0x10, 0x27, 0x00, 0x00} gives 10000 and {0xFF, 0xFF, 0xFF, 0xFF}
     * gives 4294967295.
     */
    private long readUInt32(byte[] bytes, int off) {
        long ret = (((long) bytes[off]) & 0xff)
                | (((long) bytes[off + 1] & 0xff) << 8)
                | (((long) bytes[off + 2] & 0xff) << 16)
                | (((long) bytes[off + 3] & 0xff) << 24
        );
        return ret;
    }

    /**
     * Rebuilds the little-endian IEEE 754 bit pattern and converts it to a float. For example,
     * {0x00, 0x00, 0xC0, 0x3F} is 0x3FC00000, which is 1.5f.
     */
    private float readFloat(byte[] bytes, int off) {
        int value = (bytes[off] & 0xff) | ((bytes[off + 1] & 0xff) << 8) | ((bytes[off + 2] & 0xff) << 16)
                | ((bytes[off + 3] & 0xff) << 24);
        return Float.intBitsToFloat(value);
    }

    /**
     * Reads an unsigned little-endian 16-bit value. {0x34, 0x12} gives 0x1234 = 4660, and {0xFF,
     * 0xFF} gives 65535, the 0xFFFF value the sport code maps to 0.
     */
    private int readUInt16(byte[] bytes, int off) {
        int ret = (bytes[off] & 0xFF);
        ret |= (((int) bytes[off + 1] & 0xFF) << 8);
        return ret;
    }

    /**
     * Parses workout sport samples. A real-time frame holds 28-byte records from offset 0; a
     * history packet holds 20-byte records after a 2-byte header. Each record has seconds since
     * the epoch base, walk steps, run steps, distance and calories; real-time records add a heart
     * field at 20 and average, minimum and maximum heart bytes at 24 to 26. Records with a
     * positive time go to workoutWriter, and real-time records whose three heart values are all
     * positive also upsert a heart_continuity summary.
     */
    private synchronized AnalyseResult analyseWalkoutSportItem(byte[] buf, boolean realTime) {
        Logger.i(logTag, "analyseWalkoutSportItem: " + realTime + " " + buf.length);
        // A history packet needs at least the header plus one record (22 bytes); a real-time frame
        // needs one full 28-byte record.
        int DATA_SIZE = realTime ? 28 : 20;
        if (buf == null || buf.length < (realTime ? 28 : 22)) {
            AnalyseResult r = new AnalyseResult(0);
            r.result = 1;
            return r;
        }
        // packageNumber is the little-endian value of the first two bytes, which in a history
        // packet is the data-type header.
        AnalyseResult r = new AnalyseResult(((buf[1] & 0xFF) << 8) + (0xff & buf[0]));
        synchronized (dataLock) {
            int offset = realTime ? 0 : 2;
            try {
                long timeBase = DateTimeUtil.getEpochBaseMillis();
                float timezone = DateTimeUtil.getUtcOffsetHours();
                ByteBuffer bb = ByteBuffer.allocate(DATA_SIZE);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // A trailing partial record makes bb.put throw; the catch then reports failure,
                // while the records before it have already been written.
                while (offset < buf.length) {
                    ((Buffer) bb).rewind();
                    bb.put(buf, offset, DATA_SIZE);
                    // Band time is seconds from DateTimeUtil's epoch base; for example, 3600
                    // becomes base + 3600000 ms.
                    long time = bb.getInt(0) * 1000L;
                    long timestamp = timeBase + time;
                    int walks = bb.getInt(4);
                    int runs = bb.getInt(8);
                    float distances = bb.getFloat(12);
                    float calories = bb.getFloat(16);
                    int heart = 0;
                    int heartMax = 0;
                    int heartMin = 0;
                    int heartAvg = 0;
                    if (realTime) {
                        heart = bb.getInt(20);
                        heartAvg = bb.get(24) & 0xFF;
                        heartMin = bb.get(25) & 0xFF;
                        heartMax = bb.get(26) & 0xFF;
                    }

                    Logger.i(logTag, "Workout Sport Data " + realTime + " " + time + " " + timestamp + " " + walks + " " + runs + " " + distances + " " + calories + " " + heart + " " + heartAvg + " " + heartMin + " " + heartMax);
                    if (time > 0) {
                        // Conversions as written: calories / 3.6 is truncated (36.0 gives 10),
                        // distance is multiplied by 1000 (1.5 gives 1500.0) and the heart field is
                        // divided by 1000 (125000 gives 125). The step count passed is walk plus
                        // run steps.
                        workoutWriter.recordWorkout(timestamp, heart / 1000, walks + runs, (int) (calories / 3.6), distances * 1000, 0f, realTime);
                    }
                    if (realTime && time > 0 && heartAvg > 0 && heartMin > 0 && heartMax > 0) {
                        CloudUserHealthSummaryInfo healthSummary = new CloudUserHealthSummaryInfo();

                        healthSummary.setCheckTime(time + DateTimeUtil.getEpochBaseMillis());
                        healthSummary.setTimezone(timezone);
                        healthSummary.setUsrId(CloudRequest.getUserId());
                        healthSummary.setType("heart_continuity");
                        healthSummary.setAverage(heartAvg);
                        healthSummary.setMinValue(heartMin);
                        healthSummary.setMaxValue(heartMax);
                        healthSummary.setDirty(true);
                        healthSummary.setXinfo1(1);

                        // The summary ends at the save time of the first finished workout found
                        // between the check time and now; when there is none, it ends at the check
                        // time plus the heart field.
                        List<CloudWorkoutData> list = WorkoutDataOperations.queryWorkoutDataByType(
                                context.getContentResolver(),
                                healthSummary.getCheckTime(),
                                System.currentTimeMillis(),
                                WorkoutState.WORKOUT_FINISHED.getCode());
                        if (list != null && list.size() > 0) {
                            CloudWorkoutData currentWorkout = list.get(0);
                            healthSummary.setEndTime(currentWorkout.getSaveTime());
                        } else {
                            healthSummary.setEndTime(healthSummary.getCheckTime() + heart);
                        }

                        // Upsert keyed on check time: an existing summary with the same check time
                        // keeps its id and is updated.
                        List<CloudUserHealthSummaryInfo> healthRate = CloudHealthDao.selectHealthSummaryInfo(context.getContentResolver(),
                                healthSummary.getCheckTime(), healthSummary.getCheckTime());
                        if (healthRate != null && healthRate.size() > 0) {
                            healthSummary.setId(healthRate.get(0).getId());
                            CloudUserHealthSummaryInfo.updateById(context.getContentResolver(),
                                    healthSummary);
                        } else {
                            CloudHealthDao.insertHealthSummaryInfo(context.getContentResolver(),
                                    healthSummary);
                        }
                    }
                    offset += DATA_SIZE;
                }
                r.result = 0;
            } catch (Exception ex) {
                Logger.e(logTag, ex.toString(), ex);
                r.result = 1;
            }
        }
        return r;
    }

    /**
     * Returns result 0, with the header as packageNumber, for any packet of 10 bytes or more; a
     * null or shorter packet gives result 1.
     */
    private synchronized AnalyseResult analyseWalkoutItem(byte[] buf) {
        if (buf == null || buf.length < 10) {
            AnalyseResult r = new AnalyseResult(0);
            r.result = 1;
            return r;
        }
        AnalyseResult r = new AnalyseResult(((buf[1] & 0xFF) << 8) + (0xff & buf[0]));
        int offset = 2;
        try {
            // Records are 8 bytes each and are not stored
            while (offset < buf.length) {
                offset += 8;
            }
            r.result = 0;
        } catch (Exception ex) {
            Logger.e(logTag, "", ex);
            r.result = 1;
        }
        return r;
    }

    /**
     * Stores workout state records. Byte 9 (byte 7 of the first record after the 2-byte header)
     * gives the format version, which fixes the record size: 8 bytes for version 0, 12 for version
     * 1; any other version rejects the packet. Each record holds seconds at 0, heart rate at 4, a
     * byte kept as Xinfo1 at 5 and the WorkoutState code at 6. Version 1 adds a second time at 8,
     * which is used instead of the first when it is positive.
     */
    private synchronized AnalyseResult analyseWalkoutHeartRateItem(byte[] buf) {
        Logger.i(logTag, "analyseWalkoutHeartRateItem");
        if (buf == null || buf.length < 10) {
            AnalyseResult r = new AnalyseResult(0);
            r.result = 1;
            return r;
        }
        AnalyseResult r = new AnalyseResult(((buf[1] & 0xFF) << 8) + (0xff & buf[0]));
        synchronized (dataLock) {
            int offset = 2;
            int DATA_SIZE = 8;
            try {
                long timeBase = DateTimeUtil.getEpochBaseMillis();
                byte version = buf[9];
                switch (version) {
                    case 0:
                        DATA_SIZE = 8;
                        break;
                    case 1:
                        DATA_SIZE = 12;
                        break;
                    default:
                        r.result = 1;
                        Logger.w(logTag, "Workout version not match " + version);
                        return r;
                }
                float timezone = DateTimeUtil.getUtcOffsetHours();
                Logger.i(logTag, "Workout version=" + version + " DATA_SIZE=" + DATA_SIZE + " buf.length=" + buf.length);
                while (offset < buf.length) {
                    try {
                        //State of motion 8bit WorkoutState
                        byte state = buf[offset + 6];
                        // Codes that WorkoutState does not know are logged and skipped without
                        // failing the packet.
                        WorkoutState ws = WorkoutState.fromCode(state, version);
                        if (ws == null) {
                            try {
                                Logger.i(logTag, "Workout Action Unknown: " + buf[offset + 6]);

                            } catch (Exception ex) {
                                Logger.e(logTag, "", ex);
                                r.result = 1;
                                return r;
                            }
                            offset += DATA_SIZE;
                            continue;
                        }
                        CloudWorkoutData workoutData = new CloudWorkoutData();
                        workoutData.setWatchType(getConnectedWatchType());
                        workoutData.setTimezone(timezone);
                        //TimeStamp, 4bytes, unit:second
                        long time = readUInt32(buf, offset + 0);

                        // The save time comes from WorkoutState.computeSaveTime with the band
                        // seconds and the epoch base. In version 1 a positive second time is used
                        // instead, and Xinfo2 keeps the second time in every case (0 for version
                        // 0).
                        long time2 = 0;
                        if (version == 1) {
                            time2 = readUInt32(buf, offset + 8);
                            if (time2 > 0) {
                                workoutData.setSaveTime(ws.computeSaveTime(time2, timeBase));
                            } else {
                                workoutData.setSaveTime(ws.computeSaveTime(time, timeBase));
                            }
                        } else {
                            workoutData.setSaveTime(ws.computeSaveTime(time, timeBase));
                        }
                        workoutData.setHeartRate(buf[offset + 4] & 0xFF);
                        workoutData.setXinfo1(buf[offset + 5]);
                        workoutData.setUserId(CloudRequest.getUserId());
                        workoutData.setDataType(ws.getCode());
                        workoutData.setXinfo2((int) time2);

                        Logger.i(logTag, "WorkoutHeart " + ws.name() + " " + workoutData.getSaveTime() + " " + time + " " + time2 + " " + ws.getCode() + " " + ws.name() + " " + buf[offset + 6]);

                        // Duplicate check: a stored row at the same save time counts only if it
                        // came from the same watch type, so two watches can each log the same
                        // instant.
                        List<CloudWorkoutData> workoutList = WorkoutDataOperations.queryWorkoutData(
                                context.getContentResolver(),
                                workoutData.getSaveTime(),
                                workoutData.getSaveTime()
                        );
                        boolean hasData = false;
                        if (workoutList != null && workoutList.size() > 0) {
                            for (CloudWorkoutData sport : workoutList) {
                                if (sport.getWatchType() == workoutData.getWatchType()) {
                                    hasData = true;
                                }
                            }
                        }
                        if (!hasData) {
                            WorkoutDataOperations.insertWorkoutData(
                                    context.getContentResolver(),
                                    workoutData,
                                    true);
                            // Only inserted rows widen the workout window. Begin is fixed at the
                            // first inserted save time of the sync, and end moves to each later or
                            // equal save time.
                            if (beginWorkoutTimestamp == 0) {
                                beginWorkoutTimestamp = workoutData.getSaveTime();
                            }
                            if (workoutData.getSaveTime() >= beginWorkoutTimestamp) {
                                endWorkoutTimestamp = workoutData.getSaveTime();
                            }
                        } else {
                            Logger.i(logTag, "Workout Action hasData : " + workoutData.getWatchType() + " " + workoutData.getSaveTime());
                        }
                    } catch (Exception ex) {
                        // An exception in any record ends the packet with result 1. Rows already
                        // inserted stay, and WorkoutState.save is not reached.
                        Logger.e(logTag, "", ex);
                        r.result = 1;
                        return r;
                    }
                    offset += DATA_SIZE;
                }
                r.result = 0;

                WorkoutState.save(context);

            } catch (Exception ex) {
                Logger.e(logTag, "", ex);
                r.result = 1;
                return r;
            }
        }
        return r;
    }

    /**
     * Stores heart-rate readings from 8-byte records after the 2-byte header: seconds at 0, the
     * value at byte 4 and a state at byte 7, where 0x01 marks a continuous reading and any other
     * value a single heartbeat. Each record is inserted without a duplicate check, with a count of
     * 1 in Xinfo1. One HEART_RATE_HIGH_ACTION broadcast follows the packet if any heartbeat
     * exceeded 100; for example, heartbeats of 95 and 120 give one broadcast, while a continuous
     * 130 gives none.
     */
    private synchronized AnalyseResult analyseHealthItem(byte[] buf) {
        Logger.v(logTag, "analyseHealthItem start sync data --------> ");
        if (buf == null || buf.length < 10) {
            AnalyseResult r = new AnalyseResult();
            r.result = 1;
            return r;
        }
        Logger.logBytesDebug(logTag, buf);
        AnalyseResult r = new AnalyseResult(((buf[1] & 0xFF) << 8) + (0xff & buf[0]));
        synchronized (dataLock) {
            int offset = 2;
            try {
                float timezone = DateTimeUtil.getUtcOffsetHours();
                boolean isNotify = false;
                while (offset < buf.length) {
                    // When HEALTH_RATE is disabled, records are skipped but the offset still
                    // advances, so the packet still returns result 0.
                    MetricType healthType = MetricType.HEALTH_RATE;
                    if (healthType != null && healthType.isEnabled()) {
                        //TimeStamp, 4bytes, unit:second
                        long time = readUInt32(buf, offset + 0) * 1000L;
                        CloudUserHealthInfo healthInfo = new CloudUserHealthInfo();
                        healthInfo.setTimezone(timezone);
                        healthInfo.setCheckTime(time + DateTimeUtil.getEpochBaseMillis());
                        healthInfo.setUsrId(CloudRequest.getUserId());

                        int spotSign = buf[offset + 6];
                        int spotState = buf[offset + 7];
                        if (spotState == 0x01) {
                            healthInfo.setType("heart_continuity");
                        } else {
                            healthInfo.setType("heartbeat");
                        }
                        //Data
                        int hearts = buf[offset + 4] & 0xff;
                        healthInfo.setValue(hearts);
                        //Number of measurements
                        time = 1;
                        healthInfo.setXinfo1((int) time);

                        CloudHealthDao.insertHealthInfo(context.getContentResolver(),
                                healthInfo, true);
                        if (healthInfo.getValue() > 100 && healthInfo.getType().equals("heartbeat")) {
                            isNotify = true;
                        }
                        //update the sport sync time

                        WatchSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());

                        Logger.i(logTag, "healthInfo: " + healthInfo.getCheckTime() + " , " + DateTimeUtil.formatLogTimestamp(healthInfo.getCheckTime()) + " , " + healthInfo.getValue());
                    }
                    offset = offset + 8;
                }
                // Notify about a high heart rate reading
                if (isNotify) {
                    context.sendBroadcast(new Intent(IntentActions.HEART_RATE_HIGH_ACTION));
                }
                r.result = 0;
            } catch (Exception ex) {
                Logger.e(logTag, "", ex);
                r.result = 1;
            }
        }
        return r;
    }

    /**
     * Outcome of one packet parse: result 0 for success or 1 for failure, and packageNumber
     * holding the first two bytes read little-endian, or 0 when the packet was rejected before the
     * header was read.
     */
    static class AnalyseResult {
        final int packageNumber;
        byte result;

        AnalyseResult(int packageNumber) {
            this.packageNumber = packageNumber;
        }

        AnalyseResult() {
            packageNumber = 0;
        }
    }

    /**
     * Stores sleep stages from 12-byte records after the 2-byte header: start seconds at 0, end
     * seconds at 4 and the SleepState code at 8. Unknown or unavailable states are skipped. A
     * record longer than 24 hours, or one starting before DateTimeUtil.getMinSleepTime, rejects
     * the packet before anything is inserted. The new records are then de-duplicated and trimmed
     * against stored sleep, bulk-inserted, and used to widen the sleep window.
     */
    public synchronized AnalyseResult analyseSleepItem(byte[] buf) {
        Logger.i(logTag, "analyseSleepItem");
        if (buf == null || buf.length < 14) {
            AnalyseResult r = new AnalyseResult();
            r.result = 1;
            return r;
        }
        AnalyseResult r = new AnalyseResult(((buf[1] & 0xFF) << 8) + (0xff & buf[0]));
        synchronized (dataLock) {
            int offset = 2;
            try {
                boolean hasCorrect = false;
                List<CloudSleepDetail> list = new ArrayList<>();

                float timezone = DateTimeUtil.getUtcOffsetHours();


                while (offset < buf.length) {

                    byte state = buf[offset + 8];
                    final SleepState ss = SleepState.fromByte(state);
                    if (ss == null || !ss.isAvailable()) {
                        Log.w(logTag, "Unknown type or not use " + buf[offset + 8]);
                        offset += 12;
                        continue;
                    }

                    //TimeStamp, 4bytes, unit:second
                    CloudSleepDetail sleepDetial = new CloudSleepDetail();
                    sleepDetial.setWatchType(getConnectedWatchType());
                    sleepDetial.setTimezone(timezone);
                    long time = readUInt32(buf, offset + 0) * 1000L;

                    sleepDetial.setState(ss.getCode());
                    sleepDetial.setTimestamp(time + DateTimeUtil.getEpochBaseMillis());

                    long endTime = readUInt32(buf, offset + 4) * 1000L;

                    sleepDetial.setTimeEnd(endTime + DateTimeUtil.getEpochBaseMillis());
                    sleepDetial.setUserId(CloudRequest.getUserId());
                    sleepDetial.setDataType(1);

                    // A record that starts or ends after now, on an object that reports dirty,
                    // flags the packet for the 8-hour shift below.
                    if (sleepDetial.getTimestamp() > System.currentTimeMillis() || sleepDetial.getTimeEnd() > System.currentTimeMillis()) {
                        if (sleepDetial.isDirty()) {
                            hasCorrect = true;
                        }
                    }
                    Logger.i(logTag, "[SLEEP] state:" + ss.name() + " Time:" + sleepDetial.getTimestamp() + " , " + DateTimeUtil.formatLogTimestamp(sleepDetial.getTimestamp()) + " , " + sleepDetial.getTimeEnd() + " , " + DateTimeUtil.formatLogTimestamp(sleepDetial.getTimeEnd()));
                    // 86400000 ms is 24 hours.
                    if (sleepDetial.getTimeEnd() - sleepDetial.getTimestamp() > 86400000L) {
                        r = new AnalyseResult();
                        r.result = 1;
                        return r;
                    }
                    if (sleepDetial.getTimestamp() < DateTimeUtil.getMinSleepTime()) {
                        r = new AnalyseResult();
                        r.result = 1;
                        return r;
                    }

                    // Deep and light sleep set lastSleepState to 1, awake sets it to 0, and other
                    // states leave it unchanged; this value feeds the real-time awake check.
                    if (ss.equals(SleepState.DEEP) || ss.equals(SleepState.LIGHT)) {
                        lastSleepState = 1;
                    } else if (ss.equals(SleepState.AWAKE)) {
                        lastSleepState = 0;
                    }

                    list.add(sleepDetial);
                    // Only records after getMinValidTimestamp(1) widen the window: begin can only
                    // move earlier and end can only move later.
                    if (sleepDetial.getTimestamp() > DateTimeUtil.getMinValidTimestamp(1)) {
                        if (beginSleepTimestamp > sleepDetial.getTimestamp() || beginSleepTimestamp == 0) {
                            beginSleepTimestamp = sleepDetial.getTimestamp();
                        }
                        if (endSleepTimestamp < sleepDetial.getTimeEnd()) {
                            endSleepTimestamp = sleepDetial.getTimeEnd();
                        }
                    }
                    offset += 12;
                }
                if (hasCorrect) {
                    // Shift all records back by 8 hours
                    for (CloudSleepDetail ds : list) {
                        ds.setTimestamp(ds.getTimestamp() - 28800000L);
                        ds.setTimeEnd(ds.getTimeEnd() - 28800000L);
                        // The shifted times widen the window again, so after a shift the window
                        // can span both the unshifted and the shifted ranges.
                        if (ds.getTimestamp() > DateTimeUtil.getMinValidTimestamp(1)) {
                            if (beginSleepTimestamp > ds.getTimestamp() || beginSleepTimestamp == 0) {
                                beginSleepTimestamp = ds.getTimestamp();
                            }
                            if (endSleepTimestamp < ds.getTimeEnd()) {
                                endSleepTimestamp = ds.getTimeEnd();
                            }
                        }
                    }
                }

                // Stored rows are read from 24 hours before the window start to 1 second after its
                // end. For example, a window from 23:00 to 07:00 reads from 23:00 the day before
                // up to 07:00:01.
                CloudSleepDuration duration = new CloudSleepDuration();
                duration.setStartTime(beginSleepTimestamp - 86400000L);
                duration.setEndTime(endSleepTimestamp + 1000);
                List<CloudSleepDetail> oldList = SleepDataInterface.selectSleepDetailsByTimestamp(
                        context.getContentResolver(), duration);
                Logger.v(logTag, "analyseSleepItem list.size()=" + oldList.size());
                List<Long> times = new ArrayList<>();
                for (int i = 0; i < oldList.size(); i++) {
                    times.add(oldList.get(i).getTimestamp());
                }

                // New records whose start equals a stored start exactly are dropped as already
                // known.
                List<CloudSleepDetail> removeList = new ArrayList<>();
                for (CloudSleepDetail rs : list) {
                    if (times.contains(rs.getTimestamp())) {
                        removeList.add(rs);
                    }
                }
                list.removeAll(removeList);
                removeList.clear();
                // Trim new records so that they do not overlap the stored ones
                CloudSleepDetail item = new CloudSleepDetail();
                // Trimming repeats until a full pass splits nothing. Against each stored interval,
                // a new record that starts inside it and ends after it is moved to start 2 s after
                // the stored end. One that starts before it and ends inside it is cut to end 2 s
                // before the stored start. One lying wholly inside it is removed after the loop.
                while (item != null) {
                    item = null;
                    for (CloudSleepDetail bean : list) {
                        long beanStart = bean.getTimestamp();
                        long beanEnd = bean.getTimeEnd();
                        for (CloudSleepDetail ds : oldList) {
                            long dsStart = ds.getTimestamp();
                            long dsEnd = ds.getTimeEnd();
                            if (beanStart >= dsStart && beanStart < dsEnd && beanEnd > dsEnd) {
                                Log.e(logTag, "analyseSleepItem: baohang1");
                                beanStart = dsEnd + 2000;
                                bean.setTimestamp(beanStart);
                            } else if (beanStart < dsStart && beanEnd > dsStart && beanEnd <= dsEnd) {
                                Log.e(logTag, "analyseSleepItem: baohang2");
                                beanEnd = dsStart - 2000;
                                bean.setTimeEnd(beanEnd);
                            } else if (beanStart < dsStart && beanEnd > dsStart && beanEnd > dsEnd) {
                                Log.e(logTag, "analyseSleepItem: baohang3");
                                // A record that spans a stored interval is split around it. For
                                // example, with a stored interval of 10:00 to 11:00, a new record
                                // from 09:30 to 11:30 becomes 09:30 to 09:59:58 plus 11:00:02 to
                                // 11:30, and the scan starts again.
                                item = new CloudSleepDetail();
                                item.setTimestamp(dsEnd + 2000);
                                item.setTimeEnd(beanEnd);
                                item.setDataType(bean.getDataType());
                                item.setTimezone(bean.getTimezone());
                                item.setState(bean.getState());
                                item.setUserId(bean.getUserId());
                                item.setWatchType(bean.getWatchType());
                                bean.setTimeEnd(dsStart - 2000);
                                break;
                            } else if (beanStart >= dsStart && beanEnd <= dsEnd) {
                                Log.e(logTag, "analyseSleepItem: baohang4");
                                removeList.add(bean);
                                break;
                            }
                        }
                        // After a split, the second piece and a state-3 record from 8 ms to 16 ms
                        // after the first piece's end are appended. The for loop is then left at
                        // once, so the list is not iterated further after being changed.
                        if (item != null) {
                            list.add(item);
                            item = new CloudSleepDetail();
                            long itemStart = bean.getTimeEnd() + 8;
                            long itemEnd = bean.getTimeEnd() + 16;
                            item.setTimestamp(itemStart);
                            item.setTimeEnd(itemEnd);
                            item.setState(3);
                            item.setTimezone(bean.getTimezone());
                            item.setUserId(bean.getUserId());
                            item.setDataType(bean.getDataType());
                            list.add(item);
                            break;
                        }
                    }
                }

                list.removeAll(removeList);

                // The window is widened once more over the trimmed list, which now includes split
                // pieces and state-3 records.
                for (CloudSleepDetail line : list) {
                    if (line.getTimestamp() > DateTimeUtil.getMinValidTimestamp(1)) {
                        if (beginSleepTimestamp > line.getTimestamp() || beginSleepTimestamp == 0) {
                            beginSleepTimestamp = line.getTimestamp();
                        }
                        if (endSleepTimestamp < line.getTimeEnd()) {
                            endSleepTimestamp = line.getTimeEnd();
                        }
                    }
                }

                Logger.i(logTag, "analyseSleepItem: beginstamp: " + beginSleepTimestamp
                        + " endtime: " + endSleepTimestamp);
                SleepDataInterface.bulkInsertSleepDetails(context.getContentResolver(), list);
                //update the sport sync time
                WatchSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());

                r.result = 0;
            } catch (Exception ex) {
                Log.e(logTag, "", ex);
                r.result = 1;
            }
        }
        return r;
    }

    /**
     * Queues message 4 in 5 seconds unless one is already queued. Message 4 calls notifyChanged
     * and, while the app is in resume status, calls this method again, so the refresh repeats
     * every 5 seconds until the app leaves that status.
     */
    @Override
    protected void onHistoryMerged() {
        // 4: sync history
        if (!syncHandler.hasMessages(4)) {
            syncHandler.sendEmptyMessageDelayed(4, 5000);
        }
    }

    /**
     * Reads cumulative sport totals from 20-byte records, starting at offset 0 in real-time frames
     * and after a 2-byte header otherwise: walk steps, run steps, calories, distance as a float
     * and duration. Each record overwrites the real-time values in CloudSyncPreference, so the
     * last record wins; nothing is written to the sport table.
     */
    private synchronized AnalyseResult analyseRealTimeSportItem(byte[] buf, boolean realTime) {
        Logger.v(logTag, "analyseRealTimeSportItem start sync data --------> realTime :" + realTime);
        int offset = realTime ? 0 : 2;

        Logger.v(logTag, "offset ===============> " + offset);
        final int SPORT_DATA_SIZE = 20;
        // Rejects null, a bare 2-byte header and anything shorter than one record; below, it also
        // rejects any length that is not a whole number of records. For example, 40 bytes in real
        // time is two records, while 42 is rejected.
        if (buf == null || buf.length == 2 || buf.length < offset + SPORT_DATA_SIZE) {
            AnalyseResult r = new AnalyseResult(0);
            r.result = 1;
            Logger.v(logTag, "analyseRealTimeSportItem is not more data");
            if (buf != null && buf.length > 2) {
                if (buf.length < offset + SPORT_DATA_SIZE) {
                    Logger.w(logTag, "length < SPORT_DATA_SIZE =" + buf.length);
                }
            }
            return r;
        }
        AnalyseResult r = new AnalyseResult(((buf[1] & 0xFF) << 8) + (0xff & buf[0]));
        if ((buf.length - offset) % SPORT_DATA_SIZE != 0) {
            Logger.w(logTag, "analyseRealTimeSportItem buf.length is not match " + buf.length);
            r.result = 1;
            return r;
        }
        synchronized (dataLock) {

            if (!realTime) {
                Logger.i(logTag, "packageNumber:" + r.packageNumber + " SPORT_DATA_SIZE=" + SPORT_DATA_SIZE);
            }

            try {
                while (offset < buf.length) {
                    //Number of steps walking, unit: Step, 4 bytes
                    long walkSteps = readUInt32(buf, offset + 0);
                    long runSteps = readUInt32(buf, offset + 4);
                    long calories = readUInt32(buf, offset + 8);
                    float distances = readFloat(buf, offset + 12);
                    long durations = readUInt32(buf, offset + 16);

                    Logger.i(logTag, "newSportDetail:"
                            + "walksteps = " + walkSteps + "\n"
                            + " runsteps = " + runSteps + "\n"
                            + " calories = " + calories + "\n"
                            + " distances = " + distances + "\n"
                            + " durations = " + durations
                    );

                    CloudSyncPreference syncPreference = CloudSyncPreference.getInstance(context);
                    syncPreference.setRealTimeWalkSteps(walkSteps);
                    syncPreference.setRealTimeRunSteps(runSteps);
                    syncPreference.setRealTimeCalories((float) calories);
                    syncPreference.setRealTimeDistance(distances);
                    syncPreference.setRealTimeDuration(durations);
                    offset += SPORT_DATA_SIZE;
                }
                r.result = 0;
            } catch (Exception ex) {
                Logger.e(logTag, "", ex);
                r.result = 1;
            }
            // A real-time frame queues message 3 (a full-history pass) unless a merge is already
            // pending.
            if (realTime) {
                if (!syncEndPending) {
                    syncHandler.sendEmptyMessage(3);
                }
            }
        }
        return r;
    }

    /**
     * Stores history sport segments from 28-byte records: start seconds at 0, end seconds at 4,
     * steps at 8, calories at 12, a distance float at 16, the activity type at 23, a workout flag
     * at 24 and the band index at 26. Each valid record is matched against stored rows by start,
     * type and index, then inserted, updated or replaced by a placeholder. Only actual inserts and
     * updates widen the sport window.
     */
    private synchronized AnalyseResult analyseHistorySportItem(byte[] buf, boolean realTime) {
        Logger.v(logTag, "analyseHistorySportItem start sync data --------> realTime :" + realTime + " " + buf.length);
        int offset = realTime ? 0 : 2;
        final int SPORT_DATA_SIZE = 28;
        // The first check only requires 24 bytes of one record, but the modulo check below then
        // requires whole 28-byte records. For example, 58 bytes with the header is two records,
        // while 56 is rejected.
        if (buf == null || buf.length == 2 || buf.length < offset + 24) {
            AnalyseResult r = new AnalyseResult(0);
            r.result = 1;
            Logger.v(logTag, "analyseHistorySportItem is not more data");
            if (buf != null && buf.length > 2) {
                if (buf.length < offset + 24) {
                    Logger.w(logTag, "length <SPORT_DATA_SIZE" + buf.length);
                }
            }
            return r;
        }
        AnalyseResult r = new AnalyseResult(((buf[1] & 0xFF) << 8) + (0xff & buf[0]));
        if ((buf.length - offset) % SPORT_DATA_SIZE != 0) {
            Logger.w(logTag, "analyseHistorySportItem buf.length is not match " + buf.length);
            r.result = 1;
            return r;
        }
        synchronized (dataLock) {

            if (!realTime) {
                Logger.v(logTag, "packageNumber:" + r.packageNumber + " SPORT_DATA_SIZE=" + SPORT_DATA_SIZE);
                // lastAction is reset for each history packet, so same-action detection only looks
                // back within one packet or at an UNKNOWN row found by key.
                lastAction = null;
            }

            try {
                float timezone = DateTimeUtil.getUtcOffsetHours();
                while (offset < buf.length) {
                    //Motion state
                    byte sportType = buf[offset + 23];
                    // Unknown or disabled activity types skip the whole record.
                    final ActivityType at = ActivityType.fromCode(sportType);
                    if (at == null || !at.isEnabled()) {
                        Logger.w(logTag, "Unknown type or not use " + buf[offset + 27]);
                        offset += SPORT_DATA_SIZE;
                        continue;
                    }
                    //TimeStamp, 4bytes, unit:second
                    CloudSportDetail sportDetail = CloudSportDetail.obtain();

                    sportDetail.setWatchType(getConnectedWatchType());
                    sportDetail.setTimezone(timezone);
                    long time = readUInt32(buf, offset + 0) * 1000L + DateTimeUtil.getEpochBaseMillis();

                    sportDetail.setTimestamp(time);

                    long endTime = readUInt32(buf, offset + 4) * 1000L + DateTimeUtil.getEpochBaseMillis();
                    // A zero or negative span is forced to 1 ms, which gives a duration of 0 s
                    // below.
                    if (endTime <= time) {
                        Logger.w(logTag, "endTime <= time," + time + "," + endTime + " realTime=" + realTime);
                        endTime = time + 1;
                    }

                    // The band's index is stored plus one, with 0xFFFF mapped to 0; for example, a
                    // raw 5 is stored as 6.
                    int index = readUInt16(buf, offset + 26);
                    index = index == 0xFFFF ? 0 : index + 1;

                    sportDetail.setXinfo2(index);
                    // Records that start or end in the future are skipped.
                    if (sportDetail.getTimestamp() > System.currentTimeMillis() || endTime > System.currentTimeMillis()) {
                        Logger.i(logTag, "sportdata is too latest  startTime:" + sportDetail.getTimestamp() + "  endTime:" + sportDetail.getTimeEnd());
                        offset += SPORT_DATA_SIZE;
                        continue;
                    }

                    sportDetail.setTimeEnd(endTime);

                    sportDetail.setSportType(at.name());

                    //Steps, 4bytes, Unit: Step
                    long walkOnes = readUInt32(buf, offset + 8);
                    sportDetail.setSteps(walkOnes);
                    //Calories, 4bytes, Unit: Calorie
                    float calories = readUInt32(buf, offset + 12);
                    // The unsigned calorie count is stored as a float; the distance below is a raw
                    // IEEE float.
                    sportDetail.setCalories(calories);
                    //Sports distance, 4bytes
                    float distances = readFloat(buf, offset + 16);
                    sportDetail.setDistance(distances);

                    // The duration is the span in whole seconds; for example, 600000 ms gives 600.
                    sportDetail.setDurations((endTime - time) / 1000);

                    sportDetail.setDataType(realTime ? 0 : 1);
                    sportDetail.setUsrId(CloudRequest.getUserId());

                    // The workout flag byte at 24 is read only if it lies inside the buffer.
                    int valid = offset + 24;
                    if (valid < buf.length) {
                        sportDetail.setWorkoutFlag(buf[valid] == 1);
                    }

                    String logString = "[SportData]" + "-getSport_type: " + sportDetail.getSportType();
                    logString = logString + "-getTimestamp: " + sportDetail.getTimestamp() + "(" + formatTime(sportDetail.getTimestamp()) + ")";
                    logString = logString + "-getTimeEnd: " + sportDetail.getTimeEnd() + "(" + formatTime(sportDetail.getTimeEnd()) + ")";
                    logString = logString + "-getSteps: " + sportDetail.getSteps();
                    logString = logString + "-getCalories: " + sportDetail.getCalories();
                    logString = logString + "-getDistance: " + sportDetail.getDistance();
                    logString = logString + "-getDurations: " + sportDetail.getDurations();
                    logString = logString + "-getData_type: " + sportDetail.getDataType();
                    logString = logString + "-isWorkout_flag: " + sportDetail.isWorkoutFlag();
                    logString = logString + "-isDirty: " + sportDetail.isDirty();

                    logString = logString + "-realTime: " + realTime;
                    logString = logString + "-index: " + sportDetail.getXinfo2();


                    //Validation
                    boolean checkTime = sportDetail.getTimestamp() > DateTimeUtil.getMinValidTimestamp(1);
                    logString = logString + (checkTime ? "" : " | " + checkTime);

                    Logger.i(logTag, logString);

                    // Records at or before getMinValidTimestamp(1), or with no steps, are logged
                    // and not stored.
                    if (!checkTime || sportDetail.getSteps() <= 0) {
                        Logger.i(logTag, "some is zero, give up it");
                    } else {
                        try {
                            // Stored rows are matched on start time, sport type and stored index
                            // together.
                            List<CloudSportDetail> list = SportDataInterface.getSportDetailByKey(
                                    context.getContentResolver(),
                                    sportDetail.getTimestamp(),
                                    sportDetail.getSportType(), sportDetail.getXinfo2());

                            if (list != null && list.size() != 0) {
                                CloudSportDetail itemDecided = list.get(0);

                                int size = list.size();
                                // With several matches, the first row with data type 0 is used;
                                // otherwise the first row is used.
                                if (size > 1) {
                                    for (CloudSportDetail item : list) {
                                        if (item.getDataType() == 0) {
                                            itemDecided = item;
                                            break;
                                        }
                                    }
                                }
                                // The matched row counts as the same action if it is history data
                                // (type 1). It also counts if it is a zero-duration row not of
                                // type UNKNOWN and lastAction is a zero-duration UNKNOWN row with
                                // the same start that is either unsaved (row id -1) or newer (a
                                // higher row id).
                                boolean sameAction = false;
                                if (itemDecided.getDataType() == 1) {
                                    Logger.d(logTag, "sportDetail.getData_type() =" + itemDecided.getDataType());
                                    sameAction = true;
                                } else if (itemDecided.getDurations() == 0
                                        && !itemDecided.getSportType().equals(ActivityType.UNKNOWN.name())) {
                                    if (lastAction == null) {
                                        Logger.d(logTag, "mLastAction =" + lastAction);
                                        List<CloudSportDetail> unknownList = SportDataInterface.getSportDetailByKey(
                                                context.getContentResolver(),
                                                sportDetail.getTimestamp(),
                                                ActivityType.UNKNOWN.name(),
                                                sportDetail.getXinfo2());
                                        if (unknownList != null && unknownList.size() > 0) {
                                            lastAction = unknownList.get(0);
                                        }
                                    }
                                    if (lastAction != null && lastAction.getDurations() == 0
                                            && lastAction.getTimestamp() == itemDecided.getTimestamp()
                                            && ActivityType.UNKNOWN.name().equals(lastAction.getSportType())
                                            && (lastAction.getRowId() == -1 || lastAction.getRowId() > itemDecided.getRowId())) {
                                        sameAction = true;
                                    }
                                }
                                // Otherwise the matched row is overwritten only when some value or
                                // the data type differs. Values lower than the stored ones are
                                // logged but still written, and only an actual write widens the
                                // sport window.
                                if (!sameAction) {
                                    if (itemDecided.getSteps() <= sportDetail.getSteps()
                                            && itemDecided.getCalories() <= sportDetail.getCalories()
                                            && itemDecided.getDistance() <= sportDetail.getDistance()
                                            && itemDecided.getDurations() <= sportDetail.getDurations()) {
                                    } else {
                                        Logger.w(logTag, "check sport data is less , realTime=" + realTime + itemDecided.toString());
                                    }
                                    //check same data
                                    if (itemDecided.getSteps() == sportDetail.getSteps()
                                            && itemDecided.getCalories() == sportDetail.getCalories()
                                            && itemDecided.getDistance() == sportDetail.getDistance()
                                            && itemDecided.getDurations() == sportDetail.getDurations()
                                            && itemDecided.getDataType() == sportDetail.getDataType()) {
                                        Logger.i(logTag, "sport data is same ,not updateSportDetail to DB , realTime=" + realTime + logString);
                                    } else {
                                        sportDetail.setRowId(itemDecided.getRowId());
                                        SportDataInterface.updateSportDetail(
                                                context.getContentResolver(),
                                                sportDetail, true);
                                        Logger.d(logTag, "updateSportDetail, realTime=" + realTime);

                                        if (beginSportTimestamp > sportDetail.getTimestamp() || beginSportTimestamp == 0) {
                                            beginSportTimestamp = sportDetail.getTimestamp();
                                        }

                                        // The window end is start plus duration; for example, a
                                        // start of 08:00 with 900 s gives 08:15.
                                        if (endSportTimestamp < sportDetail.getTimestamp() + sportDetail.getDurations() * 1000L) {
                                            endSportTimestamp = sportDetail.getTimestamp() + sportDetail.getDurations() * 1000L;
                                        }
                                    }
                                } else {
                                    // For the same action, the parsed record is recycled and a
                                    // zero WALK placeholder with the same index is inserted in its
                                    // place.
                                    long sameIndex = sportDetail.getXinfo2();
                                    sportDetail.recycle();
                                    Logger.i(logTag, "found same timestamp,insertSportDetail, realTime=" + realTime
                                            + " mLastAction=" + (lastAction == null ? "null" : lastAction.toString())
                                            + " list.get(0)=" + itemDecided.toString());
                                    insertWalkDetail((int) sameIndex);
                                }

                            } else {
                                SportDataInterface.insertSportDetail(
                                        context.getContentResolver(),
                                        sportDetail, true);
                                Logger.d(logTag, "insertSportDetail, realTime=" + realTime);

                                if (beginSportTimestamp > sportDetail.getTimestamp() || beginSportTimestamp == 0) {
                                    beginSportTimestamp = sportDetail.getTimestamp();
                                }
                                if (endSportTimestamp < sportDetail.getTimestamp() + sportDetail.getDurations() * 1000L) {
                                    endSportTimestamp = sportDetail.getTimestamp() + sportDetail.getDurations() * 1000L;
                                }
                            }

                            // Every row returned by the lookup is recycled after use.
                            if (list != null && list.size() > 0) {
                                for (CloudSportDetail sportDetail1 : list) {
                                    sportDetail1.recycle();
                                }
                            }
                        } catch (Exception ex) {
                            Logger.w(logTag, " " + ex.toString(), ex);
                        }
                        //Update successful will callback upload callback
                        WatchSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());

                    }
                    lastAction = sportDetail;
                    offset += SPORT_DATA_SIZE;
                }
                r.result = 0;
            } catch (Exception ex) {
                Logger.e(logTag, "", ex);
                r.result = 1;
            }
            // When called for real-time data, a merge is queued 500 ms later unless one is already
            // pending; history packets wait for the end of the session.
            if (realTime) {
                if (!syncEndPending) {
                    syncEndPending = true;
                    syncHandler.sendEmptyMessageDelayed(1, 500);
                }
            }
        }
        return r;
    }

    /**
     * Used for log lines only. Creating a new SimpleDateFormat per call avoids sharing one, since
     * SimpleDateFormat is not thread-safe.
     */
    private String formatTime(long time) {
        Date date1 = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", LocaleUtil.getDefaultLocale());
        return format.format(date1);
    }

    /**
     * Stores heart-rate summaries from 8-byte records after the 2-byte header: seconds at 0, then
     * average, minimum and maximum as unsigned bytes 4 to 6. Records whose three values are all
     * positive are upserted by check time, and the single heart-rate rows between the check and
     * end times are relabelled heart_continuity. Records with a zero value are only logged.
     */
    private AnalyseResult analyseHealthSummaryItem(byte[] buf, boolean realTime) {
        if (buf == null || buf.length < 10) {
            AnalyseResult r = new AnalyseResult();
            r.result = 1;
            return r;
        }
        Logger.logBytesDebug(logTag, buf);

        ContentValues cv = new ContentValues();
        cv.put("type", "heart_continuity");
        AnalyseResult r = new AnalyseResult(((buf[1] & 0xFF) << 8) + (0xff & buf[0]));
        synchronized (dataLock) {
            int offset = 2;
            try {
                float timezone = DateTimeUtil.getUtcOffsetHours();
                while (offset < buf.length) {
                    //TimeStamp, 4bytes, unit:second
                    long time = readUInt32(buf, offset + 0) * 1000L;

                    CloudUserHealthSummaryInfo healthSummary = new CloudUserHealthSummaryInfo();

                    healthSummary.setCheckTime(time + DateTimeUtil.getEpochBaseMillis());
                    healthSummary.setTimezone(timezone);
                    healthSummary.setUsrId(CloudRequest.getUserId());
                    healthSummary.setType("heart_continuity");
                    // Xinfo1 is 0 in this path and 1 in the real-time path of
                    // analyseWalkoutSportItem.
                    healthSummary.setAverage((int) buf[offset + 4] & 0xFF);
                    healthSummary.setMinValue((int) buf[offset + 5] & 0xFF);
                    healthSummary.setMaxValue((int) buf[offset + 6] & 0xFF);
                    healthSummary.setDirty(true);
                    healthSummary.setXinfo1(0);

                    if (healthSummary.getAverage() > 0 && healthSummary.getMinValue() > 0 && healthSummary.getMaxValue() > 0) {
                        // The end time is the save time of the first finished workout found from
                        // the check time to now; when there is none, it is the check time plus 1
                        // ms.
                        List<CloudWorkoutData> list = WorkoutDataOperations.queryWorkoutDataByType(
                                context.getContentResolver(),
                                healthSummary.getCheckTime(),
                                System.currentTimeMillis(),
                                WorkoutState.WORKOUT_FINISHED.getCode());
                        if (list != null && list.size() > 0) {
                            CloudWorkoutData currentWorkout = list.get(0);
                            healthSummary.setEndTime(currentWorkout.getSaveTime());
                        } else {
                            healthSummary.setEndTime(healthSummary.getCheckTime() + 1L);
                        }

                        List<CloudUserHealthSummaryInfo> healthRate = CloudHealthDao.selectHealthSummaryInfo(context.getContentResolver(),
                                healthSummary.getCheckTime(), healthSummary.getCheckTime());
                        if (healthRate != null && healthRate.size() > 0) {
                            healthSummary.setId(healthRate.get(0).getId());
                            CloudUserHealthSummaryInfo.updateById(context.getContentResolver(),
                                    healthSummary);
                        } else {
                            CloudHealthDao.insertHealthSummaryInfo(context.getContentResolver(),
                                    healthSummary);
                        }

                        // Heart-rate rows between the check and end times get type
                        // heart_continuity through cv.
                        List<CloudUserHealthInfo> healthList = CloudHealthDao.selectHealthInfo(
                                context.getContentResolver(),
                                healthSummary.getCheckTime(),
                                healthSummary.getEndTime());
                        if (healthList != null && healthList.size() > 0) {

                            CloudHealthDao.bulkUpdateHealthInfo(context.getContentResolver(), healthList, cv);
                        }
                    }
                    Logger.i(logTag, "healthSummary: " + healthSummary.getCheckTime() + " , " + healthSummary.getEndTime() + " , "
                            + DateTimeUtil.formatLogTimestamp(healthSummary.getCheckTime()) + " , "
                            + healthSummary.getAverage() + " , " + healthSummary.getMinValue() + " , "
                            + healthSummary.getMaxValue());
                    offset = offset + 8;
                }
                //update the sport sync time
                WatchSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());

                r.result = 0;
            } catch (Exception ex) {
                Logger.e(logTag, "" + ex.toString(), ex);
                r.result = 1;
            }
        }
        return r;
    }

    /**
     * Stores climbing segments from 28-byte records, read through a little-endian ByteBuffer:
     * start at 0, end at 4, steps at 8, a calories float at 12, a distance float at 20, the type
     * at 24 and the workout flag at 25. Records go through the same key lookup as history sport. A
     * matched history row leads to an extra insert rather than an update, and there is no
     * placeholder path.
     */
    private AnalyseResult analyseClimbItem(byte[] buf, boolean realTime) {
        int offset = realTime ? 0 : 2;
        final int SPORT_DATA_SIZE = 28;
        if (buf == null || buf.length == 2 || buf.length < offset + SPORT_DATA_SIZE) {
            AnalyseResult r = new AnalyseResult(0);
            r.result = 1;
            Logger.v(logTag, "analyseClimbItem is not more data");
            if (buf != null && buf.length > 2) {
                if (buf.length < offset + SPORT_DATA_SIZE) {
                    Logger.w(logTag, "length <SPORT_DATA_SIZE" + buf.length);
                }
            }
            return r;
        }
        AnalyseResult r = new AnalyseResult(((buf[1] & 0xFF) << 8) + (0xff & buf[0]));
        synchronized (dataLock) {
            try {
                Logger.i(logTag, "USER_ID=" + CloudRequest.getUserId());

                String logString = "[SportData]"
                        + " Sport_type"
                        + " Time"
                        + " Steps"
                        + " Calories"
                        + " Distance"
                        + " Durations"
                        + " height"
                        + " Data_type"
                        + " Workout_flag"
                        + " isDirty";
                Logger.d(logTag, logString);

                float timezone = DateTimeUtil.getUtcOffsetHours();
                ByteBuffer bb = ByteBuffer.allocate(28);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Unlike the other sport parsers, this loop condition silently drops a trailing
                // partial record.
                while (offset + SPORT_DATA_SIZE <= buf.length) {
                    ((Buffer) bb).rewind();
                    bb.put(buf, offset, SPORT_DATA_SIZE);
                    //Motion state
                    byte sportType = bb.get(24);
                    final ActivityType at = ActivityType.fromCode(sportType);
                    // Only enabled activity types whose name begins with CLIMBING are kept.
                    if (at == null || !at.isEnabled() || !at.name().
                            startsWith(ActivityType.CLIMBING.name())) {
                        Logger.w(logTag, "Unknown type or not use " + sportType);
                        offset += SPORT_DATA_SIZE;
                        continue;
                    }
                    //TimeStamp, 4bytes, unit:second
                    CloudSportDetail sportDetail = CloudSportDetail.obtain();

                    sportDetail.setWatchType(getConnectedWatchType());
                    sportDetail.setTimezone(timezone);
                    long time = bb.getInt(0) * 1000L + DateTimeUtil.getEpochBaseMillis();
                    sportDetail.setTimestamp(time);
                    long endTime = bb.getInt(4) * 1000L + DateTimeUtil.getEpochBaseMillis();
                    if (endTime <= time) {
                        Logger.w(logTag, "endTime <= time," + time + "," + endTime);
                        endTime = time + 1;
                    }
                    sportDetail.setTimeEnd(endTime);
                    sportDetail.setWorkoutFlag(bb.get(25) == 1);
                    sportDetail.setSportType(at.name());


                    //Steps, 4bytes, Unit: Step
                    long walkOnes = bb.getInt(8);
                    sportDetail.setSteps(walkOnes);
                    //Calories, 4bytes, Unit: Calorie
                    float calories = bb.getFloat(12);
                    sportDetail.setCalories(calories);
                    //Sports distance, 4bytes
                    float distances = bb.getFloat(20);
                    sportDetail.setDistance(distances);

                    sportDetail.setDurations((endTime - time) / 1000);
                    sportDetail.setDataType(realTime ? 0 : 1);
                    sportDetail.setUsrId(CloudRequest.getUserId());


                    // The raw type byte is also kept in Xinfo1.
                    sportDetail.setXinfo1(sportType);
                    logString = "[SportData]";
                    logString = logString + " " + sportDetail.getSportType();
                    logString = logString + " " + sportDetail.getTimestamp() + "(" + formatTime(sportDetail.getTimestamp()) + ")";
                    logString = logString + " " + sportDetail.getSteps();
                    logString = logString + " " + sportDetail.getCalories();
                    logString = logString + " " + sportDetail.getDistance();
                    logString = logString + " " + sportDetail.getDurations();
                    logString = logString + " " + sportDetail.getDataType();
                    logString = logString + " " + sportDetail.isWorkoutFlag();
                    logString = logString + " " + sportDetail.isDirty();
                    logString = logString + " " + sportType;

                    logString = logString + " " + realTime;

                    //Validation
                    boolean checkTime = sportDetail.getTimestamp() > DateTimeUtil.getMinValidTimestamp(1);
                    // The sport window is widened for every record with a valid time, before the
                    // steps check, so records dropped for having no steps still extend it.
                    if (checkTime) {
                        if (beginSportTimestamp > sportDetail.getTimestamp() || beginSportTimestamp == 0) {
                            beginSportTimestamp = sportDetail.getTimestamp();
                        }
                        if (endSportTimestamp < sportDetail.getTimestamp() + sportDetail.getDurations() * 1000L) {
                            endSportTimestamp = sportDetail.getTimestamp() + sportDetail.getDurations() * 1000L;
                        }
                    }
                    Logger.i(logTag, logString + (checkTime ? "" : " | " + checkTime));

                    if (!checkTime || sportDetail.getSteps() <= 0) {
                        Logger.i(logTag, "some is zero or checkTimestamp false, give up it");
                    } else {
                        try {
                            List<CloudSportDetail> list = SportDataInterface.getSportDetailByKey(
                                    context.getContentResolver(),
                                    sportDetail.getTimestamp(), sportDetail.getSportType(), sportDetail.getXinfo2());
                            if (list != null && list.size() != 0) {

                                CloudSportDetail itemDecided = list.get(0);

                                int size = list.size();
                                if (size > 1) {
                                    for (CloudSportDetail item : list) {
                                        if (item.getDataType() == 0) {
                                            itemDecided = item;
                                            break;
                                        }
                                    }
                                }

                                // A matched history row (type 1) leads to a second insert rather
                                // than an update.
                                if (itemDecided.getDataType() == 1) {
                                    SportDataInterface.insertSportDetail(context.getContentResolver(),
                                            sportDetail, true);
                                    Logger.i(logTag, "found same timestamp,insertSportDetail");
                                } else {
                                    if (itemDecided.getSteps() <= sportDetail.getSteps()
                                            && itemDecided.getCalories() <= sportDetail.getCalories()
                                            && itemDecided.getDistance() <= sportDetail.getDistance()
                                            && itemDecided.getDurations() <= sportDetail.getDurations()) {
                                    } else {
                                        Logger.w(logTag, "check sport data is less  " + itemDecided.toString());
                                    }
                                    //Data to compare and update
                                    if (itemDecided.getSteps() == sportDetail.getSteps()
                                            && itemDecided.getCalories() == sportDetail.getCalories()
                                            && itemDecided.getDistance() == sportDetail.getDistance()
                                            && itemDecided.getDurations() == sportDetail.getDurations()
                                            && itemDecided.getDataType() == sportDetail.getDataType()) {
                                        Logger.i(logTag, "sport data is same ,not updateSportDetail to DB , " + logString);
                                    } else {
                                        sportDetail.setRowId(itemDecided.getRowId());
                                        SportDataInterface.updateSportDetail(context.getContentResolver(),
                                                sportDetail, true);
                                        Logger.d(logTag, "updateSportDetail");
                                    }
                                }
                            } else {
                                SportDataInterface.insertSportDetail(context.getContentResolver(),
                                        sportDetail, true);
                                Logger.d(logTag, "insertSportDetail");
                            }
                            if (list != null) {
                                for (CloudSportDetail sportDetail1 : list) {
                                    sportDetail1.recycle();
                                }
                            }
                        } catch (Exception ex) {
                            Logger.w(logTag, " " + ex.toString(), ex);
                        }
                        //Update successful will callback upload callback
                        WatchSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());
                    }
                    offset += SPORT_DATA_SIZE;
                }

                r.result = 0;
            } catch (Exception ex) {
                Logger.e(logTag, "", ex);
                r.result = 1;
            }
            if (realTime) {
                if (!syncEndPending) {
                    syncEndPending = true;
                    syncHandler.sendEmptyMessageDelayed(1, 500);
                }
            }
        }
        return r;
    }


    //broadcast receivers
    class ActionReceiver extends BroadcastReceiver {
        /**
         * Context used for registration; onDestroy unregisters the receiver through the task's own
         * context field.
         */
        Context context;

        public ActionReceiver(Context context) {
            this.context = context;
        }

        /**
         * From API 33 (TIRAMISU) an explicit export flag is required, and RECEIVER_NOT_EXPORTED
         * keeps other apps' broadcasts out. On older versions, senders must instead hold
         * ReceiverUtil.APP_BROADCAST_PERMISSION.
         */
        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter, ReceiverUtil.APP_BROADCAST_PERMISSION, null);
            }
        }

        /**
         * Registered without a Handler, so it runs on the main thread. Band sends and the direct
         * run() call made from here therefore happen on that thread, not on syncThread, and
         * exceptions are logged rather than thrown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(logTag, "onReceive action:" + action);
            try {
                if (action.equals(IntentActions.ALLOW_SYNC_DATA_ACTION)) {
                    // The gate opens 5 seconds later, on syncThread, and only if the band is still
                    // connected; notifyChanged is then called.
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            if (isConnected()) {
                                allowSync = true;
                                notifyChanged();
                            }
                        }
                    };
                    syncHandler.postDelayed(run, 5000);
                } else if (action.equals(IntentActions.GET_DATA_AT_ONCE_ACTION) || Intent.ACTION_SCREEN_ON.equals(action)) {
                    // Screen-on and at-once requests call notifyChanged only when connected and
                    // the last sync is more than 3 minutes old. Otherwise an at-once request
                    // restamps lastSyncTime and calls syncFullHistory, while screen-on does
                    // nothing.
                    if (isConnected() && SystemClock.elapsedRealtime() - lastSyncTime > 1000 * 60 * 3) {
                        notifyChanged();
                    } else if (action.equals(IntentActions.GET_DATA_AT_ONCE_ACTION)) {
                        lastSyncTime = SystemClock.elapsedRealtime();
                        syncFullHistory();
                    }
                } else if (action.equals(IntentActions.GET_DATA_FOREGROUND_ACTION)) {
                    // 1: real-time sync mode
                    syncMode = 1;
                    if (isConnected()) {
                        notifyChanged();
                    }
                    // Foreground mode also starts the 15-minute sensor timer, replacing any
                    // running one.
                    startSensorTimer();
                } else if (action.equals(IntentActions.GET_DATA_BACKGROUND_ACTION)) {
                    // Background mode zeroes lastSyncTime so the next run() passes the throttle,
                    // sends the switch (0, if real-time had been sent before) and stops the sensor
                    // timer.
                    syncMode = 2;
                    lastSyncTime = 0;
                    sendSyncSwitch();
                    stopSensorTimer();
                } else if (action.equals(SyncKeys.WORKOUT_ACTION)) {
                    sendWorkoutSyncRequest();
                } else if (action.equals(SyncKeys.SLEEP_ACTION)) {
                    sendSleepSyncRequest();
                } else if (action.equals(IntentActions.SENSOR_DATA_DEBUG_ACTION)) {//Processing data test command
                    // The key extra selects the command by matching a BandCommand subCommand; a
                    // frequency of 0 is ignored by sendMpuFreq.
                    int sensorDebugCmd = intent.getIntExtra("ACTION_SENSOR_DATA_DEBUG.key", 0);
                    if (sensorDebugCmd == BandProtocol.BandCommand.SENSOR_DEBUG_SWITCH.subCommand) {
                        sendSensorDebugSwitch();
                    } else if (sensorDebugCmd == BandProtocol.BandCommand.SENSOR_DEBUG_MPU_FREQ.subCommand) {
                        int freq = intent.getIntExtra("ACTION_SENSOR_DATA_DEBUG.value", 0);
                        sendMpuFreq(freq);
                    }
                } else if (action.equals(BtStateManager.ACTION_MEMORY_DUMP_START)) {//Band memory leakage capture commands
                    // Starts a memory dump with an empty payload; the reply is handled by
                    // MemoryDumpStartCallback.
                    CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.MEMORY_DUMP_START, null);
                } else if (action.equals(BtStateManager.ACTION_BAND_FS_START)) {
                    CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.BAND_FS_START, null);
                } else if ("send_two_data_action".equals(action)) {
                    int value1 = intent.getIntExtra("first_value", 0);
                    int value2 = intent.getIntExtra("second_value", 0);

                    Logger.i(logTag, "value1 = " + value1 + "  value2 = " + value2);
                    sendDebugInts(value1, value2);
                } else if (BtStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                    int bleStatus = intent.getIntExtra("extra.connect.status", -1);
                    Logger.v(logTag, "ble_status: " + bleStatus);
                    // Status 12 with reason 13 or 15 posts message 1 to sensorHandler, which marks
                    // the newest workout timeline row dirty. This happens only when no bind
                    // address is stored or the current address differs from it, compared without
                    // colons and ignoring case. A missing reason extra defaults to 16 and never
                    // matches.
                    if (12 == bleStatus) {
                        int reason = intent.getIntExtra("extra.connect.reason", 16);
                        Logger.v(logTag, "reason: " + reason);
                        if ((reason == 13 || reason == 15)
                                && ("".equals(Tracker.getBindAddress(this.context))
                                || Tracker.getAddress(this.context).replace(":", "").toUpperCase().compareTo(
                                Tracker.getBindAddress(this.context).replace(":", "").toUpperCase()) != 0)) {

                            sensorHandler.sendEmptyMessage(1);
                        }
                    }
                } else if (ConstantsCommon.ACTION_APP_RUN_STATUS_CHANGE.equals(action)) {
                    // Returning to resume status starts the 5-second refresh loop of
                    // onHistoryMerged.
                    if (ActivityTracker.isAppInResumeStatus()) {
                        Log.i(logTag, "onReceive: merge sync history");
                        onHistoryMerged();
                    }
                } else if ("syncTimelineData".equals(action)) {
                    // Calls run() directly, on this receiver's thread, but only while the app is
                    // in resume status.
                    if (ActivityTracker.isAppInResumeStatus()) {
                        run();
                    }
                }
            } catch (Exception ex) {
                Logger.e(logTag, "", ex);
            }
        }
    }


    /**
     * Picks the WORKOUT timeline row with the latest start_time and, only if its request id is
     * null, marks it dirty and writes it back. SQLite errors are logged.
     */
    private void markLastWorkoutDirty() {
        try {
            String where = "( (state = 'WORKOUT') )";
            CloudTimelineData workoutTimelineData = CloudTimelineData.getFirstCloudTimelineData(
                    context.getContentResolver(), where, null,
                    "start_time DESC");
            if (workoutTimelineData != null && workoutTimelineData.getRequestId() == null) {
                workoutTimelineData.setDirty(true);
                TimelineDataOperation.updateTimelineData(context.getContentResolver(), workoutTimelineData);
            }
        } catch (SQLiteException e) {
            Logger.w(logTag, "setLastWorkoutItemDirty " + e.toString(), e);
        }
    }

    /**
     * Packs both values into one SENSOR_DEBUG_SEND_INT_DATA payload; for example, value1 258 and
     * value2 -1 give 02 01 00 00 FF FF FF FF.
     */
    private void sendDebugInts(int value1, int value2) {
        // Two 32-bit values, little endian
        byte[] bytes = new byte[8];
        bytes[0] = (byte) ((value1) & 0xFF);
        bytes[1] = (byte) ((value1 >> 8) & 0xFF);
        bytes[2] = (byte) ((value1 >> 16) & 0xFF);
        bytes[3] = (byte) ((value1 >> 24) & 0xFF);

        bytes[4] = (byte) ((value2) & 0xFF);
        bytes[5] = (byte) ((value2 >> 8) & 0xFF);
        bytes[6] = (byte) ((value2 >> 16) & 0xFF);
        bytes[7] = (byte) ((value2 >> 24) & 0xFF);

        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SENSOR_DEBUG_SEND_INT_DATA, bytes);
    }

    /**
     * Sends nothing for a frequency of 0; otherwise sends four little-endian bytes, for example C8
     * 00 00 00 for 200.
     */
    private void sendMpuFreq(final int freq) {
        if (freq == 0) {
            return;
        }
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((freq) & 0xFF);
        bytes[1] = (byte) ((freq >> 8) & 0xFF);
        bytes[2] = (byte) ((freq >> 16) & 0xFF);
        bytes[3] = (byte) ((freq >> 24) & 0xFF);

        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SENSOR_DEBUG_MPU_FREQ, bytes);
    }

    /**
     * Compares the cached step total with the daily step goal and sends
     * ACHIEVEMENT_DAILY_GOAL_ACTION at most once per goal crossing or per day. A
     * SportDataException leaves match false and leaves the notice flag as it was.
     */
    public static void checkGoal(Context context) {
        if (context == null) return;
        int dailyGoal = GoalsPreferences.getInstance(context).getDailySteps();
        SportSummary summary = SportSummary.getInstance(context);
        int dailySteps = 0;
        boolean match = false;
        try {
            dailySteps = (int) summary.getCachedSteps();
            if (dailySteps >= dailyGoal) {
                match = true;
            } else {
                goalNotified = false;
            }
        } catch (SportSummary.SportDataException e) {
            Logger.w(logTag, "", e);
        }

        // Notifies when the goal is met and either no notice has been sent since the steps were
        // last below goal, or the last notice came before today's start. For example, with a goal
        // of 8000, a count of 8200 notifies once, and again after midnight.
        if (match && (!goalNotified || lastGoalNotifyTime < DateTimeUtil.getTodayStartMillis())) {
            Logger.i(logTag, "checkGoal sendBroadcast " + dailySteps + " >? " + dailyGoal
                    + " " + IntentActions.ACHIEVEMENT_DAILY_GOAL_ACTION);
            context.sendBroadcast(new Intent(IntentActions.ACHIEVEMENT_DAILY_GOAL_ACTION));
            goalNotified = true;
            lastGoalNotifyTime = System.currentTimeMillis();
        }
    }

    static class SetSyncCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            Logger.d(logTag, "SetSyncCallback ");

            return true;
        }
    }

    static class MemoryDumpEndCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {

            return true;
        }
    }

    /**
     * Appends each chunk to the dump file and broadcasts progress whenever the whole percent
     * changes. It then requests the next chunk at the offset written so far, or, once the size is
     * reached, sends MEMORY_DUMP_END, broadcasts success and clears the path. For example, a size
     * of 2048 with 512-byte chunks gives 25, 50, 75 and 100 percent and requests at offsets 512,
     * 1024 and 1536.
     */
    class MemoryDumpDataCallback implements BandProtocol.DataListener {

        int lastPercent = 0;

        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            if (memoryDumpFileName != null) {
                if (data != null && data.length > 0) {
                    Logger.writeToFile(memoryDumpFileName, data);
                    memoryDumpWritten += data.length;

                    int percent = memoryDumpWritten * 100 / memoryDumpSize;
                    if (lastPercent != percent) {
                        lastPercent = percent;
                        Logger.i(logTag, "percent:" + lastPercent);
                        Intent intent = new Intent(BtStateManager.ACTION_MEMORY_DUMP_PROGRESS);
                        intent.putExtra(BtStateManager.ACTION_MEMORY_DUMP_VALUE, lastPercent);
                        context.sendBroadcast(intent);
                    }

                    if (memoryDumpWritten < memoryDumpSize) {
                        byte[] bytes = new byte[4];
                        bytes[0] = (byte) (memoryDumpWritten & 0xFF);
                        bytes[1] = (byte) ((memoryDumpWritten >> 8) & 0xFF);
                        bytes[2] = (byte) ((memoryDumpWritten >> 16) & 0xFF);
                        bytes[3] = (byte) ((memoryDumpWritten >> 24) & 0xFF);
                        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.MEMORY_DUMP_DATA, bytes);
                    } else {
                        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.MEMORY_DUMP_END, null);
                        Intent intent = new Intent(BtStateManager.ACTION_MEMORY_DUMP_SUCCESS);
                        context.sendBroadcast(intent);
                        memoryDumpFileName = null;
                    }
                }
            } else {
                Logger.w(logTag, "mMemoryDumpfileName is null");
            }
            return true;
        }
    }

    /**
     * A non-zero first byte is a failure code, forwarded in the fail broadcast. On success the
     * reply must hold at least 5 bytes, with the total size as a little-endian uint32 at byte 1.
     * The dump file is then created, the counters reset and the first chunk requested at offset 0
     * (four zero bytes). A size of 0 ends with a fail broadcast, and an IOException from file
     * creation is only logged.
     */
    class MemoryDumpStartCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            if (data != null && data.length >= 1) {
                Logger.logBytesDebug(logTag, data);
                if (data[0] != 0) {
                    Intent intent = new Intent(BtStateManager.ACTION_MEMORY_DUMP_FAIL);
                    intent.putExtra(BtStateManager.ACTION_MEMORY_DUMP_VALUE, (int) data[0]);
                    context.sendBroadcast(intent);
                    Logger.i(logTag, "memoryDumpStart fail! " + data[0]);
                } else {
                    if (data.length >= 5) {
                        try {
                            // The ROM version segment is used in the dump file name; null becomes
                            // an empty string.
                            String version = VersionUtil.getVersionSegment(WatchSettings.getInstance(context).getRomMainCodeVersion());
                            if (version == null) {
                                version = "";
                            }
                            memoryDumpFileName = Logger.createMemoryDumpFile(context, version, true);
                            memoryDumpSize = (int) readUInt32(data, 1);

                            memoryDumpWritten = 0;
                            if (memoryDumpSize > 0) {
                                byte[] bytes = new byte[4];
                                CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.MEMORY_DUMP_DATA, bytes);
                                Logger.i(logTag, "memoryDumpStart success : " + memoryDumpFileName + " size = " + memoryDumpSize);
                            } else {
                                Intent intent = new Intent(BtStateManager.ACTION_MEMORY_DUMP_FAIL);
                                context.sendBroadcast(intent);
                                Logger.w(logTag, "memoryDumpStart fail :mMemoryDumpfileSize==0");
                            }
                        } catch (IOException ex) {
                            Logger.w(logTag, "", ex);
                        }
                    }
                }
            }
            return true;
        }
    }


    //band fs

    private static class BandFsEndCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            return true;
        }
    }

    /**
     * Runs the same chunk loop as the memory dump, for the band file system: append the chunk,
     * report the percent, then request the next offset, or send BAND_FS_FS_END and broadcast
     * success.
     */
    private class FsRequestDataCallback implements BandProtocol.DataListener {

        int lastPercent = 0;

        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            if (bandFsFileName != null) {
                if (data != null && data.length > 0) {
                    Logger.writeToFile(bandFsFileName, data);
                    fsWritten += data.length;

                    int percent = fsWritten * 100 / fsSize;
                    if (lastPercent != percent) {
                        lastPercent = percent;
                        Logger.i(logTag, "percent:" + lastPercent);
                        Intent intent = new Intent(BtStateManager.ACTION_BAND_FS_PROGRESS);
                        intent.putExtra(BtStateManager.ACTION_BAND_FS_VALUE, lastPercent);
                        context.sendBroadcast(intent);
                    }

                    if (fsWritten < fsSize) {
                        byte[] bytes = new byte[4];
                        bytes[0] = (byte) (fsWritten & 0xFF);
                        bytes[1] = (byte) ((fsWritten >> 8) & 0xFF);
                        bytes[2] = (byte) ((fsWritten >> 16) & 0xFF);
                        bytes[3] = (byte) ((fsWritten >> 24) & 0xFF);
                        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.FS_REQUEST_DATA, bytes);
                    } else {
                        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.BAND_FS_FS_END, null);
                        Intent intent = new Intent(BtStateManager.ACTION_BAND_FS_SUCCESS);
                        context.sendBroadcast(intent);
                        bandFsFileName = null;
                    }
                }
            } else {
                Logger.w(logTag, "mBandFsFileName is null");
            }
            return true;
        }
    }

    /**
     * Same start handshake as the memory dump: a failure code in byte 0, the size in bytes 1 to 4,
     * then a request for offset 0.
     */
    private class BandFsStartCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            if (data != null && data.length >= 1) {
                Logger.logBytesDebug(logTag, data);
                if (data[0] != 0) {
                    Intent intent = new Intent(BtStateManager.ACTION_BAND_FS_FAIL);
                    intent.putExtra(BtStateManager.ACTION_BAND_FS_VALUE, (int) data[0]);
                    context.sendBroadcast(intent);
                    Logger.i(logTag, "BandFsStart fail! " + data[0]);
                } else {
                    if (data.length >= 5) {
                        try {
                            String version = VersionUtil.getVersionSegment(WatchSettings.getInstance(context).getRomMainCodeVersion());
                            if (version == null) {
                                version = "";
                            }
                            bandFsFileName = Logger.createBandFsFile(context, version, true);
                            fsSize = (int) readUInt32(data, 1);

                            fsWritten = 0;
                            if (fsSize > 0) {
                                byte[] bytes = new byte[4];
                                CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.FS_REQUEST_DATA, bytes);
                                Logger.i(logTag, "BandFsStart success : " + bandFsFileName + " size = " + fsSize);
                            } else {
                                Intent intent = new Intent(BtStateManager.ACTION_BAND_FS_FAIL);
                                context.sendBroadcast(intent);
                                Logger.w(logTag, "BandFsStart fail :BandFsSize==0");
                            }
                        } catch (IOException ex) {
                            Logger.w(logTag, "", ex);
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Handles a real-time totals frame: it parses the frame, acknowledges with a single 0 byte and
     * starts the 5-second refresh through onHistoryMerged.
     */
    class RealtimeSportCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            Logger.logBytesDebug(logTag, data);
            analyseRealTimeSportItem(data, true);
            byte[] ack = {0};
            CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SYNC_REALTIME_SPORT_DATA, ack);
            onHistoryMerged();
            return true;
        }
    }

    /**
     * Needs at least 16 bytes: steps, calories, distance as a float truncated to int (1234.7 gives
     * 1234) and duration. SENSOR_SYNC_SUM_ACTION carries all four and is broadcast only when at
     * least one differs from the last totals sent.
     */
    class SportSumCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            if (data == null || data.length < 16) {
                return true;
            }
            Logger.d(logTag, "SyncSportSumCallback");
            Logger.logBytesDebug(logTag, data);

            int steps = (int) readUInt32(data, 0);
            int calories = (int) readUInt32(data, 4);
            int distances = (int) readFloat(data, 8);
            int durations = (int) readUInt32(data, 12);
            if (steps == stepsSum && calories == caloriesSum && distances == distanceSum && durations == durationSum) {
                Logger.i(logTag, "SyncSportSumCallback:same data " + steps + " " + calories + " " + distances + " " + durations);
            } else {
                stepsSum = steps;
                caloriesSum = calories;
                distanceSum = distances;
                durationSum = durations;
                Intent intent = new Intent(IntentActions.SENSOR_SYNC_SUM_ACTION);
                intent.putExtra("steps_sum", stepsSum);
                intent.putExtra("calories_sum", caloriesSum);
                intent.putExtra("distance_sum", distanceSum);
                intent.putExtra("sport_duration", durationSum);

                context.sendBroadcast(intent);
                Logger.i(logTag, "SyncSportSumCallback:data " + steps + " " + calories + " " + distances + " " + durations);
            }
            return true;
        }
    }

    /**
     * Appends each debug chunk to the current debug file, creating one in the debug directory on
     * first use or after sendSensorDebugSwitch has cleared the path.
     */
    class DebugTransmitCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            if (debugFileName == null) {
                debugFileName = Logger.createDebugFile(Logger.getDebugDir());
            }
            Logger.writeToFile(debugFileName, data);
            return true;
        }
    }

    static class SensorDebugCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            return true;
        }
    }

    static class SyncBeginCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            Logger.logBytesDebug(logTag, data);
            return true;
        }
    }

    /**
     * Handles each history packet: it marks the session in flight, routes the packet by type to
     * its parser, restarts the 30-second timeout and acknowledges with SYNC_SEND_DATA.
     */
    class SyncSendCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            Log.i(logTag, "syncSendCallback isDataSending " + dataSending + "buf.size: " + (data == null ? 0 : data.length));
            // Any packet marks a session in flight and refreshes its start time, which keeps run()
            // from sending a new begin request for 10 seconds.
            dataSending = true;
            sendStartTime = SystemClock.elapsedRealtime();
            sendSid = sid;

            Logger.logBytesInfo(logTag, data);
            int type = -1;
            byte[] buff = new byte[2];
            // The data type is the first two bytes read little-endian. Shorter packets keep -1,
            // fall to the default branch and are still acknowledged.
            if (data != null && data.length >= 2) {

                buff[0] = data[0];
                buff[1] = data[1];
                type = readUInt16(buff, 0);
            }
            Logger.i(logTag, "syncSendCallback: data_type = " + type + " ,sid=" + sid);
            try {
                // Types 3 and 8, and any unknown value, are not parsed.
                switch (type) {
                    case 0: // sleep
                        analyseSleepItem(data);
                        break;
                    case 1: // historical sport
                        analyseHistorySportItem(data, false);
                        break;
                    case 2: // heart rate
                        analyseHealthItem(data);
                        break;
                    case 4: // workout
                        analyseWalkoutItem(data);
                        break;
                    case 5: // workout heart rate
                        analyseWalkoutHeartRateItem(data);
                        break;
                    case 6: // climbing
                        analyseClimbItem(data, false);
                        break;
                    case 7: // heart rate summary
                        analyseHealthSummaryItem(data, false);
                        break;
                    case 9: // workout sport
                        analyseWalkoutSportItem(data, false);
                        break;
                    default:
                        break;
                }

                // Each packet restarts the 30-second timeout; if no further packet or end reply
                // arrives, message 2 finishes the session.
                syncHandler.removeMessages(2);
                syncHandler.sendEmptyMessageDelayed(2, 30000);

            } catch (Exception ex) {
                Logger.e(logTag, "syncSendCallback: " + ex.toString(), ex);
            }
            if (sid >= sendSid) {
                dataSending = true;
                sendStartTime = SystemClock.elapsedRealtime();

                Logger.i(logTag, "SYNC_SEND_DATA type:" + type + " ,sid=" + sid);

                // A history sport acknowledgement carries 4 bytes: the type echo plus the index of
                // the newest stored sport row in bytes 2 and 3. Other types echo only the two type
                // bytes.
                if (type == 1) {
                    buff = new byte[4];
                    buff[0] = data[0];
                    buff[1] = data[1];
                    List<CloudSportDetail> list = SportDataInterface.getRecentSportDetails(context.getContentResolver(),
                            false, 1);
                    int index = 0;
                    if (list.size() != 0) {
                        lastSportStart = list.get(0).getTimestamp();
                        index = (int) list.get(0).getXinfo2();
                        index = index == 0xFFFF ? 0 : index;
                    }
                    beginIndex = index;
                    System.arraycopy(ByteUtil.getBytesByInt(index), 0, buff, 2, 2);
                    Log.i(logTag, "sync send data: " + buff[2] + "," + buff[3]);
                }
                CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SYNC_SEND_DATA, buff);
            } else {
                Logger.w(logTag, "SYNC_SEND_DATA not send type:" + type + " ,sid=" + sid);
            }
            return true;
        }
    }

    /**
     * Stamps the last sync time and finishes the session, which queues a merge or a full-history
     * pass.
     */
    class SyncEndCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            Logger.i(logTag, "syncEndCallback");

            WatchSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());
            onSyncFinished();
            return true;
        }
    }

    /**
     * Treats a band error report as the end of the session. Unless a merge is already pending, it
     * clears the in-flight flag, cancels the timeout and queues an immediate merge. Unlike
     * onSyncFinished, it queues the merge even when nothing was received, and message 1 then runs
     * with empty windows.
     */
    private class SyncErrorCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            Logger.i(logTag, "syncData: error length:" + (data == null ? 0 : data.length));
            if (data != null && data.length > 1) {
                Logger.i(logTag, "error type: " + data[0]);
            }
            if (!syncEndPending) {
                dataSending = false;
                syncEndPending = true;
                syncHandler.removeMessages(2);
                syncHandler.sendEmptyMessage(1);
            }
            Logger.logBytesInfo(logTag, data);
            return true;
        }
    }

    private class ClimbCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            if (data != null) {
                analyseClimbItem(data, true);
            }
            return true;
        }
    }

    /**
     * Reads the state at byte 0 and an int at byte 4 of a frame of up to 8 bytes and forwards both
     * to BtStateManager. Under dataLock, it stores a zero-length AWAKE record at the current time
     * when the state changes to 0 from another value. For example, states 1, 1, 0, 0 store one
     * awake record.
     */
    private class RealtimeSleepCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            if (data == null) {
                return true;
            }
            Logger.logBytesInfo(logTag, data);
            float timezone = DateTimeUtil.getUtcOffsetHours();
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) bb).rewind();
            bb.put(data);
            byte state = bb.get(0);
            int value = bb.getInt(4);
            BtStateManager.getInstance().setRealTimeSleep(state, value);
            synchronized (dataLock) {
                // Store an awake record when the band reports waking up
                if (lastSleepState != state && state == 0) {
                    CloudSleepDetail sleepDetail = new CloudSleepDetail();
                    sleepDetail.setWatchType(getConnectedWatchType());
                    sleepDetail.setTimezone(timezone);
                    long now = System.currentTimeMillis();
                    sleepDetail.setState(SleepState.AWAKE.getCode());
                    sleepDetail.setTimestamp(now);
                    sleepDetail.setTimeEnd(now);
                    sleepDetail.setUserId(CloudRequest.getUserId());
                    sleepDetail.setDataType(1);
                    sleepDetail.setDirty(true);
                    Logger.i(logTag, "[SLEEP] RealTime state:" + sleepDetail.getState() + " Time:" + sleepDetail.getTimestamp() + " , "
                            + DateTimeUtil.formatLogTimestamp(sleepDetail.getTimestamp()));
                    List<CloudSleepDetail> list = new ArrayList<>();
                    list.add(sleepDetail);
                    SleepDataInterface.bulkInsertSleepDetails(context.getContentResolver(), list);
                }
                lastSleepState = state;
                return true;
            }
        }
    }

    /**
     * Real-time workout samples go straight to analyseWalkoutSportItem; the frame is not
     * acknowledged.
     */
    private class WalkoutSportCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long timeStamp, int sid, byte[] data) {
            analyseWalkoutSportItem(data, true);
            return true;
        }
    }

    /**
     * Runs on syncThread and handles four messages. Message 1 merges the synced windows, 2 is the
     * 30-second timeout, 3 requests a full-history pass when nothing was received, and 4 is the
     * 5-second refresh tick. Message 1 holds dataLock and CloudSyncDataUtil's lock while merging.
     */
    class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // A merge cancels the pending timeout and any queued refresh, then restarts
                    // the refresh loop if the app is in resume status.
                    syncHandler.removeMessages(2);
                    syncHandler.removeMessages(4);
                    if (ActivityTracker.isAppInResumeStatus()) {
                        onHistoryMerged();
                    }
                    // The merge runs only when CloudSyncDataUtil's lock is free; otherwise message
                    // 1 is retried every 5 seconds until the lock is free.
                    if (CloudSyncDataUtil.tryLock()) {
                        synchronized (dataLock) {
                            try {
                                Logger.i(logTag, "MergeData MSG_SYNC_END...");
                                Logger.i(logTag, "MergeData,  mBeginSportTimestamp\uff1a"
                                        + beginSportTimestamp
                                        + " mEndSportTimestamp: "
                                        + endSportTimestamp
                                        + " mBeginWorkoutTimestamp: "
                                        + beginWorkoutTimestamp
                                        + " mEndWorkoutTimestamp: "
                                        + endWorkoutTimestamp
                                        + " mBeginSleepTimestamp:"
                                        + beginSleepTimestamp
                                        + " mEndSleepTimestamp: "
                                        + endSleepTimestamp
                                );

                                syncEndPending = false;
                                // Merge requests queued in the meantime are removed, since this
                                // pass consumes all the windows.
                                syncHandler.removeMessages(1);

                                //Merge data into summary
                                CloudRequest.loadUserId(context, false);

                                // Sport rows are merged into the summary and then into the
                                // dashboard/timeline for the same range.
                                if (endSportTimestamp > 0) {
                                    summaryWriter.syncSportData(
                                            beginSportTimestamp,
                                            endSportTimestamp);
                                    dashboardWriter.merge(
                                            beginSportTimestamp,
                                            endSportTimestamp);
                                }
                                if (endSleepTimestamp > 0) {
                                    // Sleep timeline and dashboard rows are cleared from the
                                    // aligned sleep-day start up to noon of the window's first
                                    // day, or up to noon of the next day when sleep begins at or
                                    // after noon. For example, sleep beginning at 23:00 on day D
                                    // clears up to D+1 12:00, and sleep beginning at 02:00 clears
                                    // up to D 12:00. The dashboard bounds are in seconds and start
                                    // 900 s earlier.
                                    final long beginTime = alignToSleepDayStart(beginSleepTimestamp);
                                    final long dayStart = DateTimeUtil.getDayStartMillis(beginSleepTimestamp);
                                    long endTime = dayStart + 43200000L;
                                    if (beginSleepTimestamp >= endTime) {
                                        endTime = dayStart + 86400000L + 43200000L;
                                    }

                                    TimelineDataOperation.deleteSleepTimelineData(context.getContentResolver(), beginTime, endTime);
                                    DashboardDataOperations.deleteSleepDashboardDatas(context.getContentResolver(),
                                            beginTime / 1000 - 900,
                                            (endTime) / 1000
                                    );

                                    // The sleep range is then reviewed, synced into the summary
                                    // and merged into the dashboard, each with one extra second at
                                    // the end.
                                    dashboardWriter.reviewSleep(beginSleepTimestamp, endSleepTimestamp + 1000);
                                    summaryWriter.syncSleepData(beginSleepTimestamp,
                                            endSleepTimestamp + 1000);
                                    dashboardWriter.merge(beginSleepTimestamp, endSleepTimestamp + 1000);
                                }
                                // Workouts are merged and their range is folded into the
                                // dashboard, but it is not part of the broadcast range.
                                if (endWorkoutTimestamp > 0) {
                                    workoutWriter.mergeWorkouts(beginWorkoutTimestamp, endWorkoutTimestamp);
                                    dashboardWriter.merge(beginWorkoutTimestamp, endWorkoutTimestamp);
                                }

                                // Workout timestamps are not part of the broadcast range. A
                                // category with no new data still holds 0 and is left out of beginAll.
                                final long beginAll = beginSleepTimestamp == 0 ? beginSportTimestamp
                                        : (beginSportTimestamp == 0 ? beginSleepTimestamp
                                        : Math.min(beginSleepTimestamp, beginSportTimestamp));
                                // finishAll is the later of the two ends; for example, sleep
                                // ending at 07:00 with no sport gives 07:00.
                                final long finishAll = Math.max(endSleepTimestamp, endSportTimestamp);

                                // The windows are zeroed before the broadcast, so data parsed
                                // after this point starts new windows.
                                beginSleepTimestamp = 0;
                                endSleepTimestamp = 0;
                                beginSportTimestamp = 0;
                                endSportTimestamp = 0;
                                beginWorkoutTimestamp = 0;
                                endWorkoutTimestamp = 0;
                                Logger.i(logTag, "MergeData END");
                                broadcastSyncRange(beginAll, finishAll);
                                checkGoal(context);
                            } catch (Exception ex) {
                                Logger.e(logTag, "MergeData" + ":" + ex.toString(), ex);
                            } finally {
                                // The lock is released even when a merge step throws; in that case
                                // the windows keep their values if the throw came before the
                                // zeroing.
                                CloudSyncDataUtil.unlock();
                            }
                        }
                        break;
                    }
                    Logger.i(logTag, "MergeData: DashboardDataOprationInterface locked");
                    //Retry later
                    syncHandler.sendEmptyMessageDelayed(1, 5000);
                    break;
                }
                // Timeout: 30 seconds without a packet closes the session as if it had ended.
                case 2: {
                    Logger.i(logTag, "MergeData MSG_SYNC_TIMEOUT...");
                    onSyncFinished();
                    break;
                }
                // Nothing new to merge, so syncFullHistory is called instead.
                case 3: {
                    Logger.i(logTag, "MergeData MSG_SYNC_NONE...");
                    syncFullHistory();
                    break;
                }
                // Refresh tick: calls notifyChanged and, while the app is resumed, queues the next
                // tick 5 seconds later.
                case 4: {
                    Logger.i(logTag, "MergeData MSG_SYNC_HISTORY...");
                    notifyChanged();
                    syncHandler.removeMessages(4);
                    if (ActivityTracker.isAppInResumeStatus()) {
                        onHistoryMerged();
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * The mode last sent with SET_SYNC (true for real-time). It starts false, matching the default
     * historical mode, and is reset on disconnect.
     */
    private boolean lastSwitchState = false;

    private boolean isRealTimeSync() {
        boolean realTime = syncMode == 1;
        Logger.d(logTag, "isRealTimeSync = " + realTime);
        return realTime;
    }

    /**
     * Asks the band for real-time workout data with an empty payload; the replies reach
     * WalkoutSportCallback.
     */
    private void sendWorkoutSyncRequest() {
        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SYNC_REALTIME_WORKOUT_SPORT_DATA, null);
    }

    /**
     * Asks for real-time sleep data with an empty payload; the replies reach
     * RealtimeSleepCallback.
     */
    private void sendSleepSyncRequest() {
        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SYNC_REALTIME_SLEEP_DATA, null);
    }

    /**
     * Sends SET_SYNC only when the mode differs from the last one sent; for example, going to the
     * foreground sends 1 once, and later calls send nothing. Each change also stops the sensor
     * timer, and a change to real-time also requests real-time sleep and workout data.
     */
    private void sendSyncSwitch() {
        byte[] sendData = new byte[1];
        boolean realTime = isRealTimeSync();
        if (realTime == lastSwitchState) {
            return;
        }
        lastSwitchState = realTime;
        sendData[0] = (byte) (realTime ? 1 : 0);
        Logger.i(logTag, "sendSyncSwitch =" + sendData[0]);
        CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SET_SYNC, sendData);
        stopSensorTimer();
        if (sendData[0] == 1) {
            sendSleepSyncRequest();
            sendWorkoutSyncRequest();
        }
    }

    /**
     * Zeroes all six windows under dataLock, so parsers never see them half-reset.
     */
    private void resetTimestamps() {
        synchronized (dataLock) {
            beginSleepTimestamp = 0;
            endSleepTimestamp = 0;
            beginSportTimestamp = 0;
            endSportTimestamp = 0;

            beginWorkoutTimestamp = 0;
            endWorkoutTimestamp = 0;
        }
    }

    /**
     * Maps a time to the noon that starts its sleep day: the previous day's noon for times before
     * noon, otherwise the same day's noon. The result is then moved past any stored timeline entry
     * from the preceding 24 hours that straddles it, to that entry's end plus 1 ms. For example,
     * 03:00 on day D gives D-1 12:00, while 14:00 on D gives D 12:00, or 12:40:00.001 if an entry
     * runs from 11:30 to 12:40.
     */
    private long alignToSleepDayStart(final long input) {
        long aligned = DateTimeUtil.getDayStartMillis(input);
        if (input < aligned + 43200000L) {
            aligned = aligned - 43200000L;
            final List<CloudTimelineData> list = TimelineDataOperation.queryAllTimelineData(
                    context.getContentResolver(),
                    aligned - 86400000L, aligned);
            for (CloudTimelineData item : list) {
                if (item.getStartTime() < aligned && item.getTimeEnd() > aligned) {
                    aligned = item.getTimeEnd() + 1;
                }
            }
        } else if (input >= aligned + 43200000L) {
            aligned = aligned + 43200000L;
            final List<CloudTimelineData> list = TimelineDataOperation.queryAllTimelineData(
                    context.getContentResolver(),
                    aligned - 86400000L, aligned);
            for (CloudTimelineData item : list) {
                if (item.getStartTime() < aligned && item.getTimeEnd() > aligned) {
                    aligned = item.getTimeEnd() + 1;
                }
            }
        }
        return aligned;
    }
}
