/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls. Events are written to the log only.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
        Log.d("AppEventsLogger", "activateApp " + context);
    }

    public static void deactivateApp(Context context) {
        Log.d("AppEventsLogger", "deactivateApp " + context);
    }

    public void logSdkEvent(String eventName, Double valueToSum, Bundle parameters) {
        Log.d("AppEventsLogger", eventName + " " + parameters);
    }
}
