/*
 * Runs a long-lived Android service that finds a BLE wearable, connects to it, logs in to or binds
 * it, and keeps the link alive. Broadcasts, binder calls and BleControl callbacks from
 * BleCmdManager mostly become numbered messages on BleHandler. BleHandler runs each step on one
 * "ble-Hand" thread under handlerLock and moves the integer state held in bleState. Each state
 * change reaches registered IBleConnectCallback clients and, for chosen states, an
 * ACTION_BLE_CONNECT_STATUS broadcast. Device commands wait in commandQueue and resendQueue, which
 * exist only between notification enable and teardown, and handleSchedule runs them one at a time.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.TaskManager;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.BleSyncCloudReceiver;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.TextUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the BleCmdManager callback in initBluetoothManager, so the BleControl
 * methods below run on whatever thread the manager calls from and mostly hand off to bleHandler
 * with sendWhat or postDelayedMessage. The message numbers are plain ints shared by
 * BleHandler.handleMessage, the receiver and these callbacks, so changing one number means
 * changing every sender and the switch together.
 */
public class BleCmdService extends Service implements BleControl {
    private static final String TAG = "ST/" + BleCmdService.class.getSimpleName();

    private BluetoothManager bluetoothManager;
    /**
     * targetDevice is the device handleDiscovery chose to connect to (a bonded match or the device
     * Tracker saved); connectedDevice is the one handleConnect actually connects, later refreshed
     * from the manager by the login and bind callbacks. handleConnect compares the two by
     * reference, not by address.
     */
    private BluetoothDevice targetDevice;
    private BluetoothDevice connectedDevice;

    /**
     * Static so startBleService can read it: set true as the last step of onCreate and false first
     * thing in onDestroy.
     */
    private static boolean serviceCreated;

    /**
     * -1 until the first screen broadcast arrives, then 0 after ACTION_SCREEN_OFF and 1 after
     * ACTION_SCREEN_ON. Only the value 0 is tested, in shouldUseNormalSpeedMode, so -1 behaves
     * like screen on.
     */
    public static int screenState = -1;
    /**
     * Address the service aims at: handleDiscovery takes it from the message bundle, handleIdle
     * replaces it with the connected device on login, and startScanService and
     * startStopScanService reload it from Tracker's bind address.
     */
    private String deviceAddress;
    /**
     * Set by handleUnbinding just before the bind address is cleared, so message 25 still knows
     * which bond to remove; case 25 nulls it after use, so several 25 messages remove the bond
     * only once.
     */
    private String removeDeviceAddress;

    private boolean bindRequested;
    /**
     * factoryMode comes from command 2 and makes onNotificationEnabled stop before logging in;
     * handleIdle and command 4 clear it. quickNfcBind and shouldAutoReconnect come from the
     * discovery bundle, and quickNfcBind steers a failed login toward quick binding.
     */
    private boolean factoryMode = false;
    private boolean quickNfcBind = false;
    private boolean shouldAutoReconnect = false;
    /**
     * Sequence ids the manager asks to resend through onResend. Created with commandQueue in
     * onNotificationEnabled and set to null by clearCommandQueues, so ids reported while it is
     * null are dropped. Guarded by resendLock.
     */
    private ArrayDeque<Integer> resendQueue;
    private static final String macAddrKey = "ConnectedWatchBtMacAddress";

    /**
     * Static and shared with HfpCheckThread: the remote device filled in by initHfpDevice and the
     * headset proxy from setHfpProfile. Both must be non-null before any headset state is read.
     */
    private static BluetoothDevice mHfpDevice = null;
    /**
     * Loop flag for HfpCheckThread: initHfpThread(true) sets it, and the loop ends after its
     * current sleep once initHfpThread(false), a disconnect path or a connected headset clears it.
     */
    static boolean hfpInitialized = false;
    private static BluetoothHeadset mBluetoothHeadset = null;

    /**
     * While either flag is true, handleSchedule only arms tick messages and runs no command.
     * pendingCommandCheck is set by sendCommand before each queued command and cleared by
     * handleScheduleTick; pendingResendCheck is cleared by handleResendTick. onNotificationEnabled
     * clears both so a new session can send at once.
     */
    private boolean pendingCommandCheck = true;
    private boolean pendingResendCheck = true;
    /**
     * Handler on the "ble-Hand" thread that carries every state step; onCreate creates it before
     * wiring the manager or registering receivers, so nothing posts to a null handler after
     * startup.
     */
    private Handler bleHandler;
    private Handler mainHandler = null;
    /**
     * Partial wake lock created in onCreate; acquireWakeLockFor acquires it at most once and
     * schedules message 29 to release it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Candidate devices for handleConnect, in insertion order: upsertScanResult removes entries
     * with the same address and appends the new one at the end. Accessed under scanLock.
     */
    private ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();
    private Object scanLock = new Object();

    private BleCmdManager bleManager;
    private Handler taskHandler;

    /**
     * Pending BleCommand runnables for the connected device. Null before notifications are enabled
     * and after clearCommandQueues, and then postTask and handleLogin drop what they would add.
     * Guarded by commandLock; clearCommandQueues takes commandLock before resendLock, and no code
     * here takes them in the other order.
     */
    private List<BleCommand> commandQueue;
    /**
     * Held by BleHandler.handleMessage around every message, so message handlers never overlap.
     */
    private final Object handlerLock = new Object();
    private final Object commandLock = new Object();
    private final Object resendLock = new Object();
    private final Object callbackLock = new Object();

    private HandlerThread bleHandlerThread;
    private HandlerThread taskHandlerThread;
    private Thread hfpCheckThread;
    /**
     * Static switch read in onNotificationEnabled: true schedules a real login after 1 s, false
     * skips it and reports success directly with onLogin(0L, true, -1).
     */
    private static boolean autoLogin = true;
    private boolean autoConnect = false;

    private BleEventReceiver bluetoothReceiver;
    private TaskManager connectionManager;
    /**
     * Static stop request, set by the unbind, disconnect and scan paths and cleared by
     * startBleService and command 2; stopServiceIfRequested acts on it only while no NFC bind is
     * pending.
     */
    private static boolean stopRequested;

    /**
     * Minimum RSSI from the discovery bundle, clamped by handleDiscovery.
     */
    private int rssiThreshold;

    /**
     * Reference time for shouldForceScan and the timing log: the service's construction time,
     * moved forward by handleIdle each time a logged-in link drops.
     */
    private long startTime = System.currentTimeMillis();
    private long scanStartTime;
    /**
     * Speed mode last given to the manager: 1 from setHighSpeedMode, 0 or 2 from setLowSpeedMode,
     * and 0 again when a new link comes up. Message 22 branches on it and the speed test reports
     * it.
     */
    private int currentBleSpeed;

    /**
     * True from command 4 until onLoginSuccess; while true stopServiceIfRequested refuses to stop,
     * so the unbind sent as the first step of an NFC bind does not shut the service down.
     */
    private boolean nfcBindPending = false;
    /**
     * Set by speed test command 16 and cleared by 17; reportSample broadcasts speed only while it
     * is true.
     */
    private boolean speedReportEnabled = false;
    private boolean bleSupported = true;
    /**
     * User id from CloudRequest, refreshed before discovery, login and command 2, and put into the
     * login, bind and unbind packets.
     */
    private String userToken;
    /**
     * Elapsed realtime at which handleConnect last started a connection.
     */
    private long connectingSince;
    private String userName;
    private boolean boundEnable = true;
    private int lastStartId = 0;
    /**
     * Login timeouts handled since the last onNotificationEnabled; handleLoginError compares it
     * with LOGIN_MAX.
     */
    private int loginAttempts = 0;
    /**
     * Watch type sent with every status broadcast: 1 by default, 2 when Tracker already has a
     * binding at onCreate, and otherwise what saveBindInfo derives from the device name.
     */
    private int watchType = 1;
    /**
     * Elapsed realtime of the last connect started by message 3, used to keep connects at least 5
     * s apart.
     */
    private long lastConnectTime = 0L;
    private boolean needScanConnect = false;
    /**
     * The one pending ACTION_BLE_ALARM_TIMER alarm, kept so cancelAlarm can cancel it; null when
     * none is set.
     */
    private PendingIntent alarmIntent = null;

    // Values of bindResult: how the last successful connection was established
    private static final int BIND_RESULT_LOGIN = 0;
    private static final int BIND_RESULT_BIND = 1;
    private static final int BIND_RESULT_NFC = 2;
    private static final int BIND_RESULT_NONE = -1;

    /**
     * Holds the connection state as one int. setState logs, stores the new value unless the
     * current one is -1, and broadcasts only when the value really changed. Once onCreate marks
     * Bluetooth unsupported with -1, the value stays -1 for the service's life. Updates and
     * broadcasts run under stateLock, so broadcasts come out in the order of the changes.
     */
    class BleStateMachine {
        private int state = 0;
        private boolean stateChanged = false;
        private Object stateLock = new Object();

        public void setState(int newState) {
            synchronized (stateLock) {
                Logger.info(TAG, "change mState to " + BleDeviceChecker.stateName(newState) + " from " + BleDeviceChecker.stateName(state));
                // -1 is final: later calls neither change it nor set stateChanged, so nothing more
                // is broadcast.
                if (-1 != state) {
                    // Setting the same value again leaves stateChanged false, so callers may
                    // repeat a state without a duplicate broadcast.
                    if (state != newState)
                        stateChanged = true;

                    state = newState;
                }

                onMessage("state = " + this.toString());
                notifyIfChanged();
            }
        }

        /**
         * Returns the raw state only while the default adapter exists and is enabled. With
         * Bluetooth off, or with no adapter (the NullPointerException), every reader sees 0, which
         * handleDiscovery and handleConnect treat as a reason to stop. transferState only feeds
         * the log line.
         */
        public int getState() {
            try {
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    int transferState = state > 0x00000010 ? (state >> 16) : state;
                    Log.v(TAG, "getState BleCmdServiceManager mState :" + state + " -- transferState >> 16 : " + transferState);
                    return state;
                }
            } catch (NullPointerException e) {
                Log.w(TAG, "", e);
            }
            Log.v(TAG, "getState BleCmdServiceManager STATE_INVALID :0");
            return 0;
        }

        /**
         * Called by setState inside stateLock, so each broadcastStatus finishes before the next
         * state is set; broadcastStatus catches its own exceptions, so the flag is always cleared
         * afterwards.
         */
        public void notifyIfChanged() {
            if (stateChanged) {
                broadcastStatus(state);
                stateChanged = false;
            }
        }

        @Override
        public String toString() {
            return BleDeviceChecker.stateName(state);
        }
    }

    private BleStateMachine bleState = new BleStateMachine();

    /**
     * Remote listeners for state changes, login failures and service stop. Every traversal is
     * wrapped in callbackLock, because RemoteCallbackList allows only one broadcast at a time.
     */
    private final RemoteCallbackList<IBleConnectCallback> callbacks = new RemoteCallbackList<>();

    /**
     * Binder interface handed out by onBind. Its methods run on binder threads and read service
     * fields directly instead of going through bleHandler.
     */
    private final IBleCmdService.Stub binder = new IBleCmdService.Stub() {
        @Override
        public int getState() throws RemoteException {
            return bleState.getState();
        }

        @Override
        public void registerCallback(IBleConnectCallback callback) throws RemoteException {
            if (callback == null) {
                return;
            }
            synchronized (callbackLock) {
                callbacks.register(callback);
                // Pushes the current state to the new listener at once, inside callbackLock, so it
                // starts from the current value even if a broadcast went out just before it
                // registered.
                callback.onStatusChanged(bleState.getState());
            }
        }

        @Override
        public void unregisterCallback(IBleConnectCallback callback) throws RemoteException {
            if (callback == null) {
                return;
            }
            synchronized (callbackLock) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public void resetSpeedTrace() throws RemoteException {
            bleManager.resetSpeedTrace();
        }

        @Override
        public boolean isOtaRunning() throws RemoteException {
            return BleCmdService.this.isOtaRunning();
        }

        @Override
        public boolean shouldForceScan() throws RemoteException {
            return BleCmdService.this.shouldForceScan();
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return BleCmdService.this.isConnected();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public BleCmdService() {
    }

    private String cachedAddress = "";

    private final boolean legacyMode = false;

    /**
     * Clears the stop request and asks Android to start the service. The return value says only
     * whether onCreate has already finished. startService is asynchronous, so a first call made on
     * the main thread returns false even though the service will be created.
     */
    public static boolean startBleService(Context context) {
        synchronized (BleCmdService.class) {
            stopRequested = false;
            Intent intent = new Intent(context, BleCmdService.class);
            context.startService(intent);
            if (serviceCreated) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void clearScanResults() {
        synchronized (scanLock) {
            scanResults.clear();
        }
    }

    /**
     * Keeps one entry per address, with the newest reading at the end of the list. Returns false
     * when an old entry's RSSI was within 10 of the new one: old -70 and new -65 differ by 5, so
     * false; old -70 and new -85 differ by 15, so true. A first sighting returns true.
     */
    private boolean upsertScanResult(ScanResult sc) {
        synchronized (scanLock) {
            boolean isAdded = true;

            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scanResult = scanResults.get(i);

                if (scanResult.getDevice().getAddress().equals(sc.getDevice().getAddress())) {
                    scanResults.remove(scanResult);

                    if (Math.abs(scanResult.getRssi() - sc.getRssi()) < 10) {
                        isAdded = false;
                    }
                }
            }

            scanResults.add(sc);
            return isAdded;
        }
    }

    /**
     * One scan sighting: device, RSSI and the wall-clock time it was created. compareTo orders
     * stronger signals first, because compareRssi returns other.rssi minus this.rssi: for this -50
     * and other -80 it gives -30, which places -50 earlier.
     */
    private class ScanResult implements Comparable {
        private BluetoothDevice device;
        private int rssi;
        private String deviceName;
        long discoveredAt;
        final int expiryMs = 30 * 1000;

        @Override
        public int compareTo(Object another) {
            return compareRssi((ScanResult) another);
        }

        public ScanResult(BluetoothDevice dev, int r) {
            device = dev;
            rssi = r;
            deviceName = dev.getName();
            discoveredAt = System.currentTimeMillis();
        }

        /**
         * True once more than 30 s have passed since creation; command 2 skips expired entries
         * when it looks for its address.
         */
        public boolean isExpired() {
            return (expiryMs < (System.currentTimeMillis() - discoveredAt));

        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public int getRssi() {
            return rssi;
        }

        @Override
        public String toString() {
            String result = "DEV name: " + device.getName() + ", " +
                    "address: " + device.getAddress() + ", " +
                    "RSSI: " + rssi;

            return "" + result;
        }

        public int compareRssi(ScanResult result) {
            return result.getRssi() - rssi;
        }
    }

    /**
     * A queued device command with a priority (sortKey) and a queueType. pollCommandByPriority
     * takes the highest sortKey, and type 1 commands are the only ones run while the manager
     * reports that a resend is still needed.
     */
    static class BleCommand implements Runnable {
        private Runnable command;
        private int queueType = 0;
        private int sortKey = 0;
        private long createdAt = System.currentTimeMillis();

        BleCommand(Runnable cmd, int sortKey) {
            this.command = cmd;
            this.sortKey = sortKey;
            queueType = 0;
        }

        /**
         * Used by postTask. The two-argument constructor, used by handleLogin and
         * handleQuickBinding, always leaves queueType 0.
         */
        BleCommand(Runnable cmd, int sortKey, int type) {
            command = cmd;

            // commands of queue type 1 get a slightly higher priority
            if (1 == type) {
                this.sortKey = sortKey + 1;
            } else {
                this.sortKey = sortKey;
            }

            queueType = type;
        }

        public int getQueueType() {
            return queueType;
        }

        /**
         * Static, so it holds the start time of the most recent command run by any instance;
         * startTime and endTime are per command.
         */
        private static long lastRunStart;
        private long endTime;
        private long startTime;

        /**
         * Runs the wrapped runnable on the caller's thread: the handler thread from
         * handleSchedule, or the drain thread from runAllCommands. A null runnable does nothing
         * and records no times.
         */
        @Override
        public void run() {
            if (command != null) {
                startTime = System.currentTimeMillis();
                command.run();
                endTime = System.currentTimeMillis();
                lastRunStart = startTime;
            }
        }
    }

    private Object stateLock = new Object();

    private long loginTime;

    private boolean paused = false;

    private Runnable noopTask = new Runnable() {
        public void run() {

        }
    };

    /**
     * Reports a state in two steps. First every registered IBleConnectCallback gets the raw value.
     * Then chosen values become an ACTION_BLE_CONNECT_STATUS broadcast whose extra.connect.status
     * is 1 for states 1, 3, 4, 6, 7, 8 and 10, -1 for 5, 2 for 9, 17 for 12, and 6 to 12 for the
     * large states below. Other states reach callbacks only. Any exception is logged, so setState
     * never fails because of a broadcast.
     */
    private void broadcastStatus(int state) {
        try {

            try {
                synchronized (callbackLock) {
                    int n = callbacks.beginBroadcast();

                    // A failing listener is logged and skipped, so the rest are still told;
                    // RemoteCallbackList itself drops listeners whose process has died.
                    for (int i = 0; i < n; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onStatusChanged(state);
                        } catch (RemoteException e) {
                            Logger.error(TAG, "", e);
                        } catch (Exception e) {
                            Logger.error(TAG, "", e);
                        }
                    }

                    callbacks.finishBroadcast();
                }
            } catch (Exception e) {
                Logger.error(TAG, "", e);
                callbacks.finishBroadcast();
            }
            switch (state) {
                case 1:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 10: {
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 1);
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 5: {
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", -1);
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 9: {
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 2);
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 12: {
                    Logger.debug(TAG, "STATE_IDLE_LOGIN_FAILED");
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 17);
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 196608: {
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 6);
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 458752: {
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 7);
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 655360: {
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 8);
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 720896: {
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 9);
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 917504: {
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 10);
                    intent.putExtra("extra.need.bind.device.address", connectedDevice.getAddress());
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 983040: {
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 11);
                    intent.putExtra("extra.connect.status.device.address", connectedDevice.getAddress());
                    intent.putExtra("extra.connect.watch_type", watchType);
                    sendBroadcast(intent);
                    break;
                }
                case 1048576: {
                    // Reaching 1048576, the one value isConnected reports as connected, switches
                    // the manager to high speed before the status goes out.
                    BleCmdManager.enableHighSpeedMode();
                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                    intent.putExtra("extra.connect.status", 12);
                    intent.putExtra("extra.connect.watch_type", watchType);

                    // extra.connect.reason records how the link got here, from the bindResult set
                    // by onBind, onLogin or onQuickBind: 13 for bind, 14 for login, 15 for NFC and
                    // 16 for none.
                    if (bindResult == BIND_RESULT_BIND) {
                        intent.putExtra("extra.connect.reason", 13);
                    } else if (bindResult == BIND_RESULT_LOGIN) {
                        intent.putExtra("extra.connect.reason", 14);
                    } else if (bindResult == BIND_RESULT_NFC) {
                        intent.putExtra("extra.connect.reason", 15);
                    } else {
                        intent.putExtra("extra.connect.reason", 16);
                    }

                    if (connectedDevice != null) {
                        try {
                            intent.putExtra("extra.connect.status.device.address", connectedDevice.getAddress());
                            Log.i("nfctest", "mDevice.getAddress() = " + connectedDevice.getAddress());
                            // The connected MAC goes into Settings.System under macAddrKey only
                            // when no value is stored yet and the SDK is 21 or lower. Any
                            // exception, such as a missing write permission, is logged and the
                            // broadcast still goes out.
                            String btAddress = Settings.System.getString(this.getContentResolver(), macAddrKey);
                            Log.i("nfctest", "mBtAddress = " + btAddress);
                            if ((btAddress == null || btAddress.equals("")) && android.os.Build.VERSION.SDK_INT <= 21) {
                                Settings.System.putString(this.getContentResolver(), macAddrKey, connectedDevice.getAddress());
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "Settings.System.putString Exception", e);
                        }
                    }
                    sendBroadcast(intent);

                    // The extra bind-success broadcast follows only when this connection came from
                    // handleBinding's BIND command.
                    if (bindResult == BIND_RESULT_BIND) {
                        sendBroadcast(new Intent("com.cyrero.movetime.bind.success"));
                    }
                    break;
                }
                default:
                    break;
            }

        } catch (Exception e) {
            Logger.error(TAG, "broadcastCurrentStatus ", e);
        }
        Logger.info(TAG, "broadcastCurrentStatus " + String.format("%04X", state));
    }

    /**
     * Receives every system and app broadcast the service listens for and turns each into handler
     * messages or direct calls. registerAction registers this same instance once per action
     * through ReceiverUtil. All work runs inside one try, so a failing branch is logged and the
     * receiver keeps working.
     */
    class BleEventReceiver extends BroadcastReceiver {
        Context appContext;

        public BleEventReceiver(Context context) {
            appContext = context;
        }

        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            ReceiverUtil.registerAppReceiver(appContext, this, filter);
        }

        private String stateName(int state) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    return "STATE_OFF";
                case BluetoothAdapter.STATE_TURNING_ON:
                    return "STATE_TURNING_ON";
                case BluetoothAdapter.STATE_ON:
                    return "STATE_ON";
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return "STATE_TURNING_OFF";
                default:
                    return String.valueOf(state);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                Logger.debug(TAG, "[BLECommand]onReceive action:" + action);

                // Reads the adapter state directly instead of the intent extra. ON reconnects
                // after 3 s, OFF tears down the GATT link and stops the scanner, and TURNING_OFF
                // disconnects the GATT link right away.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int s = BluetoothAdapter.getDefaultAdapter().getState();
                    Logger.debug(TAG, "BluetoothAdapter getState:" + stateName(s));

                    if (s == BluetoothAdapter.STATE_ON) {
                        doReconnect(3000);
                    } else if (s == BluetoothAdapter.STATE_OFF) {
                        disconnectAndClearGatt();
                    } else if (s == BluetoothAdapter.STATE_TURNING_OFF) {
                        bleManager.disconnect();
                    }

                } else if (action.equals(BtStateManager.ACTION_BLE_CONNECT_COMMAND)) {
                    handleCommand(intent);
                } else if (BtStateManager.ACTION_BLE_READ_RSSI.equals(action)) {
                    bleManager.readRssi();
                } else if (BtStateManager.ACTION_ACTIVITY_BACKGROUND.equals(action)
                        || Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                    // Leaving the app or closing system dialogs only clears the foreground flag
                    // that setLowSpeedMode and message 22 consult.
                    if (ActivityTracker.isAppInResumeStatus()) {
                        ActivityTracker.setAppInResumeStatus(false);
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                    if (ActivityTracker.isAppInResumeStatus()) {
                        ActivityTracker.setAppInResumeStatus(false);
                    }

                    // Screen off rechecks the speed mode at once through message 22, removing any
                    // pending one first so only one check is queued. If isLoginState accepts the
                    // state and the speed is not 0, the CPU is kept awake for 900 s during OTA and
                    // 120 s otherwise.
                    screenState = 0;

                    bleHandler.removeMessages(22);
                    sendWhat(22);

                    if (BleDeviceChecker.isLoginState(bleState.getState()) && currentBleSpeed != 0) {
                        if (isOtaRunning()) {
                            acquireWakeLockFor(900);
                        } else {
                            acquireWakeLockFor(120);
                        }
                    } else {
                        Logger.debug(TAG, "[SpeedMode] BT mStatus=" + bleState.toString());
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action) || BtStateManager.ACTION_BLE_ALARM_TIMER.equals(action)) {

                    // Screen on and the reconnect alarm share this path; the alarm first takes a
                    // 10 s wake lock. When logged in and normal speed does not suit, a pending
                    // drop to low speed is cancelled and rechecked in 30 s. While connecting
                    // (196608) a scanner restart is armed for 8 s, and in lower states for 500 ms;
                    // message 36 acts only if no link exists by then.
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        screenState = 1;
                    } else if (BtStateManager.ACTION_BLE_ALARM_TIMER.equals(action)) {
                        acquireWakeLockFor(10);
                    }

                    if (bleState.getState() == 1048576) {
                        if (!shouldUseNormalSpeedMode()) {
                            bleHandler.removeMessages(18);
                            postDelayedMessage(22, 30000);
                        }
                    } else if (bleState.getState() == 196608) {
                        bleHandler.removeMessages(36);
                        bleHandler.sendEmptyMessageDelayed(36, 8 * 1000);
                    } else {
                        if (bleState.getState() < 196608) {
                            bleHandler.removeMessages(36);
                            bleHandler.sendEmptyMessageDelayed(36, 500);
                        }
                    }

                } else if (BtStateManager.ACTION_BLE_HIGH_SPEED.equals(action)) {
                    // Cancels a pending drop to low speed before asking for high speed, so the
                    // request is not undone a moment later.
                    bleHandler.removeMessages(18);
                    sendWhat(30);
                } else if (BtStateManager.ACTION_BLE_HFP_CHANGE_STATUS.equals(action)) {
                    // The extra defaults to true, so an intent without it takes the connect
                    // branch.
                    if (intent.getBooleanExtra(IntentActions.GO_CONNECT_HFP_EVENT, true)) {
                        connectHfpOnBind(false);
                    } else {
                        hfpInitialized = false;
                        disconnectHfp();
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = connectedDevice;
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    // On a pairing request the device goes to message 34 after 5 s, which confirms
                    // pairing only for an unbonded device matching the connected or target
                    // address. Message 35 after 6 s resets the stored HFP bind status.
                    Logger.info(TAG, "pairing " + "ACTION_BLE_CONNECT_COMMAND_PAIRING_REQUEST :");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        BluetoothDevice deviceExtr = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (bleHandler != null && deviceExtr != null) {
                            Message m = bleHandler.obtainMessage();
                            m.what = 34;
                            m.obj = deviceExtr;
                            bleHandler.sendMessageDelayed(m, 5000);
                        }
                    }
                    postDelayedMessage(35, 6000);
                } else if (ConstantsCommon.ACTION_APP_RUN_STATUS_CHANGE.equals(action)) {
                    // When the app comes to the foreground and the watch is logged in, the speed
                    // check runs now. Otherwise the foreground case arms the same scanner restarts
                    // as screen-on. Going to the background rechecks speed after 5 s.
                    boolean isAppResume = ActivityTracker.isAppInResumeStatus();
                    Logger.info(TAG, "ACTION_APP_RUN_STATUS_CHANGE " + "isAppResume=" + isAppResume);
                    if (isAppResume) {
                        int state = bleState.getState();
                        Logger.info(TAG, "ACTION_APP_RUN_STATUS_CHANGE " + "status=" + state);
                        if (bleState.getState() == 1048576) {
                            bleHandler.removeMessages(22);
                            sendWhat(22);
                        } else if (bleState.getState() == 196608) {
                            bleHandler.removeMessages(36);
                            bleHandler.sendEmptyMessageDelayed(36, 8 * 1000);
                        } else {
                            if (bleState.getState() < 196608) {
                                bleHandler.removeMessages(36);
                                bleHandler.sendEmptyMessageDelayed(36, 500);
                            }
                        }

                    } else {
                        bleHandler.removeMessages(22);
                        postDelayedMessage(22, 5 * 1000);
                    }
                } else if (BtStateManager.ACTION_BLE_SPEED_TEST.equals(action)) {
                    handleSpeedTest(intent.getIntExtra("EXTRA.SpeedTest.command", -1));
                } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    Logger.info(TAG, "ACTION_SHUTDOWN" + " go to disconnect gatt==============>");
                    disconnectAndClearGatt();
                }

            } catch (Exception e) {
                Logger.warn(TAG, "", e);
            }
        }

    }

    /**
     * The debug console's speed test: command 0 asks for the normal speed mode and 1 for the high
     * one (as messages 18 and 30 set them), 16 and 17 start and stop the speed reports, and 0, 1
     * and 32 are answered with the mode then in use, as command 32.
     */
    private void handleSpeedTest(int command) {
        if (command == 16 || command == 17) {
            speedReportEnabled = command == 16;
        }
        if (command == 0 || command == 1 || command == 32) {
            // Runs on bleHandler, the thread that handles messages 18 and 30, and removes any
            // pending ones first, so a queued automatic switch cannot override the test's choice.
            // The reply reports currentBleSpeed as it stands after any change.
            bleHandler.post(() -> {
                if (command != 32) {
                    bleHandler.removeMessages(18);
                    bleHandler.removeMessages(30);
                    if (command == 1) {
                        setHighSpeedMode();
                    } else {
                        setLowSpeedMode();
                    }
                }
                Intent result = new Intent(BtStateManager.ACTION_BLE_TEST_RESULT);
                result.putExtra("EXTRA.SpeedTest.command", 32);
                result.putExtra("EXTRA.SpeedTest.value", currentBleSpeed);
                sendBroadcast(result);
            });
        }
    }

    /**
     * Drops all pending commands and resend ids and sets both queues to null. postTask, onResend
     * and the login and bind paths then add nothing until onNotificationEnabled creates new
     * queues.
     */
    private void clearCommandQueues() {
        synchronized (commandLock) {
            if (commandQueue != null) {
                commandQueue.clear();
                commandQueue = null;
            }
            synchronized (resendLock) {
                if (resendQueue != null) {
                    resendQueue.clear();
                    resendQueue = null;
                }
            }
        }
    }

    /**
     * Startup first checks Bluetooth LE support. It then picks packet length, connect type and
     * bond behaviour from Build.DEVICE, and creates the wake lock and both handler threads before
     * anything can post. The state starts at 0, BleCmdManager is wired up, and only then are
     * receivers registered and ACTION_BLE_SERVICE_CREATED broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (mainHandler == null) {
            mainHandler = new Handler();
        }
        Logger.debug(TAG, "BleCmdService onCreate()  ApkVersion:" + VersionUtil.getApkVersionName(this)
                + " myPid:" + android.os.Process.myPid() + " ,SDK_INT:" + Build.VERSION.SDK_INT);
        // Without the LE feature the service keeps running but is marked unsupported: its state
        // becomes -1, start commands return START_NOT_STICKY and BleHandler ignores every message.
        if (Build.VERSION.SDK_INT > 17 && !getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            Logger.error(TAG, "ble_not_supported,hasSystemFeature="
                    + getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"));
            bleSupported = false;
        }
        if (Build.DEVICE.contains("hw") || Build.DEVICE.contains("t0ltetmo")) {
            // Devices whose name contains "hw" or "t0ltetmo" get a packet length of 400 in
            // BleUtils.
            BleUtils.setPktLength(400);
        }
        detectConnectType();
        if (Build.VERSION.SDK_INT >= 21) {
            boundEnable = true;
        }
        for (String model : BleDeviceChecker.modelList1) {
            if (Build.DEVICE.contains(model)) {
                boundEnable = true;
            }
        }
        // modelList2 is checked after modelList1, so a device matching both ends with boundEnable
        // false; false lets handleDiscovery fall back to the device Tracker saved.
        for (String model : BleDeviceChecker.modelList2) {
            if (Build.DEVICE.contains(model)) {
                boundEnable = false;
            }
        }
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        bleHandlerThread = new HandlerThread("ble-Hand");
        bleHandlerThread.start();
        taskHandlerThread = new HandlerThread("taskHand");
        taskHandlerThread.start();
        // Messages run on "ble-Hand"; the second thread backs TaskHandler.
        bleHandler = new BleHandler(bleHandlerThread.getLooper());
        taskHandler = new TaskHandler(taskHandlerThread.getLooper());
        // Starting at 0 makes handleDiscovery refuse to run until another path moves the state on,
        // such as restartConnection's handleIdle(11), which ends in state 1.
        bleState.setState(0);
        CloudRequest.init(this, false);
        if (bleSupported) {
            try {
                initBluetoothManager();
                connectionManager = TaskManager.getInstance();
                // An existing binding makes this a type 2 watch and creates type 2 tasks straight
                // away.
                if (Tracker.isBound(this)) {
                    watchType = 2;
                    connectionManager.createTasks(this, 2);
                }
            } catch (Exception e) {
                // Any failure while wiring Bluetooth marks the service unsupported, the same as a
                // missing LE feature.
                Logger.error(TAG, e.toString(), e);
                bleSupported = false;
            }
        }
        // Set after the 0 above, so this change is broadcast and then sticks.
        if (!bleSupported) {
            bleState.setState(-1);
        }
        registerReceivers();
        sendBroadcast(new Intent(BtStateManager.ACTION_BLE_SERVICE_CREATED));
        serviceCreated = true;
    }

    /**
     * Teardown order: the flag goes false so startBleService reports not created, the alarm and
     * foreground state are dropped, and type 3 tasks are destroyed. The state is reset to 0, the
     * receiver is unregistered, and both handler threads quit so no further message runs.
     * BleCmdManager is destroyed, with a plain disconnect if destroy returns false, and a held
     * wake lock is released.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "BleCmdService onDestroy");
        serviceCreated = false;
        cancelAlarm();
        stopForeground(true);
        if (connectionManager != null) {
            connectionManager.destroyTasksForType(this, 3);
        }
        bleState.setState(0);
        unregisterReceiver(bluetoothReceiver);
        bleHandlerThread.quit();
        taskHandlerThread.quit();
        if (bleManager != null) {
            if (!bleManager.destroy(this)) {
                Logger.info(TAG, "destroy the bleCmdManager faied!");
                bleManager.disconnect();
            }
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Logger.debug(TAG, "mWakeLock.release()");
            }
        }

        sendBroadcast(new Intent(BtStateManager.ACTION_BLE_SERVICE_DESTROYED));
        super.onDestroy();
    }

    /**
     * Records the start id; unsupported services are not restarted, and a null intent (a sticky
     * restart) just keeps the service alive. Reasons 0, 1 and 3 reconnect 800 ms later when no
     * link exists yet (state below 262144, the value connect() sets when the link comes up) and a
     * binding exists. The start-scanner action goes to handleDisconnectForScan, whose 5 s debounce
     * absorbs repeats.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "====> on start cmd: " + intent + " flags:" + flags + " startId:" + startId);
        this.lastStartId = startId;
        if (!bleSupported) {
            return START_NOT_STICKY;
        }
        if (intent == null) {
            return START_STICKY;
        }
        int reason = intent.getIntExtra("reason", 0);
        Logger.debug(TAG, "onStartCommand reason:" + reason);
        if (reason == 0 || reason == 1 || reason == 3) {
            bleHandler.postDelayed(() -> {
                if (bleState.getState() < 262144 && Tracker.isBound(this)) {
                    doReconnect(0);
                } else {
                    Logger.debug(TAG, "onStartCommand not doReconnect because mStatus=" + bleState.toString());
                }
            }, 800);
        }
        if ("com.cyrero.movetime.wifiwatch.smartband2.action.SERVICE_ACTION_START_SCANNER".equals(intent.getAction())) {
            handleDisconnectForScan();
        }
        return START_STICKY;
    }

    /**
     * Registers this service as the manager's callback. restartConnection and handleDiscovery call
     * it again because disconnectDelayed nulls bluetoothManager through releaseBluetoothManager.
     */
    private void initBluetoothManager() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bleManager = BleCmdManager.getInstance();
        bleManager.setCallback(this);
    }

    private void releaseBluetoothManager() {
        bluetoothManager = null;
    }

    /**
     * Disconnects and forgets connectedDevice unless the adapter is fully off, in which case
     * nothing is touched.
     */
    private void resetIfAdapterOff() {
        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
            return;
        }

        bleManager.disconnect();

        if (connectedDevice != null) {
            connectedDevice = null;
        }
    }

    /**
     * LOGIN_MAX bounds login retries in handleLoginError; RESEND_MAX bounds consecutive resends in
     * handleSchedule before onError is raised.
     */
    private static final int LOGIN_MAX = 2;
    private static final int RESEND_MAX = 30;

    /**
     * Sends an empty message after a delay; does nothing while the handler does not exist yet.
     */
    private void postDelayedMessage(int what, long delay) {
        if (bleHandler != null) {
            Message message = bleHandler.obtainMessage();
            message.what = what;
            message.obj = null;
            bleHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * BleControl hook, also called before each queued command runs: it only sets
     * pendingCommandCheck, so handleSchedule waits for the next schedule tick before running
     * another command. The description is not stored.
     */
    @Override
    public void sendCommand(String description) {
        pendingCommandCheck = true;
    }

    /**
     * Sends the login request only after notifications are enabled (458752 or higher) and not
     * while a login or bind is pending or done. Until the protocol version is checked, it sends
     * device info and retries in 5 s, at most three times: sendDeviceInfo raises loginRetryCount
     * to 1, 2, 3, and at 3 login proceeds anyway. onVersion reruns this method once the answer
     * arrives.
     */
    private void handleLogin() {
        Logger.verbose(TAG, "====> handle login ," + "Status = " + bleState.toString());
        if (bleState.getState() < 458752
                || bleState.getState() == 1048576
                || bleState.getState() == 655360
                || bleState.getState() == 851968
                || bleState.getState() == 720896) {
            Logger.debug(TAG, "handle login wrong state " + bleState.getState());
            return;
        }

        userToken = CloudRequest.getUserId();

        if (!bleManager.isVersionChecked() && loginRetryCount < 3) {
            sendDeviceInfo();
            bleHandler.removeMessages(5);
            postDelayedMessage(5, 5 * 1000);
            return;
        }

        // Without a saved bind address the device name is requested and type 2 tasks are created
        // before logging in.
        if (!Tracker.hasBindAddress(this)) {
            bleManager.getDeviceName();
            connectionManager.createTasks(this, 2);
        }
        // Marks the login as pending; handleLoginError acts only while this value is still set.
        bleState.setState(655360);
        Logger.info(TAG, "mUserName :" + userName);

        Runnable requestLoginRunnable = () -> {
            bleManager.requestLogin(userToken);
            onMessage("request Login");
        };

        // The PHONE_INFO_BIND payload is one byte: 0x05 when Build.DEVICE exactly equals an entry
        // of modelList3, otherwise 0. Its result callbacks are empty.
        String deviceID = Build.DEVICE;
        byte[] paramBytes = new byte[1];
        if (!TextUtils.isEmpty(deviceID)) {
            for (String compatibleID : BleDeviceChecker.modelList3) {
                if (deviceID.equals(compatibleID)) {
                    paramBytes[0] = 0x05;
                }
            }
        }

        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.PHONE_INFO_BIND, paramBytes, new CommandManager.CommandCallback() {
            @Override
            public void onSuccess(long seqId) {
            }

            @Override
            public void onFailure(long seqId, int errorCode) {
            }
        });

        // The login runnable is queued with sort key 0 and queue type 0, so higher-priority
        // commands run first. If the queues were cleared meanwhile it is dropped, and only message
        // 13 follows.
        synchronized (commandLock) {
            if (commandQueue != null) {
                commandQueue.add(new BleCommand(requestLoginRunnable, 0));
            }
        }
        sendWhat(9);
        // Login timeout: after 20 s message 13 runs handleLoginError, unless a successful onLogin
        // removed it first.
        postDelayedMessage(13, 20000);
    }

    private int bindResult = BIND_RESULT_NONE;

    /**
     * NFC quick bind, reached through message 12 when a login fails with quickNfcBind set. It
     * needs notifications enabled (458752 or higher), moves to 851968 and queues the request at
     * sort key 0; no timeout is armed here.
     */
    private void handleQuickBinding() {
        Logger.verbose(TAG, "====> handle quick binding");

        if (bleState.getState() < 458752) {
            Logger.verbose(TAG, "wrong state");
            return;
        }
        bleState.setState(851968);

        Runnable quickBind = () -> {
            bleManager.requestNfcBind(userToken, BluetoothAdapter.getDefaultAdapter().getName());
            onMessage("request NFC Bind");
        };

        if (commandQueue != null) {
            commandQueue.add(new BleCommand(quickBind, 0));
        }
        sendWhat(9);
    }

    /**
     * Explicit bind, reached through message 6 from command 3 or a failed login. It sends BIND
     * directly through BleCmdManager rather than the queue: success moves to 917504 unless login
     * already completed, failure to 7, and onBind sets the final state. The same one-byte
     * PHONE_INFO_BIND follows. Message 13 is rescheduled for 20 s, but handleLoginError acts only
     * while the state is 655360.
     */
    private void handleBinding() {
        Logger.verbose(TAG, "====> handle binding");
        if (bleState.getState() < 458752 || bleState.getState() == 851968 || bleState.getState() == 1048576) {
            Logger.verbose(TAG, "wrong state");
            return;
        }
        bleState.setState(851968);
        Logger.info(TAG, "handleBinding mUserName:" + userName);
        bleManager.sendCommand(com.cyrero.movetime.wifiwatch.smartband2.ble.BleCommand.fromName("BIND"),
                BleUtils.makeBindCommandValue(userToken, BluetoothAdapter.getDefaultAdapter().getName()),
                new BleCmdManager.CommandResultListener() {
                    @Override
                    public void onSuccess(long sId) {
                        if (bleState.getState() != 1048576) {
                            bleState.setState(917504);
                        }
                    }

                    @Override
                    public void onFailure(long sId, int error) {
                        bleState.setState(7);
                    }
                });

        String deviceID = Build.DEVICE;
        byte[] paramBytes = new byte[1];
        if (!TextUtils.isEmpty(deviceID)) {
            for (String compatibleID : BleDeviceChecker.modelList3) {
                if (deviceID.equals(compatibleID)) {
                    paramBytes[0] = 0x05;
                }
            }
        }

        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.PHONE_INFO_BIND, paramBytes, new CommandManager.CommandCallback() {
            @Override
            public void onSuccess(long seqId) {
            }

            @Override
            public void onFailure(long seqId, int errorCode) {
            }
        });
        onMessage("request Bind");
        sendWhat(9);
        bleHandler.removeMessages(13);
        postDelayedMessage(13, 20000);
    }

    /**
     * With no binding this only requests a stop, and if stopServiceIfRequested declines because an
     * NFC bind is pending, it resets the connection instead. Otherwise the bind address is kept in
     * removeDeviceAddress for bond removal and the Tracker binding is cleared. clearBindInfo then
     * finishes the work, either right away or once UNBIND answers, with message 38 as a 4 s
     * fallback.
     */
    private void handleUnbinding() {
        Logger.debug(TAG, "disconnect current device: ====> handle unbinding");

        if (!Tracker.isBound(this)) {
            stopRequested = true;
            if (!stopServiceIfRequested()) {
                restartConnection(0);
            }
            return;
        }
        removeDeviceAddress = Tracker.getBindAddress(this);

        Tracker.saveTracker(getApplicationContext(), "", "", 0);
        Tracker.setBindAddress("", getApplicationContext());
        Tracker.setBindUserId("", getApplicationContext());

        // UNBIND is sent only while logged in and BluetoothAdapter.enable() returns true; in any
        // other case the local cleanup runs immediately.
        if (bleState.getState() == 1048576 && BluetoothAdapter.getDefaultAdapter().enable()) {
            CommandManager.getInstance().sendBleCommand(BandProtocol.BandCommand.UNBIND, BleUtils.makeUnBindCommandBytes(userToken, BluetoothAdapter.getDefaultAdapter().getName()), new CommandManager.CommandCallback() {
                @Override
                public void onSuccess(long sId) {
                    Logger.debug(TAG, "UNBIND onSuccess");

                    // If the handler thread has ended, as during destruction, clearBindInfo runs
                    // directly on the callback's thread instead of being posted.
                    if (bleHandler == null || bleHandler.getLooper() == null ||
                            bleHandler.getLooper().getThread() == null ||
                            bleHandler.getLooper().getThread().getState() == Thread.State.TERMINATED) {
                        BleCmdService.this.clearBindInfo();
                        return;
                    }

                    // Removing first keeps the 4 s fallback and this message from both running
                    // clearBindInfo, which also removes message 38 on entry.
                    bleHandler.removeMessages(38);
                    bleHandler.sendEmptyMessage(38);
                }

                @Override
                public void onFailure(long id, int error) {
                    Logger.debug(TAG, "UNBIND onFailure:" + error);
                    // On failure the bond is removed at once through message 25, besides the
                    // removal clearBindInfo schedules after 2 s.
                    sendWhat(25);
                    if (bleHandler == null || bleHandler.getLooper() == null ||
                            bleHandler.getLooper().getThread() == null ||
                            bleHandler.getLooper().getThread().getState() == Thread.State.TERMINATED) {
                        BleCmdService.this.clearBindInfo();
                        return;
                    }
                    bleHandler.removeMessages(38);
                    bleHandler.sendEmptyMessage(38);
                }
            });
            bleHandler.sendEmptyMessageDelayed(38, 4000);
        } else {
            Logger.debug(TAG, "wrong state mRemoveDevice=" + removeDeviceAddress);
            clearBindInfo();
        }
    }

    /**
     * Local half of unbinding: drops HFP and the GATT link, stops the scanner, closes the headset
     * proxy, forgets firmware version info and broadcasts status 1. It disconnects again and
     * removes the old bond after 2 s, requests a service stop after 3 s, and blanks the MAC stored
     * in Settings.System.
     */
    private void clearBindInfo() {
        Logger.info(TAG, "clearBindInfo");
        bleHandler.removeMessages(38);
        disconnectHfp();

        // disconnectDelayed posts to bleHandler even with delay 0, so the disconnect and
        // handleIdle(1) run after the current message finishes.
        disconnectDelayed(0);

        startStopScanService();

        hfpInitialized = false;
        setHfpProfile(getApplicationContext(), false);

        WatchSettings watchSettings = WatchSettings.getInstance(getApplicationContext());
        watchSettings.setRomMainCodeVersion("");
        watchSettings.setOtaServiceVersion("");
        VersionUtil.setNeedUpdateAll(false);

        Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        intent.putExtra("extra.connect.status", 1);
        intent.putExtra("extra.connect.watch_type", watchType);
        sendBroadcast(intent);

        disconnectDelayed(2000);
        postDelayedMessage(25, 2000);

        stopRequested = true;
        bleHandler.postDelayed(() -> stopServiceIfRequested(), 3000);

        Log.i("nfctest", "watch do unbind");
        try {
            Settings.System.putString(this.getContentResolver(), macAddrKey, "");
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Logs the user out on the watch before disconnecting when a user id is given and Bluetooth is
     * on. After a successful LOGOUT the disconnect step waits 3 s; after a failed one it runs at
     * once. Without a user id or with Bluetooth off it disconnects directly.
     */
    private void handleOnlyDisconnect(Bundle bundle) {
        String userId = null;

        if (bundle != null) {
            userId = bundle.getString("userId");
            Logger.debug(TAG, "handleOnlyDisconnect: " + userId + ",");
        }

        if (!TextUtils.isEmpty(userId) && BtStateManager.getInstance().getBleState() == BluetoothAdapter.STATE_ON) {
            Log.i(TAG, "ble is connected");
            CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.LOGOUT, BleUtils.makeLoginValue(userId), new CommandManager.CommandCallback() {
                @Override
                public void onSuccess(long sId) {
                    BleCmdService.this.bleHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleCmdService.this.handleOnlyDisconnectStep();
                        }
                    }, 3000);
                }

                @Override
                public void onFailure(long id, int error) {
                    BleCmdService.this.bleHandler.post(BleCmdService.this::handleOnlyDisconnectStep);
                }
            });
        } else {
            Log.i(TAG, "ble is not connect");
            handleOnlyDisconnectStep();
        }
    }

    /**
     * Like clearBindInfo but keeps the bind address and user id: only the record written by
     * saveTracker is blanked, no bond is removed and no status is broadcast. After 3 s the scanner
     * is stopped once more and the stop request is acted on.
     */
    private void handleOnlyDisconnectStep() {
        Logger.debug(TAG, "disconnect current device: ====> handle Only Disconnect");

        if (!Tracker.isBound(this)) {
            stopRequested = true;
            if (!stopServiceIfRequested()) {
                restartConnection(0);
            }
            return;
        }
        Tracker.saveTracker(getApplicationContext(), "", "", 0);

        disconnectDelayed(0);

        disconnectHfp();
        startStopScanService();

        hfpInitialized = false;
        setHfpProfile(getApplicationContext(), false);

        WatchSettings.getInstance(getApplicationContext()).setRomMainCodeVersion("");
        VersionUtil.setNeedUpdateAll(false);

        disconnectDelayed(2000);

        stopRequested = true;
        bleHandler.postDelayed(() -> {
            startStopScanService();
            stopServiceIfRequested();
        }, 3000);

        try {
            Settings.System.putString(this.getContentResolver(), macAddrKey, "");
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Elapsed realtime of the last handleDisconnectForScan call, whether or not it went through.
     */
    private long lastScannerTime = 0;

    /**
     * Starts BleScannerManager for the saved bind address; with no bind address nothing starts.
     */
    private void startScanService() {
        if (Tracker.hasBindAddress(this)) {
            deviceAddress = Tracker.getBindAddress(this);
            Logger.info(TAG, "startScanService start to scan mDeviceAddress=" + deviceAddress);
            Intent i = new Intent(this, BleScannerManager.class);
            i.setAction(BleScannerManager.ACTION_START_SCAN);
            i.putExtra(BleScannerManager.EXTRA_DEVICE_ADDRESS, deviceAddress);
            this.startService(i);
        }
    }

    /**
     * Stops BleScannerManager, refreshing deviceAddress from the bind address on the way.
     */
    private void startStopScanService() {
        Logger.debug(TAG, "startStopScanService start");
        deviceAddress = Tracker.getBindAddress(this);
        Intent i = new Intent(this, BleScannerManager.class);
        i.setAction(BleScannerManager.ACTION_STOP_SCAN);
        this.startService(i);
    }

    /**
     * Hands the search to the scanner service: drops the link, resets HFP and the saved tracker
     * record, and starts BleScannerManager for the bind address. Every call moves lastScannerTime,
     * even a blocked one, so calls 3 s apart after a quiet spell let only the first through, each
     * later one being within 5 s of the one before. Nothing happens while the account is logged
     * out.
     */
    private void handleDisconnectForScan() {
        long scannerTime = SystemClock.elapsedRealtime();
        Logger.debug(TAG, "handleDisconnectForScan current device: ====> " + "mDeviceAddress=" + deviceAddress
                + " scannerTime=" + scannerTime);

        if (scannerTime - lastScannerTime < 5 * 1000 || !AccountModel.getInstance().isLoggedIn()) {
            lastScannerTime = scannerTime;
            return;
        } else {
            lastScannerTime = scannerTime;
            // A saved device address without a binding is promoted to bind address, so
            // startScanService below has something to scan for.
            if (Tracker.hasAddress(BleCmdService.this) && !Tracker.isBound(BleCmdService.this)) {
                Tracker.setBindAddress(Tracker.getAddress(BleCmdService.this), BleCmdService.this);
            }

            stopRequested = true;
            // restartConnection and disconnectDelayed are both posted to bleHandler and run after
            // this call returns, leaving the state at 1.
            restartConnection(0);
            disconnectDelayed(0);

            hfpInitialized = false;
            setHfpProfile(getApplicationContext(), false);

            Tracker.saveTracker(getApplicationContext(), "", "", 0);
            stopRequested = true;

            startScanService();
        }

    }

    private void removeBondByAddress(String address) {
        Logger.info(TAG, "------> removeBond address:" + address);
        // Walks the adapter's bonded devices and removes the bond of each one whose address
        // matches, calling removeBond twice 50 ms apart on the calling thread.
        for (BluetoothDevice device : ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBondedDevices()) {
            if (address.equals(device.getAddress())) {
                Logger.info(TAG, "BluetoothBond : remove " + device.getName() + " " + device.getAddress());
                try {
                    removeBond(device);
                    Thread.sleep(50);
                    removeBond(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Limits automatic pairing confirmation to the connected device or the target address; a
     * device without an address never qualifies.
     */
    private boolean isExpectedPairingDevice(BluetoothDevice device) {
        String address = device.getAddress();
        if (address == null) {
            return false;
        }
        BluetoothDevice current = connectedDevice;
        if (current != null && address.equals(current.getAddress())) {
            return true;
        }
        return address.equals(deviceAddress);
    }

    /**
     * BluetoothDevice.removeBond is hidden platform API, so it is called by reflection and any
     * failure is only printed.
     */
    private void removeBond(BluetoothDevice device) {
        try {
            Logger.debug(TAG, "removeBond " + device.getAddress());
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Version-check tries for the current link: reset in connect() and raised by sendDeviceInfo.
     */
    private int loginRetryCount = 0;

    /**
     * Runs when the state reaches 1048576. Message 27 syncs the watch clock 5 s later, and the
     * retry counters and the NFC-pending flag are cleared, so the service may stop again. The
     * wake-lock release is rescheduled for 120 s.
     */
    public void onLoginSuccess() {
        sendWhat(27);
        connectRetries = 0;
        nfcBindPending = false;
        postDelayedMessage(19, 1000);
        Logger.info(TAG, "onLoginSuccess save address mDeviceAddress=" + deviceAddress);
        loginTime = System.currentTimeMillis();
        Logger.debug(TAG, "[connectTime]Login time:" + (loginTime - servicesFoundTime));
        Logger.debug(TAG, "[connectTime]All connect time:" + (loginTime - foundTime));
        bleHandler.removeMessages(29);
        postDelayedMessage(29, 120 * 1000);
    }

    /**
     * Login timeout from message 13, acting only while login is still pending (655360); it moves
     * to 589824. loginAttempts is compared before it is incremented, so with LOGIN_MAX 2 the
     * values 0 and 1 retry login after 1 s, and 2 gives up with handleIdle(5), which reconnects.
     * That makes three login requests in all.
     */
    private void handleLoginError() {
        if (bleState.getState() == 655360) {
            bleState.setState(589824);
            Logger.debug(TAG, "====>handleLoginError " + "mLoginTryCount=" + loginAttempts);
            if (loginAttempts++ < LOGIN_MAX) {
                bleHandler.removeMessages(5);
                bleHandler.sendMessageDelayed(bleHandler.obtainMessage(5), 1000);
            } else {
                bleHandler.removeMessages(8);
                bleHandler.sendMessageDelayed(bleHandler.obtainMessage(8, 5), 1000);
            }
        }
    }

    /**
     * Cancels a pending connect and asks the manager to enable notifications;
     * onNotificationEnabled continues from there.
     */
    private void handleEnableNotification() {
        Logger.verbose(TAG, "====> handle enable notification");
        bleHandler.removeMessages(3);
        bleState.setState(393216);
        bleManager.enableNotification();
    }

    /**
     * Central transition for message 8 and the reset and disconnect paths. Reaching 1048576
     * records the connected device, opens the headset proxy and sets the state, whose broadcast
     * carries the login reason. Any other reason tears the session down: it disconnects, cancels
     * connect messages 1 to 4, drains and drops the queues, and ends in state 1.
     */
    @TargetApi(19)
    private void handleIdle(int state) {
        bleHandler.removeMessages(8);

        if (!bleSupported) {
            return;
        }

        Logger.debug(TAG, "======================================================> handle idle reason: " + BleDeviceChecker.stateName(state));

        // Asking again for the current state is ignored, so a repeated disconnect in state 1 does
        // nothing here beyond the manager's own disconnect.
        if (bleState.getState() == state) {
            return;
        }

        if (state == 1048576) {
            onLoginSuccess();
            connectedDevice = bleManager.getConnectedDevice();

            setHfpProfile(getApplication(), true);
            if (connectedDevice != null) {
                deviceAddress = connectedDevice.getAddress();
                targetDevice = connectedDevice;
            }

            bleState.setState(state);

            return;
        }

        sendCommand("handleIdle");

        pendingResendCheck = true;

        resetIfAdapterOff();

        bleHandler.removeMessages(2);
        bleHandler.removeMessages(4);
        bleHandler.removeMessages(3);
        bleHandler.removeMessages(1);

        // The queued runnables run once each on a new thread before the queues are cleared, so
        // handleIdle does not wait for them while holding handlerLock.
        new Thread() {
            @Override
            public void run() {
                try {
                    runAllCommands();
                    clearCommandQueues();
                } catch (Exception ex) {
                    Logger.error(TAG, "", ex);
                }
            }
        }.start();
        factoryMode = false;
        targetDevice = null;

        // The state has not changed yet, so this tests whether the link that just ended was logged
        // in; only then are timings logged and the failure counters reset.
        if (bleState.getState() == 1048576) {
            long keepConnectTime = System.currentTimeMillis();
            Logger.debug(TAG, "[connectTime]" + "Disconnected, keep connected :" + (keepConnectTime - loginTime));
            logConnectTimings();
            startTime = keepConnectTime;
            connectFailCount = 0;
            errorCount = 0;
        }

        // Reasons 5 and 10 reconnect after 1 s. Reason 12 is set first, so listeners get its
        // broadcast (status 17) before the final state 1.
        if (state == 5 || 10 == state) {
            doReconnect(1000);
        } else if (state == 12) {
            bleState.setState(12);
        }
        bleState.setState(1);
    }

    /**
     * Logs eight spans of the last connection, from scan start to now, then zeroes the timestamps
     * so a later idle with no new scan logs nothing.
     */
    private void logConnectTimings() {
        if (scanStartTime <= 0) {
            return;
        }
        final String timing = String.format(DateTimeUtil.formatLogTimestamp(scanStartTime) + " %d  %d  %d  %d  %d  %d  %d  %d ",
                (scanStartTime - startTime),
                (connectBeginTime - scanStartTime),
                (foundTime - connectBeginTime),
                (connectedTime - foundTime),
                (servicesFoundTime - connectedTime),
                (loginTime - servicesFoundTime),
                (loginTime - foundTime),
                (System.currentTimeMillis() - loginTime));
        scanStartTime = 0;
        connectBeginTime = 0;
        foundTime = 0;
        connectedTime = 0;
        servicesFoundTime = 0;
        loginTime = 0;
        Logger.verbose(TAG, "[connectTime]" + timing);
    }

    /**
     * One scheduling pass, run for message 9. While a check flag is set it only ensures messages
     * 9, 11 and 10 are pending. When the manager cannot send or isLoginState rejects the state, it
     * arms the 180 s watchdog (message 28) and returns. Otherwise it runs one unit: a pending
     * resend, else a queue-type-1 command while a resend is needed, else the top command of any
     * type.
     */
    private void handleSchedule() {
        boolean busy = BleDeviceChecker.isLoginState(bleState.getState());
        if (pendingCommandCheck || pendingResendCheck) {
            if (!bleHandler.hasMessages(9)) {
                postDelayedMessage(9, 5000);
            }

            if (pendingCommandCheck && !bleHandler.hasMessages(11)) {
                postDelayedMessage(11, 5000);
            }

            if (pendingResendCheck && !bleHandler.hasMessages(10)) {
                postDelayedMessage(10, 3000);
            }

            // Forcing busy false makes the next check return, so no command runs while a tick is
            // pending.
            busy = false;
        }

        // Returns when the manager cannot send or busy is false. In both cases message 28 is armed
        // once, and if 180 s pass without a run it clears the manager's current command and ticks
        // the scheduler.
        if (!bleManager.canSend() ? true : !busy) {
            if (!bleHandler.hasMessages(28)) {
                postDelayedMessage(28, 180000);
            }
            return;
        }

        // Work can run now, so the watchdog is cancelled.
        if (bleHandler.hasMessages(28)) {
            bleHandler.removeMessages(28);
        }

        try {
            Integer sid;
            BleCommand command = null;

            synchronized (resendLock) {
                if (resendQueue != null && !resendQueue.isEmpty()) {
                    sid = resendQueue.pollFirst();
                } else {
                    sid = null;
                }
            }

            // When doResend returns false the pass moves on to the command queues, and the polled
            // id is not put back.
            if (sid != null && bleManager.doResend(sid)) {
                postDelayedMessage(11, 5000);
                resendCount++;

                // tryResendCount counts resends since connect() or clearCache reset it. The
                // comparison uses the old value, so the 32nd resend, with a count of 31, reports
                // an error through onError and restarts the count.
                if (tryResendCount++ > RESEND_MAX) {
                    onError("retry send > RESEND_MAX " + RESEND_MAX, bleState.getState());
                    tryResendCount = 0;
                    return;
                }

                Logger.debug(TAG, "[SpeedTrace][resend]" + "------------------------------------------------>>>" + "do ResendPkt " + "sid = " + sid + " ," + "mResendCount=" + resendCount + " ," + "mTryResendCount=" + tryResendCount +
                        ",mCommandReSendQueue.size() :" + resendQueue.size());
                onMessage("[resend]" + String.format("resend Pkt: sid = 0x%x", sid));
                bleManager.resetSpeedTrace();
                return;
            }

            // While the manager still needs a resend, only commands queued with type 1 may run;
            // every other command stays queued.
            if (bleManager.isNeedResend()) {
                if (bleManager.canSend()) {
                    synchronized (commandLock) {
                        if (commandQueue != null && !commandQueue.isEmpty()) {
                            command = pollLoginCommand();
                        }
                    }

                    // sendCommand sets pendingCommandCheck before the run, so the next pass waits
                    // for message 11 (armed here for 5 s) or for the stopScan callback to clear
                    // it.
                    if (command != null) {
                        postDelayedMessage(11, 5000);
                        String detail = "do mCommandQueue ";

                        detail = detail + command.getQueueType();
                        sendCommand(detail);
                        command.run();
                    }
                }
                return;
            }

            synchronized (commandLock) {
                if (commandQueue != null && !commandQueue.isEmpty()) {
                    command = pollCommand();
                }
            }

            if (command != null) {
                postDelayedMessage(11, 5000);
                String detail = "do mCommandQueue " + command.queueType;
                sendCommand(detail);
                command.run();
            }
        } catch (Exception e) {
            Logger.error(TAG, "handleScheduleLocked Exception:", e);
            sendWhat(9);
        }
    }

    private BleCommand pollLoginCommand() {
        return pollCommandByPriority(1);
    }

    /**
     * Any value other than 1 disables the type filter, so 3 considers every queued command.
     */
    private BleCommand pollCommand() {
        return pollCommandByPriority(3);
    }

    // Takes the command with the highest sort key; type 1 only considers commands of queue type 1
    private BleCommand pollCommandByPriority(int type) {
        // Callers hold commandLock. The comparison is strict, so among equal keys the earliest
        // queued wins: keys 0, 2, 2 pick index 1.
        if (commandQueue == null) {
            return null;
        }

        BleCommand command = null;
        int pos = 0;
        int previousSortKey = -1;
        int index = -1;

        for (final BleCommand otherCommand : commandQueue) {
            if (type == 1 && otherCommand.getQueueType() != 1) {
                pos++;
                continue;
            }

            if (previousSortKey < otherCommand.sortKey) {
                previousSortKey = otherCommand.sortKey;
                index = pos;
            }
            pos++;
        }

        if (index >= 0) {
            command = commandQueue.get(index);
            commandQueue.remove(index);
        }

        return command;
    }

    /**
     * Runs every queued command in priority order under commandLock, logging and skipping
     * failures; the teardown threads call it just before clearCommandQueues.
     */
    private void runAllCommands() {
        synchronized (commandLock) {
            Log.v(TAG, "==>runAllCommandRunnable " + ((commandQueue != null) ? commandQueue
                    .size() : "null"));
            BleCommand mode = pollCommand();
            while (mode != null) {
                try {
                    mode.run();
                } catch (Exception ex) {
                    Logger.error(TAG, "", ex);
                }
                mode = pollCommand();
            }
        }
    }

    private int connectRetries = 0;

    /**
     * Reconnects only when a bind address exists; a binding without one goes to the scanner
     * instead. Delays over 60 s use an alarm plus a 10 s wake lock. Shorter delays hold the CPU
     * for delay/1000 + 60 s, reset at delay/2, and post discovery for the saved address 500 ms
     * after the delay. For 3000 ms that is a 63 s wake lock, a reset at 1500 ms and discovery at
     * 3500 ms.
     */
    private void doReconnect(int delay) {

        Logger.debug(TAG, "doReconnect ----------------------------------->start" + " delay=" + delay);

        if (Tracker.hasBindAddress(this.getApplicationContext())) {
            if (delay > 60 * 1000) {
                acquireWakeLockFor(10);
                scheduleAlarm(delay);
                Logger.debug(TAG, "doReconnect > 1 min ,so use AlarmManager to connect " + "delay=" + delay);
            } else {
                acquireWakeLockFor(delay / 1000 + 60);
                restartConnection(delay / 2);
                bleHandler.postDelayed(() -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("address", Tracker.getAddress(getApplicationContext()));
                    bundle.putString("user_name", Tracker.getLoginName(getApplicationContext()));
                    bundle.putBoolean("bind", false);
                    bundle.putBoolean("auto", true);
                    bundle.putBoolean("auto connect", true);
                    Message message = bleHandler.obtainMessage(0, bundle);
                    bleHandler.sendMessageDelayed(message, 500);
                }, delay);

            }
        } else if (Tracker.isBound(this.getApplicationContext())) {
            handleDisconnectForScan();
        }
    }

    /**
     * Posts, after pos ms, a soft reset: auto-reconnect off, the manager callback registered
     * again, and handleIdle(11), which ends in state 1 without reconnecting.
     */
    private void restartConnection(int pos) {
        bleHandler.postDelayed(() -> {
            shouldAutoReconnect = false;

            initBluetoothManager();

            BleCmdService.this.handleIdle(11);

        }, pos);
    }

    /**
     * Posts, after delay ms, a hard disconnect: the manager drops the link, handleIdle(1) tears
     * down the session, and bluetoothManager is released until the next initBluetoothManager.
     */
    private void disconnectDelayed(int delay) {
        bleHandler.postDelayed(() -> {
            BleCmdManager.getInstance().disconnect();
            shouldAutoReconnect = false;

            Logger.info(TAG, "====>doDisconnect");

            handleIdle(1);

            releaseBluetoothManager();

        }, delay);
    }

    /**
     * Entry for command 0: a reset, then a fresh discovery with the caller's RSSI floor and scan
     * time. Both are posted to bleHandler with no delay, the reset first, so discovery runs after
     * the state has left 0.
     */
    public void startDiscovery(int rssi, int scanTime, boolean bAutoConnect) {
        restartConnection(0);
        clearScanResults();
        Bundle bundle = new Bundle();
        bundle.putString("address", "");
        bundle.putString("user_name", "");
        bundle.putBoolean("bind", false);
        bundle.putBoolean("auto", false);
        bundle.putInt("rssi", rssi);
        bundle.putInt("timeout", scanTime);
        bundle.putBoolean("auto connect", bAutoConnect);
        Message message = bleHandler.obtainMessage(0, bundle);
        bleHandler.sendMessageDelayed(message, 0);
    }

    /**
     * A failure or error count above this, together with the other conditions, makes
     * shouldForceScan true.
     */
    private static final int errorCountThreshold = 20;
    private int connectFailCount = 0;
    private int errorCount = 0;

    /**
     * Starts a connection attempt from a bundle of options, refusing while the state is 0. It
     * reads the options, moves to 65536 and disconnects. A bonded device with the wanted address
     * becomes the target; failing that, a bound watch may use Tracker's saved device when
     * boundEnable is false. With a target, message 3 connects in 500 ms; without one, the scanner
     * takes over.
     */
    private void handleDiscovery(Bundle bundle) {
        Logger.verbose(TAG, "====> handle discovery");
        bleHandler.removeMessages(0);

        if (bleState.getState() == 0) {
            Logger.verbose(TAG, "====> current state(" + bleState.toString() + ") is not idle, abort");

            return;
        }

        if (bluetoothManager == null) {
            initBluetoothManager();
        }

        int scanTime = 0;

        // Before the bundle is read, auto-connect defaults to whether a previous address is known;
        // a bundle overrides it.
        if (this.deviceAddress != null) {
            this.autoConnect = !this.deviceAddress.equals("");
        }
        if (bundle != null) {
            userToken = CloudRequest.getUserId();

            bindRequested = bundle.getBoolean("bind");
            deviceAddress = bundle.getString("address");
            userName = bundle.getString("user_name");
            quickNfcBind = bundle.getBoolean("NFC_bind");
            shouldAutoReconnect = bundle.getBoolean("auto");
            autoConnect = bundle.getBoolean("auto connect");

            // The RSSI floor is clamped: 0 (absent) becomes -100, anything above -51 becomes -51,
            // so -40 gives -51 and -70 stays -70.
            rssiThreshold = bundle.getInt("rssi");
            if (rssiThreshold == 0) {
                rssiThreshold = -100;
            } else if (rssiThreshold > -51) {
                rssiThreshold = -51;
            }

            scanTime = bundle.getInt("timeout");
        }

        // Scan time has a floor of 90 s, so 60000 becomes 90000.
        if (scanTime < 90000) {
            scanTime = 90000;
        }

        Logger.debug(TAG, "handleDiscovery:," + "Address = " + deviceAddress +
                ",UserName =" + userName + ",AutoBind = " + bindRequested + ",mQuickNfcBind = " + quickNfcBind + ",ShouldAutoReconnect = "
                + shouldAutoReconnect + ",AutoConnect = " + autoConnect + ",ScanMiniRssi  = " + rssiThreshold + "," + "Scan Timeout  = "
                + scanTime);

        bleState.setState(65536);

        bleManager.disconnect();

        targetDevice = null;
        connectedDevice = null;
        if (!"".equals(deviceAddress)) {
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                Logger.info(TAG, "seaching result------------>" + device.getName() + " " + device.getAddress() + " targetDevice :" + deviceAddress);

                if (deviceAddress.equals(device.getAddress())) {
                    targetDevice = device;
                    Logger.debug(TAG, "[MSG]BondedDevices Connecting ...");
                    connectBeginTime = scanStartTime = System.currentTimeMillis();

                    break;
                }
            }
        }

        if (Tracker.isBound(this) && targetDevice == null) {
            BluetoothDevice savedDevice = Tracker.loadBluetoothDevice(this);
            if (savedDevice != null) {
                if (savedDevice.getAddress().equals(Tracker.getAddress(this))) {
                    if (!boundEnable) {
                        targetDevice = savedDevice;
                    }
                    Logger.debug(TAG, "[MSG]" + "Tracker.loadDevice:" + savedDevice.getAddress() + " mBoundEnable:" + boundEnable);
                } else {
                    Logger.debug(TAG, "[MSG]" + "Tracker.loadDevice:" + savedDevice.getAddress() + "," + Tracker.getAddress(this));
                }
            }
        }

        this.needScanConnect = false;
        if (this.needScanConnect) {
            Logger.debug(TAG, "mNeedScanConnect is true, SDK_INT=" + android.os.Build.VERSION.SDK_INT + " , Build.DEVICE=" + Build.DEVICE + " mTargetDevice==null:" + (targetDevice == null));

            if (ActivityTracker.isAppInResumeStatus()) {
                targetDevice = null;
            }
            detectConnectType();
        }

        if (targetDevice != null) {
            Logger.debug(TAG, "mTargetDevice is not be null ," + "will go to connect...----------->");

            // The target is added to scanResults as a fresh entry, so handleConnect has a
            // candidate to pick.
            upsertScanResult(new ScanResult(targetDevice, 0));
            bleHandler.sendEmptyMessageDelayed(3, 500);
        } else {
            Logger.debug(TAG, "[connectTime]" + "Disconnect to scan time " + (System.currentTimeMillis() - startTime));
            scanStartTime = System.currentTimeMillis();
            handleDisconnectForScan();
        }
    }

    /**
     * needScanConnect becomes true when Build.DEVICE contains any modelList4 entry, false
     * otherwise.
     */
    private void detectConnectType() {
        Logger.debug(TAG, "initDeviceConnectType Build.DEVICE=" + Build.DEVICE);
        for (String temp : BleDeviceChecker.modelList4) {
            if (Build.DEVICE.contains(temp)) {
                this.needScanConnect = true;
                return;
            }
        }
        this.needScanConnect = false;
    }

    /**
     * Message 3 starts the GATT connection after cancelling pending connect, reconnect, timeout,
     * check and idle messages. It does nothing while already connecting (196608), once
     * notifications are enabled (458752 or higher), or in states 0 and -1.
     */
    private void handleConnect() {
        bleHandler.removeMessages(3);
        bleHandler.removeMessages(4);
        bleHandler.removeMessages(20);

        bleHandler.removeMessages(32);
        bleHandler.removeMessages(8);
        Logger.verbose(TAG, "====> handle connect");

        if (bleState.getState() == 196608 || bleState.getState() >= 458752
                || bleState.getState() <= 0) {
            Logger.verbose(TAG, "Handle connecting ( " + bleState.toString() + " )");

            return;
        }

        // A different device already recorded as connected is disconnected before the new one is
        // tried.
        if (connectedDevice != null && targetDevice != connectedDevice) {
            bleManager.disconnect();
        }

        // A device already recorded as connected and equal to the target goes idle with reason 10,
        // which reconnects after 1 s.
        if (connectedDevice != null && connectedDevice == targetDevice) {
            Message message = bleHandler.obtainMessage(8, 10);
            bleHandler.sendMessage(message);
        } else {
            // With no candidates it goes idle with reason 3.
            if (scanResults.size() == 0) {
                Message message = bleHandler.obtainMessage(8, 3);
                bleHandler.sendMessage(message);
                return;
            }
            synchronized (scanLock) {
                // Picks the oldest candidate unless one matches deviceAddress exactly.
                connectedDevice = scanResults.get(0).getDevice();
                for (ScanResult scanResult : scanResults) {
                    if (scanResult.getDevice().getAddress().equals(deviceAddress)) {
                        connectedDevice = scanResult.getDevice();
                        break;
                    }
                }
            }

            if (connectedDevice != null) {
                this.startStopScanService();
                bleState.setState(196608);
                Logger.debug(TAG, "====> " + "Connecting: " + connectedDevice.getAddress());

                // The platform auto-connect flag is used only for a bound watch that is the target
                // or already bonded, and never when needScanConnect is set.
                boolean autoConnect = false;
                if (!this.needScanConnect) {
                    if (Tracker.hasBindAddress(this)) {
                        if (targetDevice != null && connectedDevice.equals(targetDevice) ||
                                connectedDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                            autoConnect = true;
                        }
                    }
                }

                boolean connecting = bleManager.connect(this.getApplicationContext(), connectedDevice, autoConnect);
                foundTime = System.currentTimeMillis();
                Logger.debug(TAG, "[connectTime]" + "Found->Connecting:" + (foundTime - connectBeginTime));

                bleHandler.removeMessages(20);
                bleHandler.removeMessages(29);
                connectingSince = SystemClock.elapsedRealtime();
                // If connect() returns false, a reconnect (message 20) is armed for 20 s. If it
                // returns true, a connecting check (message 32) and an alarm are both armed for 20
                // s. Either way the wake lock is released after 60 s unless connect() renews it.
                if (!connecting) {
                    Logger.debug(TAG, "It will do MSG_DO_CONNECTING_TIMEOUT after 20000");
                    postDelayedMessage(20, 20000);
                    postDelayedMessage(29, 60000);
                } else {
                    postDelayedMessage(32, 20000);
                    scheduleAlarm(20000);
                    Logger.debug(TAG, "It will do MSG_CHECK_CONNECTING after 20000 " + "mConnectingCount=");
                    postDelayedMessage(29, 60000);
                }

            } else {
                Message message = bleHandler.obtainMessage(8, 3);
                bleHandler.sendMessage(message);
            }
        }
    }

    /**
     * Needs all four conditions: state below 524288, more than 20 connection failures or errors,
     * more than 30 minutes since start or since the last logged-in link dropped, and a saved
     * address. For example, 21 errors 31 minutes after start while in state 1 give true.
     */
    private boolean shouldForceScan() {
        return (bleState.getState() < 524288 &&
                (connectFailCount > errorCountThreshold || errorCount > errorCountThreshold)
                && (System.currentTimeMillis() - startTime) > 30 * 60 * 1000
                && Tracker.hasAddress(BleCmdService.this));
    }

    public boolean isOtaRunning() {
        return BtStateManager.getInstance().isOtaRunning();
    }

    /**
     * OTA returns false before anything else. With the screen off it returns true. Otherwise an
     * active or ringing call returns false and no call returns true.
     */
    public boolean shouldUseNormalSpeedMode() {
        if (isOtaRunning()) {
            Logger.debug(TAG, "checkShouldGoToNormalSpeedMode(false):" + "ota is running");
            return false;
        }
        if (screenState == 0) {
            Logger.debug(TAG, "checkShouldGoToNormalSpeedMode(true):" + "Screen is OFF");
            return true;
        }

        boolean inCall = isInCall(this);
        Logger.info(TAG, "checkShouldGoToNormalSpeed isInCall=" + inCall);
        if (inCall) {
            return false;
        }

        Logger.debug(TAG, "checkShouldGoToNormalSpeedMode(" + true + ")");
        return true;
    }

    /**
     * True while a call is off-hook or ringing; every other call state gives false.
     */
    private static boolean isInCall(Context context) {
        int state = -1;
        boolean ret = false;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        state = telephonyManager.getCallState();
        state = telephonyManager.getCallState();
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.info(TAG, "call state idle...");
                ret = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.info(TAG, "call state offhook...");
                ret = true;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.info(TAG, "call state ringing...");
                ret = true;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Wall-clock stamps of each connection phase, read and zeroed by logConnectTimings.
     */
    private long foundTime;
    private long connectedTime;
    private long servicesFoundTime;
    private long connectBeginTime;

    /**
     * Raises errorCount for shouldForceScan. A logged-in link or state 10 goes idle with reason
     * 10. Anything else goes idle with reason 5: after 8 s for a service discovery error, 6 s when
     * discovery found nothing, and 500 ms otherwise. handleIdle reconnects for both reasons unless
     * the state already equals the reason.
     */
    @Override
    public void onError(String description, int errorCode) {
        Logger.debug(TAG, "====> on error: " + description + "; errorCode:" + errorCode + " " + errorCount);
        errorCount++;
        if (bleState.getState() == 1048576 || bleState.getState() == 10) {
            Logger.verbose(TAG, "====> on error: change from " + "STATE_LOGIN to STATE_LOGIN_IDLE");

            Message message = bleHandler.obtainMessage(8, 10);
            bleHandler.sendMessageDelayed(message, 500);
        } else {
            if ("Error on discovering services".equals(description)) {
                Logger.verbose(TAG, "====> on error: ERROR_DISCOVERY_SERVICE" + "," + "so will remove bond device and reconnected");
                Message message = bleHandler.obtainMessage(8, 5);
                bleHandler.sendMessageDelayed(message, 8000);
            } else if ("Error on discovering services found nothing".equals(description)) {
                Message message = bleHandler.obtainMessage(8, 5);
                bleHandler.sendMessageDelayed(message, 3000 * 2);
            } else {
                Message message = bleHandler.obtainMessage(8, 5);
                bleHandler.sendMessageDelayed(message, 500);
            }
        }
    }

    @Override
    public synchronized void onSpeedControl(boolean success) {

    }

    /**
     * Manager disconnect callback: closes the GATT link, keeps the CPU awake for 600 s, cancels
     * connect messages, drains and drops the queues, and sets state 6. Six status-133 disconnects
     * without a status-0 one restart the adapter through message 17; the pre-increment passes
     * counts 1 to 5 and triggers on the sixth. It then hands the search to the scanner and tells
     * the cloud receiver the link is down.
     */
    @Override
    public void reset() {
        Logger.info(TAG, "---------------------------->>>>>>>   onDeviceDisconnected !!! " + bleState.toString());
        onMessage("==>onDeviceDisconnected");

        BleCmdManager.getInstance().closeGatt();
        acquireWakeLock();
        bleHandler.removeMessages(3);
        bleHandler.removeMessages(4);
        new Thread() {
            @Override
            public void run() {
                try {
                    runAllCommands();
                    clearCommandQueues();
                } catch (Exception ex) {
                    Logger.error(TAG, "", ex);
                }
            }
        }.start();

        bleState.setState(6);
        WatchSettings.getInstance(this).setRebootBtStatus(false);
        // 133: HCI_ERR_CONN_FAILED, 22: HCI_ERR_GATT_CONN_TERMINATE_LOCAL_HOST
        if (bleManager.getConnectStatus() == 133) {

            Logger.info(TAG, "HCI_ERR_CONN_FAILED " + "mConnectionFail=" + connectFailCount);

            if (++connectFailCount > 5) {
                Logger.warn(TAG, "do BT disable reconnect because " + "HCI_ERR_CONN_FAILED mDeviceAddress=" + deviceAddress);
                bleHandler.sendMessage(bleHandler.obtainMessage(17));
                connectFailCount = 0;
            }
        } else if (bleManager.getConnectStatus() == 22) {
            Logger.info(TAG, "HCI_ERR_GATT_CONN_TERMINATE_LOCAL_HOST mDeviceAddress=" + deviceAddress);
        } else if (bleManager.getConnectStatus() == 0) {
            connectFailCount = 0;
        }

        bleHandler.removeMessages(8);

        handleDisconnectForScan();

        Intent intent = new Intent(BleSyncCloudReceiver.actionBluetoothConnectState);
        intent.putExtra(BleSyncCloudReceiver.extraConnectState, 0);
        sendBroadcast(intent);

    }

    /**
     * Every received packet is acknowledged at once with the same identifiers.
     */
    @Override
    public synchronized void onPacket(int pktType, long timestamp, int sid, int errFlag, int prefLen, int modelId, int eventId) {
        bleManager.sendAckPacket(pktType, sid, errFlag, prefLen, modelId, eventId);
    }

    @Override
    public void onMessage(String message) {
        Logger.debug(TAG, "[MSG]" + message);
    }

    /**
     * Manager hook that clears the command-check flag early, so the next queued command need not
     * wait for the 5 s tick.
     */
    @Override
    public void stopScan() {
        handleScheduleTick();
    }

    /**
     * For messages 11 and 15, the stopScan hook and the watchdog: drops a pending tick, clears
     * pendingCommandCheck and runs a scheduling pass.
     */
    private void handleScheduleTick() {
        bleHandler.removeMessages(11);

        if (pendingCommandCheck) {
            pendingCommandCheck = false;
        }
        sendWhat(9);
    }

    /**
     * For messages 10 and 14: the same for pendingResendCheck.
     */
    private void handleResendTick() {
        bleHandler.removeMessages(10);

        pendingResendCheck = false;
        sendWhat(9);
    }

    /**
     * Holds the CPU for power seconds, or 60 s when power is 0 or less, by replacing the pending
     * release (message 29). The lock is acquired only when not already held. Wake locks are
     * reference-counted by default, so this single acquire matches the single release in message
     * 29.
     */
    private void acquireWakeLockFor(int power) {
        if (bleHandler != null) {
            bleHandler.removeMessages(29);
        }

        postDelayedMessage(29, power > 0 ? power * 1000 : 60 * 1000L);
        try {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                Logger.debug(TAG, "mWakeLock.acquire()");
            } else {
                Logger.debug(TAG, "mWakeLock.isHeld() = " + wakeLock.isHeld());
            }

        } catch (Exception e) {
            Logger.error(TAG, "powerWakeLockAcquire " + e.toString(), e);
        }
    }

    private void acquireWakeLock() {
        acquireWakeLockFor(600);
    }

    /**
     * Manager hook routed to message 14, a resend tick.
     */
    @Override
    public void release() {
        bleHandler.sendEmptyMessage(14);
    }

    /**
     * Manager hook routed to message 15, a schedule tick.
     */
    @Override
    public void startNotify() {
        bleHandler.sendEmptyMessage(15);
    }

    /**
     * tryResendCount holds consecutive resends checked against RESEND_MAX; resendCount is only
     * logged. connect() resets both.
     */
    private int tryResendCount = 0;
    private int resendCount = 0;

    /**
     * Switches the manager to speed mode 1; while logged in, message 22 rechecks in 60 s whether
     * to drop back.
     */
    public void setHighSpeedMode() {
        bleManager.setSpeedMode(1);
        currentBleSpeed = 1;
        Log.v(TAG, "[SpeedMode]" + "==>setHighSpeed :" + bleState.toString());
        if (bleState.getState() == 1048576) {
            postDelayedMessage(22, 60 * 1000);
        }
    }

    /**
     * Picks mode 0 while the app is in the foreground and 2 otherwise. While logged in, if
     * shouldUseNormalSpeedMode returns false, message 22 rechecks in 30 s.
     */
    public synchronized void setLowSpeedMode() {
        if (ActivityTracker.isAppInResumeStatus()) {
            bleManager.setSpeedMode(0);
            currentBleSpeed = 0;
        } else {
            bleManager.setSpeedMode(2);
            currentBleSpeed = 2;
        }

        Log.v(TAG, "[SpeedMode]" + " ==>setLowSpeedMode " + bleState.toString());
        if (bleState.getState() == 1048576 && !shouldUseNormalSpeedMode()) {
            postDelayedMessage(22, 30 * 1000);
        }
    }

    /**
     * Manager hook that restarts the consecutive resend count.
     */
    @Override
    public void clearCache() {
        tryResendCount = 0;
    }

    /**
     * Manager hook: the queue changed, so a scheduling pass runs.
     */
    @Override
    public void onQueueUpdated() {
        sendWhat(9);
    }

    /**
     * Device-ready notice. From notification enable onward, unless a login or bind is pending or
     * done, the state moves to 524288 and a login is requested.
     */
    @Override
    public void onMcuConnected() {
        Logger.debug(TAG, "[MSG]" + "receive connected message");
        if (bleState.getState() >= 458752
                && bleState.getState() != 1048576
                && bleState.getState() != 655360
                && bleState.getState() != 851968) {
            bleState.setState(524288);
            onLoginRequired();
        }

    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onStatus(int state) {
    }

    @Override
    public void stopNotify() {
        postDelayedMessage(30, 0);
    }

    /**
     * GATT services were found: state 327680, then message 7 enables notifications on the handler
     * thread.
     */
    @Override
    public void onServicesReady() {
        Logger.info(TAG, "---------------------------->>>>>>> " + "Device Services(uuid) Found");

        bleState.setState(327680);
        bleHandler.sendEmptyMessage(7);
        servicesFoundTime = System.currentTimeMillis();
        Logger.debug(TAG, "[connectTime]" + "FoundServices time:" + (servicesFoundTime - connectedTime));
    }

    /**
     * The GATT link is up. Pending idle, timeout, connecting-check and connect-fail messages and
     * the alarm are cancelled, and message 4 forces a reconnect if notifications are not on within
     * 50 s. Per-link counters and version state are reset, and a speed check runs after 60 s. The
     * cloud receiver gets the address and name, which needs the connectedDevice that handleConnect
     * set.
     */
    @Override
    public void connect() {
        Logger.info(TAG, "---------------------------->>>>>>> " + "Device BLE Connected");
        acquireWakeLock();

        bleHandler.removeMessages(8);
        bleHandler.removeMessages(20);
        bleHandler.removeMessages(32);
        bleHandler.removeMessages(33);

        cancelAlarm();

        postDelayedMessage(4, 50000);

        bleState.setState(262144);

        BleUtils.resetLastSids();
        bleManager.setVersionChecked(false);
        loginRetryCount = 0;

        resendCount = 0;
        tryResendCount = 0;
        currentBleSpeed = 0;

        bleHandler.removeMessages(22);
        postDelayedMessage(22, 60 * 1000);

        connectedTime = System.currentTimeMillis();
        Logger.debug(TAG, "[connectTime]" + "Connected time:" + (connectedTime - foundTime));

        Intent intent = new Intent(BleSyncCloudReceiver.actionBluetoothConnectState);
        intent.putExtra(BleSyncCloudReceiver.extraConnectState, 2);
        intent.putExtra(BleSyncCloudReceiver.extraDeviceAddress, connectedDevice.getAddress());
        intent.putExtra(BleSyncCloudReceiver.extraDeviceName, connectedDevice.getName());
        sendBroadcast(intent);
    }

    /**
     * Notifications are on: pending connect and reconnect messages are cancelled, both check flags
     * are cleared so commands can run at once, and fresh queues are created. Factory mode stops at
     * state 458752. Otherwise the login counters reset and login runs after 1 s, or success is
     * reported directly when autoLogin is off.
     */
    @Override
    public void onNotificationEnabled() {
        Logger.debug(TAG, "---------------------------------->>>> onNotificationEnabled");
        bleHandler.removeMessages(3);
        bleHandler.removeMessages(4);
        pendingCommandCheck = false;
        pendingResendCheck = false;
        commandQueue = new ArrayList<>();
        resendQueue = new ArrayDeque<>();
        bleState.setState(458752);
        if (factoryMode) {
            Logger.info(TAG, "mFactoryMode = " + factoryMode);
            return;
        }
        loginAttempts = 0;
        bindResult = BIND_RESULT_NONE;
        if (autoLogin) {
            bleHandler.removeMessages(5);
            postDelayedMessage(5, 1000);
        } else {
            Logger.debug(TAG, "NEED_LOGIN flag:false," + autoLogin);
            onLogin(0L, true, -1);
        }
    }

    /**
     * Broadcasts each RSSI reading the manager reports.
     */
    @Override
    public void reportRssi(int rssi) {
        Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_INFORMATION);
        intent.putExtra("extra.ble.rssi", rssi);
        sendBroadcast(intent);
    }

    @Override
    public void reportSample(float speed, long duration, long bytesWritten) {
        if (speedReportEnabled) {
            final Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_INFORMATION);
            intent.putExtra("extra.ble.speed", speed);
            sendBroadcast(intent);
        }
    }

    /**
     * Queues a sequence id for handleSchedule to resend; it is dropped while the queue is null.
     */
    @Override
    public void onResend(int sid) {
        synchronized (resendLock) {
            Logger.info(TAG, "-------------------------------------------->" + "addReSendQueue:" + sid);
            if (resendQueue != null) {
                resendQueue.add(sid);
            }
        }
    }

    @Override
    public void onAck(long timestamp, int sid, int respFlag) {
        Logger.error(TAG, "onCommonCmdCallback:" + timestamp + "," + sid + "," + respFlag);
    }

    /**
     * NFC bind result. Success records NFC as the bind reason, saves the device, moves to 1048576
     * and runs a scheduling pass. Failure clears the saved binding, and after 1 s message 33 falls
     * back to the scanner or reports status 0.
     */
    @Override
    public void onQuickBind(long timestamp, boolean success) {
        Logger.info(TAG, " Quick Bind Callback:" + success);
        if (success) {
            bindResult = BIND_RESULT_NFC;
            connectedDevice = bleManager.getConnectedDevice();
            if (connectedDevice != null) {
                saveBindInfo(this);
                Logger.debug(TAG, "Quick Bind OK ! " + bleManager.getDeviceName() + ":" + connectedDevice.getAddress());
            }
        }
        if (success) {
            Message message = bleHandler.obtainMessage(8, 1048576);
            bleHandler.sendMessage(message);
            sendWhat(9);
        } else {
            bleHandler.removeMessages(33);
            bleHandler.sendEmptyMessageDelayed(33, 1000);
            clearDeviceInfo(this);
        }
    }

    /**
     * Handles an explicit bind like onQuickBind, except that success also cancels message 13 and
     * posts the final state 100 ms later.
     */
    @Override
    public void onBind(long timestamp, boolean success) {
        Logger.info(TAG, " Bind Callback:" + success);
        if (success) {
            bindResult = BIND_RESULT_BIND;
            bleHandler.removeMessages(13);
            connectedDevice = bleManager.getConnectedDevice();
            if (connectedDevice != null) {
                saveBindInfo(this);
                Logger.debug(TAG, "Bind OK ! " + bleManager.getDeviceName() + ":" + connectedDevice.getAddress());
            }
            Message message = bleHandler.obtainMessage(8, 1048576);
            bleHandler.sendMessageDelayed(message, 100);
            sendWhat(9);
        } else {
            bleHandler.removeMessages(33);
            bleHandler.sendEmptyMessageDelayed(33, 1000);
            clearDeviceInfo(this);
        }
    }

    /**
     * Login result; success saves the device and moves to 1048576. On failure with code 2 or an
     * NFC bind, listeners get onLoginFailed with the address. NFC then continues with quick
     * binding (state 786432); otherwise a bind is tried after 500 ms (state 720896) unless one is
     * under way. Any other failure goes idle with reason 12 and clears the binding 2 s later.
     */
    @Override
    public void onLogin(long timestamp, boolean success, int code) {
        Logger.info(TAG, "Login Callback:" + success + " code:" + code);
        if (success) {
            Logger.debug(TAG, "-------------------------------->>>>>Login Success");
            bindResult = BIND_RESULT_LOGIN;
            bleHandler.removeMessages(13);
            connectedDevice = bleManager.getConnectedDevice();
            if (connectedDevice != null) {
                saveBindInfo(this);
            }
            Logger.debug(TAG, "Login OK " + (connectedDevice != null ? connectedDevice.getAddress() : null) + " " + bleManager.getDeviceName());
            Message message = bleHandler.obtainMessage(8, 1048576);
            bleHandler.sendMessage(message);
            sendWhat(9);
        } else {
            Logger.debug(TAG, "mAutoBind:" + bindRequested + " mQuckNfcBind:" + quickNfcBind + " code:" + code);
            if (!quickNfcBind && code != 2) {
                shouldAutoReconnect = false;
                Message message = bleHandler.obtainMessage(8, 12);
                bleHandler.sendMessage(message);
                bleHandler.postDelayed(() -> clearDeviceInfo(this), 2000);
            } else {
                synchronized (callbackLock) {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        try {
                            if (connectedDevice != null) {
                                callbacks.getBroadcastItem(i).onLoginFailed(connectedDevice.getAddress());
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            Logger.error(TAG, "", e);
                        }
                    }
                    callbacks.finishBroadcast();
                }
                if (quickNfcBind) {
                    bleHandler.sendEmptyMessage(12);
                    bleState.setState(786432);
                    return;
                }
                if (bleState.getState() != 851968 && bleState.getState() != 917504) {
                    bleHandler.sendMessageDelayed(bleHandler.obtainMessage(6), 500);
                    bleState.setState(720896);
                }
            }
        }
    }

    /**
     * An answer to APK_MCU_VERSION counts as a completed version check, which lets handleLogin go
     * ahead.
     */
    @Override
    public void onUnknownEvent(int version, int moduleId, int eventId) {
        Logger.debug(TAG, "onCheckProtocolVersionCallback:" + version + " moduleId =" + moduleId + " eventId = " + eventId);
        if (moduleId == BandProtocol.BandCommand.APK_MCU_VERSION.group
                && eventId == BandProtocol.BandCommand.APK_MCU_VERSION.subCommand) {
            bleManager.setVersionChecked(true);
        }
    }

    /**
     * Only protocolVersion 0 leaves the version marked checked; any other value makes handleLogin
     * send device info again, up to its three tries. Login is rerun at once. BT call support is
     * stored as mcuVersion != 3, and a nonzero apkVersion is broadcast as a mismatch whose sign
     * sets the extra.
     */
    @Override
    public void onVersion(int protocolVersion, int apkVersion, int mcuVersion) {
        bleManager.setVersionChecked(true);
        if (protocolVersion == 0) {
            bleManager.setVersionChecked(true);
        } else if (protocolVersion < 0) {
            bleManager.setVersionChecked(false);
        } else {
            bleManager.setVersionChecked(false);
        }
        bleHandler.removeMessages(5);
        sendWhat(5);
        if (mcuVersion != 3) {
            WatchSettings.getInstance(this).setMcuHasBtCall(true);
        } else {
            WatchSettings.getInstance(this).setMcuHasBtCall(false);
        }
        if (apkVersion != 0) {
            Intent intent = new Intent(ConstantsCommon.ACTION_APP_VERSION_NOT_MATCH);
            if (apkVersion > 0) {
                intent.putExtra("EVENT_APP_VERSION_NOT_MATCH", true);
            } else {
                intent.putExtra("EVENT_APP_VERSION_NOT_MATCH", false);
            }
            sendBroadcast(intent);
        }
        Logger.debug(TAG, "onGetProtocolVersionCallback:" + protocolVersion + " apkVersion =" + apkVersion + " mcuVersion = " + mcuVersion);
        Tracker.setProtocol(this, protocolVersion);
    }

    /**
     * Sends an empty message now; called both on and off the handler thread.
     */
    private void sendWhat(int what) {
        bleHandler.sendEmptyMessage(what);
    }

    /**
     * Adds a command with the given priority and queue type, dropping it while the queue is null,
     * and runs a scheduling pass.
     */
    @Override
    public void postTask(Runnable runnable, int priority, int queueType) {
        synchronized (commandLock) {
            if (commandQueue != null) {
                commandQueue.add(new BleCommand(runnable, priority, queueType));
            }
        }

        sendWhat(9);
    }

    /**
     * Only 1048576 counts as connected.
     */
    @Override
    public boolean isConnected() {
        return bleState.getState() == 1048576;
    }

    /**
     * Requests a login in 1 s unless one is pending, or the session is logged in or binding
     * (655360, 1048576, 720896, 851968, 786432).
     */
    @Override
    public void onLoginRequired() {
        if (bleState.getState() != 655360 && bleState.getState() != 1048576
                && bleState.getState() != 720896
                && bleState.getState() != 851968
                && bleState.getState() != 786432) {
            bleHandler.removeMessages(5);
            postDelayedMessage(5, 1000);
        }
    }

    /**
     * Device id for the version packet: android_id from settings on API 29 and above, the
     * telephony device id below that; a blank value becomes fifteen zeros.
     */
    private String readDeviceId() {
        String id;
        if (Build.VERSION.SDK_INT >= 29) {
            id = Settings.System.getString(getContentResolver(), "android_id");
        } else {
            id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        return TextUtil.isBlank(id) ? "000000000000000" : id;
    }

    /**
     * Counts one version-check try and sends the user token, the device id and whether the watch
     * is bonded. The reply arrives through onVersion or onUnknownEvent.
     */
    private void sendDeviceInfo() {
        boolean bonded = BluetoothDevice.BOND_BONDED == connectedDevice.getBondState();
        loginRetryCount++;
        byte[] packet = BleUtils.makeBindCommandValueImei(userToken, readDeviceId(), bonded);
        Logger.dump(TAG, packet);
        CommandManager.getInstance().sendBleCommand(BandProtocol.BandCommand.APK_MCU_VERSION, packet, null);
    }

    /**
     * Replaces any pending alarm with a one-shot ELAPSED_REALTIME_WAKEUP broadcast of
     * ACTION_BLE_ALARM_TIMER after delay ms, which the receiver handles like screen-on. Request
     * code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, marked immutable from API 23.
     */
    private void scheduleAlarm(int delay) {
        cancelAlarm();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(BtStateManager.ACTION_BLE_ALARM_TIMER);
        PendingIntent broadcast = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, broadcast);
        alarmIntent = broadcast;
    }

    private void cancelAlarm() {
        if (alarmIntent != null) {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    /**
     * Opens the headset profile proxy once (true) or closes it (false). When the proxy connects it
     * is stored and, with a connected device, the HFP device is looked up from deviceAddress. When
     * the proxy disconnects it is dropped and the check thread is stopped.
     */
    private void setHfpProfile(Context context, boolean open) {
        Logger.info("initHFPConnect", "initHFPConnect --> start" + open + " , " + mBluetoothHeadset);
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (open) {
            if (mBluetoothHeadset != null) {
                return;
            }
            defaultAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    Logger.info("initHFPConnect", "onServiceConnected");
                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = (BluetoothHeadset) proxy;
                        if (connectedDevice != null) {
                            initHfpDevice(deviceAddress);
                        }
                        connectHfpOnBind(true);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    Logger.info("initHFPConnect", "onServiceDisconnected");
                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = null;
                        initHfpThread(false);
                    }
                }
            }, BluetoothProfile.HEADSET);
        } else {
            Logger.info("initHFPConnect", "closeProfileProxy");
            defaultAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
    }

    /**
     * Uses only an address of exactly 17 characters; lookup failures are printed and leave
     * mHfpDevice unchanged.
     */
    private void initHfpDevice(String address) {
        try {
            if (address == null || address.length() != 17) {
                return;
            }
            mHfpDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            Logger.info("initHFPConnect",
                    "mHfpDevice.getBluetoothClass().getDeviceClass()" + mHfpDevice.getBluetoothClass().getDeviceClass());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true sets the flag and starts a new check thread unless one is still alive; false only
     * clears the flag, which ends the running loop after its current sleep.
     */
    private void initHfpThread(boolean isToStart) {
        Logger.info(TAG, "initHfpThread isToStart :" + isToStart);
        if (isToStart) {
            hfpInitialized = true;
            if (hfpCheckThread == null || hfpCheckThread.getState() == Thread.State.TERMINATED) {
                hfpCheckThread = new HfpCheckThread("hfpCheckThread");
                hfpCheckThread.start();
            }
        } else {
            hfpInitialized = false;
        }
    }

    /**
     * Clears the stored HFP bind status, then asks the proxy to drop mHfpDevice through the hidden
     * disconnect method. Returns true only if the device was already disconnected; without both
     * proxy and device it returns false and does nothing more.
     */
    public boolean disconnectHfp() {
        Logger.info("initHFPConnect", "goDisconnetHfp (mBluetoothHeadset && mHfpDevice) ==   "
                + (mHfpDevice != null && mBluetoothHeadset != null));
        WatchSettings.getInstance(WifiWatchApp.getApplication()).setHfpBindStatus(false);
        boolean disconnected;
        if (mHfpDevice != null && mBluetoothHeadset != null) {
            int connectionState = mBluetoothHeadset.getConnectionState(mHfpDevice);
            Logger.info("initHFPConnect", "goDisconnetHfp getHfpStatus result :" + connectionState);
            disconnected = connectionState == BluetoothProfile.STATE_DISCONNECTED;
            if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                try {
                    Logger.info("initHFPConnect", "goDisconnetHfp getHfpStatus --> start Disconnet");
                    Method declaredMethod = mBluetoothHeadset.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                    declaredMethod.setAccessible(true);
                    Logger.info("initHFPConnect",
                            "goDisconnetHfp getHfpStatus invoke --> started Disconnet result :"
                                    + ((Boolean) declaredMethod.invoke(mBluetoothHeadset, mHfpDevice)).booleanValue());
                } catch (NoSuchMethodException e) {
                    Logger.info("initHFPConnect", "getHfpStatus Disconnet failed --> error :" + e.getMessage());
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    Logger.info("initHFPConnect", "getHfpStatus Disconnet failed --> error :" + e.getMessage());
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Logger.info("initHFPConnect", "getHfpStatus Disconnet failed --> error :" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    Logger.info("initHFPConnect", "getHfpStatus Disconnet failed --> error :" + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            disconnected = false;
        }
        return disconnected;
    }

    public void connectHfpOnBind(boolean connect) {
        boolean bindStatus = WatchSettings.getInstance(WifiWatchApp.getApplication()).isHfpBindStatus();
        Logger.info(TAG, "initHFPConnect goConnectHFP getHfpBindStatus:" + bindStatus);
        initHfpThread(false);
    }

    /**
     * Fills in mHfpDevice if needed, then, while the headset is disconnected, starts a connect
     * through the hidden connect method. Returns true only if it was already connected when
     * checked.
     */
    public boolean connectHfpAtBondedDevice() {
        Logger.info("initHFPConnect", "goConnectHfpAtBondedDevice (mBluetoothHeadset && mHfpDevice) ==   "
                + (mHfpDevice != null && mBluetoothHeadset != null));
        if (mHfpDevice == null && connectedDevice != null) {
            initHfpDevice(deviceAddress);
        }
        boolean connected;
        if (mHfpDevice != null && mBluetoothHeadset != null) {
            int connectionState = mBluetoothHeadset.getConnectionState(mHfpDevice);
            Logger.info("initHFPConnect", "goConnectHfpAtBondedDevice getHfpStatus result :" + connectionState);
            connected = connectionState == BluetoothProfile.STATE_CONNECTED;
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.info("initHFPConnect", "goConnectHfpAtBondedDevice STATE_DISCONNECTED :" + connectionState);
                try {
                    Logger.info("initHFPConnect", "goConnectHfpAtBondedDevice getHfpStatus --> start connect");
                    Method declaredMethod = mBluetoothHeadset.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                    declaredMethod.setAccessible(true);
                    Logger.info("initHFPConnect",
                            "goConnectHfpAtBondedDevice getHfpStatus invoke --> started connect result :"
                                    + ((Boolean) declaredMethod.invoke(mBluetoothHeadset, mHfpDevice)).booleanValue());
                } catch (NoSuchMethodException e) {
                    Logger.info("initHFPConnect", "getHfpStatus connect failed --> error :" + e.getMessage());
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    Logger.info("initHFPConnect", "getHfpStatus connect failed --> error :" + e.getMessage());
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Logger.info("initHFPConnect", "getHfpStatus connect failed --> error :" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    Logger.info("initHFPConnect", "getHfpStatus connect failed --> error :" + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            connected = false;
        }
        return connected;
    }

    /**
     * Saves the connected watch as the binding. The name comes from the manager, or from the
     * stored preference when empty. The type is 2 or 1 from the name, keeping the current type
     * when neither matches. Needs connectedDevice non-null, which each caller checks first.
     */
    private void saveBindInfo(Context context) {
        int type = this.watchType;
        String name = bleManager.getDeviceName();
        if (name == null || "".equals(name)) {
            name = Tracker.getStringPref(context, name, connectedDevice.getAddress());
        }
        if (BleDeviceChecker.isGoWatchName(name)) {
            type = 2;
        } else if (BleDeviceChecker.isWatchName(name)) {
            type = 1;
        } else {
            Logger.error(TAG, "mWatchType unknown " + type);
        }
        Logger.debug(TAG, "resistHandingInfo " + type + " " + name + " " + bleManager.getDeviceName());
        Tracker.saveTracker(context, name, connectedDevice.getAddress(), type);
        Tracker.setBindAddress(connectedDevice.getAddress(), context);
        Tracker.saveBluetoothDevice(context, connectedDevice);
        Tracker.setStringPref(context, name, connectedDevice.getAddress());
        Tracker.setBindUserId(CloudRequest.getUserId(), getApplicationContext());
        this.watchType = type;
    }

    /**
     * Destroys type 3 tasks and clears the saved tracker record, bind address and bind user id.
     */
    private void clearDeviceInfo(Context context) {
        connectionManager.destroyTasksForType(this, 3);
        Tracker.saveTracker(context, "", "", 0);
        Tracker.setBindAddress("", context);
        Tracker.setBindUserId("", getApplicationContext());
    }

    /**
     * Dispatches ACTION_BLE_CONNECT_COMMAND by extra.connect.command: 0 discover, 1 disconnect and
     * stop scanning, 2 connect and bind a given address, 3 bind now, 4 NFC quick bind, 5
     * reconnect, 6 clear login and unbind, 7 log out and disconnect. Other values are ignored.
     */
    private void handleCommand(Intent intent) {
        int command = intent.getIntExtra("extra.connect.command", -1);
        Logger.debug(TAG, "command = " + command);
        switch (command) {
            case 0:
                startDiscovery(intent.getIntExtra("extra.connect.command.mini.rssi", -100),
                        intent.getIntExtra("extra.connect.command.scan.time", 90000),
                        intent.getBooleanExtra("extra.connect.command.scan.auto.connect", true));
                break;
            case 1:
                bleHandler.removeMessages(33);
                disconnectDelayed(0);
                startStopScanService();
                break;
            case 2:
                stopRequested = false;
                // Acts only while no link exists (below 262144). A blank address, or one not 17
                // characters long, is ignored, though the stop request is already cleared.
                if (bleState.getState() < 262144) {
                    String address = intent.getStringExtra("extra.connect.command.device.address");
                    String name = intent.getStringExtra("extra.connect.command.user.name");
                    int scanTime = intent.getIntExtra("extra.connect.command.scan.time", 90000);
                    factoryMode = intent.getBooleanExtra("extra.connect.command.factory", false);
                    if (name == null) {
                        name = Tracker.getLoginName(getApplicationContext());
                    }
                    Logger.verbose(TAG, "====> do BLE_CONNECT_COMMAND_START_CONNECT " + address);
                    if (TextUtil.isBlank(address) || address.length() != 17) {
                        return;
                    }
                    BluetoothDevice remoteDevice = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                            .getRemoteDevice(address);
                    // The requested device is added as a fresh candidate and the state is set to
                    // 131072. The loop below can then find it, set up a bind connection and start
                    // message 3 in 500 ms; discovery is the fallback when nothing matches.
                    if (remoteDevice != null) {
                        synchronized (scanLock) {
                            scanResults.add(new ScanResult(remoteDevice, 0));
                        }
                        bleState.setState(131072);
                    }
                    bleState.setState(131072);
                    boolean found = false;
                    if (bleState.getState() == 131072 || bleState.getState() == 2) {
                        synchronized (scanLock) {
                            for (ScanResult result : scanResults) {
                                if (result.isExpired() || !address.equals(result.getDevice().getAddress())) {
                                    continue;
                                }
                                userToken = CloudRequest.getUserId();
                                deviceAddress = address;
                                userName = name;
                                bindRequested = true;
                                quickNfcBind = false;
                                shouldAutoReconnect = true;
                                bleHandler.sendEmptyMessageDelayed(3, 500);
                                Logger.info(TAG, "isFound device so go to connect");
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        Logger.info(TAG, "not Found device so go to discover");
                        restartConnection(0);
                        Bundle bundle = new Bundle();
                        bundle.putString("address", address);
                        bundle.putString("user_name", name);
                        bundle.putBoolean("bind", true);
                        bundle.putBoolean("auto", true);
                        bundle.putInt("timeout", scanTime);
                        bundle.putBoolean("auto connect", true);
                        bleHandler.obtainMessage(0, bundle).sendToTarget();
                    }
                    bleHandler.removeMessages(33);
                    // Message 33 after 120 s falls back to the scanner or reports status 0 unless
                    // the watch is logged in by then.
                    bleHandler.sendEmptyMessageDelayed(33, 120000);
                }
                break;
            case 3:
                bleHandler.sendEmptyMessage(6);
                break;
            case 4: {
                factoryMode = false;
                // Marks the NFC bind pending, so the unbind sent first through message 26 cannot
                // stop the service, then discovers with NFC_bind after 3 s.
                nfcBindPending = true;
                sendWhat(26);
                String address = intent.getStringExtra("extra.connect.command.device.address");
                String name = intent.getStringExtra("extra.connect.command.user.name");
                Logger.verbose(TAG, "Intent NFC_QUICK request login: address=" + address + ", user=" + name);
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putString("user_name", name);
                bundle.putBoolean("bind", false);
                bundle.putBoolean("NFC_bind", true);
                bundle.putBoolean("auto", true);
                bundle.putBoolean("auto connect", true);
                Message message = bleHandler.obtainMessage(0, bundle);
                bleHandler.sendMessageDelayed(message, 3000);
                break;
            }
            case 5:
                doReconnect(0);
                break;
            case 6:
                Tracker.clearLoginState(getApplicationContext());
                sendWhat(26);
                break;
            case 7: {
                String userId = intent.getStringExtra("userId");
                Bundle bundle = new Bundle();
                bundle.putString("userId", userId);
                Message message = bleHandler.obtainMessage(37, bundle);
                bleHandler.sendMessage(message);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Registers the receiver for 15 actions, one filter per action.
     */
    private void registerReceivers() {
        bluetoothReceiver = new BleEventReceiver(this);
        bluetoothReceiver.registerAction(BtStateManager.ACTION_BLE_ALARM_TIMER);
        bluetoothReceiver.registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothReceiver.registerAction(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        bluetoothReceiver.registerAction(BtStateManager.ACTION_BLE_READ_RSSI);
        bluetoothReceiver.registerAction(BtStateManager.ACTION_ACTIVITY_BACKGROUND);
        bluetoothReceiver.registerAction(Intent.ACTION_SCREEN_OFF);
        bluetoothReceiver.registerAction(Intent.ACTION_SCREEN_ON);
        bluetoothReceiver.registerAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        bluetoothReceiver.registerAction(BtStateManager.ACTION_BLE_HIGH_SPEED);
        bluetoothReceiver.registerAction(BtStateManager.ACTION_BLE_SPEED_TEST);
        bluetoothReceiver.registerAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothReceiver.registerAction(BtStateManager.ACTION_BLE_HFP_CHANGE_STATUS);
        bluetoothReceiver.registerAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bluetoothReceiver.registerAction(ConstantsCommon.ACTION_APP_RUN_STATUS_CHANGE);
        bluetoothReceiver.registerAction(Intent.ACTION_SHUTDOWN);
    }

    /**
     * Disconnects now, forgets the device and stops the scanner 500 ms later.
     */
    private void disconnectAndClearGatt() {
        Logger.info(TAG, "disconnectAndClearGatt go to disconnect gatt==============>");
        disconnectDelayed(0);
        connectedDevice = null;
        bleHandler.postDelayed(() -> startStopScanService(), 500);
    }

    /**
     * Calls disconnectHfp first on every call. Stops the service only when a stop is requested and
     * no NFC bind is pending, after telling every listener onServiceStopped; returns whether it
     * stopped.
     */
    private boolean stopServiceIfRequested() {
        Logger.debug(TAG, "==>stopMySelf " + stopRequested + " " + nfcBindPending);
        disconnectHfp();
        if (stopRequested && !nfcBindPending) {
            synchronized (callbackLock) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onServiceStopped();
                    } catch (RemoteException e) {
                        Logger.error(TAG, "", e);
                    } catch (Exception e) {
                        Logger.error(TAG, "", e);
                    }
                }
                callbacks.finishBroadcast();
            }
            stopSelf();
            return true;
        }
        return false;
    }

    public static void setAutoLogin(boolean login) {
        BleCmdService.autoLogin = login;
    }

    public static boolean isAutoLogin() {
        return autoLogin;
    }

    /**
     * True only for STATE_CONNECTED; connecting, disconnected, any other state, or a missing proxy
     * or device give false.
     */
    public boolean isHfpConnected() {
        if (mBluetoothHeadset != null && mHfpDevice != null) {
            int connectionState = mBluetoothHeadset.getConnectionState(mHfpDevice);
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED || connectionState == BluetoothProfile.STATE_CONNECTING) {
                return false;
            }
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the base context with the app's locale before the service uses any resources.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleUtil.wrapContextLocale(context));
    }

    // Polls the headset connection state while the HFP link is being set up
    private class HfpCheckThread extends Thread {
        private int connectingCount = 0;
        private int checkInterval = 6;

        public HfpCheckThread(String name) {
            super(name);
        }

        /**
         * Checks every checkInterval seconds: 6 normally, 15 after a state that is neither
         * disconnected, connecting nor connected. Disconnected while logged in starts a connect. A
         * third connecting reading disconnects if logged in and resets the count. Connected stores
         * the bind status and ends the loop.
         */
        @Override
        public void run() {
            while (hfpInitialized) {
                try {
                    sleep(checkInterval * 1000);
                    if (mHfpDevice != null && mBluetoothHeadset != null) {
                        int connectionState = mBluetoothHeadset.getConnectionState(mHfpDevice);
                        Logger.info("initHFPConnect",
                                "HFPStatuCheckThread  getHfpStatus result :" + connectionState + " connectingCount:" + connectingCount
                                        + " isHfpHasInitSuccess :" + hfpInitialized);
                        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            checkInterval = 6;
                            if (bleState.getState() == 1048576) {
                                connectHfpAtBondedDevice();
                            }
                            continue;
                        }
                        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                            checkInterval = 6;
                            connectingCount++;
                            if (connectingCount > 2) {
                                if (bleState.getState() == 1048576) {
                                    disconnectHfp();
                                }
                                connectingCount = 0;
                            }
                            continue;
                        }
                        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                            WatchSettings.getInstance(WifiWatchApp.getApplication()).setHfpBindStatus(true);
                            hfpInitialized = false;
                            continue;
                        }
                        checkInterval = 15;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class TaskHandler extends Handler {
        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (!bleSupported) {
                return;
            }
            int what = message.what;
        }
    }

    /**
     * Runs each numbered message on "ble-Hand" under handlerLock and logs any exception so the
     * looper keeps going; unsupported services ignore every message.
     */
    private class BleHandler extends Handler {
        public BleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (!bleSupported) {
                return;
            }
            synchronized (handlerLock) {
                try {
                    int what = message.what;
                    boolean noException = true;
                    boolean confirmed = false;
                    switch (what) {
                        case 0:
                            handleDiscovery((Bundle) message.obj);
                            break;
                        case 3:
                            // Connect throttle: a connect within 5 s of the previous one is
                            // retried every 1 s. With the last connect at 10 s, a message at 12 s
                            // is deferred to 13, 14 and 15 s, and runs once more than 5000 ms have
                            // passed.
                            if (Math.abs(SystemClock.elapsedRealtime() - lastConnectTime) > 5000L) {
                                handleConnect();
                                lastConnectTime = SystemClock.elapsedRealtime();
                                break;
                            }
                            sendEmptyMessageDelayed(3, 1000);
                            break;
                        case 4:
                        // Handles the reconnect watchdog (4, from connect()) and a failed connect
                        // start (20): state 3, disconnect, reconnect in 100 ms.
                        case 20:
                            bleState.setState(3);
                            Logger.debug(TAG, "MSG_DO_RECONNECT " + message.what);
                            bleManager.disconnect();
                            doReconnect(100);
                            break;
                        case 5:
                            handleLogin();
                            break;
                        case 6:
                            removeMessages(6);
                            handleBinding();
                            break;
                        case 7:
                            handleEnableNotification();
                            break;
                        case 8:
                            handleIdle(((Integer) message.obj).intValue());
                            break;
                        case 9:
                            handleSchedule();
                            break;
                        case 10:
                        case 14:
                            handleResendTick();
                            break;
                        case 11:
                        case 15:
                            handleScheduleTick();
                            break;
                        case 12:
                            handleQuickBinding();
                            break;
                        case 13:
                            handleLoginError();
                            break;
                        case 16:
                            Logger.debug(TAG, "==>restart bt switch,enable()");
                            BluetoothAdapter.getDefaultAdapter().enable();
                            WatchSettings.getInstance(BleCmdService.this).setRebootBtStatus(false);
                            break;
                        // Adapter restart after repeated status-133 disconnects: disable now, then
                        // enable through message 16 after 5 s.
                        case 17:
                            Logger.debug(TAG, "==>restart bt switch,disable()");
                            BluetoothAdapter.getDefaultAdapter().disable();
                            bleHandler.sendMessageDelayed(bleHandler.obtainMessage(16), 5000);
                            break;
                        case 18:
                            bleHandler.removeMessages(18);
                            bleHandler.removeMessages(30);
                            setLowSpeedMode();
                            break;
                        case 19:
                            break;
                        case 22: {
                            // Speed decision, rerun every 30 s while needed. From mode 1, a true
                            // shouldUseNormalSpeedMode drops to low speed in 5 s. From mode 0, it
                            // drops only in the background, where setLowSpeedMode picks 2. From
                            // mode 2, it switches in 5 s only in the foreground, picking 0, and
                            // stops checking either way. Every other case rechecks.
                            Logger.debug(TAG, "MSG_DO_CHECK_BLE_SPEED_MODE mCurrentBleSpeed=" + currentBleSpeed);
                            if (currentBleSpeed == 1) {
                                if (shouldUseNormalSpeedMode()) {
                                    sendEmptyMessageDelayed(18, 5000);
                                    break;
                                }
                                sendEmptyMessageDelayed(22, 30000);
                                break;
                            }
                            if (currentBleSpeed == 0) {
                                if (shouldUseNormalSpeedMode()) {
                                    if (ActivityTracker.isAppInResumeStatus()) {
                                        sendEmptyMessageDelayed(22, 30000);
                                        break;
                                    }
                                    sendEmptyMessageDelayed(18, 5000);
                                    break;
                                }
                                sendEmptyMessageDelayed(22, 30000);
                                break;
                            }
                            if (shouldUseNormalSpeedMode()) {
                                if (ActivityTracker.isAppInResumeStatus()) {
                                    sendEmptyMessageDelayed(18, 5000);
                                }
                                break;
                            }
                            sendEmptyMessageDelayed(22, 30000);
                            break;
                        }
                        case 25:
                            if (removeDeviceAddress != null) {
                                removeBondByAddress(removeDeviceAddress);
                                removeDeviceAddress = null;
                            }
                            break;
                        case 26:
                            handleUnbinding();
                            break;
                        case 27:
                            // Clock sync: SET_TIME is sent 5 s after login without waiting for a
                            // result.
                            bleHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CommandManager.getInstance().sendCommandNoCallback(BandProtocol.BandCommand.SET_TIME,
                                            DateTimeUtil.buildClockSyncPayload());
                                }
                            }, 5000);
                            break;
                        case 28:
                            // Watchdog after 180 s without a scheduled run: clears the manager's
                            // current command and ticks the scheduler.
                            Logger.error(TAG, "DO MSG_CHECK_SCHEDULE ...");
                            bleManager.clearCurrentCmd();
                            handleScheduleTick();
                            break;
                        case 29:
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                                Logger.debug(TAG, "mWakeLock.release()");
                            }
                            break;
                        case 30:
                            bleHandler.removeMessages(18);
                            bleHandler.removeMessages(30);
                            setHighSpeedMode();
                            break;
                        case 32:
                            Logger.debug(TAG, "MSG_CHECK_CONNECTING " + bleState.toString());
                            bleHandler.removeMessages(32);
                            // Connecting check 20 s after a connect started: if the state is still
                            // 196608 or lower, the link is dropped and the search goes to the
                            // scanner.
                            if (bleState.getState() <= 196608) {
                                if (bleManager != null) {
                                    bleManager.disconnect();
                                }
                                handleDisconnectForScan();
                            }
                            break;
                        case 33:
                            // Overall connect timeout from command 2 and failed binds. Unless
                            // logged in, a bound watch goes to the scanner; otherwise scanning
                            // stops, the connection resets and status 0 is broadcast.
                            if (bleState.getState() != 1048576) {
                                if (Tracker.isBound(BleCmdService.this)) {
                                    handleDisconnectForScan();
                                } else {
                                    Logger.debug(TAG, "MSG_DO_CONNECT_FAIL");
                                    startStopScanService();
                                    restartConnection(0);
                                    Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_STATUS);
                                    intent.putExtra("extra.connect.status", 0);
                                    intent.putExtra("extra.connect.watch_type", watchType);
                                    sendBroadcast(intent);
                                }
                            }
                            break;
                        case 34: {
                            BluetoothDevice device = (BluetoothDevice) message.obj;
                            // Confirms pairing only for an unbonded device that
                            // isExpectedPairingDevice accepts; a false result or an exception is
                            // logged as a missing permission.
                            if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED
                                    && isExpectedPairingDevice(device)) {
                                Logger.error(TAG, "pairing setPin and createBond ");
                                if (Build.VERSION.SDK_INT >= 19) {
                                    try {
                                        confirmed = device.setPairingConfirmation(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        noException = false;
                                    }
                                    if (!noException || !confirmed) {
                                        Logger.warn(TAG, "We have not the Permissions to auto paired!");
                                    }
                                }
                                Logger.debug(TAG, "pairing setPairingConfirmation confirmResult :" + confirmed
                                        + " getBluetoothClass().getDeviceClass() :"
                                        + device.getBluetoothClass().getDeviceClass());
                            }
                            break;
                        }
                        case 35:
                            WatchSettings.getInstance(WifiWatchApp.getApplication()).setHfpBindStatus(false);
                            connectHfpOnBind(false);
                            break;
                        case 36:
                            // Scanner restart armed by screen-on or app resume, acting only while
                            // no link exists.
                            if (bleState.getState() < 262144) {
                                handleDisconnectForScan();
                            }
                            break;
                        case 37:
                            handleOnlyDisconnect((Bundle) message.obj);
                            break;
                        case 38:
                            // Unbind cleanup, run when UNBIND has answered or after its 4 s
                            // fallback.
                            clearBindInfo();
                            break;
                        default:
                            Logger.error(TAG, "BleHandler: unknown MSG " + message.what);
                            break;
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "BleHandler handleMessage", e);
                }
            }
        }
    }

}
