/*
 * Runs a background service that periodically uploads local sport data to the cloud on a dedicated
 * HandlerThread. onCreate starts the thread and schedules the first start message, 34817, one
 * minute later. SyncDataTask checks login, settings and network; startSync then counts pending
 * items, snapshots the upload timestamps and hands batches to CloudSyncDataUtil. Uploaders report
 * back with 63744 messages whose arg2 advances sentSyncItems; ContinueSyncTask then either ends
 * the session or arms the next-batch (15 s) and timeout (20 s) messages. A broadcast receiver
 * schedules a sync 10 s after the app resumes or a watch is bound.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleDaemonService;
import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.CloudSyncDataSettingActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.model.SportDataTimeStampModel;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.data.uiEntity.SportDataTimeStamp;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.TextUtil;

public class CloudService extends Service {

    private HandlerThread syncThread;
    private Handler syncHandler;

    /**
     * Delay before the next 34817 start message: 60000 ms for the first run, raised to 180000 ms
     * by SyncDataTask while the app is in front. Being static, the raised value persists for later
     * service instances in the same process.
     */
    private static long syncIntervalMillis = 1 * 60 * 1000;
    /**
     * Snapshot of upload timestamps for the running session. It is created in startSync only when
     * there is data, updated by 63744 messages, and saved then cleared by saveTimeStamp.
     */
    private SportDataTimeStamp timeStamp;
    private int totalSyncItems = 0; // count for current sync session, reset to 0 after finished
    private int sentSyncItems = 0; // count for current sync session, reset to 0 after finished
    /**
     * A new instance is created in startSync for each session; case 61458 dereferences it, so that
     * message must only arrive after startSync has run.
     */
    private CloudSyncDataUtil dataSyncController;

    private Context appContext;

    private BleServiceConnection bleConnection;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private CloudSyncReceiver syncReceiver = new CloudSyncReceiver();

    /**
     * After saving the snapshot and triggering CloudUtil.syncCloudTimestamps, it clears the field.
     * A second end-of-session message in the same session then finds null and saves nothing.
     */
    private void saveTimeStamp() {
        if (timeStamp != null) {
            SportDataTimeStampModel.getInstance().saveSportDataTimeStamp(timeStamp, new DefaultSubscriber<NetStatus>());
            CloudUtil.syncCloudTimestamps(null);
            timeStamp = null;
        }
    }

    /**
     * Returns the flag that SyncDataTask sets to true when a session starts; onCreate and every
     * end-of-session message set it back to false.
     */
    public static boolean isAutoSyncRunning() {
        return CloudSyncPreference.getInstance(null).isCloudAutoSyncEnabled();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = LocaleUtil.wrapContextLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void recordSyncTime(Context context) {
        CloudSyncPreference.getInstance(context).setLastSyncTime(System.currentTimeMillis());
    }

    /**
     * Returns true only when the user is logged in, no manual sync from the settings screen is
     * running, and the master switch is on. The network must also allow it: either Wi-Fi is
     * connected, or another network is available and Wi-Fi-only is off. For example, on mobile
     * data with Wi-Fi-only enabled the result is false.
     */
    private boolean canSyncNow() {
        CloudSyncPreference preference = CloudSyncPreference.getInstance(appContext);
        boolean IsLogin = AccountModel.getInstance().isLoggedIn();
        boolean isCloudMannualSyncDataFlag = CloudSyncDataSettingActivity.isSyncRunning();
        boolean isCloudSyncDataFlag = preference.isMasterControl();
        boolean isSynchroWithWIFIOnly = preference.isWifiMasterControl();
        Logger.verbose("CloudServiceTag", "isLogin?" + IsLogin
                + "\nCloudMannualSyncDataFlag()" + isCloudMannualSyncDataFlag
                + "\nSyncDataTCloudWithWifi()" + isSynchroWithWIFIOnly);
        if (true == IsLogin && !isCloudMannualSyncDataFlag && isCloudSyncDataFlag) {
            if (NetworkUtil.isWifiConnected(appContext)) {
                return true;
            } else if (NetworkUtil.isNetworkAvailable(appContext)) {
                return !isSynchroWithWIFIOnly;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        Logger.info("CloudServiceTag", "onCreate");
        super.onCreate();

        CloudRequest.loadUserId(this, false);
        appContext = this.getApplicationContext();
        // No session can be running at startup, so the auto-sync flag is cleared.
        CloudSyncPreference.getInstance(null).setCloudAutoSyncEnabled(false);
        syncThread = new HandlerThread("Cloud-Server");
        syncThread.start();
        // Every message to this handler, and every Runnable posted to it, runs on the
        // "Cloud-Server" thread rather than the main thread.
        syncHandler = new SyncHandler(syncThread.getLooper());

        // 34817: start a sync to the cloud
        syncHandler.sendEmptyMessageDelayed(34817, syncIntervalMillis);

        IntentFilter filter = new IntentFilter(ConstantsCommon.ACTION_APP_RUN_STATUS_CHANGE);
        filter.addAction("com.cyrero.movetime.bind.success");
        ReceiverUtil.registerAppReceiver(appContext, syncReceiver, filter);
    }

    @Override
    public void onDestroy() {
        Logger.info("CloudServiceTag", "onDestroy");
        unbindBleService();
        appContext.unregisterReceiver(syncReceiver);
        // Pending messages and tasks are dropped before the looper quits, so nothing queued runs
        // after the service is gone.
        syncHandler.removeCallbacksAndMessages(null);
        syncThread.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("CloudServiceTag", "onStartCommand");
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Does nothing unless a connection exists. It disables the BLE service, unbinds, then clears
     * the field, so a second call is a no-op.
     */
    private void unbindBleService() {
        if (bleConnection != null) {
            bleConnection.releaseService();
            this.unbindService(bleConnection);
            bleConnection = null;
        }
    }

    private class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug("CloudServiceTag", msg.what + "");
            switch (msg.what) {
                // Each of these three messages ends the session: it clears the auto-sync flag,
                // saves the timestamp snapshot, records the sync time and zeroes both counters.
                // Only 61680 also broadcasts success.
                case 61456:
                case 61457: // sync timed out
                case 61680: // sync complete
                    Logger.debug("CloudServiceTag", "sync data return;");
                    CloudSyncPreference.getInstance(null).setCloudAutoSyncEnabled(false);
                    if (msg.what == 61680) {
                        Logger.info("CloudServiceTag", "MSG_SYNC_DATA_MANNUAL_COMPLETE_WHAT");
                        notifySyncSuccess(appContext);
                    }
                    // update database sport data time stamp
                    saveTimeStamp();
                    // Record sync time
                    recordSyncTime(appContext);
                    totalSyncItems = 0;
                    sentSyncItems = 0;
                    break;

                case 34817: // start a sync to the cloud
                    // Removing queued start messages makes duplicate requests, such as one from
                    // the timer and one from the receiver, collapse into a single run.
                    syncHandler.removeMessages(34817);
                    syncHandler.post(new SyncDataTask());
                    break;
                case 61458: // send the next batch of data
                    // Drops duplicate next-batch messages. If data remains, one batch is sent and
                    // the session waits for its 63744 reply; otherwise the session is finished.
                    removeMessages(61458);
                    if (dataSyncController.isHaveDataToSyncToCloud()) {
                        dataSyncController.syncDataToCloud(this, appContext);
                        break;
                    }
                    // nothing left to send, so finish the sync
                    sendEmptyMessage(61680);
                    break;
                // arg2 is how many items an uploader just saved; a positive count advances
                // sentSyncItems and posts ContinueSyncTask. Of the bundle keys, only the first
                // non-zero one in the order health, healthSummary, achievement, dashboard,
                // timeline, workout is applied. A bundle holding only "achievement" matches its
                // empty branch and leaves timeStamp unchanged.
                case 63744: { // items uploaded, update the timestamps
                    if (msg.arg2 > 0) {
                        sentSyncItems += msg.arg2;
                        syncHandler.post(new ContinueSyncTask());
                    }
                    if (timeStamp != null) {
                        Bundle bundle = msg.getData();
                        if (bundle == null)
                            return;
                        long health = bundle.getLong("health", 0);
                        long healthSummary = bundle.getLong("healthSummary", 0);
                        long achievement = bundle.getLong("achievement", 0);
                        long dashboard = bundle.getLong("dashboard", 0);
                        long timeline = bundle.getLong("timeline", 0);
                        long workout = bundle.getLong("workout", 0);
                        if (health != 0) {
                            timeStamp.setHealth_latest_upload_timestamp(health);
                        } else if (healthSummary != 0) {
                            timeStamp.setHealthsummary_data_latest_upload_timestamp(healthSummary);
                        } else if (achievement != 0) {
                        } else if (dashboard != 0) {
                            timeStamp.setActivity_latest_upload_timestamp(dashboard);
                        } else if (timeline != 0) {
                            timeStamp.setTimeline_data_latest_upload_timestamp(timeline);
                        } else if (workout != 0) {
                            timeStamp.setWorkout_data_latest_upload_timestamp(workout);
                        }
                    }
                    break;
                }

                default:
                    Logger.debug("CloudServiceTag", "return;");
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Starts a session when canSyncNow allows. It queues the next 34817 only while the app is in
     * front or resumed; otherwise the periodic timer stops until CloudSyncReceiver schedules one.
     */
    private class SyncDataTask implements Runnable {
        @Override
        public void run() {
            Logger.debug("CloudServiceTag", "syncDataToCloudTask --->run()   mContext== null " +
                            (appContext == null ? "true"
                            : "false  IsExecuseSyncDataOpration ==" + canSyncNow()));
            if (null != appContext && canSyncNow()) {
                Logger.debug("CloudServiceTag", " start sync data to Cloud");
                // The flag is set before startSync, which clears it again if the context is null.
                CloudSyncPreference.getInstance(null).setCloudAutoSyncEnabled(true);
                startSync(appContext, syncHandler);
            }
            if (ActivityTracker.isAppRunInFront() || ActivityTracker.isAppInResumeStatus()) {
                Logger.debug("CloudServiceTag", " isCurrentAppActive :true");
                refreshBluetoothAddress();
                // From now on the gap between runs is three minutes (180000 ms).
                syncIntervalMillis = 3 * 60 * 1000;
                syncHandler.sendEmptyMessageDelayed(34817, syncIntervalMillis);

            }
        }
    }

    /**
     * Re-checks canSyncNow before continuing. If sync is no longer allowed, no new messages are
     * queued, and the 61457 timeout armed earlier ends the session.
     */
    private class ContinueSyncTask implements Runnable {
        @Override
        public void run() {
            Logger.debug("CloudServiceTag", getClass().getName());
            if (null != appContext && canSyncNow()) {
                Logger.debug("CloudServiceTag", " CloudService continue sync data to Cloud");
                continueSync(appContext, syncHandler);
            }

        }
    }

    /**
     * Builds a new CloudSyncDataUtil and counts the pending items. With items to send, it
     * snapshots the current upload timestamps from CloudRequest, sends the first batch and arms a
     * 20 s timeout. With 0 items, it sends 61680 at once, which ends the session without a
     * snapshot.
     */
    private void startSync(Context context, Handler handler) {
        if (context == null) {
            CloudSyncPreference.getInstance(null).setCloudAutoSyncEnabled(false);
            return;
        }
        Logger.info("CloudServiceTag", "controlSyncData");
        if (null != dataSyncController) {
            dataSyncController = null;
        }
        dataSyncController = new CloudSyncDataUtil();
        sentSyncItems = 0;
        totalSyncItems = dataSyncController.getTotalSyncDataItems(this.appContext, true);
        Logger.info("CloudServiceTag", "controlSyncData mTotalSyncDataItems=" + totalSyncItems);

        // Clears a leftover timeout and next-batch message before arming a new one for this session.
        handler.removeMessages(61457);
        handler.removeMessages(61458);
        if (totalSyncItems > 0) {
            timeStamp = new SportDataTimeStamp();
            timeStamp.setActivity_latest_upload_timestamp(CloudRequest.getActivityUploadTimestamp());
            timeStamp.setHealth_latest_upload_timestamp(CloudRequest.getHealthUploadTimestamp());
            timeStamp.setTimeline_data_latest_upload_timestamp(CloudRequest.getTimelineUploadTimestamp());
            timeStamp.setWorkout_data_latest_upload_timestamp(CloudRequest.getWorkoutUploadTimestamp());
            timeStamp.setHealthsummary_data_latest_upload_timestamp(CloudRequest.getHealthSummaryUploadTimestamp());
            dataSyncController.syncDataToCloud(handler, context);
            handler.sendEmptyMessageDelayed(61457, 20000);
        } else {
            handler.sendEmptyMessage(61680);
        }
    }

    /**
     * Removes pending timeout, next-batch and complete messages so that only one outcome is
     * queued. With 120 of 120 items sent it saves the snapshot and sends 61680. With 50 of 120 it
     * queues the next batch after 15 s and a timeout after 20 s; each later 63744 reply clears and
     * re-arms both.
     */
    private void continueSync(Context context, Handler handler) {
        if (context == null) {
            return;
        }
        Logger.info("CloudServiceTag", "CloudService>>>>>>>>>>>>>>>>>ContinueSyncData");
        // 1 remove all delay time out messages
        handler.removeMessages(61457);
        handler.removeMessages(61458);
        handler.removeMessages(61680);

        Logger.info("CloudServiceTag", "mTotalSyncDataItems>>>>>>>>>>>>>>>>>>" + totalSyncItems
                + "\nmCurrentSendItems  >>>>>>>>>>>>>>>>>>" + sentSyncItems);
        if (sentSyncItems >= totalSyncItems) {// sync completed

            // update database sport data time stamp
            if (timeStamp != null) {
                SportDataTimeStampModel.getInstance().saveSportDataTimeStamp(timeStamp, new DefaultSubscriber<NetStatus>());
            }
            handler.sendEmptyMessage(61680);
            totalSyncItems = 0;
            sentSyncItems = 0;
        } else { // continue sync
            // sync data have not been sent to cloud yet
            handler.sendEmptyMessageDelayed(61458, 15000);
            handler.sendEmptyMessageDelayed(61457, 20000); // set time out
        }
    }

    /**
     * Broadcasts syncTimeAction so the settings screen can pick up the new sync time; it is sent
     * only for 61680.
     */
    private static void notifySyncSuccess(Context context) {
        Logger.debug("CloudServiceTag", "send msg sync success");
        Intent intent = new Intent(CloudSyncDataSettingActivity.syncTimeAction);
        context.sendBroadcast(intent);
    }

    /**
     * Accepts only a non-blank address of exactly 17 characters, the length of a colon-separated
     * MAC. When it differs from the stored address, the method updates the selected device,
     * refetches it and then calls CloudProfileRequest.updateUserDevice. An unchanged address
     * returns early, and an invalid one changes nothing.
     */
    private void refreshBluetoothAddress() {
        String oldMac = DeviceModel.getInstance().getSelectedDevice().getBluetooth_address();
        String mac = Tracker.getBindAddress(this);
        // avoid inserting wrong format mac address to database
        if (!TextUtil.isBlank(mac) && mac.length() == 17) {
            if ((TextUtil.isBlank(oldMac)) || (!oldMac.equals(mac))) {
                DeviceModel.getInstance().getSelectedDevice().setBluetooth_address(mac);
                DeviceModel.getInstance().fetchDevice(
                        DeviceModel.getInstance().getSelectedDevice(), new DefaultSubscriber<Device>());
            } else {
                return;
            }
            // Update current user's Device Bluetooth address field
            CloudProfileRequest.updateUserDevice(this,
                DeviceModel.getInstance().getSelectedDevice());
        }
    }

    /**
     * Enables the BleDaemonService once connected; releaseService disables it and is called before
     * unbinding.
     */
    class BleServiceConnection implements ServiceConnection {
        BleDaemonService bleService;
        boolean keepAlive;

        public void releaseService() {
            try {
                keepAlive = false;
                if (bleService != null) {
                    bleService.setEnabled(keepAlive);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("CloudServiceTag", "BleServiceConnection onServiceConnected");
            bleService = BleDaemonService.Stub.asInterface(service);
            try {
                bleService.setEnabled(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("CloudServiceTag", "BleServiceConnection onServiceDisconnected");
            bleService = null;
        }

    };

    /**
     * Acts only while the app is resumed. A bind-success broadcast clears the stored Bluetooth
     * address, so the next refreshBluetoothAddress sees a blank old address and writes the new
     * one.
     */
    class CloudSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("CloudServiceTag", "CloudSyncReceiver onReceive action=" + action);
            if (action.equals(ConstantsCommon.ACTION_APP_RUN_STATUS_CHANGE)
                    || action.equals("com.cyrero.movetime.bind.success")) {
                if (ActivityTracker.isAppInResumeStatus()) {
                    if (action.equals("com.cyrero.movetime.bind.success")) {// bind wathc success broadcast
                        DeviceModel.getInstance().getSelectedDevice().setBluetooth_address("");
                    }
                    if (syncHandler == null || syncThread == null) {
                        return;
                    }

                    // A HandlerThread that has quit cannot be restarted, so a new thread and
                    // handler replace it before the start is scheduled.
                    if (syncThread.getState() == Thread.State.TERMINATED) {
                        syncThread = new HandlerThread("Cloud-Server");
                        syncThread.start();
                        syncHandler = new SyncHandler(syncThread.getLooper());
                    }
                    Logger.info("CloudServiceTag", "app resume so go to sync to cloud");
                    // The 10 s delay lets the resume or bind finish first; case 34817 then removes
                    // any other queued start messages.
                    syncHandler.sendEmptyMessageDelayed(34817, 10000);
                }
            }
        }
    }

}
