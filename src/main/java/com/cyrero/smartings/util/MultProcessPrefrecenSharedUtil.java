/*
 * Reads and writes String, int and boolean values in the preferences file named by
 * ConstantsCommon.PREFERENCE_PACKAGE_ACCOUNT. The file is opened with MODE_MULTI_PROCESS so that
 * writes from another process are reloaded when it is reopened. Each call fetches the preferences
 * anew inside one static lock, which serializes these calls only within the current process.
 */
package com.cyrero.smartings.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MultProcessPrefrecenSharedUtil {
    static Object lock = new Object();

    public static void write(Context context, String key, String value) {

        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences(ConstantsCommon.PREFERENCE_PACKAGE_ACCOUNT, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit writes synchronously on the calling thread, so the value is on disk before
            // the lock is released and before a reader in another process reopens the file.
            editor.commit();
        }
    }

    public static void write(Context context, String key, int value) {

        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences(ConstantsCommon.PREFERENCE_PACKAGE_ACCOUNT, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }


    public static void write(Context context, String key, boolean value) {

        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences(ConstantsCommon.PREFERENCE_PACKAGE_ACCOUNT, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public static String read(Context context, String key, String defaultValue) {
        synchronized (lock) {
            //创建一个SharePreferences对象
            SharedPreferences prefs = context.getSharedPreferences(ConstantsCommon.PREFERENCE_PACKAGE_ACCOUNT, Context.MODE_MULTI_PROCESS);

            //获取键值对中值为String类型的值
            return prefs.getString(key, defaultValue);
        }

    }


    public static boolean read(Context context, String key, boolean defaultValue) {
        synchronized (lock) {
            //创建一个SharePreferences对象
            SharedPreferences prefs = context.getSharedPreferences(ConstantsCommon.PREFERENCE_PACKAGE_ACCOUNT, Context.MODE_MULTI_PROCESS);

            // If a value of another type is stored under this key, getBoolean throws
            // ClassCastException rather than returning the default.
            return prefs.getBoolean(key, defaultValue);
        }

    }

    public static int read(Context context, String key, int defaultValue) {
        synchronized (lock) {
            //创建一个SharePreferences对象
            SharedPreferences prefs = context.getSharedPreferences(ConstantsCommon.PREFERENCE_PACKAGE_ACCOUNT, Context.MODE_MULTI_PROCESS);

            return prefs.getInt(key, defaultValue);
        }

    }


}
