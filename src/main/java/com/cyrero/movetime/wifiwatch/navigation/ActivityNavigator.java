package com.cyrero.movetime.wifiwatch.navigation;

import android.app.Activity;
import android.content.Intent;

import com.cyrero.movetime.wifiwatch.R;

/**
 * Starts a screen from an activity with one of the app's transitions. When a class is given and
 * the intent names no component yet, the intent is pointed at that class; with a null class the
 * intent is started as it is (e.g. an action).
 */
public class ActivityNavigator {

    public static void startWithZoomAnimation(Activity activity, Class<?> cls, Intent intent) {
        start(activity, cls, intent, R.anim.zoom_enter, R.anim.zoom_exit);
    }

    public static void startWithSlideLeftAnimation(Activity activity, Class<?> cls, Intent intent) {
        start(activity, cls, intent, R.anim.slide_left_in, R.anim.slide_left_out);
    }

    public static void startWithSlideAnimation(Activity activity, Class<?> cls, Intent intent) {
        start(activity, cls, intent, R.anim.slide_up_in, R.anim.slide_up_out);
    }

    private static void start(Activity activity, Class<?> cls, Intent intent, int enterAnim, int exitAnim) {
        if (cls != null && intent.getComponent() == null) {
            intent.setClass(activity, cls);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(enterAnim, exitAnim);
    }
}
