package com.cyrero.movetime.wifiwatch.fota;

import android.app.Application;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;

public class FotaApp extends Application {

    /**
     * Delegates to WifiWatchApp, so callers get that shared application rather than this object.
     */
    public static Application getApplication() {
        return WifiWatchApp.getApplication();
    }
}
