package com.cyrero.movetime.wifiwatch.fota.downloadengine;

import android.content.Context;

import com.cyrero.movetime.wifiwatch.fota.notify.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the download tasks in the task store and runs each started task through its own
 * TaskController, telling the task's listener what happens.
 */
public class DownloadEngine implements DownloadTaskListener {
    private static final String TAG = "DownloadEngine";
    private static DownloadEngine instance;

    private DownloadTaskStore store;
    private final Map<String, TaskController> controllers = new HashMap<>();
    // Read unlocked by the store's change notice, which can come from a part's thread holding its
    // controller's lock while removeTask holds this one and waits for that controller.
    private final Map<String, DownloadTask> activeTasks = Collections.synchronizedMap(new HashMap<String, DownloadTask>());
    private DownloadListener listener;

    public static synchronized DownloadEngine getInstance() {
        if (instance == null) {
            instance = new DownloadEngine();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        if (store == null) {
            store = SqliteDownloadTaskStore.getInstance(this, context.getApplicationContext());
        }
    }

    public void addTask(DownloadTask task) {
        store.insert(task);
    }

    /** The running task of that id, else the stored one. */
    public synchronized DownloadTask getTask(String id) {
        DownloadTask task = activeTasks.get(id);
        return task != null ? task : store.findById(id);
    }

    public synchronized boolean isTaskRunning(String id) {
        DownloadTask task = activeTasks.get(id);
        return task != null && task.running;
    }

    public boolean isTaskActive(DownloadTask task) {
        return task != null && isTaskRunning(task.getId());
    }

    public synchronized void startTask(DownloadTask task, DownloadListener listener) {
        this.listener = listener;
        final TaskController controller = new TaskController(this, task);
        controllers.put(task.getId(), controller);
        activeTasks.put(task.getId(), task);
        new Thread(new Runnable() {
            @Override
            public void run() {
                controller.pingMirrors();
                controller.startDownload();
            }
        }).start();
    }

    /** Resumes the task's parts; a task this engine has not run yet starts from the beginning. */
    public synchronized void resumeTask(DownloadTask task, DownloadListener listener) {
        TaskController controller = controllers.get(task.getId());
        if (controller == null) {
            startTask(task, listener);
            return;
        }
        this.listener = listener;
        controller.resumeDownload();
    }

    public synchronized void removeTask(DownloadTask task, DownloadListener listener) {
        TaskController controller = controllers.remove(task.getId());
        if (controller != null) {
            controller.cancelDownload();
        }
        activeTasks.remove(task.getId());
        store.delete(task);
        if (listener != null) {
            listener.onDownloadRemoved(task);
        }
    }

    public void onDownloadStarted(DownloadTask task) {
        store.update(task);
        if (listener != null) listener.onDownloadStarted(task);
    }

    public void onDownloadResumed(DownloadTask task) {
        store.update(task);
        if (listener != null) listener.onDownloadResumed(task);
    }

    public void onDownloadPaused(DownloadTask task) {
        store.update(task);
        if (listener != null) listener.onDownloadPaused(task);
    }

    /** Progress is only stored; the store's change notice tells the listener. */
    public void onDownloadProgress(DownloadTask task) {
        store.update(task);
    }

    public void onDownloadSucceeded(DownloadTask task) {
        store.update(task);
        if (listener != null) listener.onDownloadSucceeded(task);
    }

    public void onDownloadFailed(DownloadTask task) {
        store.update(task);
        if (listener != null) listener.onDownloadFailed(task);
    }

    public void onDownloadStopped(DownloadTask task) {
        Logger.debug(TAG, "onDownloadStopped " + task.getId());
        store.update(task);
    }

    @Override
    public void onTaskChanged(DownloadTask task) {
        if (listener != null && activeTasks.containsKey(task.getId())) {
            listener.onDownloadUpdated(task);
        }
    }
}
