package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: every line goes to logcat, and lines at or above the file level are appended to
 * the log file in the log folder, which {@link #init(Context)} places under the app's files.
 */
public class Logger {

    public static final String ACTION_DUMP_LOGS = "com.cyrero.movetime.action.DUMP_LOGS";
    public static final String ACTION_CLEAR_LOGS = "com.cyrero.movetime.action.CLEAR_LOGS";
    public static final String ACTION_DUMP_THREAD_TIME = "com.cyrero.movetime.action.DUMP_THREAD_TIME";

    /** Log levels, as android.util.Log numbers them. */
    public static final int LEVEL_VERBOSE = Log.VERBOSE;
    public static final int LEVEL_DEBUG = Log.DEBUG;
    public static final int LEVEL_INFO = Log.INFO;

    private static final String LOG_FILE = "app.log";

    private static volatile File logDir = new File(System.getProperty("java.io.tmpdir"), "movetime-logs");
    private static volatile int logLevel = LEVEL_VERBOSE;
    private static volatile int fileLevel = LEVEL_INFO;

    public static void init(Context context) {
        logDir = new File(context.getFilesDir(), "logs");
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static String getLogFilePath(String name) {
        logDir.mkdirs();
        return new File(logDir, name).getPath();
    }

    public static void clearLogs(Context context) {
        File[] files = logDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public static void verbose(String tag, String msg) {
        println(Log.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg, null);
    }

    /** A line that is always written to the log file. */
    public static void log(String tag, String msg) {
        println(Log.ASSERT, tag, msg, null);
    }

    public static void write(String tag, String msg) {
        log(tag, msg);
    }

    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        println(Log.WARN, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        println(Log.ERROR, tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void logBytes(String tag, byte[] data) {
        log(tag, hex(data, 0, data == null ? 0 : data.length));
    }

    public static void dumpBytes(String tag, byte[] data) {
        debug(tag, hex(data, 0, data == null ? 0 : data.length));
    }

    /** Logs {@code length} bytes of {@code data} from {@code offset}; at info level when {@code info}. */
    public static void dumpRange(String tag, byte[] data, int length, int offset, boolean info) {
        int end = Math.min(data == null ? 0 : data.length, offset + length);
        String text = hex(data, offset, Math.max(end - offset, 0));
        if (info) {
            info(tag, text);
        } else {
            debug(tag, text);
        }
    }

    private static String hex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString().trim();
    }

    private static void println(int level, String tag, String msg, Throwable tr) {
        if (level < logLevel) {
            return;
        }
        String text = tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr);
        Log.println(Math.min(level, Log.ERROR), tag, text);
        if (level >= fileLevel) {
            appendLine(tag, text);
        }
    }

    private static synchronized void appendLine(String tag, String text) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter w = new FileWriter(getLogFilePath(LOG_FILE), true)) {
            w.write(time + ' ' + tag + ": " + text + '\n');
        } catch (IOException ignored) {
            // logging must never break the caller
        }
    }
}
