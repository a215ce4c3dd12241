/*
 * Runs as a sticky background service that exposes the IService binder. Through it, clients
 * register status callbacks and send band commands by index to CommandManager, and each command's
 * outcome is broadcast back to every registered callback. On creation it starts a task thread and
 * the TaskManager tasks, may start BleCmdService for the saved watch type, and one second later
 * binds to DaemonService, rebinding whenever that connection drops unexpectedly. Its receiver
 * forwards connection-status broadcasts to TaskManager, handles trace and log commands, and starts
 * BleCmdService when Bluetooth turns on. A runnable on the task thread asks LogService for a
 * thread-time dump about hourly.
 */
package com.cyrero.movetime.wifiwatch.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.AppCleanup;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleDaemonService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleDeviceChecker;
import com.cyrero.movetime.wifiwatch.smartband2.ble.DaemonService;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.AppProcessUtils;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LogService;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.PerfTrace;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class CoreService extends Service
{
    private static final String TAG = "JRDApp/CoreService";

    private TaskManager taskManager;
    private Context appContext;
    private ActionReceiver bleReceiver;
    private Handler taskHandler = null;
    private HandlerThread taskThread;
    private Runnable periodicTask;
    /**
     * Serializes register, unregister and broadcasts on the callback list, since
     * RemoteCallbackList does not allow a second beginBroadcast while one is open.
     */
    private Object callbackLock = new Object();
    private RemoteCallbackList<IServiceCallback> callbacks =
            new RemoteCallbackList<IServiceCallback>();
    private final IService.Stub binder = new IService.Stub() {
        @Override
        public void registerCallback(IServiceCallback cb) throws RemoteException {
            // Null callbacks are ignored. The register result, false if the list was killed or the
            // callback's process has gone away, is only logged.
            if (cb == null)
                return;
            synchronized (callbackLock) {
                try {
                    Logger.debug(TAG, "registerCmdCallback " + callbacks.register(cb));
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        }

        @Override
        public void unregisterCallback(IServiceCallback cb) throws RemoteException {
            if (cb == null)
                return;
            synchronized (callbackLock) {
                try {
                    callbacks.unregister(cb);
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        }

        // Picks the enum constant whose ordinal equals commandIndex (0 selects the first) and
        // returns the sendCommand result at once; the outcome arrives later through the callback
        // below. An index that matches no constant sends nothing and returns 0.
        @Override
        public int sendData(int commandIndex, byte[] data) throws RemoteException {
            for (BandProtocol.BandCommand cmd : BandProtocol.BandCommand.values()) {
                if (cmd.ordinal() == commandIndex) {
                    return CommandManager.getInstance().sendCommand(cmd, data,
                            new CommandManager.CommandCallback() {

                        @Override
                        public void onSuccess(long requestId) {
                            // This unqualified hashCode() belongs to the anonymous callback
                            // object, not to CoreService. The long id is narrowed to int, so its
                            // high 32 bits are dropped. A code of 0 reports success.
                            notifyCallbacks(hashCode(), (int) requestId, 0);
                        }

                        @Override
                        public void onFailure(long requestId, int errorCode) {
                            notifyCallbacks(hashCode(), (int) requestId, errorCode);
                        }
                    });
                }
            }
            return 0;
        }
    };
    private long lastBindTime = 0L;
    private BleServiceConnection bleConnection;

    /**
     * Passes the three values to every registered client. beginBroadcast and finishBroadcast must
     * be paired, so a failure in one client is caught inside the loop and the remaining clients
     * are still called. The first argument receives the callback object's hashCode from sendData,
     * not a request number.
     */
    private void notifyCallbacks(int requestId, int resultId, int errorCode) {
        Logger.debug(TAG, "onSendCallback " + requestId + " " + resultId + " " + errorCode);
        synchronized (callbackLock) {
            final int i = callbacks.beginBroadcast();
            for (int j = 0; j < i; ++j) {
                try {
                    callbacks.getBroadcastItem(j).onStatus(requestId, resultId, errorCode);
                } catch (RemoteException e) {
                    Logger.error(TAG, "", e);
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
            callbacks.finishBroadcast();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind()" + intent);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "onCreate() ApkVersion:" + VersionUtil.getApkVersionName(this)
                + " myPid:" + android.os.Process.myPid() + " ,SDK_INT:" + Build.VERSION.SDK_INT);
        // Set before ActionReceiver is built, because its constructor registers through
        // appContext.
        appContext = this;
        CommandManager.getInstance().refreshProcessId();
        bleReceiver = new ActionReceiver();
        taskThread = new HandlerThread("JRDApp/CoreServicetaskHand");
        taskThread.start();
        // The handler must exist before sendDelayedMessage below, which does nothing while
        // taskHandler is null.
        taskHandler = new TaskHandler(taskThread.getLooper());
        taskManager = TaskManager.getInstance();
        taskManager.createTasks(this, 65535);

        // With a saved device address, types 0, 1 and 2 start BleCmdService and 4 only logs. Any
        // other type overwrites the saved tracker entry through Tracker.saveTracker.
        if (Tracker.hasBindAddress(this)) {
            final int type = Tracker.getWatchType(this);
            switch (type) {
                case 0:
                case 1:
                case 2:
                    Logger.info(TAG, "to start BleCmdService:" + type);
                    startService(new Intent(this, BleCmdService.class));
                    break;
                case 4:
                    Logger.info(TAG, "to start MainService:" + type);
                    break;
                default:
                    Logger.info(TAG, "not define watch type:" + type);
                    Tracker.saveTracker(this, "", "", 0);
                    break;
            }
        } else {
            Logger.info(TAG, "no watch ,do not start service");
        }
        // Queues the first daemon bind, handled by TaskHandler one second after creation.
        sendDelayedMessage(1, 1000L);
        periodicTask = new Runnable() {
            // Kept across runs, so a dump is requested at most once per 60 seconds of elapsed real
            // time, however often the runnable is posted.
            long lastRunTime = 0;
            @Override
            public void run() {
                if (android.os.SystemClock.elapsedRealtime() - lastRunTime > 60000L) {
                    Intent intent = new Intent(CoreService.this, LogService.class);
                    intent.setAction(Logger.ACTION_DUMP_THREAD_TIME);
                    startService(intent);
                    lastRunTime = android.os.SystemClock.elapsedRealtime();
                }
                // Removing any pending copy before reposting leaves a single queued run, repeating
                // every 60 minutes.
                taskHandler.removeCallbacks(this);
                taskHandler.postDelayed(this, 60 * 1000 * 60L);
            }
        };
        taskHandler.postDelayed(periodicTask, 0);
        taskHandler.postDelayed(periodicTask, 2 * 1000 * 60L);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Logger.info(TAG, "onStartCommand " + intent + " " + flag + " " + startId);
        super.onStartCommand(intent, flag, startId);
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again, possibly with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the task thread so no queued bind or periodic task runs after destroy.
        taskThread.quit();
        // Unbind so shouldRebind is cleared and no rebind is queued while the service is
        // going away.
        unbindDaemon();
        // The receiver was registered on appContext, which is this service, so it is unregistered
        // here before the tasks it drives are destroyed.
        unregisterReceiver(bleReceiver);
        taskManager.destroyTasks();
        super.onDestroy();
    }

    public static void startBleCmdService(Context context) {
        BleCmdService.startBleService(context);
    }

    @Override
    public void onTrimMemory(int level) {
        // Both memory callbacks release the UI held through AppCleanup, whatever the trim level.
        Logger.warn(TAG, "onTrimMemory ... level:" + level);
        AppCleanup.releaseUi();
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        Logger.warn(TAG, "onLowMemory ... ");
        AppCleanup.releaseUi();
        super.onLowMemory();
    }

    private class ActionReceiver extends BroadcastReceiver {
        ActionReceiver() {
            registerAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
            registerAction(BtStateManager.ACTION_BLE_SERVICE_CREATED);
            registerAction(BtStateManager.ACTION_MTK_SERVICE_CREATED);
            registerAction(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
            registerAction("start_trace");
            registerAction("stop_trace");
            registerAction(Logger.ACTION_DUMP_LOGS);
            registerAction(Logger.ACTION_CLEAR_LOGS);
            registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        public void registerAction(String action) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(this, intentFilter, ReceiverUtil.APP_BROADCAST_PERMISSION, null);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "onReceive " + action);
            // Any exception while handling a broadcast is logged rather than thrown out of
            // onReceive.
            try {
                if (BtStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                    final int state = intent.getIntExtra("extra.connect.status", -1);
                    int type = intent.getIntExtra("extra.connect.watch_type", 0);
                    // Same name-based fallback as in BtStateManager: 2 for a go-watch name, 1 for
                    // a watch name, otherwise 0.
                    if (type == 0) {
                        if (BleDeviceChecker.isGoWatchName(Tracker.getName(appContext))) {
                            type = 2;
                        } else if (BleDeviceChecker.isWatchName(Tracker.getName(appContext))) {
                            type = 1;
                        }
                    }
                    Log.d(TAG, "EXTRA_BLE_CONNECT_STATUS =" + state + " " + type);
                    switch (state) {
                        case 3:
                        case 6:
                            break;
                        case 1:
                            taskManager.onDisconnectedTasks();
                            break;
                        case 12:
                            // A missing reason defaults to 16, and only 13 and 15 run the
                            // bind-success tasks. Every state-12 broadcast clears the tasks of
                            // other watch types and then refreshes tasks on the task thread.
                            final int reason = intent.getIntExtra("extra.connect.reason", 16);
                            Log.d(TAG, "reason: " + reason);
                            if (reason == 13 || reason == 15) {
                                taskManager.onBindSuccessTasks();
                            }
                            taskManager.destroyOtherTasks(appContext, type);
                            // Copied to a final local because the runnable reads it after
                            // onReceive has returned.
                            final int watchType = type;
                            taskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    taskManager.updateTasks(appContext, watchType);
                                }
                            });
                            break;
                    }
                } else if ("start_trace".equals(action)) {
                    PerfTrace.startTrace();
                } else if ("stop_trace".equals(action)) {
                    PerfTrace.stopTrace();
                } else if (Logger.ACTION_DUMP_LOGS.equals(action)) {
                    PerfTrace.logThreads();
                } else if (Logger.ACTION_CLEAR_LOGS.equals(action)) {
                    Logger.clearLogs(appContext);
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state;
                    // Reads the adapter's current state instead of the broadcast extra, so it
                    // reflects the state at handling time.
                    state = BluetoothAdapter.getDefaultAdapter().getState();
                    Logger.info(TAG, "BluetoothAdapter getState:" + state);

                    // Acts only when Bluetooth is on and BleCmdService is missing from the
                    // running-service list; two seconds after starting it, the scanner action is
                    // sent to it.
                    if (state == BluetoothAdapter.STATE_ON
                            && !AppProcessUtils.getRunningServiceClassNames(CoreService.this)
                                    .contains(BleCmdService.class.getName())) {
                        startBleCmdService(CoreService.this);
                        // need to send cmd when BleCmdService did not run
                        taskHandler.postDelayed(() -> {
                            Intent scannerIntent = new Intent(CoreService.this,
                                    BleCmdService.class);
                            scannerIntent.setAction(
                                    "com.cyrero.movetime.wifiwatch.smartband2.action.SERVICE_ACTION_START_SCANNER");
                            startService(scannerIntent);
                        }, 2000L);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Runs on taskThread. Message 1, meaning bind the daemon, is the only one handled.
     */
    private class TaskHandler extends Handler {
        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Dropping other queued bind messages merges several requests into one bind.
                    removeMessages(1);
                    bindDaemon();
                    break;
                default:
                    Logger.error(TAG, "unknown msg " + msg.what);
            }
        }
    }

    private void sendDelayedMessage(int what, long delay) {
        if (taskHandler != null) {
            Message msg = taskHandler.obtainMessage();
            msg.what = what;
            msg.obj = null;
            taskHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Called when the daemon connection drops; the retry goes through the same one-second path as
     * the first bind.
     */
    private void scheduleRebind() {
        Logger.info(TAG, "BleServiceConnection to bindService ...");
        sendDelayedMessage(1, 1000L);
    }

    /**
     * Allows at most one bind per second of elapsed real time. For example, after a bind at 5000
     * ms, a request at 5600 ms sees 600 and is retried around 6600 ms, where the difference of
     * 1600 permits the bind.
     */
    private void bindDaemon() {
        if (Math.abs(android.os.SystemClock.elapsedRealtime() - lastBindTime) > 1000L) {
            final Intent intent = new Intent(this, DaemonService.class);
            // Ensure the service is created before binding.
            startService(intent);
            // The old connection is marked not to rebind before it is released, so its disconnect
            // cannot queue another bind.
            unbindDaemon();
            bleConnection = new BleServiceConnection();
            Logger.info(TAG, "BleServiceConnection bindService :" + intent);
            bindService(intent, bleConnection, Context.BIND_AUTO_CREATE);
            lastBindTime = android.os.SystemClock.elapsedRealtime();
        } else {
            sendDelayedMessage(1, 1000L);
        }
    }

    private void unbindDaemon() {
        if (bleConnection != null) {
            bleConnection.shouldRebind = false;
            unbindService(bleConnection);
            bleConnection = null;
        }
    }

    class BleServiceConnection implements ServiceConnection {
        BleDaemonService service;
        /**
         * Starts true, and only unbindDaemon sets it false, so only drops this service did not
         * cause trigger a rebind.
         */
        boolean shouldRebind = true;

        @Override
        public void onServiceConnected(ComponentName name, IBinder b) {
            Logger.info(TAG, "BleServiceConnection onServiceConnected " + name);
            service = BleDaemonService.Stub.asInterface(b);
            try {
                // Each new connection enables the daemon; a RemoteException is printed and the
                // connection is kept.
                service.setEnabled(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(TAG, "BleServiceConnection onServiceDisconnected " + name);
            service = null;
            if (shouldRebind) {
                scheduleRebind();
            }
        }
    }

    /**
     * Every Context call made by the service, including resource lookups, goes through the locale
     * wrapper built from the base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }
}
