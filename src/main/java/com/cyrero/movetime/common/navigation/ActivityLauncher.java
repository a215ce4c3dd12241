/*
 * Starts activities from the activity now in front, or from the application when none is in front.
 * startActivity builds an explicit intent, startActivityWithIntent fills in a missing component,
 * and both pass through launchIntent, which picks the context to start from.
 */
package com.cyrero.movetime.common.navigation;

import android.app.Activity;
import android.content.Intent;

import com.cyrero.movetime.AndroidApplication;

public class ActivityLauncher {

    public static void startActivity(Class<? extends Activity> cls) {
        Activity activity = AndroidApplication.getAppInstance().getCurrentActivity();
        startActivityWithIntent(cls,new Intent(activity != null ? activity : AndroidApplication.getAppInstance(),cls));
    }

    public static void startActivityWithIntent(Class<? extends Activity> cls,Intent intent) {
        if (cls != null) {
            // An intent that already has a component keeps it. A null class leaves the intent as
            // it is.
            if (intent.getComponent() == null) {
                Activity current = AndroidApplication.getAppInstance().getCurrentActivity();
                intent.setClass(current != null ? current : AndroidApplication.getAppInstance(),cls);
            }
        }
        launchIntent(intent);
    }

    public static void launchIntent(Intent intent) {
        Activity activity = AndroidApplication.getAppInstance().getCurrentActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Starting an activity from the application context, which is not an activity, needs
            // NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AndroidApplication.getAppInstance().startActivity(intent);
        }
    }

}
