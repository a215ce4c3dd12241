/*
 * Runs each start request's Intent on one background HandlerThread, one at a time in arrival
 * order, through the subclass's onHandleIntent. onCreate builds the thread and handler.
 * onStartCommand forwards to onStart, which queues a Message carrying the Intent and start id. The
 * handler then calls onHandleIntent and schedules stopSelf for that id, so the service lingers
 * after its work ends.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class IntentService extends Service {
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    private String workerName;
    private boolean redeliverIntent;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            onHandleIntent((Intent) message.obj);
            final int startId = message.arg1;
            // stop for this start id only after a one minute delay
            postDelayed(new Runnable() {
                public void run() {
                    // stopSelf(int) is ignored if a newer start id has arrived since, so a request
                    // received within the minute keeps the service running.
                    stopSelf(startId);
                }
            }, 60000);
        }
    }

    public IntentService(String name) {
        super();
        workerName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + workerName + "]");
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_NOT_STICKY unless redeliverIntent is set, in which case the system redelivers the
        // pending Intent after the process is killed.
        return redeliverIntent ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper also drops any still-pending delayed stopSelf runnables.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
