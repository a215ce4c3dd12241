/*
 * Requests BLE settings syncs by broadcast: each public sync method builds an Intent with action
 * BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE, stores one BandCommand subcommand under the
 * extra "extra.sync.event.id" and sends it through the held context. One shared instance is
 * created lazily under the class lock. It keeps the application context and a private looper
 * thread whose handler can repeat a 30-second heartbeat that calls syncListener. release() quits
 * that thread and drops the instance, so the next getInstance builds a fresh one. syncTargetValue
 * also pushes the target to the cloud when an account is logged in.
 */
package com.cyrero.movetime.wifiwatch.smartband2.band;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudTargetRequest;
import com.cyrero.smartings.data.model.AccountModel;

public class SettingsSyncManager {
    /**
     * Reads the event id from the same extra that the sync methods write; a broadcast without that
     * extra yields 0.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("SettingsSyncManager", "====> intent: " + intent);
            int syncEventId = intent.getIntExtra("extra.sync.event.id", 0);
            onSyncEvent(syncEventId);
        }
    };

    /**
     * Guarded by the SettingsSyncManager.class lock in getInstance and release, and set back to
     * null by release.
     */
    private static SettingsSyncManager instance = null;
    private Context context;
    private SyncThread syncThread;
    /**
     * Assigned on the sync thread once its looper is prepared in SyncThread.run, so it exists only
     * after that thread has started running; scheduleHeartbeat and the heartbeat branch post
     * through it.
     */
    private SyncHandler syncHandler;
    /**
     * Called by notifyListener on each heartbeat when non-null, on the sync thread rather than the
     * main thread.
     */
    private SyncCallback syncListener = null;

    /**
     * Private, so instances come only from getInstance; starts the looper thread at once, so each
     * instance owns one running thread until release.
     */
    private SettingsSyncManager(Context context) {
        this.context = context;
        syncThread = new SyncThread("setting_sync_thread");
        syncThread.start();
        init();
    }

    private void init() {
    }

    /**
     * Stops the handler, quits the thread's looper through SyncThread.interrupt and clears the
     * field; with no instance it does nothing.
     */
    public static void release() {
        synchronized (SettingsSyncManager.class) {
            if (instance != null) {
                instance.stopHandler();
                if (instance.syncThread != null) {
                    instance.syncThread.interrupt();
                    instance.syncThread = null;
                }
                instance = null;
            }
        }
    }

    private void stopHandler() {
    }

    /**
     * The context argument is not used: the instance always takes the application context from
     * WifiWatchApp, which is why getDefaultInstance can pass null. Repeated calls return the same
     * object until release.
     */
    public static SettingsSyncManager getInstance(Context context) {
        synchronized (SettingsSyncManager.class) {
            if (instance == null) {
                instance = new SettingsSyncManager(WifiWatchApp.getApplication().getApplicationContext());
            }
            return instance;
        }
    }

    public static SettingsSyncManager getDefaultInstance() {
        return getInstance(null);
    }

    private void onSyncEvent(int syncEventId) {
    }

    private void notifyListener() {
        if (syncListener != null) {
            syncListener.onSyncComplete();
        }
    }

    private void onHeartbeat() {
    }

    /**
     * Every sync method below follows one pattern: log, build the shared action Intent, put the
     * method's BandCommand subcommand under "extra.sync.event.id" and broadcast with the
     * application context; only the subcommand differs.
     */
    public void syncAlarmReminder() {
        Log.i("SettingsSyncManager", "---syncAlarmReminderStatus---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_ALARM_REMINDER.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncAntiLossReminder() {
        Log.i("SettingsSyncManager", "---syncAntiLossReminderStatus---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_ANTI_LOSS_REMINDER.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncWristRaiseActivation() {
        Log.i("SettingsSyncManager", "---syncActivateOnWristRaiseStatus---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_ACTIVATE_ON_WRIST_RAISE.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncInactivityReminder() {
        Log.i("SettingsSyncManager", "---syncInactivityReminderStatus---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_SEDENTARY_REMINDER.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncCalendarReminder() {
        Log.i("SettingsSyncManager", "---syncCalendarReminderStatus---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_CALENDAR_REMINDER.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncMusicControl() {
        Log.i("SettingsSyncManager", "---syncMusicControlStatus---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_MUSIC_CONTROL.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncCameraControl() {
        Log.i("SettingsSyncManager", "---syncCameraControlStatus---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_CAMERA_CONTROL.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncVideoControl() {
        Log.i("SettingsSyncManager", "---syncVideoControlStatus---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_VIDEO_CONTROL.subCommand);
        context.sendBroadcast(intent);
    }

    /**
     * Static and given its own context, so callers such as AccountSyncTask can use it without
     * creating the singleton and its thread.
     */
    public static void syncPersonalInfo(Context context) {
        Log.i("SettingsSyncManager", "---syncPersonalInfo---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SET_PROFILE.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncTargetValue() {
        Log.i("SettingsSyncManager", "---syncTargetValue---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SET_TARGET.subCommand);
        context.sendBroadcast(intent);
        //sync target to cloud
        if (AccountModel.getInstance().isLoggedIn()) {
            // The cloud update runs only for a logged-in account; the broadcast above is sent
            // either way.
            CloudTargetRequest.updateCloudTarget(context);
        }
    }

    public void syncBlackLight() {
        Log.i("SettingsSyncManager", "---Black light---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_BLACK_LIGHT.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncHomeTimeZone() {
        Log.i("SettingsSyncManager", "---Home Time Zone---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_HOME_TIME_ZONE.subCommand);
        context.sendBroadcast(intent);
    }

    public void syncDailyGoalReminder() {
        Log.i("SettingsSyncManager", "---Daily Goal Reminder---");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_DAILY_GOAL_REMINDER.subCommand);
        context.sendBroadcast(intent);
    }

    private class SyncThread extends Thread {
        private Looper looper;

        public SyncThread(String name) {
            super(name);
        }

        /**
         * Quits the looper first so that Looper.loop returns and run ends; interrupting alone
         * would not end the message loop.
         */
        @Override
        public void interrupt() {
            looper.quit();
            super.interrupt();
        }

        @Override
        public void run() {
            Looper.prepare();
            looper = Looper.myLooper();
            // Created after Looper.prepare, so the handler binds to this thread's looper and every
            // message it receives is handled here.
            syncHandler = new SyncHandler();
            Looper.loop();
        }
    }

    /**
     * The first heartbeat fires 30000 ms after this call; for example, a MSG_START at time 0 gives
     * heartbeats at 30 s, 60 s, 90 s and so on.
     */
    private void scheduleHeartbeat() {
        syncHandler.sendEmptyMessageDelayed(SyncHandler.MSG_HEARTBEAT, 30000L);
    }

    private class SyncHandler extends Handler {
        private static final int MSG_START = 1;
        private static final int MSG_HEARTBEAT = 2;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START:
                    scheduleHeartbeat();
                    break;
                case MSG_HEARTBEAT:
                    onHeartbeat();
                    notifyListener();
                    // Re-posting here makes the heartbeat repeat until the looper quits; without
                    // it only one heartbeat would follow MSG_START.
                    syncHandler.sendEmptyMessageDelayed(SyncHandler.MSG_HEARTBEAT, 30000L);
                    break;
            }
        }
    }
}
