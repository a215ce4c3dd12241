/*
 * Static pass-throughs to Logger with the same tag and message; errorWithThrowable logs at warn
 * level rather than error.
 */
package com.cyrero.movetime.wifiwatch.common;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class LogUtil {
    public static void info(String TAG, String info) {
        Logger.info(TAG, info);
    }

    public static void debug(String TAG, String info) {
        Logger.debug(TAG, info);
    }

    public static void error(String TAG, String info) {
        Logger.error(TAG, info);

    }

    public static void errorWithThrowable(String TAG, String info, Throwable e) {
        Logger.warn(TAG, info, e);

    }

}
