/*
 * Tracks the paired band's connection state for the whole app as a process-wide singleton. It
 * listens for app-local broadcasts about connection status and the command service's lifecycle. It
 * also keeps one binding to BleCmdService, whose binder is wrapped in a BleDeviceChecker; states
 * pushed through that wrapper's listener, or polled in getBleState, are mapped to a small app
 * code. Callers get either that mapped code or the last raw broadcast state, depending on the
 * watch type. It also holds a real-time sleep value that expires one hour after it is set.
 */
package com.cyrero.movetime.wifiwatch.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleDeviceChecker;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleUtils;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class BtStateManager {
    /**
     * Every action string below begins with this prefix built from the class's fully qualified
     * name, so senders and the receivers here and in CoreService must use these same constants to
     * match.
     */
    private static final String ACTION_PREFIX = "action." + BtStateManager.class.getName() + ".";
    public static final String ACTION_BLE_SERVICE_CREATED = ACTION_PREFIX + "stbleservice.oncreate";
    public static final String ACTION_BLE_SERVICE_DESTROYED = ACTION_PREFIX
            + "stbleservice.ondestory";
    public static final String ACTION_MTK_SERVICE_CREATED = ACTION_PREFIX + "mtkservice.oncreate";
    public static final String ACTION_BLE_ALARM_TIMER = ACTION_PREFIX + "bleservice.alarm.timer";
    public static final String ACTION_BLE_HIGH_SPEED = ACTION_PREFIX + "ble.high.speed";
    public static final String ACTION_ACTIVITY_BACKGROUND = ACTION_PREFIX + "activity.background";
    public static final String ACTION_BLE_NEED_BIND = ACTION_PREFIX + "ble.need.bind";
    public static final String ACTION_BLE_HFP_CHANGE_STATUS = ACTION_PREFIX
            + "ble.hfp.change.status";
    public static final String ACTION_NEED_OPEN_GPS = ACTION_PREFIX
            + "stbleservice.ACTION_NEED_OPEN_GPS";
    public static final String ACTION_START_TO_SCAN_DEVICE = ACTION_PREFIX
            + "stbleservice.ACTION_START_TO_SCAN_DEVICE";
    public static final String ACTION_BLE_BIND_RESULT = ACTION_PREFIX + "ble.bind.result";
    public static final String ACTION_OTA_COMMAND = ACTION_PREFIX + "ota.command";
    public static final String ACTION_OTA_RESULT = ACTION_PREFIX + "ota.RESULT";
    public static final String ACTION_OTA_PROGRESS = ACTION_PREFIX + "ota.Progress";
    public static final String ACTION_BLE_CONNECT_COMMAND = ACTION_PREFIX + "ble.connect.command";
    public static final String ACTION_BLE_SPEED_TEST = ACTION_PREFIX + "ble.SpeedTest";
    public static final String ACTION_BLE_TEST_RESULT = ACTION_PREFIX + "ble.Test.result";
    public static final String ACTION_MEMORY_DUMP_SUCCESS = ACTION_PREFIX + "memoryDump.success";
    public static final String ACTION_MEMORY_DUMP_FAIL = ACTION_PREFIX + "memoryDump.fail";
    public static final String ACTION_MEMORY_DUMP_PROGRESS = ACTION_PREFIX + "memoryDump.progress";
    public static final String ACTION_MEMORY_DUMP_START = ACTION_PREFIX + "memoryDump.start";
    public static final String ACTION_MEMORY_DUMP_VALUE = ACTION_PREFIX + "memoryDump.value";
    public static final String ACTION_BAND_FS_SUCCESS = ACTION_PREFIX + "BAND_FS.success";
    public static final String ACTION_BAND_FS_FAIL = ACTION_PREFIX + "BAND_FS.fail";
    public static final String ACTION_BAND_FS_PROGRESS = ACTION_PREFIX + "BAND_FS.progress";
    public static final String ACTION_BAND_FS_START = ACTION_PREFIX + "BAND_FS.start";
    public static final String ACTION_BAND_FS_VALUE = ACTION_PREFIX + "BAND_FS.value";

    public static final String ACTION_BLE_READ_RSSI = ACTION_PREFIX + "ble.connect.readRssi";
    public static final String ACTION_BLE_CONNECT_INFORMATION = ACTION_PREFIX
            + "ble.connect.information";
    public static final String ACTION_BLE_CONNECT_STATUS = ACTION_PREFIX + "ble.connect.status";
    public static final String ACTION_BLE_SCAN_STATE = ACTION_PREFIX + "ble.scan.state";
    public static final String ACTION_BLE_DEVICE_INFORMATION = ACTION_PREFIX
            + "ble.device.information";
    public static final String ACTION_BLE_CHECK_PROTOCOL_COMPLETE = ACTION_PREFIX
            + "ble.check.protocol.complete";
    public static final String ACTION_BLE_SYNC_SETTINGS_PROFILE = ACTION_PREFIX
            + "ble.sync.settings.profile";
    public static final String ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS = ACTION_PREFIX
            + "ble.sync.settings.profile.success";
    public static final String ACTION_BLE_SYNC_SETTINGS_PROFILE_ACK = ACTION_PREFIX
            + "ble.sync.settings.profile.success";
    public static final String ACTION_BLE_SYNC_SETTINGS_PROFILE_FAIL = ACTION_PREFIX
            + "ble.sync.settings.profile.fail";
    public static final String ACTION_WATCH_ROM_CHANGE = ACTION_PREFIX + "watch.rom.change";

    private static BtStateManager instance;

    /**
     * 0 means not yet known. getWatchType fills it lazily from Tracker, and every
     * connection-status broadcast overwrites it, possibly back to 0.
     */
    private int watchType = 0;
    /**
     * Result of mapState, -1 until a state has been seen; getBleState returns it for every watch
     * type except 4.
     */
    private int mappedState = -1;
    /**
     * Last state taken from a connection-status broadcast, only ever set to 1 or 12; getBleState
     * returns it when the watch type is 4.
     */
    private int lastRawState = -1;
    private Context context = null;
    /**
     * Non-null only between onServiceConnected and a disconnect or service-stopped callback;
     * isBleConnected and getBleState treat it as proof that a live binding exists.
     */
    private BleDeviceChecker bleService;
    /**
     * Registered on each new BleDeviceChecker; every pushed state goes through mapState, and a
     * stop report from the remote side tears the binding down.
     */
    private BleDeviceChecker.BleStateListener stateListener = new BleDeviceChecker.BleStateListener() {
        @Override
        public void onStatusChanged(int state) throws RemoteException {
            Log.d("JRDApp/BTState", "onCurrentState " + BleDeviceChecker.stateName(state));
            mapState(state);
        }

        @Override
        public void onServiceStopped() throws RemoteException {
            // The wrapper is dropped before unbinding so getBleState stops polling a binder whose
            // service has stopped.
            if (bleService != null) {
                bleService.clear();
                bleService = null;
            }
            unbindBleService();
        }
    };
    private BtStateReceiver stateReceiver = null;
    private long realTimeSleepValue = 0;
    private int sleepMode;
    private long sleepStartTime;
    /**
     * Guards the sleep mode, value and start time together, so a reader never pairs a new value
     * with an old start time.
     */
    private Object sleepLock = new Object();
    private HandlerThread stateThread;
    private Handler stateHandler;
    private ServiceConnection bindConnection;

    private void setWatchType(int type) {
        watchType = type;
    }

    /**
     * If Tracker also reports 0, the lookup repeats on every call until a non-zero type is stored.
     */
    public int getWatchType() {
        if (watchType == 0) {
            watchType = Tracker.getWatchType(context);
        }
        return watchType;
    }

    private void setLastRawState(int state) {
        lastRawState = state;
    }

    /**
     * Branches are tested in order and the first match wins, so a state accepted by hasLowBits
     * becomes 1 even if it also lies in a later range. For example, -1 gives -2, 10 gives 1,
     * 983040 gives 12, and 200000 gives 6 unless hasLowBits accepts it. A state matching no branch
     * leaves mappedState unchanged.
     */
    private void mapState(int state) {
        if (state == -1) {
            this.mappedState = -2;
        } else if (BleDeviceChecker.hasLowBits(state)
                || state == 10) {
            this.mappedState = 1;
        } else if (state == 1048576
                || state == 983040) {
            this.mappedState = 12;
        } else if (state >= 196608 && state < 983040) {
            this.mappedState = 6;
        }
    }

    /**
     * With a live binding, the mapped state is refreshed synchronously from the service. Without
     * one, a bind starts if Tracker reports a bound device, but its states only arrive later
     * through the listener, so this call still returns the old value. The final choice reads the
     * watchType field directly, so getWatchType's lazy lookup is not applied.
     */
    public int getBleState() {
        if (bleService != null) {
            mapState(bleService.getState());
        } else if (Tracker.isBound(context)) {
            bindBleService(context);
        }
        Log.d("JRDApp/BTState", "getBleState:" + this.watchType + "," + this.mappedState + ","
                + this.lastRawState + " " + bleService);
        return this.watchType == 4 ? this.lastRawState : this.mappedState;
    }

    /**
     * Reached once through getInstance. It takes the application context, starts the state thread
     * and registers the receiver at once through the BtStateReceiver constructor. It then binds
     * immediately if a device is already bound.
     */
    BtStateManager() {
        this.context = WifiWatchApp.getApplication().getApplicationContext();

        stateThread = new HandlerThread("BluetoothState");
        stateThread.start();
        stateHandler = new BtStateHandler(stateThread.getLooper());

        this.stateReceiver = new BtStateReceiver();

        if (Tracker.isBound(context)) {
            bindBleService(context);
        }

        // On devices whose Build.DEVICE contains either substring, the packet length is set to
        // 0x190, which is 400.
        if (android.os.Build.DEVICE.contains("hw")
                || android.os.Build.DEVICE.contains("t0ltetmo")) {
            BleUtils.setPktLength(0x190);
        }
    }

    public static BtStateManager fromContext(Context context) {
        return getInstance();
    }

    private static class BtStateHandler extends Handler {
        public BtStateHandler(Looper lp) {
            super(lp);
        }
    }

    /**
     * Synchronized so that concurrent first calls create one instance, and with it one set of
     * receiver registrations and one binding.
     */
    public synchronized static BtStateManager getInstance() {
        if (instance == null) {
            instance = new BtStateManager();
        }

        return instance;
    }

    /**
     * The constructor registers this same receiver instance once per action, each time with its
     * own IntentFilter.
     */
    private class BtStateReceiver extends BroadcastReceiver {
        BtStateReceiver() {
            registerAction(ACTION_BLE_CONNECT_STATUS);
            registerAction(ACTION_BLE_SERVICE_CREATED);
            registerAction(ACTION_MTK_SERVICE_CREATED);
            registerAction(ACTION_BLE_SERVICE_DESTROYED);
        }

        public void registerAction(String action) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            // From API 33 the receiver is registered as not exported, so other apps' broadcasts
            // are not delivered. Before that, senders must hold the app broadcast permission.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, intentFilter, ReceiverUtil.APP_BROADCAST_PERMISSION, null);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("JRDApp/BTState", "onReceive " + action);
            if (ACTION_BLE_CONNECT_STATUS.equals(action)) {
                final int state = intent.getIntExtra("extra.connect.status", -1);
                int type = intent.getIntExtra("extra.connect.watch_type", 0);
                // With no type in the broadcast (extras default to state -1 and type 0), the type
                // is inferred from the stored device name: 2 if isGoWatchName accepts it, else 1
                // if isWatchName does, else it stays 0.
                if (type == 0) {
                    if (BleDeviceChecker.isGoWatchName(Tracker.getName(BtStateManager.this.context))) {
                        type = 2;
                    } else if (BleDeviceChecker.isWatchName(Tracker.getName(BtStateManager.this.context))) {
                        type = 1;
                    }
                }
                Logger.info("JRDApp/BTState", "BLE_CONNECT_STATUS =" + state + " " + type);
                // Stored even when 0, which sends the next getWatchType call back to Tracker.
                setWatchType(type);
                // Only 1 and 12 record a state, and 12 also makes sure a binding exists. 3, 6 and
                // any other value are ignored.
                switch (state) {
                    case 1:
                        setLastRawState(1);
                        break;
                    case 12:
                        setLastRawState(12);
                        if (bleService == null) {
                            bindBleService(BtStateManager.this.context);
                        }
                        break;
                    case 3:
                    case 6:
                        break;
                }
            } else if (ACTION_BLE_SERVICE_CREATED.equals(action)) {
                if (bindConnection == null) {
                    bindBleService(BtStateManager.this.context);
                } else {
                    unbindBleService();
                    bindBleService(BtStateManager.this.context);
                }
            } else if (ACTION_BLE_SERVICE_DESTROYED.equals(action)) {
                // Rebinding with BIND_AUTO_CREATE recreates the destroyed service, so it is only
                // done while Tracker reports a bound device.
                if (Tracker.isBound(BtStateManager.this.context)) {
                    if (bindConnection == null) {
                        bindBleService(BtStateManager.this.context);
                    } else {
                        unbindBleService();
                        bindBleService(BtStateManager.this.context);
                    }
                }
            }
        }
    }

    class BtServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("JRDApp/BTState", "onServiceConnected ");
            // A new wrapper is built for each connection and the listener is registered on it, so
            // state pushes start only once the binder is available.
            bleService = new BleDeviceChecker(service);
            bleService.register(stateListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("JRDApp/BTState", "onServiceDisconnected ");
            if (bleService != null) {
                bleService.clear();
                bleService = null;
            }
            // Unbound so the next bindBleService starts a single new connection.
            unbindBleService();
        }
    }

    /**
     * Keeps at most one connection by releasing any previous one first. The bind is asynchronous:
     * bleService is set only later, in onServiceConnected. The context argument is used only when
     * no context is stored.
     */
    private void bindBleService(Context context) {
        if (bindConnection != null) {
            unbindBleService();
        }
        if (this.context == null) {
            this.context = context;
        }
        Intent intent = new Intent(this.context, BleCmdService.class);
        bindConnection = new BtServiceConnection();

        this.context.bindService(intent, bindConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Exceptions from unbindService, such as for a connection the system no longer holds, are
     * logged and swallowed so that receivers and binder callbacks calling this do not fail.
     */
    private void unbindBleService() {
        try {
            if (context != null && bindConnection != null) {
                context.unbindService(bindConnection);
                bindConnection = null;
            }
        } catch (Exception e) {
            Log.e("JRDApp/BTState", e.toString(), e);
        }
    }

    public void setOtaRunning(boolean otaRunning) {
        Tracker.setOtaRunning(otaRunning);
    }

    public boolean isOtaRunning() {
        return Tracker.isOtaRunning();
    }

    public boolean isBleConnected() {
        return bleService != null && bleService.isConnected();
    }

    /**
     * Returns 0 unless the stored value is fresh; 43200000 ms is 12 hours and 3600000 ms is one
     * hour. After noon of today (by getTodayStartMillis), the start must be at or after
     * getCurrentDayStartMillis plus 12 hours; before noon, at or after getCurrentDayStartMillis
     * minus 12 hours. The start must also be strictly in the past and under an hour old. For
     * example, if the day test passes, a value set 30 minutes ago is returned, while one set 60
     * minutes ago gives 0, as does a start ahead of the clock.
     */
    public long getRealTimeSleep() {
        long time = System.currentTimeMillis();
        boolean afterNoon = time > DateTimeUtil.getTodayStartMillis() + 43200000L;
        synchronized (sleepLock) {
            if ((afterNoon ? sleepStartTime < DateTimeUtil.getCurrentDayStartMillis()
                    + 43200000L : sleepStartTime < DateTimeUtil
                            .getCurrentDayStartMillis() - 43200000L)
                    || System.currentTimeMillis() <= sleepStartTime
                    || System.currentTimeMillis() - sleepStartTime >= 3600000L) {
                return 0;
            }
            return realTimeSleepValue;
        }
    }

    /**
     * Stamps the start with the current wall-clock time, so getRealTimeSleep expires the value one
     * hour after this call.
     */
    public void setRealTimeSleep(int sleepMode, long realTimeSleepValue) {
        synchronized (sleepLock) {
            this.sleepMode = sleepMode;
            this.realTimeSleepValue = realTimeSleepValue;
            this.sleepStartTime = System.currentTimeMillis();
            Logger.info("JRDApp/BTState",
                    "setRealTimeSleep " + sleepMode + " " + realTimeSleepValue);
        }
    }
}
