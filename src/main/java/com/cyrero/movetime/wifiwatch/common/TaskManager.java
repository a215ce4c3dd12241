/*
 * Owns one fixed set of Task instances, each tagged with a watch-type mask, and drives their
 * lifecycle from the watch type it is given. A dedicated HandlerThread runs TaskHandler, which
 * answers message 0 by scanning the tasks with runPendingUpdates. Tasks receive this handler with
 * message 0, so their own notifyChanged and needUpdate rechecks start the same scan. Task bodies
 * and connect callbacks run on the shared cached executor, while creation in createTasks is posted
 * to the task thread.
 */
package com.cyrero.movetime.wifiwatch.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cyrero.movetime.wifiwatch.smartband2.activity.SportDataSync;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.AchievementTask;
import com.cyrero.movetime.wifiwatch.smartband2.blocking.BlockSyncTask;
import com.cyrero.movetime.wifiwatch.smartband2.call.CallTask;
import com.cyrero.movetime.wifiwatch.smartband2.calendar.CalendarSync;
import com.cyrero.movetime.wifiwatch.smartband2.camera.CameraTask;
import com.cyrero.movetime.wifiwatch.smartband2.gopro.GoProTask;
import com.cyrero.movetime.wifiwatch.smartband2.peripheral.FindMeTask;
import com.cyrero.movetime.wifiwatch.smartband2.task.SettingTask;
import com.cyrero.movetime.wifiwatch.smartband2.music.MediaTaskHandler;
import com.cyrero.movetime.wifiwatch.smartband2.notifications.NotificationsTask;
import com.cyrero.movetime.wifiwatch.smartband2.ota.OtaUpdater;
import com.cyrero.movetime.wifiwatch.smartband2.slffetcher.SlfFetcherTask;
import com.cyrero.movetime.wifiwatch.smartband2.userinformation.WatchCrashTask;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.weather.WeatherTask;
import com.cyrero.movetime.wifiwatch.smartband2.wifi.WifiTask;

public class TaskManager {
    private static TaskManager instance;
    public final Task mediaTask = new MediaTaskHandler();
    public final Task callTask = new CallTask();
    public final Task notificationsTask = new NotificationsTask();
    private final Task findMeTask = new FindMeTask();
    public final Task sportDataSync = new SportDataSync();
    public final Task settingTask = new SettingTask();
    public final Task calendarSync = new CalendarSync();
    public final Task cameraTask = new CameraTask();
    private final Task weatherTask = new WeatherTask();
    private final Task slfFetcherTask = new SlfFetcherTask();
    private final Task goProTask = new GoProTask();
    public final Task otaUpdater = new OtaUpdater();
    private final Task watchCrashTask = new WatchCrashTask();
    private final Task blockSyncTask = new BlockSyncTask();
    private final Task achievementTask = new AchievementTask();
    private final Task wifiTask = new WifiTask();
    /**
     * setWatchType returns the same instance, so the array and the fields share objects. Masks
     * combine bitwise: 3 overlaps types 1 and 2, 6 overlaps 2 and 4, and 65535 overlaps any type
     * up to 16 bits but matches a create call only when the type is exactly 65535.
     */
    public final Task[] tasks = new Task[]{
            settingTask.setWatchType(3), callTask.setWatchType(65535), mediaTask.setWatchType(65535), notificationsTask.setWatchType(65535),
            cameraTask.setWatchType(65535), findMeTask.setWatchType(65535), calendarSync.setWatchType(65535),
            sportDataSync.setWatchType(6),
            weatherTask.setWatchType(65535), otaUpdater.setWatchType(3),
            slfFetcherTask.setWatchType(65535), goProTask.setWatchType(65535),
            watchCrashTask.setWatchType(3), blockSyncTask.setWatchType(65535),
            achievementTask.setWatchType(3), wifiTask.setWatchType(3)};
    private final HandlerThread taskThread;
    /**
     * Receives message 0 from postMessage and from tasks that were given it through
     * setChangedHandler.
     */
    private Handler taskHandler;


    public static synchronized TaskManager getInstance() {

        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    TaskManager() {
        taskThread = new HandlerThread("TaskManagertaskHand");
        taskThread.start();
        taskHandler = new TaskHandler(taskThread.getLooper());
    }


    /**
     * Each task's exception is caught and logged so the rest still run; a scan is queued
     * afterwards.
     */
    public void onBindSuccessTasks() {
        Logger.info("TaskManager", "doBindSuccessTask");
        for (Task task : tasks) {
            try {
                task.onBindSuccess();
            } catch (Exception e) {
                Logger.error("TaskManager", "doBindSuccessTask->mUpdateTasks", e);
            }
        }
        postMessage(0);
    }

    public void onDisconnectedTasks() {
        Logger.info("TaskManager", "onDisconnected");
        for (Task task : tasks) {
            try {
                task.onDisconnect();
            } catch (Exception e) {
                Logger.error("TaskManager", "onDeviceDisconnected->mUpdateTasks", e);
            }
        }
        // A scan still runs after disconnect; needUpdate can return true while the task remains
        // created.
        postMessage(0);
    }

    /**
     * Check which tasks need to be updated (pending-changes or events need to be flushed), and run
     * them.
     */
    public void runPendingUpdates() {
        for (final Task task : this.tasks) {
            // touch runs before the body is queued, so a scan arriving before the body finishes
            // does not queue it again within the 20 s window. promote runs only if run did not
            // throw.
            if (task.needUpdate()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                            task.promote();
                        } catch (Exception e) {
                            Logger.error("TaskManager", "mTaskList.mUpdateTasks run()", e);
                        }
                    }
                };
                task.touch();
                ExecutorHolder.getCachedExecutor().execute(runnable);
            }
        }
    }

    private class TaskHandler extends Handler {

        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is understood; any other value is logged and dropped.
            if (msg.what == 0) {
                runPendingUpdates();
            } else {
                Logger.warn("TaskManager", "unknown msg " + msg.what);
            }
        }
    }

    private void postMessage(int what) {
        taskHandler.sendEmptyMessage(what);
        return;
    }

    /**
     * Tasks not yet created are created on the caller's thread and given the handler even when
     * create returned false. onConnect runs on the executor, so the scan queued at the end may see
     * a task before it connects.
     */
    public void updateTasks(final Context context, final int watchType) {
        Logger.info("TaskManager", "mUpdateTasks:" + tasks.length);
        for (int i = 0; i < tasks.length; i++) {
            final Task task = tasks[i];
            if (!task.isCreated()) {
                task.create(context, watchType);
                task.setChangedHandler(taskHandler, 0);
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        task.onConnect(watchType);
                        Logger.info("TaskManager", "onConnect:" + task);
                    } catch (Exception e) {
                        Logger.error("TaskManager", "onConnect mUpdateTasks", e);
                    }
                }
            };
            ExecutorHolder.getCachedExecutor().execute(r);
        }
        postMessage(0);
        Logger.info("TaskManager", "mUpdateTasks End");
    }

    /**
     * Creation is posted to the task thread, and the handler is attached only when create actually
     * ran onCreate.
     */
    public void createTasks(final Context context, final int type) {
        Logger.verbose("TaskManager", "create  " + type);
        for (Task task : tasks) {
            taskHandler.post(() -> {
                        try {
                            if (task.create(context, type)) {
                                task.setChangedHandler(taskHandler, 0);
                            }
                        } catch (Exception e) {
                            Logger.error("TaskManager", "onCreate mUpdateTasks", e);
                        }
                    }
            );
        }
    }

    /**
     * Calls onDestroy on every task with no type or context check, including tasks that were never
     * created.
     */
    public void destroyTasks() {
        Logger.verbose("TaskManager", "destroy  ");
        for (Task task : tasks) {
            try {
                task.onDestroy();
            } catch (Exception e) {
                Logger.error("TaskManager", "onDestroy mUpdateTasks", e);
            }
        }
    }

    public void destroyTasksForType(Context context, int type) {

        Logger.verbose("TaskManager", "destroy  " + type);
        for (Task task : tasks) {
            try {
                // A task is destroyed only if its mask shares a bit with type and it was created
                // with this same Context.
                task.destroy(context, type);
            } catch (Exception e) {
                Logger.error("TaskManager", "onDestroy mUpdateTasks", e);
            }
        }
    }

    public void destroyOtherTasks(Context context, int watchType) {
        Logger.verbose("TaskManager", "destroyOthers  " + watchType);
        for (Task task : tasks) {
            try {
                // Tasks masked 65535 are never removed here. Example: watchType 4 destroys created
                // tasks masked 3 but keeps those masked 6.
                if (task.getWatchType() != 65535) {
                    if ((task.getWatchType() & watchType) == 0) {
                        boolean destroyed = false;
                        if (task.context != null) {
                            task.onDestroy();
                            destroyed = true;
                        }
                        Logger.verbose("TaskManager", "destroyOthers  " + task + " , getWatchType = " + task.getWatchType() + " " + destroyed);
                    }
                }
            } catch (Exception e) {
                Logger.error("TaskManager", "destroyOthers mUpdateTasks", e);
            }
        }
    }
}
