/*
 * Checks that the selected device is known to the cloud, adding it when missing, then pulls its
 * cloud data into local storage. onPreExecute starts a HandlerThread with a handler on it.
 * doInBackground loads the saved sync marks and refreshes the cloud device list. It then sleeps in
 * 500 ms steps until a device callback sets checkOver or the shared WatchActivity.syncWaitCount
 * passes 400. If needUpdate still holds, it starts the cloud requests with the handler; the
 * handler counts their reply codes in a static counter and calls finishSync after five, while
 * message 16, posted as a 60 s timeout, also ends the sync.
 */
package com.cyrero.movetime.wifiwatch.smartband2.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyrero.movetime.wifiwatch.common.LogUtil;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.AchievementSync;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudDashboardRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudPersonalConfigManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudProfileRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudTargetRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudTimelineRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudUserHealthRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudUtil;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudWorkoutRequest;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.util.TextUtil;

import java.util.List;

public class CurrentDeviceSyncTask extends BaseSyncTask {

    /**
     * Static, so it is shared by every task instance; it counts reply messages toward the
     * threshold of five and is reset to 0 by syncCloudDataToLocal, by finishSync and before the
     * fallback pass.
     */
    private static int returnCount;
    private final Device device;
    /**
     * Delay of 60000 ms for message 16; if five replies have not ended the cycle by then, message
     * 16 calls finishSync.
     */
    private final long timeoutMillis = 60 * 1000;

    private Handler uiHandler;
    private DeviceSyncThread syncThread;
    private DeviceSyncHandler handler;

    /**
     * Sync marks read from SyncPreferences in loadSyncTimestamps; 0 means no stored mark, and a
     * nonzero mark is compared with the matching CloudRequest timestamp to decide whether to query
     * and from when.
     */
    private long lastHeartRateTime = 0;
    private long lastDashboardTime = 0;
    private long lastTimelineTime = 0;
    private long lastWorkoutId = 0;

    /**
     * Starts true, so if the wait loop ends without any device callback the full cloud pull still
     * runs. Both flags are volatile and are written by the callbacks and finishSync while
     * doInBackground polls them.
     */
    private volatile boolean needUpdate = true;
    private volatile boolean checkOver = false;
    /**
     * The loop counter is WatchActivity.syncWaitCount, which this class increments but never
     * resets. Starting from 0, the post-increment check passes for values 0 through 400, giving
     * 401 sleeps of 500 ms, about 200 s.
     */
    private int maxWaitCount = 400;
    /**
     * summaryReceived records that one of the codes 61619, 61620, 61621, 61623 or 61624 arrived;
     * fallbackDone limits the extra incremental pass to one per cycle.
     */
    private boolean summaryReceived = false;
    private boolean fallbackDone = false;

    @Override
    protected Object doInBackground(Object[] params) {
        return runSyncTask(params);
    }

    public CurrentDeviceSyncTask(Context context, Device device, Handler handler) {
        super(context);
        this.device = device;
        // A null handler leaves uiHandler null, so onSyncResult then sends nothing.
        if(null!=handler)this.uiHandler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the calling thread before doInBackground, so the handler exists before the
        // background work posts to it; HandlerThread.getLooper waits until the started thread has
        // prepared its looper.
        if (syncThread == null || syncThread.getState() == Thread.State.TERMINATED) {
            syncThread = new DeviceSyncThread("syncDeviceData");
            syncThread.start();
        }
        handler = new DeviceSyncHandler(syncThread);
    }

    protected String runSyncTask(Object... params) {

        Logger.info("CurrentDeviceSyncTask","doInBackground -->");
        loadSyncTimestamps(device);
        // The callbacks, not this call, set checkOver and needUpdate; the loop below waits for
        // them.
        checkDeviceExists(device, deviceCallback);
        while (!checkOver && WatchActivity.syncWaitCount++ <= maxWaitCount) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt ends the wait early, and the method goes on with whatever value
                // needUpdate holds.
                break;
            }
        }
        // True after onUpdateDevice, after a push with error id 0, or after a wait that ended with
        // no callback; false after a failed push or after finishSync.
        if (needUpdate) {
            LogUtil
                    .debug("CurrentDeviceSyncTask", "************ isNeedUpdateDevice ***************");
            syncCloudDataToLocal();
        } else {
            // Nothing to pull: message 16 runs finishSync on the handler thread, which quits that
            // thread.
            handler.sendEmptyMessage(16);
        }
        Logger.info("CurrentDeviceSyncTask", "doInBackground isCheckOver :" + checkOver
                + " isNeedUpdateDevice :" + needUpdate);
        return null;
    }

    @Override
    protected void onSyncResult(String result) {

        Logger.info("CurrentDeviceSyncTask", "postExecuteViewUpdate -->");
        // Any message 16 still queued when this runs, such as the timeout posted by
        // syncCloudDataToLocal, is dropped and does not fire afterwards.
        handler.removeMessages(16);
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(50);
        }
    }

    /**
     * Ends a cycle: sets the flags so that the wait loop stops and no pull starts, resets the
     * shared counter and quits the HandlerThread, after which messages posted to handler are not
     * delivered.
     */
    private void finishSync() {

        Logger.info("CurrentDeviceSyncTask", "sendFinishSyncData -->");
        checkOver = true;
        needUpdate = false;
        returnCount = 0;
        syncThread.quit();
    }

    /**
     * Receives the result of checkDeviceExists. onUpdateDevice selects the device and asks for a
     * pull. onAddDevice pushes the device to the cloud and pulls only when the push returns error
     * id 0; it selects the device whether the push succeeds or fails.
     */
    private DeviceCallback deviceCallback = new DeviceCallback() {
        @Override
        public void onUpdateDevice(Device device) {
            Logger.info("CurrentDeviceSyncTask", "updateDevice -->");
            DeviceModel.getInstance().selectDevice(device);
            needUpdate = true;
            checkOver = true;
        }

        @Override
        public void onAddDevice(final Device addDevice) {
            Logger.info("CurrentDeviceSyncTask", "addNewDevice -->");
            if (addDevice != null && !TextUtil.isBlank(addDevice.getDevice_id())) {
                DeviceModel.getInstance().pushDevice(addDevice, new DefaultSubscriber<NetStatus>(){
                    @Override
                    public void onNext(NetStatus netStatus) {
                        super.onNext(netStatus);
                        Logger.info("CurrentDeviceSyncTask", "addNewDevice onNext netStatus :"
                                + netStatus.getError_id());
                        DeviceModel.getInstance().selectDevice(addDevice);
                        if (netStatus.getError_id() == 0) {
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }
                        checkOver = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Logger.info("CurrentDeviceSyncTask", "addNewDevice onError :"
                                + e.getMessage());
                        DeviceModel.getInstance().selectDevice(addDevice);
                        needUpdate = false;
                        checkOver = true;
                    }
                });
            } else {
                // A null device or a blank device id ends the cycle at once, with no push and no
                // pull.
                finishSync();
            }
        }
    };

    /**
     * load device sync timestamp
     */
    private void loadSyncTimestamps(Device device) {
        Logger.info("CurrentDeviceSyncTask", "initCurrentDevice :" + device.getDevice_id());

        SyncPreferences preferences = SyncPreferences.getInstance(WifiWatchApp.getApplication());
        lastHeartRateTime = preferences.getHeartRateLastTime();
        lastDashboardTime = preferences.getDashboardLastTime();
        lastTimelineTime = preferences.getTimelineLastTime();
        lastWorkoutId = preferences.getWorkoutLastId();

        Logger.debug("CurrentDeviceSyncTask", "lastHeartRateUpdateLocalTime=" + lastHeartRateTime);
        Logger.debug("CurrentDeviceSyncTask", "lastDashboardUpdateLocalTime=" + lastDashboardTime);
        Logger.debug("CurrentDeviceSyncTask", "lastTimelineUpdateLocalTime=" + lastTimelineTime);
        Logger.debug("CurrentDeviceSyncTask", "lastUpdateWorkoutID=" + lastWorkoutId);
    }

    /**
     * Refreshes the cloud device list and matches by device_id string equality. A failed refresh
     * is handled like a match (onUpdateDevice), so the pull still runs; an empty list leads to
     * onAddDevice.
     */
    private void checkDeviceExists(final Device target, final DeviceCallback callback) {
        DeviceModel.getInstance().refreshDeviceList(new DefaultSubscriber<List<Device>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Logger.info("CurrentDeviceSyncTask", "checkDeviceIsExist onError :" + e);
                callback.onUpdateDevice(target);
            }

            @Override
            public void onNext(List<Device> deviceList) {
                super.onNext(deviceList);
                Logger.info("CurrentDeviceSyncTask", "checkDeviceIsExist devices size :" + deviceList.size());
                if (!TextUtil.isEmpty(deviceList)) {
                    boolean isExist = false;
                    // Example: the list [A, B, C] with target B sends A to deleteDevice, stops at
                    // B and calls onUpdateDevice; with target D all three are sent to deleteDevice
                    // and onAddDevice runs.
                    for (Device dev : deviceList) {
                        if (!TextUtil.isBlank(dev.getDevice_id()) && dev.getDevice_id().equals(target.getDevice_id())) {
                            isExist = true;
                            break;
                        }
                        // Every device scanned before the match is sent to deleteDevice, or
                        // every device when none matches; devices after the match are not.
                        DeviceModel.getInstance().deleteDevice(dev, new DefaultSubscriber<NetStatus>() {
                            @Override
                            public void onNext(NetStatus netStatus) {
                                super.onNext(netStatus);
                                Logger.info("CurrentDeviceSyncTask", "deleteDevice netStatus  :" + netStatus.getError_id());
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                Logger.info("CurrentDeviceSyncTask", "deleteDevice onError :" + e);
                            }
                        });
                    }
                    Logger.info("CurrentDeviceSyncTask", "checkDeviceIsExist isExist :" + isExist + " size :" + deviceList.size());
                    if (!isExist) {
                        callback.onAddDevice(target);
                    } else {
                        callback.onUpdateDevice(target);
                    }
                } else {
                    callback.onAddDevice(target);
                }
            }
        });
    }

    /**
     * Bound to the DeviceSyncThread looper, so reply counting, finishSync and the fallback pass
     * all run on that one thread.
     */
    class DeviceSyncHandler extends Handler {
        public DeviceSyncHandler(HandlerThread thread) {
            super(thread.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Logger.debug("CurrentDeviceSyncTask", "handleMessage " + msg.what);
            // Any exception in a branch is printed and swallowed, so the looper keeps handling
            // later replies.
            try {
                switch (msg.what) {
                    // sync finished or timed out
                    case 16:

                        Logger.info("CurrentDeviceSyncTask", "LOGIN_DATA_DEAL_WITH_OVER ");
                        finishSync();
                        break;
                    // Cancels the pending timeout and starts the incremental pass, which posts a
                    // new 60 s timeout of its own.
                    case 21845:

                        removeMessages(16);
                        Logger.info("CurrentDeviceSyncTask", "handleMessage MSG_GET_LASTUPDATE_TIMESTAMP");
                        syncCloudDataByUpdateTime();
                        break;
                    // These codes set summaryReceived and then fall through, so they are counted
                    // like the group below.
                    case 61619:
                    case 61620:
                    case 61621:
                    case 61623:
                    case 61624:
                        summaryReceived = true;
                        // fall through
                    case 61603:
                    case 61604:
                    case 61605:
                    case 61607:
                    case 61608:
                        CurrentDeviceSyncTask.returnCount++;
                        Logger.debug("CurrentDeviceSyncTask", "mSyncRetrunAccount : "
                                + CurrentDeviceSyncTask.returnCount + " msg.what" + msg.what);

                        // all five parts have reported back
                        if (CurrentDeviceSyncTask.returnCount >= 5) {

                            // Example: if the first five replies include 61619, the count reaches
                            // 5 with summaryReceived set, so the count restarts at 0 and
                            // syncCloudDataByUpdateTime runs once; when its five replies arrive
                            // fallbackDone is true, so the flags are cleared and finishSync ends
                            // the cycle.
                            if (summaryReceived && !fallbackDone) {
                                fallbackDone = true;
                                CurrentDeviceSyncTask.returnCount = 0;
                                syncCloudDataByUpdateTime();
                            } else {
                                Logger.info("CurrentDeviceSyncTask", "MSG_GET_HEARTRATE_SUMMARY_COMPLETE " + CurrentDeviceSyncTask.returnCount);
                                removeMessages(16);
                                fallbackDone = false;
                                summaryReceived = false;
                                finishSync();
                            }
                        }
                        break;
                    // Not counted toward the five; it only records in SyncPreferences that the
                    // profile settings are synced.
                    case 61609:
                        SyncPreferences.getInstance(WifiWatchApp.getApplication()).setProfileSettingsSynced(true);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    interface DeviceCallback {
        void onUpdateDevice(Device device);

        void onAddDevice(Device device);
    }

    class DeviceSyncThread extends HandlerThread {
        public DeviceSyncThread(String name) {
            super(name);
        }
    }

    /**
     * Starts a full pull: resets the shared counter, then calls the profile, personal-config and
     * timestamp requests with the handler so they can post replies, while the target fetch and the
     * achievement upload get no handler. The 60 s timeout is posted after all requests have been
     * started.
     */
    private void syncCloudDataToLocal() {
        Logger.info("CurrentDeviceSyncTask", "syncCloudDataToLocal start");
        CurrentDeviceSyncTask.returnCount = 0;

        // sync profile
        CloudProfileRequest.saveAccountProfile(handler, WifiWatchApp.getApplication());

        CloudPersonalConfigManager.checkCloudPersonalConfigInfo(handler, WifiWatchApp.getApplication());
        // get target from cloud
        CloudTargetRequest.fetchCloudTarget(WifiWatchApp.getApplication());
        AchievementSync
                .uploadAchievements(WifiWatchApp.getApplication().getContentResolver(), WifiWatchApp.getApplication());

        CloudUtil.syncCloudTimestamps(handler);

        handler.sendEmptyMessageDelayed(16, timeoutMillis);
        Logger.info("CurrentDeviceSyncTask", "syncCloudDataToLocal completed!");
    }

    /**
     * Runs an incremental pass over dashboard, timeline with workouts, and heart rate. A nonzero
     * mark equal to its CloudRequest timestamp posts replies at once with no query. A 0 mark
     * queries from today's start minus 604800000 ms (7 × 24 × 3600 × 1000, one week) to now. A
     * mark at or before today's start and at most a week older queries from the mark. For
     * dashboard and timeline, any other mark queries from a week before the mark; heart rate uses
     * today's start minus a week instead.
     */
    private void syncCloudDataByUpdateTime() {

        Logger.info("CurrentDeviceSyncTask", "syncCloudDataToLocalByUpdateTime start");

        Logger.debug("CurrentDeviceSyncTask", "lastHeartRateUpdateLocalTime=" + lastHeartRateTime);
        Logger.debug("CurrentDeviceSyncTask", "lastDashboardUpdateLocalTime=" + lastDashboardTime);
        Logger.debug("CurrentDeviceSyncTask", "lastTimelineUpdateLocalTime=" + lastTimelineTime);
        Logger.debug("CurrentDeviceSyncTask", "lastUpdateWorkoutID=" + lastWorkoutId);

        // Posted before any query, so unless five replies end the cycle within 60 s, message 16
        // calls finishSync.
        handler.sendEmptyMessageDelayed(16, timeoutMillis);

        // 1. dashboard data
        if (lastDashboardTime != 0 && lastDashboardTime == CloudRequest.activityTimestamp) {
            //缓存已updateTime,通知已同步完成
            handler.sendEmptyMessage(61604);

        } else if (lastDashboardTime == 0) {
            //缓存无数据,通知需从远端拉取,同步一周前至当前时间的数据
            CloudDashboardRequest.queryDashboardPages(handler,
                    WifiWatchApp.getApplication().getContentResolver(),
                    DateTimeUtil.getCurrentDayStartMillis() - 604800000L,
                    System.currentTimeMillis(),
                    "");
        } else {
            //同步 上次updateInfo 至 这周当前时间段的数据
            if (lastDashboardTime <= DateTimeUtil.getCurrentDayStartMillis() && DateTimeUtil.getCurrentDayStartMillis() - lastDashboardTime
                    <= 604800000L) {
                // Example: with today's start T and a mark of T minus 2 days, the query runs from
                // the mark to now.
                CloudDashboardRequest.queryDashboardPages(handler,
                        WifiWatchApp.getApplication().getContentResolver(),
                        lastDashboardTime,
                        System.currentTimeMillis(),
                        "");
            } else {
                // Reached for a mark later than today's start or more than a week before it: a
                // mark of T minus 10 days queries from T minus 17 days, and a mark of T plus 3
                // hours queries from a week before T plus 3 hours.
                CloudDashboardRequest.queryDashboardPages(handler,
                        WifiWatchApp.getApplication().getContentResolver(),
                        lastDashboardTime - 604800000L,
                        System.currentTimeMillis(),
                        "");
            }
        }

        // 2. Get timeline summary
        LogUtil.debug("CurrentDeviceSyncTask", "syncCloudDataToLocalByUpdateTime: " + lastTimelineTime + "," + CloudRequest.timelineTimestamp);
        // The timeline mark is compared with CloudRequest.timelineTimestamp, while the dashboard mark is
        // compared with CloudRequest.activityTimestamp.
        if (lastTimelineTime != 0 && lastTimelineTime ==
                CloudRequest.timelineTimestamp) {

            LogUtil.debug("CurrentDeviceSyncTask", "getTimelineComplete");
            // When all three marks match their cloud timestamps, the direct replies are 61604
            // above, 61605 and 61607 here, and 61603 and 61608 below, five in all, which is the
            // count the handler waits for.
            handler.sendEmptyMessage(61605);
            handler.sendEmptyMessage(61607);

        } else if (lastTimelineTime == 0) {

            //sync 1 weeks data
            CloudTimelineRequest.checkTimelineByStartEnd(
                    WifiWatchApp.getApplication(),
                    handler,
                    WifiWatchApp.getApplication().getContentResolver(),
                    DateTimeUtil.getCurrentDayStartMillis() - 604800000L,
                    System.currentTimeMillis(),
                    ""
            );
            // Workouts are queried over the same window as the timeline here and in the
            // within-a-week case below.
            CloudWorkoutRequest.checkCloudWorkoutInfoByStartEnd(
                    handler,
                    WifiWatchApp.getApplication().getContentResolver(),
                    DateTimeUtil.getCurrentDayStartMillis() - 604800000L,
                    System.currentTimeMillis(),
                    "",
                    WifiWatchApp.getApplication());
        } else {
            if (lastTimelineTime <= DateTimeUtil.getCurrentDayStartMillis() && DateTimeUtil.getCurrentDayStartMillis() - lastTimelineTime
                    <= 604800000L) {

                CloudTimelineRequest.checkTimelineByStartEnd(WifiWatchApp.getApplication(), handler, WifiWatchApp.getApplication().getContentResolver(),
                        lastTimelineTime, System.currentTimeMillis(), "");
                CloudWorkoutRequest.checkCloudWorkoutInfoByStartEnd(
                        handler,
                        WifiWatchApp.getApplication().getContentResolver(),
                        lastTimelineTime,
                        System.currentTimeMillis(),
                        "",
                        WifiWatchApp.getApplication());
            } else {
                CloudTimelineRequest.checkTimelineByStartEnd(WifiWatchApp.getApplication(), handler, WifiWatchApp.getApplication().getContentResolver(),
                        lastTimelineTime - 604800000L, System.currentTimeMillis(), "");
                // Here the workout query starts at today's start minus a week, while the timeline
                // query above starts a week before the mark.
                CloudWorkoutRequest.checkCloudWorkoutInfoByStartEnd(
                        handler,
                        WifiWatchApp.getApplication().getContentResolver(),
                        DateTimeUtil.getCurrentDayStartMillis() - 604800000L,
                        System.currentTimeMillis(),
                        "",
                        WifiWatchApp.getApplication());
            }

        }

        // 3. heart rate data
        if (lastHeartRateTime != 0 && lastHeartRateTime == CloudRequest.healthTimestamp) {
            // The heart rate mark is compared with CloudRequest.healthTimestamp. When they are equal and
            // nonzero there is no query; two replies are posted directly.
            handler.sendEmptyMessage(61603);
            handler.sendEmptyMessage(61608);
        } else if (lastHeartRateTime != 0 && lastHeartRateTime <= DateTimeUtil.getCurrentDayStartMillis() && DateTimeUtil.getCurrentDayStartMillis() - lastHeartRateTime
                <= 604800000L) {
            if (lastHeartRateTime <= DateTimeUtil.getCurrentDayStartMillis() && DateTimeUtil.getCurrentDayStartMillis() - lastHeartRateTime
                    <= 604800000L) {
                CloudUserHealthRequest.queryHealthInfos(handler,
                        WifiWatchApp.getApplication().getContentResolver(),
                        lastHeartRateTime,
                        System.currentTimeMillis(),
                        "");
                CloudUserHealthRequest.queryHealthSummaries(handler,
                        WifiWatchApp.getApplication().getContentResolver(),
                        lastHeartRateTime,
                        System.currentTimeMillis(),
                        "");
            } else {
                CloudUserHealthRequest.queryHealthInfos(handler,
                        WifiWatchApp.getApplication().getContentResolver(),
                        DateTimeUtil.getCurrentDayStartMillis() - 604800000L,
                        System.currentTimeMillis(),
                        "");
                CloudUserHealthRequest.queryHealthSummaries(handler,
                        WifiWatchApp.getApplication().getContentResolver(),
                        DateTimeUtil.getCurrentDayStartMillis() - 604800000L,
                        System.currentTimeMillis(),
                        "");
            }
        } else {

            // Reached for a 0 mark, a mark after today's start, or a mark more than a week before
            // it; both heart-rate queries cover today's start minus a week to now.
            CloudUserHealthRequest.queryHealthInfos(handler,
                    WifiWatchApp.getApplication().getContentResolver(),
                    DateTimeUtil.getCurrentDayStartMillis() - 604800000L,
                    System.currentTimeMillis(),
                    "");
            CloudUserHealthRequest.queryHealthSummaries(handler,
                    WifiWatchApp.getApplication().getContentResolver(),
                    DateTimeUtil.getCurrentDayStartMillis() - 604800000L,
                    System.currentTimeMillis(),
                    "");
        }
    }
}
