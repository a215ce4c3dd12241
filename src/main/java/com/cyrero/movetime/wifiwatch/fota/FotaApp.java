package com.cyrero.movetime.wifiwatch.fota;

import android.app.Application;

import com.cyrero.movetime.wifiwatch.smartband2.AppContext;

public class FotaApp extends Application {

    /**
     * Delegates to AppContext, so callers get that shared application rather than this object.
     */
    public static Application getApplication() {
        return AppContext.getApplication();
    }
}
