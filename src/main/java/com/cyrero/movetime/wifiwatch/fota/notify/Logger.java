/*
 * Static logging facade whose methods that take a tag have empty bodies, so every call returns
 * without output. The single-argument overloads forward with an empty tag.
 */
package com.cyrero.movetime.wifiwatch.fota.notify;

public class Logger {

    private static Logger instance = new Logger();
    private boolean enabled = true;

    // 信息日志
    public static void info(String tag, String message) {
    }

    public static void info(String message) {
        info("", message);
    }

    // 错误日志
    public static void error(String tag, String message, Throwable throwable) {
    }

    // 调试信息
    public static void debug(String tag, String message) {
    }

    public static void debug(String message) {
        debug("", message);
    }

    // 警告日志
    public static void warning(String tag, String message) {
    }

    public static void warning(String message) {
        warning("", message);
    }

    // 详细日志
    public static void verbose(String tag, String message) {
    }

}
