package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's log: every line goes to logcat, and lines at or above the file level are appended to
 * the log file in the log folder, which {@link #init(Context)} places under the app's files. The
 * debug screen's settings (log file on or off, log level) are stored and applied again at init.
 */
public class Logger {

    public static final String ACTION_DUMP_LOGS = "com.cyrero.movetime.action.DUMP_LOGS";
    public static final String ACTION_CLEAR_LOGS = "com.cyrero.movetime.action.CLEAR_LOGS";
    public static final String ACTION_DUMP_THREAD_TIME = "com.cyrero.movetime.action.DUMP_THREAD_TIME";
    public static final String ACTION_DUMP_THREADS = "com.cyrero.movetime.action.DUMP_THREADS";
    public static final String ACTION_LOG_COMMAND = "com.cyrero.movetime.action.LOG_COMMAND";
    public static final String ACTION_REFRESH = "com.cyrero.movetime.action.LOG_REFRESH";

    /** Log levels, as android.util.Log numbers them. */
    public static final int LEVEL_VERBOSE = Log.VERBOSE;
    public static final int LEVEL_INFO = Log.INFO;

    private static final String LOG_FILE = "app.log";
    private static final String DEFAULT_TAG = "MoveTime";

    private static volatile File logDir = new File(System.getProperty("java.io.tmpdir"), "movetime-logs");
    private static volatile int logLevel = LEVEL_VERBOSE;
    private static volatile int fileLevel = LEVEL_INFO;
    private static volatile boolean fileEnabled = true;
    /** The current sensor data file, a name in the log folder. */
    private static volatile String sensorFileName;

    private static final String SETTINGS = "logger_settings";
    private static final String KEY_LOG_ENABLED = "log_enabled";
    private static final String KEY_LOG_LEVEL = "log_level";

    private static Logger instance;
    private final Context context;

    private Logger(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The log settings of the app of {@code context}, as the debug screen shows and changes them. */
    public static synchronized Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger(context);
        }
        return instance;
    }

    public static void init(Context context) {
        logDir = new File(context.getFilesDir(), "logs");
        SharedPreferences settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        fileEnabled = settings.getBoolean(KEY_LOG_ENABLED, true);
        logLevel = settings.getInt(KEY_LOG_LEVEL, LEVEL_VERBOSE);
    }

    /** Whether lines go to the log file. */
    public boolean isLogEnabled() {
        return fileEnabled;
    }

    /** Turns the log file on or off and sets the level below which lines are dropped; both are stored. */
    public void setLogConfig(boolean enabled, int level) {
        fileEnabled = enabled;
        logLevel = level;
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_LOG_ENABLED, enabled).putInt(KEY_LOG_LEVEL, level).apply();
    }

    public static String getDefaultTag() {
        return DEFAULT_TAG;
    }

    public static String getTag() {
        return DEFAULT_TAG;
    }

    /** Re-reads the log folder of the given context, as after a change of the files folder. */
    public static void refresh(Context context) {
        init(context);
    }

    /** A log command from the debug screen: the log level becomes verbose in this process too. */
    public static void handleLogCommand(Context context) {
        refresh(context);
        setLogLevel(LEVEL_VERBOSE);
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

    public static String getFilePath(String name) {
        return getLogFilePath(name);
    }

    public static String getDebugDir() {
        File dir = new File(logDir, "debug");
        dir.mkdirs();
        return dir.getPath();
    }

    /** A new file in {@code dir} for the watch's debug data; its path. */
    public static String createDebugFile(String dir) {
        return new File(dir, "debug_" + stamp() + ".bin").getPath();
    }

    /** Starts a new file in the log folder for the watch's sensor data. */
    public static void createSensorFile() {
        String name = "sensor_" + stamp() + ".txt";
        sensorFileName = name;
        try {
            new File(getLogFilePath(name)).createNewFile();
        } catch (IOException e) {
            warn(DEFAULT_TAG, "createSensorFile " + name, e);
        }
    }

    /**
     * The name of the sensor data file in the log folder: the one last created, else (after a
     * restart) the newest one there; null when there is none.
     */
    public static String getSensorFileName() {
        if (sensorFileName == null) {
            String[] names = logDir.list();
            if (names != null) {
                for (String name : names) {
                    if (name.startsWith("sensor_") && (sensorFileName == null || name.compareTo(sensorFileName) > 0)) {
                        sensorFileName = name;
                    }
                }
            }
        }
        return sensorFileName;
    }

    public static String getMemoryDumpDir() {
        return dumpDir("memory").getPath();
    }

    public static String getBandFsDir() {
        return dumpDir("bandfs").getPath();
    }

    /** Deletes the memory dumps and band file-system dumps read from the watch. */
    public static void clearDumpFiles() {
        for (String kind : new String[]{"memory", "bandfs"}) {
            File[] files = dumpDir(kind).listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    private static File dumpDir(String kind) {
        File dir = new File(logDir, kind);
        dir.mkdirs();
        return dir;
    }

    public static String createMemoryDumpFile(Context context, String version, boolean create) throws IOException {
        return createDumpFile("memory", version, create);
    }

    public static String createBandFsFile(Context context, String version, boolean create) throws IOException {
        return createDumpFile("bandfs", version, create);
    }

    /** The file is made when {@code create} is set; failing to make it throws. */
    private static String createDumpFile(String kind, String version, boolean create) throws IOException {
        File f = new File(dumpDir(kind), kind + "_" + version + "_" + stamp() + ".bin");
        if (create) {
            f.createNewFile();
        }
        return f.getPath();
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** Appends {@code data} to the file at {@code path}. */
    public static synchronized void writeToFile(String path, byte[] data) {
        if (path == null || data == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(data);
        } catch (IOException e) {
            warn(DEFAULT_TAG, "writeToFile " + path, e);
        }
    }

    /** The file in the log folder where marks such as the debug screen's test-data runs are appended. */
    public static String getMarkerFilePath() {
        return getLogFilePath("marker.txt");
    }

    /** Appends {@code text} and a line break to the file at {@code path}. */
    public static synchronized void appendToFile(String path, String text) {
        try (FileWriter w = new FileWriter(path, true)) {
            w.write(text + '\n');
        } catch (IOException e) {
            warn(DEFAULT_TAG, "appendToFile " + path, e);
        }
    }

    /**
     * Writes the phone and app facts, then this process's logcat buffer, to history.txt in the
     * log folder (replacing it), so that a zipped log folder carries them.
     */
    public static void saveHistoryLog(Context context) {
        try (FileWriter w = new FileWriter(getLogFilePath("history.txt"), false)) {
            for (Map.Entry<String, String> e : collectDeviceInfo(context).entrySet()) {
                w.write(e.getKey() + '=' + e.getValue() + '\n');
            }
            Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    w.write(line + '\n');
                }
            }
            p.destroy();
        } catch (IOException e) {
            warn(DEFAULT_TAG, "saveHistoryLog", e);
        }
    }

    /** The phone and app facts written at the head of a crash log. */
    public static Map<String, String> collectDeviceInfo(Context context) {
        Map<String, String> info = new LinkedHashMap<>();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("versionName", String.valueOf(pi.versionName));
            info.put("versionCode", String.valueOf(pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            warn(DEFAULT_TAG, "collectDeviceInfo", e);
        }
        info.put("MODEL", Build.MODEL);
        info.put("MANUFACTURER", Build.MANUFACTURER);
        info.put("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        info.put("FINGERPRINT", Build.FINGERPRINT);
        return info;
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

    public static void record(String tag, String msg) {
        log(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        println(Log.DEBUG, tag, msg, tr);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }

    public static void errorWithCause(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        debug(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        warn(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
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

    public static void verbose(String tag, byte[] data) {
        verbose(tag, hex(data, 0, length(data)));
    }

    public static void debug(String tag, byte[] data) {
        debug(tag, hex(data, 0, length(data)));
    }

    public static void verboseBytes(String tag, byte[] data) {
        verbose(tag, data);
    }

    public static void logBytesDebug(String tag, byte[] data) {
        debug(tag, data);
    }

    public static void logBytesInfo(String tag, byte[] data) {
        info(tag, hex(data, 0, length(data)));
    }

    public static void infoBytes(String tag, byte[] data) {
        logBytesInfo(tag, data);
    }

    /** The first {@code length} bytes of {@code data}, at debug level. */
    public static void debugBytes(String tag, byte[] data, int length) {
        debug(tag, hex(data, 0, Math.min(length, length(data))));
    }

    public static void hexDump(String tag, byte[] data, int length) {
        debugBytes(tag, data, length);
    }

    public static void printBytes(String tag, byte[] data, int length) {
        debugBytes(tag, data, length);
    }

    public static void dump(String tag, byte[] data) {
        dumpBytes(tag, data);
    }

    private static int length(byte[] data) {
        return data == null ? 0 : data.length;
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
        if (fileEnabled && level >= fileLevel) {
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
