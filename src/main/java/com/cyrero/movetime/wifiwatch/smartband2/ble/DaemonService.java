/*
 * Keeps this process bound to CoreService and CloudService and binds again whenever either
 * connection drops. bindBle and bindCloud refuse a second bind within 1 s of the last and instead
 * post handler message 2 or 1, which unbinds and binds again 1 s later. The alive flag, set
 * through the exposed binder or cleared by a crash broadcast, decides whether the CoreService
 * binding is kept; the CloudService binding is always restored. A broadcast receiver handles
 * crash, thread dump and log commands, and the crash command ends the process after 1 s.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.common.IService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudService;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.PerfTrace;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class DaemonService extends Service {
    private static final String TAG = "ExampleApp/DaemonService";

    private Handler handler;

    private CommandReceiver commandReceiver;
    private ServiceConnection bleConnection;
    private CloudConnection cloudConnection;

    private boolean alive = true;

    /**
     * Times of the last bind attempts; they start at 0, so the first bind of each always passes
     * the 1 s check.
     */
    private long lastCloudBind = 0;
    private long lastBleBind = 0;

    /**
     * Binder handed to clients. setEnabled(false) drops the CoreService binding and stops its
     * automatic rebind; setEnabled(true) binds again only when no connection is held.
     */
    private final BleDaemonService.Stub binder = new BleDaemonService.Stub() {
        @Override
        public boolean isEnabled() throws RemoteException {
            return alive;
        }

        @Override
        public void setEnabled(boolean enabled) throws RemoteException {
            alive = enabled;
            if(!alive) {
                unbindBle();
            } else if(bleConnection == null) {
                bindBle();
            }
        }
    };

    public DaemonService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate myPid=" + Process.myPid());
        // Message 1 rebinds CloudService, and message 2 rebinds CoreService only while alive; the
        // bind methods post them when a bind comes within 1 s of the last. Exceptions are logged
        // so the handler keeps running.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                    case 1:
                        unbindCloud();
                        bindCloud();
                        break;
                    case 2:
                        if(alive) {
                            unbindBle();
                            bindBle();
                        }
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        };
        // Each action gets its own filter registration on the same receiver; the single
        // unregisterReceiver in onDestroy removes all of them.
        commandReceiver = new CommandReceiver(this);
        commandReceiver.registerAction(IntentActions.APK_CRASH_ACTION);
        commandReceiver.registerAction("start_trace");
        commandReceiver.registerAction("stop_trace");
        commandReceiver.registerAction(Logger.ACTION_DUMP_THREADS);
        commandReceiver.registerAction(Logger.ACTION_LOG_COMMAND);

        bindBle();
        bindCloud();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        if(handler != null) {
            // Pending rebind messages are dropped so no bind happens once the service is gone.
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
        if(commandReceiver != null) {
            unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
        if(bleConnection != null) {
            unbindService(bleConnection);
            bleConnection = null;
        }
        if(cloudConnection != null) {
            unbindService(cloudConnection);
            cloudConnection = null;
        }

        super.onDestroy();
    }

    /**
     * The bind and unbind methods are synchronized on the service, so a rebind from the handler
     * cannot interleave with one from a connection callback or the binder thread.
     */
    private synchronized void unbindCloud() {
        if(cloudConnection != null) {
            unbindService(cloudConnection);
            cloudConnection = null;
        }
    }

    private synchronized void unbindBle() {
        if(bleConnection != null) {
            unbindService(bleConnection);
            bleConnection = null;
        }
    }

    private synchronized void bindBle() {
        // Math.abs lets the check pass also when the clock has moved backwards. Example: a bind
        // 400 ms after the last fails the check, message 2 is posted for 1 s later, and by then
        // 1,400 ms have passed, so that bind goes ahead.
        if (Math.abs(System.currentTimeMillis() - lastBleBind) > 1*1000) {
            Intent intent = new Intent(this, CoreService.class);
            this.bleConnection = new BleConnection();
            Log.i(TAG, "BleServiceConnection bindService :" + intent);
            bindService(intent, this.bleConnection, Service.BIND_AUTO_CREATE);
            lastBleBind = System.currentTimeMillis();
        } else {
            Log.i(TAG, "Not run BleServiceConnection bindService BleCmdService");
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    private synchronized void bindCloud() {
        if (Math.abs(System.currentTimeMillis() - lastCloudBind) > 1*1000) {
            Intent intent = new Intent(this, CloudService.class);
            this.cloudConnection = new CloudConnection();
            Log.i(TAG, "BleServiceConnection bindService :" + intent);
            bindService(intent, this.cloudConnection, Service.BIND_AUTO_CREATE);
            lastCloudBind = System.currentTimeMillis();
        } else {
            Log.i(TAG, "Not run BleServiceConnection bindService CloudService");
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * Kills this package's background processes, then ends the process with status 0; runs 1 s
     * after a crash broadcast.
     */
    private void exitProcess() {
        Log.e(TAG, "exit, myPid=" + Process.myPid());
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.killBackgroundProcesses(getPackageName());
        System.exit(0);
    }

    /**
     * Holds the CoreService interface; on disconnect it rebinds only while alive, so a disabled or
     * crashing daemon lets that binding go.
     */
    class BleConnection implements ServiceConnection {
        IService service;
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "BleServiceConnection onServiceConnected");
            this.service = IService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "BleServiceConnection onServiceDisconnected");
            this.service = null;
            if(alive) {
                unbindBle();
                bindBle();
            }
        }

    }

    class CommandReceiver extends BroadcastReceiver {
        Context context;

        public CommandReceiver(Context context) {
            this.context = context;
        }

        public void registerAction(String action) {
            IntentFilter intent = new IntentFilter();
            intent.addAction(action);
            // On Android 13 and later the receiver is registered as not exported; before that,
            // senders need the app broadcast permission from ReceiverUtil.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, intent, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, intent, ReceiverUtil.APP_BROADCAST_PERMISSION, null);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "onReceive:" + action);

            // alive is cleared first, so a CoreService disconnect in the remaining second is not
            // rebound.
            if( IntentActions.APK_CRASH_ACTION.equals(action) && handler != null) {
                alive = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitProcess();
                    }
                }, 1 * 1000);

            } else if ("start_trace".equals(action) || "stop_trace".equals(action)) {
                // trace actions are registered but not handled
            } else if (Logger.ACTION_DUMP_THREADS.equals(action)) {
                PerfTrace.logThreads();
            } else if (Logger.ACTION_LOG_COMMAND.equals(action)) {
                Logger.handleLogCommand(this.context);
            }
        }

    }

    /**
     * Keeps nothing on connect; every disconnect leads to an unbind and a new bind, throttled like
     * bindBle.
     */
    class CloudConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "restart cloudserver");
            unbindCloud();
            bindCloud();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }
}
