/*
 * Downloads one byte range of an update file over HTTP or HTTPS and writes it at that range's
 * offset in a local file, recording progress and speed on its SmallDownloadTask. run() asks for
 * the bytes from the chunk start plus what is already stored, then copies the response into the
 * file. Each outcome goes to the TaskController: finished, retry, pause or failure. Other threads
 * steer a running instance through the volatile pause, cancel and kill flags, which the copy loop
 * checks between reads. The static cancel flag and sslMode are shared by every instance in the
 * process.
 */
package com.cyrero.movetime.wifiwatch.fota.downloadengine;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.fota.FotaApp;
import com.cyrero.movetime.wifiwatch.fota.notify.DeviceInfo;
import com.cyrero.movetime.wifiwatch.fota.notify.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

public class SmallDownloadThread implements Runnable {
    /**
     * Process-wide counter. Each instance takes the next value as its sequenceId, which is used
     * only in log lines.
     */
    private static AtomicInteger sequenceIdGenerator = new AtomicInteger();
    /**
     * Static and public, so once it is 0, every later openConnection in the process uses plain
     * HTTP. While it is 1, openConnection rewrites the URL to https.
     */
    public static int sslMode = 1;
    private SmallDownloadTask mSmallTask;
    /**
     * Set from other threads through cancel(). After the copy loop it leads to stopDownload and
     * state 8 on the task.
     */
    private volatile boolean mCancelNow;
    /**
     * Set through kill(). Unlike cancel, a kill leaves the task state alone and makes no
     * controller call; run() only logs and clears downloading.
     */
    private volatile boolean mKillNow;
    private InputStream mInputStream = null;
    private HttpURLConnection mHttpURLConnection = null;
    /**
     * Byte offset of this chunk within the output file. It is added to both the file seek and the
     * Range header.
     */
    private long mFrom = 0;
    /**
     * Chunk length, copied from the task's total bytes at construction. The copy loop stops once
     * the running byte count reaches it.
     */
    private long mPerSize = 0;
    /**
     * Set by puaseDownload and cleared by resume. When set, the loop exits and the outcome is
     * pauseDownload instead of a retry.
     */
    private volatile boolean mPausedNow = false;
    private long lastTickTime = 0;
    public boolean downloading = false;
    public boolean stalled = false;
    private TaskController mTaskController;
    private final int sequenceId;
    /**
     * Shared by all instances. cancelAll sets it, and the constructor clears it, so creating any
     * new instance also lifts a pending cancelAll for the others.
     */
    private static AtomicBoolean isCancelTask = new AtomicBoolean(false);

    /**
     * Stamps a monotonic clock value (elapsedRealtime, unaffected by wall-clock changes) on both
     * this thread and its task. It runs at start, after the response code, on every read, and at
     * the end of run().
     */
    public void touch() {
        this.lastTickTime = SystemClock.elapsedRealtime();
        this.mSmallTask.setLastTickTime(this.lastTickTime);
    }

    /**
     * Captures the chunk offset and length once. Later changes to the task's from or total bytes
     * are not seen by the range or loop bounds.
     */
    SmallDownloadThread(TaskController taskController, SmallDownloadTask smallTask) {
        isCancelTask.set(false);
        this.mTaskController = taskController;
        this.mSmallTask = smallTask;
        this.mFrom = smallTask.getFrom();
        this.mPerSize = smallTask.getTotalBytes();
        this.sequenceId = sequenceIdGenerator.incrementAndGet();
        Logger.warning("DownloadMultiThread", "DownloadMultiThread init:" + this.sequenceId + " , mPerSize:" + this.mPerSize + " mFrom=" + this.mFrom + " " + smallTask.getFilePath());
    }

    private void puaseDownload() {
        if (this.mPausedNow) {
            return;
        }
        this.mPausedNow = true;
    }

    void resume() {
        if (!this.mPausedNow) {
            return;
        }
        this.mPausedNow = false;
    }

    /**
     * Requests a stop and returns true only if neither this instance nor cancelAll has requested a
     * cancel.
     */
    boolean kill() {
        this.mKillNow = true;
        return (this.mCancelNow || isCancelTask.get()) ? false : true;
    }

    void cancel() {
        this.mCancelNow = true;
    }

    public static void cancelAll() {
        isCancelTask.set(true);
    }

    public SmallDownloadTask getTask() {
        return this.mSmallTask;
    }

    /**
     * Done when the stored byte count has reached the chunk size. For example, 500 of 500 is true,
     * and a chunk with 0 total bytes counts as done at once.
     */
    public boolean isFinished() {
        boolean isDone = this.mSmallTask.getCurrentBytes() >= this.mSmallTask.getTotalBytes();
        if (!isDone) {
            Logger.debug("DownloadMultiThread", "checkFinished " + isDone + " " + ((this.mSmallTask.getCurrentBytes() * 100.0f) / this.mSmallTask.getTotalBytes()) + "% ,DownloadMultiThread :" + this.sequenceId + " ---mSmalltask.getCurrentBytes = " + this.mSmallTask.getCurrentBytes() + " --- mSmalltask.getTotalBytes = " + this.mSmallTask.getTotalBytes() + " --- mPerSize = " + this.mPerSize);
        }
        return isDone;
    }

    @Override
    public void run() {
        InputStream inputStream;
        int read;
        touch();
        Thread currentThread = Thread.currentThread();
        Logger.warning("DownloadMultiThread", "run() currentIndex=" + this.sequenceId + "  Thread id=" + currentThread.getId() + " task.getId()=" + this.mSmallTask.getId() + " getCurrentBytes = " + this.mSmallTask.getCurrentBytes() + " getTotalBytes = " + this.mSmallTask.getTotalBytes() + " mPerSize = " + this.mPerSize);
        // 10 is Android's background thread priority, which keeps downloads below foreground work.
        Process.setThreadPriority(10);
        // Cancel is checked before completion, so a cancelled chunk is marked state 8 rather than
        // reported as finished. A finished chunk skips the network entirely.
        if (this.mSmallTask.getState() == 8 || this.mCancelNow || isCancelTask.get()) {
            Logger.warning("DownloadMultiThread", "The small download task should cancel now ");
            this.mSmallTask.setState(8);
            return;
        } else if (isFinished()) {
            Logger.warning("DownloadMultiThread", "The small download task already done " + this.sequenceId);
            this.mSmallTask.setState(16);
            this.mTaskController.onTaskFinished(this.mSmallTask);
            return;
        } else {
            // Pausing here does not stop the connect. With mPausedNow already true, the copy loop
            // never reads, and the not-done branch below calls pauseDownload.
            if (this.mTaskController.getErrorCode() == 3) {
                Logger.info("DownloadMultiThread", "run puaseDownload because user paused");
                puaseDownload();
            }
            this.mHttpURLConnection = null;
            this.mInputStream = null;
            RandomAccessFile fos = null;
            try {
                // The file is opened before the connection, so a file that cannot be opened fails
                // without any network request.
                fos = openOutputFile();
                HttpURLConnection conn = openConnection();
                this.mHttpURLConnection = conn;
                String url = conn.getURL().toString();
                this.mHttpURLConnection.connect();
                int responseCode = this.mHttpURLConnection.getResponseCode();
                touch();
                Logger.warning("DownloadMultiThread", "currentIndex :" + this.sequenceId + " -----run() responseCode: " + responseCode + ", url:" + url + " ==> " + this.mSmallTask.getFilePath() + " " + this.mSmallTask.getFrom() + " " + this.mSmallTask.getId() + " " + this.mSmallTask.hashCode());
                // A kill that arrives while connecting discards the response without changing task
                // state.
                if (this.mKillNow) {
                    Logger.warning("DownloadMultiThread", "mKillNow currentIndex:" + this.sequenceId);
                } else if (responseCode == 200 || responseCode == 206) {
                    this.downloading = true;
                    this.mSmallTask.setState(2);
                    this.mTaskController.startDownloading();
                    this.mInputStream = this.mHttpURLConnection.getInputStream();
                    // A chunk smaller than 1 KB gets a buffer of its own size. Total bytes is
                    // above zero here, because a zero-size chunk already returned as finished.
                    byte[] data = new byte[(int) Math.min(1024L, this.mSmallTask.getTotalBytes())];
                    // Starts from the bytes already stored, so a resumed chunk keeps counting
                    // toward mPerSize from where it stopped.
                    long dTotal = this.mSmallTask.getCurrentBytes();
                    long dLastSize = dTotal;
                    long start = System.currentTimeMillis();
                    // Stops on cancel, kill, pause, a full chunk, a closed stream or end of
                    // stream. Flags set by other threads take effect before the next read.
                    while (!this.mCancelNow && !this.mKillNow && !this.mPausedNow && dTotal < this.mPerSize && (inputStream = this.mInputStream) != null && (read = inputStream.read(data)) != -1) {
                        touch();
                        // A global cancel seen mid-read becomes a local cancel, and the bytes just
                        // read are not written.
                        if (isCancelTask.get()) {
                            this.mCancelNow = true;
                        } else if (!this.mCancelNow && !this.mKillNow) {
                            this.stalled = false;
                            fos.write(data, 0, read);
                            dTotal += read;
                            this.mSmallTask.setCurrentBytes(dTotal);
                            float percent = (this.mSmallTask.getCurrentBytes() * 100.0f) / this.mSmallTask.getTotalBytes();
                            Logger.debug("DownloadMultiThread", "in while mStask: getId=" + this.mSmallTask.getId() + " , setCurrentBytes dSize = " + dTotal + " " + percent + "%");
                            long dDelta = dTotal - dLastSize;
                            // Report speed after each 10 KB and once the chunk is complete.
                            if (dDelta > 10240 || dTotal >= this.mPerSize) {
                                // Elapsed time is floored at 1 ms to avoid dividing by zero. For
                                // example, 12288 bytes in 500 ms gives a speed of 24576 bytes per
                                // second.
                                long time = Math.max(System.currentTimeMillis() - start, 1L);
                                long speed = (dDelta * 1000) / time;
                                start = System.currentTimeMillis();
                                this.mSmallTask.setSpeed(speed);
                                // Progress is saved about every 10 KB and at chunk end, not after
                                // every read.
                                this.mTaskController.saveProgress();
                                Logger.warning("DownloadMultiThread", "mStask: " + this.mSmallTask.getId() + " , speed :" + speed);
                                Logger.warning("DownloadMultiThread", "mStask: " + this.mSmallTask.getId() + " , currentbytes :" + this.mSmallTask.getCurrentBytes() + " , url :" + this.mSmallTask.getUrl());
                                dLastSize = dTotal;
                            }
                        }
                    }
                    // Only the normal exit path, not a kill, stores the final count and decides
                    // the outcome.
                    if (!this.mKillNow) {
                        Logger.debug("DownloadMultiThread", "out while mStask: " + this.mSmallTask.getId() + " , setCurrentBytes dSize = " + dTotal);
                        this.mSmallTask.setCurrentBytes(dTotal);
                        this.mTaskController.saveProgress();
                        boolean isSmallDone = isFinished();
                        Logger.warning("DownloadMultiThread", "currentIndex (" + this.mKillNow + " " + this.mCancelNow + "):" + this.sequenceId + "   getId=" + this.mSmallTask.getId() + " , dSize :" + dTotal + " " + this.mSmallTask.getFilePath() + " " + isSmallDone);
                        // Cancel wins over completion, so a cancelled chunk stops the whole
                        // download even if its bytes are all present.
                        if (this.mCancelNow) {
                            this.mTaskController.stopDownload();
                            this.mSmallTask.setState(8);
                            this.downloading = false;
                            Logger.warning("DownloadMultiThread", "currentIndex :" + this.sequenceId + " mCancelNow " + responseCode);
                        } else if (isSmallDone) {
                            this.mSmallTask.setState(16);
                            this.mTaskController.onTaskFinished(this.mSmallTask);
                            this.downloading = false;
                        } else {
                            this.mSmallTask.setState(4);
                            this.mSmallTask.setPausedReason(2);
                            this.downloading = false;
                            if (!this.mPausedNow) {
                                this.mTaskController.onDownloadRetry(this.mSmallTask);
                            } else {
                                this.mTaskController.pauseDownload();
                            }
                        }
                    }
                } else if (responseCode == 416) {
                    this.mSmallTask.setState(32);
                    this.downloading = false;
                    this.mTaskController.onDownloadFailed(this.mSmallTask);
                } else {
                    // Any other status lands here, including 3xx, because redirects are not
                    // followed. Unless stopped or paused, it goes to onDownloadRetryGoodUrl.
                    if (this.mKillNow || this.mCancelNow || isCancelTask.get()) {
                        Logger.verbose("DownloadMultiThread", "switch default currentIndex :" + this.sequenceId + "  cancel or kill  now !!!");
                    } else {
                        this.mSmallTask.setState(4);
                        this.mSmallTask.setPausedReason(2);
                        this.downloading = false;
                        if (!this.mPausedNow) {
                            this.mTaskController.onDownloadRetryGoodUrl(this.mSmallTask);
                        } else {
                            this.mTaskController.pauseDownload();
                        }
                    }
                    Logger.warning("DownloadMultiThread", "currentIndex :" + this.sequenceId + " switch default " + responseCode);
                }
            } catch (IOException e) {
                Logger.verbose("DownloadMultiThread", "currentIndex :" + this.sequenceId + " ---run() e :" + e.getClass().getName() + " ,stacktrace:" + Log.getStackTraceString(e));
                this.downloading = false;
                if (!this.mKillNow && !this.mCancelNow && !isCancelTask.get()) {
                    this.mSmallTask.setState(4);
                    this.mSmallTask.setPausedReason(1);
                    // For example, RandomAccessFile cannot open the output file. This fails the
                    // chunk with state 32 instead of retrying.
                    if (e instanceof FileNotFoundException) {
                        this.mSmallTask.setState(32);
                        this.mSmallTask.setPausedReason(0);
                        this.mTaskController.onDownloadFailed(this.mSmallTask);
                    } else {
                        Logger.verbose("DownloadMultiThread", "network status:" + DeviceInfo.isNetworkAvailable(FotaApp.getApplication()) + ", " + this.mPausedNow);
                        // With no network, the chunk keeps state 4 with reason 1 and is reported
                        // failed rather than retried.
                        if (!DeviceInfo.isNetworkAvailable(FotaApp.getApplication())) {
                            this.mSmallTask.setState(4);
                            this.mSmallTask.setPausedReason(1);
                            this.mTaskController.onDownloadFailed(this.mSmallTask);
                        } else if (!this.mPausedNow) {
                            if ((e instanceof SSLException) || (e instanceof SSLProtocolException) || (e instanceof SocketTimeoutException)) {
                                // Retry over plain HTTP after TLS failures or timeouts.
                                sslMode = 0;
                                this.mTaskController.onDownloadRetry(this.mSmallTask);
                            } else {
                                this.mTaskController.onDownloadRetry(this.mSmallTask);
                            }
                        } else {
                            this.mTaskController.pauseDownload();
                        }
                    }
                } else {
                    Logger.verbose("DownloadMultiThread", "currentIndex :" + this.sequenceId + "  cancel or kill  now !!!");
                }
            } catch (NullPointerException e) {
                Logger.verbose("DownloadMultiThread", "currentIndex :" + this.sequenceId + " ---run() e :" + e.getClass().getName() + " ,stacktrace:" + Log.getStackTraceString(e));
                this.downloading = false;
                if (!this.mKillNow && !this.mCancelNow && !isCancelTask.get()) {
                    this.mSmallTask.setState(32);
                    this.mSmallTask.setPausedReason(0);
                    this.mTaskController.onDownloadFailed(this.mSmallTask);
                }
            } finally {
                // Runs on every exit from the try, so the stream, connection and file are released
                // even after an exception.
                closeConnection();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
            }
            touch();
            if (this.mKillNow && !this.mCancelNow) {
                this.downloading = false;
                Logger.warning("DownloadMultiThread", "currentIndex :" + this.sequenceId + " mKillNow ");
            }
            // A cancel overrides whatever state was set above. For example, a cancelAll arriving
            // during a 416 response turns state 32 into 8.
            if (this.mCancelNow || isCancelTask.get()) {
                this.mSmallTask.setState(8);
            }
            Logger.warning("DownloadMultiThread", "currentIndex :" + this.sequenceId + " ---bye getId=" + this.mSmallTask.getId());
        }
    }

    /**
     * Copies each field to a local, closes it, and nulls the field in finally. A second call then
     * finds nothing to close.
     */
    private synchronized void closeConnection() {
        InputStream inputStream = this.mInputStream;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.error("DownloadMultiThread", "close inputStream", e);
            } finally {
                this.mInputStream = null;
            }
        }
        HttpURLConnection httpURLConnection = this.mHttpURLConnection;
        if (httpURLConnection != null) {
            try {
                httpURLConnection.disconnect();
            } catch (Exception e) {
                Logger.error("DownloadMultiThread", "close HttpURLConnection", e);
            } finally {
                this.mHttpURLConnection = null;
            }
        }
    }

    /**
     * Returns null when DeviceInfo gives no file. The seek places new bytes after what is stored:
     * with from 1000 and 200 stored bytes, writing starts at byte 1200.
     */
    private RandomAccessFile openOutputFile() throws IOException {
        RandomAccessFile fos = null;
        File outputFile = DeviceInfo.getUpdateFile(this.mSmallTask.getFilePath());
        if (outputFile != null) {
            fos = new RandomAccessFile(outputFile, "rw");
            fos.seek(this.mFrom + this.mSmallTask.getCurrentBytes());
        }
        return fos;
    }

    private HttpURLConnection openConnection() throws IOException {
        // ALTO devices always download over plain HTTP.
        if (Build.DEVICE.toUpperCase().contains("ALTO")) {
            sslMode = 0;
        }
        if (sslMode == 1) {
            String url = getTask().getUrl().replace("http://", "https://");
            HttpsURLConnection conn = null;
            try {
                URL downloadURL = new URL(url);
                SSLContext ctx = null;
                try {
                    ctx = SSLContext.getInstance("TLS");
                    // Null key and trust managers make the context use the platform defaults.
                    ctx.init(null, null, new SecureRandom());
                } catch (GeneralSecurityException e) {
                    Logger.error("DownloadMultiThread", e.toString(), e);
                }
                conn = (HttpsURLConnection) downloadURL.openConnection();
                conn.setSSLSocketFactory(ctx.getSocketFactory());
                // The timeout grows with retries and is capped at 60 s. Retry 0 gives 10 s, 1
                // gives 30 s, 2 gives 50 s, and 3 or more give 60 s.
                conn.setConnectTimeout(Math.min(((getTask().retryTimes * 2) + 1) * 10000, 60000));
                conn.setReadTimeout(Math.min(((getTask().retryTimes * 2) + 1) * 10000, 60000));
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(true);
                // With from 1000, chunk size 500 and 200 bytes stored, the header is
                // bytes=1200-1499, where the end is inclusive.
                long dRange = this.mFrom + this.mSmallTask.getCurrentBytes();
                long dEnd = (this.mFrom + this.mPerSize) - 1;
                conn.setRequestProperty("Range", "bytes=" + dRange + "-" + dEnd);
                float percent = (this.mSmallTask.getCurrentBytes() * 100.0f) / this.mSmallTask.getTotalBytes();
                Logger.warning("DownloadMultiThread", this.mSmallTask.getId() + " HTTPS Range bytes=" + dRange + "-" + dEnd + " percent=" + percent + "%");
            } catch (Exception e) {
                Logger.error("DownloadMultiThread", "" + e.toString(), e);
            }
            return conn;
        }
        URL downloadURL = new URL(getTask().getUrl());
        HttpURLConnection conn = (HttpURLConnection) downloadURL.openConnection();
        // The connect timeout grows by 5 s per retry with no cap, for example 15 s at retry 2. The
        // read timeout is fixed at 60 s.
        conn.setConnectTimeout((getTask().retryTimes + 1) * 5000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(true);
        long dRange = this.mFrom + this.mSmallTask.getCurrentBytes();
        long dEnd = (this.mFrom + this.mPerSize) - 1;
        conn.setRequestProperty("Range", "bytes=" + dRange + "-" + dEnd);
        float percent = (this.mSmallTask.getCurrentBytes() * 100.0f) / this.mSmallTask.getTotalBytes();
        Logger.warning("DownloadMultiThread", this.mSmallTask.getId() + " HTTP Range bytes=" + dRange + "-" + dEnd + " percent=" + percent);
        return conn;
    }
}
