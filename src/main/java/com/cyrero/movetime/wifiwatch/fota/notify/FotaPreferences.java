/*
 * Wraps one private SharedPreferences file, named after this class, behind a lazily created static
 * singleton. The generic put methods each open an editor and apply a single write. The named
 * setters store settings under fixed keys such as auto_install and remindperiod, and
 * getPackageDesc reads its value back with an empty default.
 */
package com.cyrero.movetime.wifiwatch.fota.notify;

import android.content.Context;
import android.content.SharedPreferences;

public class FotaPreferences {

    public static final String TAG = "b";
    /**
     * Monitor for the double-checked creation in getInstance; because instance is volatile, other
     * threads see a fully built object.
     */
    private static Object lock = new Object();
    private static volatile FotaPreferences instance;
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private FotaPreferences(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(FotaPreferences.class.getName(), Context.MODE_PRIVATE);
    }

    public static FotaPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // The application context is kept instead of the caller's, so a short-lived
                    // component passed in is not held by the singleton; later calls ignore their
                    // context argument.
                    instance = new FotaPreferences(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * While the editor field is null, each call returns a fresh editor from prefs.edit().
     */
    private SharedPreferences.Editor getEditor() {
        if (editor != null) return editor;
        else return prefs.edit();
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after this call sees the new value.
     */
    public void putInt(String key, int value) {
        getEditor().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        getEditor().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void setAutoInstall(boolean autoInstall) {
        putBoolean("auto_install", autoInstall);
    }

    public void setRemindPeriod(int period) {
        putInt("remindperiod", period);
    }

    public void setClearStatus(boolean clearStatus) {
        putBoolean("clearstatus", clearStatus);
    }

    public void setPackageDesc(String desc) {
        putString("package_desc", desc);
    }

    public String getPackageDesc() {
        return getString("package_desc", "");
    }

    /**
     * Removes every key in this preferences file, including the settings and package description
     * stored by the named setters.
     */
    public void clear() {
        getEditor().clear().apply();
    }
}
