package com.cyrero.movetime.wifiwatch.fota.downloadengine;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One byte range of one file, fetched by a SmallDownloadThread from one of the file's mirror URLs.
 * State: 1 pending, 2 running, 4 paused, 8 canceled, 16 finished, 32 failed.
 */
public class SmallDownloadTask {
    private static final AtomicInteger idGenerator = new AtomicInteger();

    private final int id;
    String url;
    private final long from;
    private final long totalBytes;
    private final String filePath;
    private final ArrayList<String> goodUrls;
    private volatile int state = 1;
    private volatile long currentBytes;
    private volatile long lastTickTime;
    private long speed;
    private int pausedReason;
    int retryTimes;

    public SmallDownloadTask(String url, long from, long totalBytes, String filePath, ArrayList<String> urls) {
        this.id = idGenerator.incrementAndGet();
        this.url = url;
        this.from = from;
        this.totalBytes = totalBytes;
        this.filePath = filePath;
        this.goodUrls = new ArrayList<>(urls);
        this.lastTickTime = SystemClock.elapsedRealtime();
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getFrom() {
        return from;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public void setLastTickTime(long lastTickTime) {
        this.lastTickTime = lastTickTime;
    }

    /** Milliseconds since the thread last reported activity. */
    public long getIdleTime() {
        return SystemClock.elapsedRealtime() - lastTickTime;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public void setPausedReason(int pausedReason) {
        this.pausedReason = pausedReason;
    }

    /** The reason this part last stopped (0 file, 1 network, 2 server). */
    public int getErrorCode() {
        return pausedReason;
    }

    /** The mirror URLs of this file that have not failed yet. */
    public synchronized List<String> getGoodUrls() {
        return new ArrayList<>(goodUrls);
    }

    /** Drops the current URL, which failed, and gives the next good one. */
    public synchronized String pickGoodUrl() {
        if (goodUrls.size() > 1) {
            goodUrls.remove(url);
        }
        return goodUrls.isEmpty() ? url : goodUrls.get(0);
    }

    @Override
    public String toString() {
        return "SmallDownloadTask [id=" + id + ", url=" + url + ", from=" + from + ", size=" + totalBytes + "]";
    }
}
