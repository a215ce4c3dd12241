/*
 * Keeps looking for one band by its Bluetooth address and hands it over for connection once it is
 * seen. A start intent posts a start-all task that opens a 180 s window; inside it, LE scanning
 * and classic discovery run together in 20 s bursts with 2 s gaps. A stop-all task ends the window
 * and, while the link state is at most 6 and an address is set, schedules the next one: in the
 * foreground after 10 s, in the background after a doubling delay. A hit from either scan path
 * calls connectBle, which stops all scanning and broadcasts a connect command. All tasks run on
 * one Handler and share deviceAddress, connecting and isScanning.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.AppProcessUtils;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.smartings.util.TextUtil;

public class BleScannerManager extends Service {
    /**
     * Action and extra names are this class's full name plus a suffix, so they cannot clash with
     * the actions of other components.
     */
    private static final String actionPrefix = BleScannerManager.class.getName() + ".";
    public static String ACTION_START_SCAN = actionPrefix + "ACTION_TO_START_SCAN_DEVICE";
    public static String ACTION_STOP_SCAN = actionPrefix + "ACTION_TO_STOP_SCAN_DEVICE";
    public static String EXTRA_DEVICE_ADDRESS = actionPrefix + "EVENT_TARGET_DEVICE_ADDRESS";
    private static final String TAG = "BleScannerManager";
    /**
     * Delay before the connect broadcast is sent when BleCmdService had to be started first,
     * giving that service time to come up.
     */
    private final int bindDelay = 2000;
    /**
     * Length of one scan window, 180 s; StartScanRunnable runs bursts of a ninth of it, 20 s each.
     */
    private final int scanTimeoutMs = 180*1000;
    public static boolean isScanning = false;
    private static int connectAttempts = 0;
    /**
     * Background retry delay used by StopAllRunnable: it starts at 120 s, doubles after each use
     * and is capped at one hour before posting, so retries follow after 2, 4, 8, 16, 32, 60, 60
     * minutes; onStartCommand resets it.
     */
    private int backgroundRetryTimeout = 120 * 1000;
    private String deviceAddress = null;
    private String lastAddress = null;
    private Handler handler;
    private Intent connectIntent;
    /**
     * Classic discovery started by startDiscovery is cancelled after these 20 s if it is still
     * running.
     */
    private final int discoveryTimeoutMs = 1000 * 20;
    /**
     * Set by connectBle so a device reported again, or by both scan paths, triggers only one
     * connect; while it is set, StopAllRunnable also schedules no further scan.
     */
    private boolean connecting = false;
    /**
     * Scan time passed in the connect command, 90 s.
     */
    private final int scanTime = 1000 * 90;

    private StopScanRunnable stopScanTask = new StopScanRunnable();
    private StartScanRunnable startScanTask = new StartScanRunnable();
    private StopAllRunnable stopAllTask = new StopAllRunnable();
    private StartAllRunnable startAllTask = new StartAllRunnable();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");
        connectAttempts = 0;
        backgroundRetryTimeout = 120 * 1000;
        // The retry values are reset even for a null intent, but nothing is scheduled in that
        // case.
        if (intent == null) return START_NOT_STICKY;
        // Created here rather than in onCreate; onDestroy nulls it, so a later start command gets
        // a fresh one.
        if (handler == null) handler = new Handler();
        Logger.debug(TAG, "BluetoothState.getInstance().getBleState() = " + BtStateManager.getInstance().getBleState());
        // 12: connected
        if (BtStateManager.getInstance().getBleState() == 12 || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Logger.info(TAG, "CONNECT_STATE_CONNECTED");
            // Stop-all checks the link state again itself, so a connected link gets its pending
            // bursts cancelled and no retry scheduled.
            stopAllTask.run();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Logger.debug(TAG, "onStartCommand action=" + action);
        // Cleared here so a new start command can connect again after an earlier connectBle set
        // it.
        connecting = false;
        if (ACTION_START_SCAN.equals(action)) {
            //判断是否打开了定位服务,Android6.0需要
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isGpsEnabled(this)) {
                    Logger.debug(TAG, "sendBroadcast ACTION_NEED_OPEN_GPS");
                    //去通知打开gps界面
                    sendBroadcast(new Intent(BtStateManager.ACTION_NEED_OPEN_GPS));
                }
            }
            //开启任务
            final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
            if (TextUtil.isBlank(address)) return START_NOT_STICKY;
            deviceAddress = address;
            // Only an address with the 17 characters of the colon-separated form is accepted;
            // anything else is ignored and no scan is scheduled.
            if (deviceAddress.length() != "00:00:00:00:00:00".length()) return START_NOT_STICKY;
            Logger.debug(TAG, "onStartCommand mDeviceAddress=" + deviceAddress + " isScanning=" + isScanning);
            // Dropping an earlier pending start means repeated start commands within one second
            // schedule a single start-all; a scan already running reads the new deviceAddress
            // directly in its callbacks.
            handler.removeCallbacks(startAllTask);
            if (!isScanning) {
                handler.postDelayed(startAllTask, 1000);
            }
        } else if (ACTION_STOP_SCAN.equals(action)) {
            Logger.info(TAG, "ACTION_TO_STOP_SCAN_DEVICE");
            // With the address cleared, the StopAllRunnable called below, and StopScanRunnable,
            // schedule nothing more, so scanning ends until the next start command.
            deviceAddress = "";
            handler.removeCallbacks(startScanTask);
            handler.removeCallbacks(stopScanTask);
            handler.removeCallbacks(startAllTask);
            stopAllTask.run();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Offhook and ringing both count as in a call; StartAllRunnable postpones scanning while this
     * returns true.
     */
    private static boolean isInCall(Context context) {
        boolean isInCall = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.getCallState();
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            isInCall = false;
            Logger.debug(TAG, "call state idle...");
        } else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            isInCall = true;
            Logger.debug(TAG, "call state offhook...");
        } else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
            isInCall = true;
            Logger.debug(TAG, "call state ringing...");
        }
        return isInCall;
    }

    /**
     * Returns false when the location service throws, so the caller sends the GPS prompt broadcast
     * in that case too.
     */
    public boolean isGpsEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.warn(TAG, "", e);
            return false;
        }
    }

    /**
     * One scan burst: starts the LE scan and classic discovery, then posts StopScanRunnable 20 s
     * later, which either ends the cycle or posts the next burst 2 s after.
     */
    private class StartScanRunnable implements Runnable {
        @Override
        public void run() {
            // handler is null after onDestroy, so a task that still runs then does nothing.
            if (handler == null) return;
            Logger.debug(TAG, "jqp this is startRunnable");
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) return;
            startLeScan();
            handler.postDelayed(stopScanTask, scanTimeoutMs / 9);
        }
    }

    /**
     * Called from both scan callbacks on a match. connecting is set before stop-all runs, so that
     * stop-all schedules no new scan and later matches return at once.
     */
    private void connectBle() {
        if (connecting) return;
        connecting = true;
        connectAttempts = 0;
        Log.d(TAG, "startConnectBle==============>>>>>>mDeviceAddress=" + deviceAddress);
        handler.removeCallbacks(startScanTask);
        handler.removeCallbacks(stopScanTask);
        handler.removeCallbacks(stopAllTask);
        Logger.info(TAG, "startConnectBle");
        stopAllTask.run();
        int delay = 0;
        // If BleCmdService is not among the running services it is started and the broadcast waits
        // bindDelay, 2 s; otherwise it goes out on the next handler turn.
        if (!AppProcessUtils.getRunningServiceClassNames(this).contains(BleCmdService.class.getName())) {
            CoreService.startBleCmdService(this.getBaseContext());
            delay = bindDelay;
        }
        // The connect command carries the target address and the 90 s scan time to the receiver of
        // ACTION_BLE_CONNECT_COMMAND.
        connectIntent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        connectIntent.putExtra("extra.connect.command", 2);
        connectIntent.putExtra("extra.connect.command.device.address", deviceAddress);
        connectIntent.putExtra("extra.connect.command.scan.time", scanTime);
        handler.postDelayed(() -> {
            if (connectIntent != null) sendBroadcast(connectIntent);
        }, delay);
    }

    private class StopScanRunnable implements Runnable {
        @Override
        public void run() {
            if (handler == null) return;
            stopLeScan();
            // Once the link reports connected, all pending tasks are removed and the window ends
            // early instead of waiting for the 180 s stop-all.
            if (BtStateManager.getInstance().getBleState() == 12) {
                handler.removeCallbacks(startScanTask);
                handler.removeCallbacks(stopScanTask);
                handler.removeCallbacks(stopAllTask);
                Logger.info(TAG, "StopRunnable : CONNECT_STATE_CONNECTED");
                stopAllTask.run();
            } else if (!TextUtil.isBlank(deviceAddress) && Tracker.hasBindAddress(BleScannerManager.this)) {
                //如果没有连接上仍然去搜索
                handler.postDelayed(startScanTask, 2000);
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        // The address is cleared and all callbacks removed before stopAllTask runs, so it cannot
        // post a new retry; the handler is then nulled, which the scan tasks check.
        deviceAddress = "";
        if (handler != null) handler.removeCallbacksAndMessages(null);
        stopAllTask.run();
        handler = null;
        super.onDestroy();
    }

    /**
     * Receives classic discovery results while startDiscovery has it registered; a device whose
     * address matches deviceAddress, in any letter case, leads to connectBle just as in the LE
     * callback.
     */
    BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            try {
                Logger.info(TAG, "onScan device = " + device.getAddress());
                if (device.getAddress().equalsIgnoreCase(deviceAddress)) {
                    connectBle();
                }
            } catch (Exception e) {
                // An exception, such as one from a result without a device extra, is logged and
                // that result is dropped.
                Logger.error(TAG, "", e);
            }
        }
    };

    /**
     * Classic discovery runs next to the LE scan, so a device seen by either path is found; the
     * receiver stays registered until stopLeScan unregisters it.
     */
    private void startDiscovery() {
        try {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                ReceiverUtil.registerAppReceiver(this, discoveryReceiver, intentFilter);
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            Logger.debug(TAG, "cancelDiscovery");
                        }
                    }
                }, discoveryTimeoutMs);
            }
        } catch (NullPointerException e) {
            // Reached when getDefaultAdapter returns null, as on hardware without Bluetooth;
            // nothing is started then.
            Logger.warn(TAG, "", e);
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * Any earlier scan and receiver are stopped first, so one LE callback and one receiver
     * registration exist at a time; each burst gets a new callback object.
     */
    private void startLeScan() {
        Logger.debug(TAG, "[MSG] reLEScan");
        try {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                stopLeScan();
                isScanning = true;
                startDiscovery();
                scanCallback = new ScanCallback();
                BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
            }
        } catch (NullPointerException e) {
            Logger.warn(TAG, "", e);
        }
    }

    /**
     * onLeScan is synchronized on the callback object, so results for it are handled one at a
     * time.
     */
    class ScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                Logger.info(TAG, "onScan device = " + device.getAddress());
                //回调获取到的device和存储的device地址一致则去连接
                if (device.getAddress().equalsIgnoreCase(deviceAddress)) {
                    connectBle();
                }
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            }
        }
    }

    /**
     * Callable when nothing runs: unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is ignored, and the LE scan is stopped only while a callback
     * is still stored.
     */
    private synchronized void stopLeScan() {
        Logger.debug(TAG, "[MSG] stopLeScan");
        try {
            isScanning = false;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
                Logger.debug(TAG, "cancelDiscovery");
            }
            try {
                unregisterReceiver(discoveryReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            if (scanCallback != null) {
                adapter.stopLeScan(scanCallback);
                Logger.debug(TAG, "stopLeScan");
                scanCallback = null;
            }
        } catch (Exception e) {
            Logger.warn(TAG, "", e);
        }
    }

    private class StopAllRunnable implements Runnable {
        @Override
        public void run() {
            isScanning = false;
            if (handler!=null) {
                handler.removeCallbacks(startScanTask);
                handler.removeCallbacks(stopScanTask);
            }
            stopLeScan();
            int bleStatus = BtStateManager.getInstance().getBleState();
            Logger.info(TAG, "StopAllRunnable bleStatus=" + bleStatus);
            Logger.info(TAG, "BluetoothState.CONNECT_STATE_CONNECTING :6");
            Logger.info(TAG, "mHaveConnecting = " + connecting + " mDeviceAddress =" + deviceAddress);
            // 6: connecting
            if (bleStatus <= 6 && !connecting && !TextUtil.isBlank(deviceAddress)) {
                Logger.info(TAG, "StopAllRunnable need scann again");
                // In the foreground a new window follows, with a burst after 10 s and the next
                // stop-all at 180 s; in the background a full start-all runs after the backoff
                // delay.
                if (ActivityTracker.isAppInResumeStatus()) {
                    handler.postDelayed(startScanTask, 10000);
                    handler.postDelayed(stopAllTask, scanTimeoutMs);
                }else{
                    Logger.info(TAG, "StopAllRunnable need scann again BACKGROUND_RETRY_TIME_OUT=" + backgroundRetryTimeout);
                    // After five doublings the stored value is 3,840,000 ms, which is cut to one
                    // hour here; the doubling below keeps raising it, but every later post is
                    // capped again.
                    if (backgroundRetryTimeout > 60*60*1000) {
                        backgroundRetryTimeout = 60*60*1000;
                    }
                    handler.postDelayed(startAllTask, backgroundRetryTimeout);
                    backgroundRetryTimeout = backgroundRetryTimeout * 2;
                }
            }
            Logger.info(TAG, "StopAllRunnable =========>>>>>>>");
        }
    }

    private class StartAllRunnable implements Runnable {
        @Override
        public void run() {
            boolean isInCallUser = isInCall(BleScannerManager.this);
            Logger.debug(TAG, "StartAllRunnable isInCallUser=" + isInCallUser);
            // During a call the whole start is retried every 5 s until the call ends.
            if (isInCallUser) {
                handler.postDelayed(startAllTask, 1000 * 5);
            } else {
                // Nothing starts while the adapter is off or the link state is above 6, since the
                // link is then past connecting.
                if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF || BtStateManager.getInstance().getBleState() > 6) {
                    return;
                }
                // Pending tasks are cleared first so windows from earlier start commands or
                // retries cannot overlap with this one.
                handler.removeCallbacks(startScanTask);
                handler.removeCallbacks(stopScanTask);
                handler.removeCallbacks(stopAllTask);
                Logger.info(TAG, "mStopAllRunnable TIME_OUT");
                handler.postDelayed(stopAllTask, scanTimeoutMs);
                startScanTask.run();
                Logger.info(TAG, "StartAllRunnable =========>>>>>>>");
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources used by this service come from the context as wrapped by LocaleUtil.
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }

}
