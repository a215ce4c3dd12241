/*
 * Splits the files of an update package into byte-range parts, downloads the parts on pooled
 * threads across several mirror servers, and reports task-level state to a DownloadEngine
 * callback. startDownload builds the parts with generateSmallTasks, which gets mirror URLs from
 * getDownloadUrls and presizes each target file, then submits one SmallDownloadThread per part
 * plus a watchdog that polls checkAllThreads. The public methods onTaskFinished, saveProgress,
 * onDownloadRetry and onDownloadFailed take per-part events, and all of them read the shared
 * part-to-thread map. The outcome is decided once: after the task is set to DOWNLOADED, later
 * finish and progress calls return early.
 */
package com.cyrero.movetime.wifiwatch.fota.downloadengine;

import android.os.SystemClock;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.fota.FotaApp;
import com.cyrero.movetime.wifiwatch.fota.model.DownloadInfo;
import com.cyrero.movetime.wifiwatch.fota.model.DownloadState;
import com.cyrero.movetime.wifiwatch.fota.model.UpdatePackage;
import com.cyrero.movetime.wifiwatch.fota.notify.DeviceInfo;
import com.cyrero.movetime.wifiwatch.fota.notify.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskController {
    private static final String logTag = "g";

    private DownloadTask mDownloadTask;
    /**
     * Receives every task-level event this controller raises: started, resumed, progress, paused,
     * succeeded, failed and stopped.
     */
    private DownloadEngine mCallback;
    /**
     * Mirror hosts with their ping latency, filled by pingMirrors or lazily by getDownloadUrls;
     * the list is replaced and copied only while holding the mDownloadTask monitor.
     */
    private List<UrlLatency> mirrors;
    /**
     * Maps each part to the thread that currently runs it; a retry puts a new thread under the
     * same key, so the key set is the list of parts and each value is the latest thread. It is a
     * concurrent map so the watchdog can iterate it while callbacks add entries.
     */
    private ConcurrentHashMap<SmallDownloadTask, SmallDownloadThread> mSmallTaskThreads = new ConcurrentHashMap<>();
    private long totalSize;
    private int counter = 0;

    /**
     * Cached pool; cancelDownload shuts it down and sets it to null, and executeDelayed then
     * builds a new one on the next submit.
     */
    private ExecutorService pool;
    /**
     * Tracks whether a started or resumed event has already been sent, so onDownloadStarted and
     * onDownloadResumed fire only when the flag goes from false to true; pauseDownload clears it.
     */
    private boolean downloading = false;

    public TaskController(DownloadEngine callback, DownloadTask downloadTask) {
        mDownloadTask = downloadTask;
        totalSize = mDownloadTask.getTotalBytes();
        mCallback = callback;
        pool = Executors.newCachedThreadPool();
    }

    /**
     * Mirror host with its measured latency, ordered ascending so that sorting puts the fastest
     * mirror first.
     */
    private class UrlLatency implements Comparable {
        String url;
        float latency;

        @Override
        public int compareTo(Object other) {
            return compareLatency((UrlLatency) other);
        }

        UrlLatency(String host) {
            url = host;
        }

        public int compareLatency(UrlLatency other) {
            // The float difference is cast to int, so latencies less than one unit apart compare
            // equal: 12.3 against 12.9 gives 0 and keeps their order.
            return (int) (this.latency - other.latency);
        }

        public String toString() {
            return url + " " + latency;
        }
    }

    // The delay argument is not used; the runnable is submitted right away.
    private void executeDelayed(Runnable runnable, int delay) {
        // This check lets a download that restarts after cancelDownload still run its parts.
        if (pool == null || pool.isShutdown())
            pool = Executors.newCachedThreadPool();
        pool.submit(runnable);
    }

    private void execute(Runnable runnable) {
        executeDelayed(runnable, 0);
    }

    /**
     * Runs an existing part on a fresh thread and replaces the map entry, so later cancel, kill
     * and status calls reach the new thread.
     */
    private void executeTask(SmallDownloadTask sdt) {
        Logger.debug(logTag, "executeTask SmallDownloadTask:" + sdt.getId());
        SmallDownloadThread dt = new SmallDownloadThread(this, sdt);
        mSmallTaskThreads.put(sdt, dt);

        executeDelayed(dt, 5);
    }

    private void executeTaskWithDelay(SmallDownloadTask sdt, int delay) {
        Logger.debug(logTag, "executeTask SmallDownloadTask:" + sdt.getId());
        SmallDownloadThread dt = new SmallDownloadThread(this, sdt);
        mSmallTaskThreads.put(sdt, dt);
        executeDelayed(dt, delay);
    }

    /**
     * A missing package or file list raises NullPointerException, which gives 0 so callers loop
     * zero times.
     */
    private int getFileCount() {
        int count = 0;
        try {
            UpdatePackage updatePackage = mDownloadTask.getUpdatePackage();
            Logger.warning(logTag, updatePackage.toString());
            count = updatePackage.files.size();
        } catch (NullPointerException e) {
            Logger.error(logTag, e.toString(), e);
        }
        return count;
    }

    /**
     * File entries may be Gson LinkedTreeMap objects, when the package was parsed without type
     * information, or typed FileEntry objects, so both shapes are read; any other type, a bad
     * index or an error gives null.
     */
    private String getCheckSum(int fileIdx) {
        String checksum = null;
        try {
            Object body = mDownloadTask.getUpdatePackage().files.get(fileIdx);
            if (body instanceof LinkedTreeMap) {
                checksum = (String) ((LinkedTreeMap) body).get("mCheckSum");
            } else if (body instanceof UpdatePackage.FileEntry) {
                checksum = ((UpdatePackage.FileEntry) body).checkSum;
            }
        } catch (Exception e) {
            Logger.error(logTag, e.toString(), e);
        }
        return checksum;
    }

    private String getFileName(int fileIdx) {
        String fileName = null;
        try {
            Object body = mDownloadTask.getUpdatePackage().files.get(fileIdx);
            if (body instanceof LinkedTreeMap) {
                fileName = (String) ((LinkedTreeMap) body).get("mFileName");
            } else if (body instanceof UpdatePackage.FileEntry) {
                fileName = ((UpdatePackage.FileEntry) body).fileName;
            }
        } catch (Exception e) {
            Logger.error(logTag, e.toString(), e);
        }
        return fileName;
    }

    private String getFileId(int fileIdx) {
        String fileId = null;
        try {
            Object body = mDownloadTask.getUpdatePackage().files.get(fileIdx);
            if (body instanceof LinkedTreeMap) {
                fileId = (String) ((LinkedTreeMap) body).get("mFileId");
            } else if (body instanceof UpdatePackage.FileEntry) {
                fileId = ((UpdatePackage.FileEntry) body).fileId;
            }
        } catch (Exception e) {
            Logger.error(logTag, e.toString(), e);
        }
        return fileId;
    }

    /**
     * Gson parses numbers inside untyped maps as Double, hence the cast and longValue; an
     * unreadable entry gives size 0.
     */
    private long getFileSize(int fileIdx) {
        long fileSize = 0;
        try {
            Object body = mDownloadTask.getUpdatePackage().files.get(fileIdx);
            if (body instanceof LinkedTreeMap) {
                fileSize = ((Double) ((LinkedTreeMap) body).get("mFileSize")).longValue();
            } else if (body instanceof UpdatePackage.FileEntry) {
                fileSize = ((UpdatePackage.FileEntry) body).fileSize;
            }
        } catch (Exception e) {
            Logger.error(logTag, e.toString(), e);
        }
        return fileSize;
    }

    /**
     * Publishes the new list before pinging, so getDownloadUrls may copy it in that window with
     * every latency still 0 and in server order. The sort runs on the same list object that
     * mirrors holds, so later copies see the fastest-first order.
     */
    public void pingMirrors(){
        try {
            List<UrlLatency> list = new ArrayList<>();
            for (String server: mDownloadTask.getDownloadInfo().servers) {
                list.add(new UrlLatency(server));
            }

            synchronized (mDownloadTask) {
                mirrors = list;
            }
            Logger.debug(logTag, "ping ...");
            for (UrlLatency ul : list) {
                float latency = NetworkUtil.pingLatency(1, ul.url);
                // A non-positive result counts as unreachable and gets 999, which sorts that
                // mirror after any reachable one.
                if (latency > 0)
                    ul.latency = latency;
                else
                    ul.latency = 999f;
            }

            synchronized (mDownloadTask) {
                Collections.sort(list);
                Logger.warning(logTag, Arrays.toString(list.toArray()));
            }
        } catch (Exception e) {
            Logger.error(logTag, e.toString(), e);
        }
    }

    /**
     * Builds one URL per mirror for the file whose id matches entry fileIdx of the package, in
     * mirror order, so after pingMirrors faster mirrors come first. The index bound is checked
     * against the download info's file list, not the package's.
     */
    private ArrayList<String> getDownloadUrls(int fileIdx) {
        DownloadInfo info = mDownloadTask.getDownloadInfo();
        String fileId = getFileId(fileIdx);

        Logger.warning(logTag, info.toString() + " " + fileIdx + " " + fileId);

        ArrayList<String> ret = new ArrayList<>();
        if (fileIdx >= info.files.size())
            return ret;
        List<UrlLatency> mirrorList;
        synchronized (mDownloadTask) {
            // With no ping done yet, the mirrors come straight from the server list, unsorted.
            if ((mirrors == null) || (mirrors.size() == 0)) {
                if (mirrors == null)
                    mirrors = new ArrayList<>();
                for (String server: info.servers) {
                    mirrors.add(new UrlLatency(server));
                }
            }
            // Copying the list lets the URL loop run without holding the lock.
            mirrorList = new ArrayList<>(mirrors);
        }

        for (UrlLatency ul: mirrorList) {
            for (int j = 0; j < info.files.size(); j++) {
                try {
                    String url = "";
                    Object body = info.files.get(j);
                    if (body instanceof LinkedTreeMap) {
                        if (!((String) ((LinkedTreeMap) body).get("mFileId"))
                                .equals(fileId))
                            continue;

                        if (ul.url.startsWith("http"))
                            url = ul.url + (String) ((LinkedTreeMap) body).get("mUrl");
                        else
                            url = "http://" + ul.url + (String) ((LinkedTreeMap) body).get("mUrl");
                    } else if (body instanceof DownloadInfo.FileInfo) {
                        if (!((DownloadInfo.FileInfo) body).fileId.equals(fileId))
                            continue;

                        if (ul.url.startsWith("http"))
                            url = ul.url + ((DownloadInfo.FileInfo) body).url;
                        else
                            url = "http://" + ul.url + ((DownloadInfo.FileInfo) body).url;
                    }
                    ret.add(url);
                    Logger.debug(logTag, url);
                } catch (Exception e) {
                    Logger.error(logTag, e.toString(), e);
                }
            }
        }
        return ret;
    }

    /**
     * For each file that has at least one URL, picks a part count, presizes the target file and
     * creates parts whose ranges cover 0 up to fileSize with no gaps.
     */
    private Set<SmallDownloadTask> generateSmallTasks() {
        Set<SmallDownloadTask> smallTasks = new HashSet<>();
        int fileCount = getFileCount();
        Logger.debug(logTag, "create new smalltasks getFileCount=" + fileCount);

        DeviceInfo.getMaxTasks();

        int idx = 0;
        for (int i = 0; i < fileCount; i++) {
            ArrayList<String> downloadUrls = getDownloadUrls(i);
            int urlCount = downloadUrls.size();
            if (urlCount == 0)
                continue;
            long fileSize = getFileSize(i);

            int threads;
            String fileName = getFileName(i);
            // A 1,000,000-byte file with three mirrors gives min(1,000,000 / 131,072 + 1, 6) =
            // min(8, 6) = 6 parts. The remainder is 1,000,000 % 6 = 4 and perSize is 166,666.
            // Files under 128 KB always use one part.
            if (fileSize < 128 * 1024)
                threads = 1;
            else
                /* one part per 128 KB, at most two parts per mirror. */
                threads = Math.min(((int) (fileSize / (128 * 1024))) + 1, urlCount * 2);
            long tail = fileSize % threads;
            long perSize = (fileSize - tail) / threads;

            Logger.warning(logTag, "fileSize: " + fileSize);
            Logger.warning(logTag, "threads: " + threads);
            Logger.warning(logTag, "tail: " + tail);
            Logger.warning(logTag, "perSize: " + perSize);

            // The target file is deleted, recreated and set to its full length, so any earlier
            // partial data is dropped and the file has its final size before a part starts.
            File file_check = DeviceInfo.getUpdateFile(fileName);
            if (file_check != null) {
                /* delete existing file first. */
                if (file_check.exists()) {
                    file_check.delete();
                }

                try {
                    file_check.createNewFile();
                    Logger.debug(logTag, "createNewFile: " + file_check.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile(file_check, "rw");
                    raf.setLength(fileSize);
                    Logger.debug(logTag, "createNewFile: setLength=" + fileSize);
                } catch (FileNotFoundException e) {
                    Logger.debug(logTag,  "createUpdateFile  raf e = " + Log.getStackTraceString(e));
                } catch (IOException e) {
                    Logger.debug(logTag,  "createUpdateFile  raf e = " + Log.getStackTraceString(e));
                } finally{
                    try {
                        raf.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The first threads minus one parts get perSize bytes each at offsets 0, perSize, 2
            // times perSize and so on; a single-part file skips this loop.
            if ((perSize > 0) && (threads > 1)) {
                for (int j = 0; j < threads - 1 ; j++) {
                    // idx rotates the start URL across parts so they spread over the mirrors, and
                    // the full URL list is passed with each part as well.
                    smallTasks.add(
                            new SmallDownloadTask(
                                    downloadUrls.get(idx++ % urlCount) ,
                                    j * perSize,
                                    perSize,
                                    getFileName(i),
                                    downloadUrls));
                }
            }

            // The last part takes perSize plus the remainder; in the example it starts at 5 ×
            // 166,666 = 833,330 with 166,670 bytes and ends exactly at 1,000,000. A zero-byte file
            // gives no part.
            if (perSize + tail > 0) {
                smallTasks.add(
                        new SmallDownloadTask(
                                downloadUrls.get(idx++ % urlCount),
                                (threads - 1) * perSize,
                                perSize + tail,
                                getFileName(i),
                                downloadUrls));
            }
            idx = idx % 3;
        }
        Logger.debug(logTag, "new generateSmallTasks ### mDownloadTask.getSmallTasks() :" + smallTasks
                + " smallTasks.size = " + smallTasks.size());
        return smallTasks;
    }

    /**
     * Clears the map before filling it, so parts from an earlier run are dropped, then submits the
     * watchdog after all the parts.
     */
    public void startDownload() {
        Logger.debug(logTag, "downloadTask");
        Set<SmallDownloadTask> smallTasks = generateSmallTasks();
        Logger.debug(logTag, "smallTasks: " + smallTasks);
        mSmallTaskThreads.clear();

        for (SmallDownloadTask sdt : smallTasks) {
            SmallDownloadThread dt = new SmallDownloadThread(this, sdt);
            mSmallTaskThreads.put(sdt, dt);
            execute(dt);
        }
        executeDelayed(threadChecker, 3);

        Logger.debug(logTag, "mSmallTaskThreads: " + mSmallTaskThreads);
    }

    /**
     * Progress is the sum over all parts in the map, so after cancelDownload clears the map it
     * reads 0.
     */
    public synchronized long getCurrentBytes() {
        Set<SmallDownloadTask> set = mSmallTaskThreads.keySet();
        long currentBytes = 0L;
        if (set == null) {
            Logger.debug(logTag, "mSmallTaskThreads: is null");
            return currentBytes;
        }

        for (SmallDownloadTask task : mSmallTaskThreads.keySet()) {
            if (task != null) {
                currentBytes += task.getCurrentBytes();
            }
        }
        Logger.debug(logTag, "getCurrentBytes = " + currentBytes);
        return currentBytes;
    }

    /**
     * Cancels each thread, then all of them through the static call, clears the map and shuts the
     * pool down. With the map empty, checkAllThreads returns true, so the watchdog ends on its
     * next pass.
     */
    public synchronized void cancelDownload() {
        Logger.debug(logTag, "cancelDownload");
        for (SmallDownloadThread dt: mSmallTaskThreads.values()) {
            dt.cancel();
        }
        SmallDownloadThread.cancelAll();
        clearTasks();
        mCallback.onDownloadStopped(mDownloadTask);
        if (pool != null) {
            pool.shutdown();
            Logger.warning(logTag, "mPool shutdown");
            pool = null;
        }
    }

    /**
     * Returns true only when every thread reports isFinished; an empty map also gives true.
     */
    public synchronized boolean allThreadsPaused() {
        boolean ret = true;
        for (SmallDownloadThread dt: mSmallTaskThreads.values()) {
            Logger.debug(logTag, "dt.mIsRunning:" + dt.downloading +
                    ", dt.mRunningButPaused:" + dt.stalled);
            if (!dt.isFinished())
                ret = false;
        }
        return ret;
    }

    /**
     * Resumes threads that are running but stalled, and puts every other part, finished ones too,
     * on a new thread. If every thread then reports finished, the task is marked DOWNLOADED and
     * reported as succeeded without the checksum step that onTaskFinished runs.
     */
    public synchronized void resumeDownload() {
        Logger.debug(logTag, "resumeDownload");
        for (SmallDownloadThread t: mSmallTaskThreads.values()) {
            Logger.verbose(logTag,"resumeDownload : t.mIsRunning:" + t.downloading
                    + " ,t.mRunningButPaused:" + t.stalled);
            if (t.downloading && t.stalled) {
                Logger.debug(logTag,"resumeDownload t.resumeDownload();");
                t.resume();
            } else {
                Logger.debug(logTag,"resumeDownload executeTask(sdt);;");
                executeTask(t.getTask());
            }
        }
        if (allThreadsPaused()) {
            mDownloadTask.setState(DownloadState.DOWNLOADED.name());
            mCallback.onDownloadSucceeded(mDownloadTask);
            mDownloadTask.running = false;
        } else {
            continueDownload();
        }
    }

    /**
     * Sends the started event only on the first call after construction or a pause; repeat calls
     * just keep the flags set.
     */
    public synchronized void startDownloading() {
        if (!downloading) {
            mDownloadTask.setState(DownloadState.DOWNLOADING.name());
            mCallback.onDownloadStarted(mDownloadTask);
        }
        downloading = true;
        mDownloadTask.running = true;
    }

    /**
     * Returns true when the map is empty or every part is canceled or finished. Parts in another
     * state, or active but idle for more than 61 seconds, are collected during the scan and
     * handled after the map lock is released.
     */
    public boolean checkAllThreads() {
        boolean isFinished = true;
        if (mSmallTaskThreads != null && !mSmallTaskThreads.isEmpty()) {
            List<SmallDownloadTask> withdraw = new ArrayList<>();
            synchronized (mSmallTaskThreads) {
                int v = 0;
                for (SmallDownloadTask task : mSmallTaskThreads.keySet()) {
                    // Read once: a part finishing meanwhile is not taken for a stuck one.
                    int state = task.getState();
                    // status 8: canceled, status 16: finished
                    if (state == 8) {
                        Logger.warning(logTag, "checkAllThreads SmallDownloadTask not finished getId=" + task.getId() + " STATUS_CANCELED");
                    } else if (state != 16) {
                        Logger.warning(logTag, "checkAllThreads SmallDownloadTask not finished getId=" + task.getId()
                                + " getStatus=" + task.getState()
                                + " " + task.getIdleTime()
                                + " " + task.getFrom()
                                + " " + (task.getCurrentBytes()*100L / task.getTotalBytes())
                                + "% " + task.getTotalBytes()
                                + " " + task.getUrl()
                        );
                        // Canceled parts do not clear this flag, so a task whose other parts are
                        // all finished counts as done.
                        isFinished = false;
                        v++;
                        // still active and not stuck for more than 61 seconds
                        if (((state == 4)
                                || (state == 2)
                                || (state == 1))
                                && (task.getIdleTime() <= 61000))
                            continue;
                        Logger.warning(logTag, "checkAllThreads SmallDownloadTask should killDownload getId=" + task.getId());
                        withdraw.add(task);
                    }
                }

                Logger.warning(logTag, "checkAllThreads SmallDownloadTask not finished count=" + v);
            }
            if (withdraw.size() > 0) {
                for (SmallDownloadTask task: withdraw) {
                    SmallDownloadThread dt = mSmallTaskThreads.get(task);
                    // The part is sent to another URL only when kill returns true for its current
                    // thread.
                    if (dt != null && dt.kill())
                        onDownloadRetryGoodUrl(task);
                }
            }
        }
        return isFinished;
    }

    /**
     * Polls every 10 seconds until all parts are done, so a part stuck past the 61-second limit is
     * caught between about 61 and 71 seconds after its last activity.
     */
    private Runnable threadChecker = new Runnable() {
        @Override
        public void run() {
            while (!checkAllThreads()) {
                SystemClock.sleep(1000 * 10);
            }
            Logger.warning(logTag, "checkThreads exit");
        }
    };

    /**
     * Returns true when no part is in state 2, or when no thread is running unstalled; an empty
     * map passes both checks.
     */
    public synchronized boolean isDownloadPaused() {
        boolean taskPaused = true;
        for (SmallDownloadTask t : mSmallTaskThreads.keySet()) {
            Logger.debug(logTag, "onDownloadPaused:" + t.url
                    + " status :" + t.getState());
            if (t.getState() == 2) {
                taskPaused = false;
            }
        }

        boolean threadPaused = true;
        for (SmallDownloadThread dt : mSmallTaskThreads.values()) {
            Logger.debug(logTag,
                    "dt.mIsRunning:" + dt.downloading
                            + ", dt.mRunningButPaused:" + dt.stalled);
            if (dt.downloading && !dt.stalled) {
                threadPaused = false;
            }
        }
        Logger.debug(logTag, "onDownloadPaused,taskPaused:" + taskPaused
                + " ,threadPaused:" + threadPaused);
        return (taskPaused || threadPaused);
    }

    /**
     * Acts only when isDownloadPaused agrees, and clears downloading so the next continueDownload
     * sends a resumed event.
     */
    public synchronized void pauseDownload() {
        if (isDownloadPaused()) {
            mDownloadTask.running = false;
            mDownloadTask.setState(DownloadState.PAUSED.name());
            mCallback.onDownloadPaused(mDownloadTask);
            downloading = false;
        }
    }

    /**
     * Sends the resumed event only on a change from not downloading; repeated calls just keep the
     * flags set.
     */
    public synchronized void continueDownload() {
        if (!downloading) {
            mDownloadTask.setState(DownloadState.DOWNLOADING.name());
            mCallback.onDownloadResumed(mDownloadTask);
        }
        downloading = true;
        mDownloadTask.running = true;
    }


    /**
     * Joins each file's checksum with a leading slash: checksums "a" and "b" give "/a/b", and a
     * checksum that cannot be read appears as "/null".
     */
    private void saveCheckSums() {
        int fileCount = getFileCount();
        String checksums = "";
        for (int i = 0; i < fileCount; i++) {
            checksums += "/" + getCheckSum(i);
        }
        WatchSettings settings = WatchSettings.getInstance(FotaApp.getApplication());
        settings.setRomFotaChecksum(checksums);
    }

    /**
     * Checks every file with no early exit, so every mismatch is checked; a package with zero
     * files gives true.
     */
    private boolean verifyCheckSums() {
        int fileCount = getFileCount();
        /* checksum verification.*/
        boolean checkSum = true;
        for (int i = 0; i < fileCount; i++) {
            if (!DeviceInfo.verifyCheckSum(getCheckSum(i), DeviceInfo.getUpdateFile(getFileName(i)))) {
                checkSum = false;
            }
        }
        Logger.warning(logTag, "checkSum " + checkSum);
        return checkSum;
    }

    /**
     * Stores the summed bytes, then finishes when all parts are done, or when every byte is
     * present and the checksums match. checkAllThreads may kill and retry stuck parts along the
     * way.
     */
    public synchronized void onTaskFinished(SmallDownloadTask task) {
        // The task's outcome is given once, not again by each part finishing after it.
        if (DownloadState.DOWNLOADED.name().equals(mDownloadTask.getState())) return;
        mDownloadTask.setCurrentBytes(getCurrentBytes());

        boolean byteFinished = (mDownloadTask.getCurrentBytes() >= mDownloadTask.getTotalBytes());
        boolean threadFinished = checkAllThreads();

        Logger.warning(logTag, "SmallDownloadTask bytesFinished " + byteFinished + " ThreadsIsFinished=" + threadFinished);
        // Example: bytes complete but a checksum mismatch while one part is still active returns
        // here and waits; once all parts are done, the same mismatch leads to the failed callback.
        if (!threadFinished && !(byteFinished && verifyCheckSums())) {
            return;
        }

        // The state is set before the callbacks run, so any re-entrant onTaskFinished or
        // saveProgress call returns early.
        mDownloadTask.setState(DownloadState.DOWNLOADED.name());
        if (verifyCheckSums()) {
            DeviceInfo.onDownloadVerified();
            saveCheckSums();
            mCallback.onDownloadSucceeded(mDownloadTask);
        } else {
            mCallback.onDownloadFailed(mDownloadTask);
        }
        mDownloadTask.running = false;
    }

    public synchronized void saveProgress() {
        // A part's last count after the outcome leaves the task DOWNLOADED.
        if (DownloadState.DOWNLOADED.name().equals(mDownloadTask.getState())) return;
        mDownloadTask.setState(DownloadState.DOWNLOADING.name());
        mDownloadTask.setCurrentBytes(getCurrentBytes());
        mDownloadTask.running = true;
        // The part list is stored as Gson JSON on the task, next to the byte count, before the
        // progress callback.
        String smallTasks = new Gson().toJson(mSmallTaskThreads.keySet());
        mDownloadTask.setSmallDownloadTasksInfo(smallTasks);
        mCallback.onDownloadProgress(mDownloadTask);
    }

    /**
     * While retryTimes is at most 3, the part is retried on the same URL, so a count starting at 0
     * allows four retries. After that the count is reset and the part moves to another good URL
     * with its own retries.
     */
    public synchronized void onDownloadRetry(SmallDownloadTask task) {
        Logger.warning(logTag, "onDownloadRetry taskid:" + task.getId()
                + " , mRetryTimes :" + task.retryTimes);
        if (task.retryTimes <= 3) {
            SmallDownloadThread dt = new SmallDownloadThread(this, task);
            mSmallTaskThreads.put(task, dt);
            task.retryTimes++;
            executeDelayed(dt, 10);
        } else {
            task.retryTimes = 0;
            onDownloadRetryGoodUrl(task);
        }
    }

    /**
     * Returns true when a retry has been scheduled. A part whose only good URL is its current one,
     * or that has no good URLs, fails the whole task with that part's error code.
     */
    public synchronized boolean onDownloadRetryGoodUrl(SmallDownloadTask task) {
        List<String> downloadUrls = task.getGoodUrls();
        int urlCount = downloadUrls == null ? 0 : downloadUrls.size();

        Logger.warning(logTag, "onDownloadRetryGoodUrl taskid:" + task.getId());
        Logger.warning(logTag, "onDownloadRetryGoodUrl taskurl:" + task.getUrl()
                + " goodUrls size=" + (urlCount));

        // With good URLs [current] the task fails; with two or more, pickGoodUrl chooses the new
        // URL and the part restarts on a new thread.
        if (urlCount > 0 && !(urlCount == 1 && downloadUrls.get(0).equals(task.getUrl()))) {
            task.setUrl(task.pickGoodUrl());
            executeTaskWithDelay(task, 10);
            return true;
        } else {
            mDownloadTask.running = false;
            mDownloadTask.setErrorCode(task.getErrorCode());

            Logger.warning(logTag, "onDownloadFailed "+ mDownloadTask.getErrorCode() + " onDownloadRetryGoodUrl");
            mCallback.onDownloadFailed(mDownloadTask);
            return false;
        }
    }

    /**
     * Unlike cancelDownload, this only clears the running flag and sends the stopped event; it
     * neither cancels threads nor shuts the pool down.
     */
    public synchronized void stopDownload() {
        mDownloadTask.running = false;

        mCallback.onDownloadStopped(mDownloadTask);
    }

    /**
     * One part's failure fails the whole task and copies that part's error code onto it.
     */
    public synchronized void onDownloadFailed(SmallDownloadTask task) {
        mDownloadTask.running = false;
        mDownloadTask.setErrorCode(task.getErrorCode());

        Logger.verbose(logTag, "onDownloadFailed "+ mDownloadTask.getErrorCode());
        mCallback.onDownloadFailed(mDownloadTask);
    }

    private void clearTasks() {
        mSmallTaskThreads.clear();
    }

    public int getErrorCode() {
        return mDownloadTask.getErrorCode();
    }

    /**
     * One line per part with its id and its thread's running and stalled flags, read from the
     * current map contents.
     */
    public String getStatusReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("---------TaskController status begin----------\n");
        sb.append("threads :" + mSmallTaskThreads.size() + "\n");
        for (SmallDownloadTask smallTask: mSmallTaskThreads.keySet()) {
            SmallDownloadThread dt = mSmallTaskThreads.get(smallTask);
            sb.append("---small task :").append(smallTask.getId())
                    .append(" , thread running :").append(dt.downloading)
                    .append(" , thread running but paused :").append(dt.stalled)
                    .append("\n");
        }
        sb.append("---------TaskController status begin----------\n");
        return sb.toString();
    }
}
