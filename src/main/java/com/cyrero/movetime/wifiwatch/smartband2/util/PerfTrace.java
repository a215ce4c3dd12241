/*
 * Diagnostic helpers that toggle Android method tracing, read CPU tick counters from /proc, log
 * every thread's stack, and format memory and CPU figures into text that LogService appends to
 * thread_time.txt. sendStartTrace and sendStopTrace only broadcast. startTrace and stopTrace act
 * in the calling process and use the static tracing flag, so a repeated start or stop is ignored.
 * getAppProcessInfo uses the CPU readers to report each of the app's processes beside the system
 * total.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PerfTrace {
    static final String LOG_TAG = "c";
    /**
     * Static, so it reflects tracing state for the current process only.
     */
    public static boolean tracing;

    /**
     * Only broadcasts an Intent with action "start_trace"; it starts no tracing itself.
     */
    public static void sendStartTrace(Context context) {
        Intent intent = new Intent("start_trace");
        context.sendBroadcast(intent);
    }

    public static void sendStopTrace(Context context) {
        Intent intent = new Intent("stop_trace");
        context.sendBroadcast(intent);
    }

    public static void stopTrace() {
        Log.v(LOG_TAG, "stopTrace " + tracing);

        if (!tracing) {
            return;
        }

        Debug.stopMethodTracing();
        tracing = false;
    }

    public static void startTrace() {
        Log.v(LOG_TAG, "startTrace " + tracing);
        if (tracing) {
            return;
        }

        // Names the trace file after this class and the current pid, e.g. pid 4321 gives
        // com.cyrero.movetime.wifiwatch.smartband2.util.PerfTrace_4321.trace. The trace buffer is
        // 64 × 1024 × 1024 = 67108864 bytes.
        String fName = PerfTrace.class.getName() + "_" + Process.myPid() + ".trace";
        Debug.startMethodTracing(fName, 64 * 1024 * 1024);
        tracing = true;
    }

    public static void testCrash() {
        Log.v(LOG_TAG, "testCrash begin " + PerfTrace.class.getName());
        Log.v(LOG_TAG, "testCrash end");
    }

    /**
     * Sums the first seven counters of the aggregate cpu line, in clock ticks; returns 0 if the
     * file can't be read.
     */
    public static long getTotalCpuTime() // 获取系统总CPU使用时间
    {
        String[] cpuInfos = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/stat")), 1000);
            String load = reader.readLine();
            reader.close();
            // The line starts with "cpu" and two spaces, so splitting on one space leaves an empty
            // token at index 1. That puts user, nice, system, idle, iowait, irq and softirq at
            // indexes 2 to 8. Idle is included, so the sum is total elapsed ticks rather than busy
            // time.
            cpuInfos = load.split(" ");
        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
        return Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3])
                + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6])
                + Long.parseLong(cpuInfos[5]) + Long.parseLong(cpuInfos[7])
                + Long.parseLong(cpuInfos[8]);
    }

    /**
     * Returns the CPU ticks of process pid, where 0 means the calling process; returns 0 if its
     * stat file can't be read.
     */
    public static long getProcessCpuTime(int pid) // 获取应用占用的CPU时间
    {
        String[] cpuInfos = null;
        try {
            if (pid == 0) {
                pid = Process.myPid();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/proc/" + pid + "/stat")), 1000);
            String load = reader.readLine();
            reader.close();
            // Indexes 13 to 16 are the 14th to 17th stat fields: utime, stime, cutime and cstime.
            // That is the process's own user and system time plus those of its waited-for
            // children.
            cpuInfos = load.split(" ");
        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
        return Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14])
                + Long.parseLong(cpuInfos[15]) + Long.parseLong(cpuInfos[16]);
    }

    /**
     * Logs the active thread count, then one line per live thread with its name, id, state and
     * stack frames, all through Logger.log.
     */
    public static void logThreads() {
        int count = Thread.activeCount();
        Logger.log(LOG_TAG, "Thread.activeCount = " + count);
        Map<Thread, StackTraceElement[]> tMaps = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> m : tMaps.entrySet()) {
            Logger.log(LOG_TAG, "StackTraceElement: " + m.getKey().getName() + "/" + m.getKey().getId() + "("
                    + m.getKey().getState() + ") =  " + Arrays.toString(m.getValue()));
        }
    }

    /**
     * Reports every running process whose name contains this app's package name, including any
     * ":suffix" processes. Each gets one block of Debug.MemoryInfo fields in kilobytes, followed
     * by its CPU ticks and the system total. Returns an empty string if no process matches.
     */
    public static String getAppProcessInfo(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        Process.myPid();
        StringBuffer buf = new StringBuffer(2048);
        for (ActivityManager.RunningAppProcessInfo i : list) {
            if (i.processName.indexOf(ctx.getPackageName()) != -1) {
                Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[] {
                        i.pid
                });
                buf.append("\nProccess Name:").append(i.processName).append("\npid:")
                        .append(i.pid)
                        .append("\ndalvikPrivateDirty:").append(memInfo[0].dalvikPrivateDirty)
                        .append("\ndalvikPss:").append(memInfo[0].dalvikPss)
                        .append("\ndalvikSharedDirty:").append(memInfo[0].dalvikSharedDirty)
                        .append("\nnativePrivateDirty:").append(memInfo[0].nativePrivateDirty)
                        .append("\nnativePss:").append(memInfo[0].nativePss)
                        .append("\nnativeSharedDirty:").append(memInfo[0].nativeSharedDirty)
                        .append("\notherPrivateDirty:").append(memInfo[0].otherPrivateDirty)
                        .append("\notherPss:").append(memInfo[0].otherPss)
                        .append("\notherSharedDirty:").append(memInfo[0].otherSharedDirty)
                        .append("\nTotalPrivateDirty:").append(memInfo[0].getTotalPrivateDirty())
                        .append("\nTotalPss:").append(memInfo[0].getTotalPss())
                        .append("\nTotalSharedDirty:").append(memInfo[0].getTotalSharedDirty())

                        .append("\nAppCpuTime:").append(getProcessCpuTime(i.pid))
                        .append("\nTotalCpuTime:").append(getTotalCpuTime());

            }
        }
        return buf.toString();
    }

    public static String getMemoryInfo(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Space-separated values: available RAM, total RAM and the low-memory threshold in bytes,
        // then the low-memory flag, then this app's heap limit in megabytes; a newline follows.
        String str = "MemoryInfo:" + mi.availMem + " " + mi.totalMem + " " + mi.threshold + " " + mi.lowMemory + " "
                + am.getMemoryClass();
        return str + "\n";
    }
}
