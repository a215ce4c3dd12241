package com.facebook;

import android.content.Context;

/**
 * Stands in for the Facebook SDK's FacebookSdk (the SDK talks to a sign-in service that can't be
 * had here): it keeps the application context and name it is given.
 */
public final class FacebookSdk {
    private static volatile Context applicationContext;
    private static volatile String applicationName;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
