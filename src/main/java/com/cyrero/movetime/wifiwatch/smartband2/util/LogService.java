/*
 * Appends timestamped log lines to files named in each Intent, and remembers the latest CPU-time
 * sample it was sent for each process and thread. On a dump request, or when the service is
 * destroyed, those samples are written to thread_time.txt grouped by process id and sorted by CPU
 * time. A dump request also adds memory and process details from PerfTrace. All file writes go
 * through appendLine, which rotates a file once it passes 50 MiB.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LogService extends IntentService {
    /**
     * The outer key is the sender's pid and the inner key is the thread id cast to int. Each value
     * is the most recent sample for that thread, since put replaces older ones. The map is
     * allocated in onCreate and never cleared, so every dump repeats all samples seen so far.
     */
    private SparseArray<SparseArray<LogEntry>> entries;

    private class LogEntry implements Comparable {
        long pid;
        long time;
        long cpuTime;
        String name;
        long threadId;

        @Override
        public int compareTo(Object another) {
            return compareCpuTime((LogEntry) another);
        }

        LogEntry(long pid, long time, String name, long tid, long cpuTime) {
            super();
            this.time = time;
            this.pid = pid;
            this.name = name;
            this.threadId = tid;
            this.cpuTime = cpuTime;
        }

        @Override
        public String toString() {
            // Produces a newline, {pid,time,threadId,cpuTime,name}, then a newline; e.g. pid 1200,
            // time 5000, thread 7, cpu 40 and name main give "{1200,5000,7,40,main}".
            StringBuilder builder = new StringBuilder(64);
            builder.append("\n");
            builder.append("{").append(pid).append(",").append(time).append(",").append(threadId).append(",").append(cpuTime).append(",")
                    .append(name).append("}\n");
            return builder.toString();
        }

        /**
         * Orders by descending cpuTime: for this 30 against another 10, 10 - 30 = -20, so the
         * entry with 30 comes first.
         */
        public int compareCpuTime(LogEntry another) {
            // larger is first
            return (int) (another.cpuTime - this.cpuTime);
        }
    }

    public LogService() {
        super("LogService");
    }

    /**
     * Appends rawData plus a line separator to logFile, creating the file first if needed, and
     * returns the name of the file left at that path. A null rawData writes nothing and returns an
     * empty string. Each call opens and closes its own writer, so no handle is held between calls.
     */
    private String appendLine(String rawData, File logFile) {
        if (rawData == null) {
            return "";
        }

        File fName = logFile;
        try {
            if (fName != null && !fName.exists()) {
                fName.createNewFile();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        BufferedWriter writeLogFile = null;
        try {
            writeLogFile = new BufferedWriter(new FileWriter(fName, true));
            writeLogFile.append(rawData);
            writeLogFile.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writeLogFile != null) {
                try {
                    writeLogFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        long len = fName.length();
        // 52428800 bytes is 50 MiB. After a successful rename or delete the path holds no file,
        // its length reads 0, and the loop ends.
        while (len > 52428800L) {
            fName = rotateLogFile(fName);
            len = fName.length();
        }
        return fName.getName();
    }

    private File rotateLogFile(File f) {
        long ln = f.length();
        // Above 524288000 bytes (500 MiB) the file is deleted outright. Between 50 and 500 MiB it
        // replaces any existing .bak copy, so at most one backup is kept per log file; e.g. a 60
        // MiB app.log becomes app.log.bak.
        if (ln > 524288000L) {
            f.delete();
        } else if (ln >= 52428800L) {
            String fName = f.getAbsolutePath();
            File m = new File(fName + ".bak");
            if (m.exists()) {
                m.delete();
            }
            f.renameTo(m);
            // A fresh File for the original path, which no longer exists after the rename.
            f = new File(fName);
        }

        return f;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            String action = intent.getAction();
            // A dump request writes the thread samples, then memory and process details, and skips
            // the logging path below.
            if (Logger.ACTION_DUMP_THREAD_TIME.equals(action)) {
                dumpLogs();
                File cf = new File(Logger.getLogFilePath("thread_time.txt"));
                appendLine(PerfTrace.getMemoryInfo(getApplicationContext()), cf);
                appendLine(PerfTrace.getAppProcessInfo(getApplicationContext()), cf);
                return;
            }
            String rawData = intent.getStringExtra("extra_log");
            int myPid = intent.getIntExtra("extra_log_myPid", 0);
            long time = intent.getLongExtra("extra_log_time", 0);
            String name = intent.getStringExtra("extra_log_name");
            long cpuTime = intent.getLongExtra("extra_cpu_time", 0);
            long threadId = intent.getLongExtra("extra_thread_id", 0);
            Date d = new Date(time);
            // Yields a line shaped "YYYY-MM-DD hh:mm:ss.mmm [pid,cpuTime] message" from the
            // sender's epoch-millisecond time. Missing numeric extras fall back to 0, and a
            // missing message prints as null.
            String ts = String.format("%tF %tT.%tL [%d,%d] %s", d, d, d, myPid, cpuTime, rawData);

            // The line is written only when the Intent names a target file; the sample below is
            // recorded either way.
            File fName = (File) intent.getSerializableExtra("extra_log_file");
            if (fName != null) {
                appendLine(ts, fName);
            }

            SparseArray<LogEntry> group = entries.get(myPid);
            if (group == null) {
                group = new SparseArray<LogEntry>();
                entries.put(myPid, group);
            }
            LogEntry e = new LogEntry(myPid, time, name, threadId, cpuTime);
            group.put((int) threadId, e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        entries = new SparseArray<SparseArray<LogEntry>>();
    }

    /**
     * Copies one process's samples into a list sorted highest CPU time first; a null group gives
     * null.
     */
    private List<LogEntry> sortEntries(SparseArray<LogEntry> entries) {
        if (entries == null) {
            return null;
        }
        List<LogEntry> l = new ArrayList<LogEntry>();

        for (int i = 0; i < entries.size(); i++) {
            LogEntry entry = entries.valueAt(i);
            l.add(entry);
        }
        Collections.sort(l);
        return l;
    }

    private void dumpLogs() {
        File cf = new File(Logger.getLogFilePath("thread_time.txt"));
        long currentTimeMillis = System.currentTimeMillis();

        String time = DateTimeUtil.formatLogTimestamp(currentTimeMillis);
        // Each dump begins with a timestamp line, then one line per process listing its sorted
        // samples, as Arrays.toString renders them through LogEntry.toString.
        appendLine(time, cf);

        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                SparseArray<LogEntry> group = entries.valueAt(i);
                if (group == null) {
                    continue;
                }
                List<LogEntry> l = sortEntries(group);
                if (l != null) {
                    appendLine(Arrays.toString(l.toArray()), cf);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Writes a final dump before the base class quits the worker looper.
        dumpLogs();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }
}
