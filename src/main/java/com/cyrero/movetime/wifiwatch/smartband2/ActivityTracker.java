/*
 * Tracks every activity of the app through the platform's lifecycle callbacks and keeps two shared
 * flags in WatchSettings up to date: whether an activity is in front, and a "resume" status that
 * is cleared only after 30 seconds in the background. Each change to the resume status is
 * announced with an app-wide broadcast. The single instance keeps the live activities in a static
 * stack and records the pid seen when the first one is created. A handler on the creating thread
 * runs the delayed clear, queued tasks and an update runnable fired by a "check_rom_ok" broadcast.
 * It can also finish every activity and end the process.
 */
package com.cyrero.movetime.wifiwatch.smartband2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyrero.movetime.AndroidApplication;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.cyrero.smartings.util.ConstantsCommon;

import java.util.List;
import java.util.Stack;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "a";
    private static ActivityTracker instance;
    /**
     * Holds every activity created and not yet destroyed, in creation order; an empty stack means
     * no activity is alive.
     */
    private static Stack<Activity> activityStack = new Stack<Activity>();
    /**
     * Assigned only in the constructor, so the static status methods below need getInstance() to
     * have run first.
     */
    private static WatchSettings preferences;
    /**
     * Last status given to updateAppRunInFrontStatus: 1 after a resume, -1 after a pause, 0 at
     * first creation or after finishing all activities.
     */
    private int runState = 0;
    private boolean resumeStatus = false;
    /**
     * Pid recorded when the first activity is created; stays 0 until then, which makes
     * isMainProcess fall back to the process list.
     */
    private int processId = 0;
    private Handler handler;
    private List<Runnable> pendingRunnables;
    private Activity currentActivity = null;
    private RomCheckReceiver romReceiver;
    private Context appContext = WifiWatchApp.getApplication().getApplicationContext();

    private ActivityTracker() {
        preferences = WatchSettings.getInstance(appContext);
        // A Handler built without a Looper binds to the calling thread's Looper, so the first
        // getInstance() call must come from a thread that has one, such as the main thread.
        handler = new TrackerHandler();
        romReceiver = new RomCheckReceiver();
        // Registered for the life of the singleton; only exitApp unregisters it.
        ReceiverUtil.registerAppReceiver(appContext, romReceiver, new IntentFilter("check_rom_ok"));
    }

    public synchronized static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    /**
     * check if the app's process is running in front.
     */
    public static boolean isAppRunInFront() {
        boolean appRun = preferences.isAppFrontRun();
        Logger.debug(TAG, "isAppRunInFront =" + appRun);
        return appRun;
    }

    public static boolean isAppInResumeStatus() {
        boolean appStatus = preferences.isAppRunStatus();
        Logger.debug(TAG, "isAppInResumeStatus =" + appStatus);
        return appStatus;
    }

    public static void setAppInResumeStatus(boolean flag) {
        Logger.debug(TAG, "setAppInResumeStatus = " + flag);

        preferences.setAppRunStatus(flag);
        sendBroadcastAppStatusChange();
    }

    /**
     * Any positive status means foreground and cancels a pending clear; zero or negative schedules
     * one. Example: pause at t=0 queues message 2 for t=30 s; a resume at t=10 s removes it, so
     * the resume status stays true and no broadcast is sent. With no resume, the handler sets it
     * to false at t=30 s.
     */
    private void updateAppRunInFrontStatus(int status) {
        boolean appInFront = status > 0 ? true : false;
        Logger.debug(TAG, "updateAppRunInFrontStatus =" + appInFront);
        preferences.setAppFrontRun(appInFront);
        if (status > 0) {
            // removeMessages drops every queued clear, including ones queued by repeated pauses.
            handler.removeMessages(2);
            resumeStatus = isAppInResumeStatus();
            if (!resumeStatus) {
                // Sets and broadcasts only on a false-to-true change, so ordinary activity
                // switches send nothing.
                setAppInResumeStatus(true);
            }
        } else {
            resumeStatus = isAppInResumeStatus();
            if (resumeStatus) {
                // clear the resume status if the app stays in the background for 30 seconds
                handler.sendEmptyMessageDelayed(2, 30 * 1000);
            }
        }
        runState = status;
    }

    class TrackerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 2 is the only one handled; it is the delayed clear queued in
            // updateAppRunInFrontStatus.
            if (msg.what == 2) {
                setAppInResumeStatus(false);
            }
        }
    }

    private static void sendBroadcastAppStatusChange() {
        Logger.debug(TAG, "sendBroadcastAppStatusChange");
        Intent intent = new Intent(ConstantsCommon.ACTION_APP_RUN_STATUS_CHANGE);
        WifiWatchApp.getApplication().sendBroadcast(intent);
    }

    private void pushActivity(Activity activity) {
        // An empty stack means this is the first activity of the process, so the pid is recorded
        // and services are prepared once before it is added.
        if (activityStack.size() == 0) {
            updateAppRunInFrontStatus(0);
            processId = android.os.Process.myPid();
            ServiceLauncher.prepareServices(appContext);
        }
        activityStack.add(activity);
    }

    public Activity getTopActivity() {
        // Returns the last started activity only while it is still in the stack; after its
        // destruction this returns null.
        if (activityStack.size() > 0 && activityStack.contains(currentActivity)) {
            return currentActivity;
        } else {
            return null;
        }
    }

    private void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }

        }
    }

    public void finishAllActivities() {
        // Size is read once; finish() does not remove from the stack here, since removal happens
        // later in onActivityDestroyed.
        for (int i = 0, len = activityStack.size(); i < len; i++) {
            Activity activity = activityStack.get(i);
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
        // Cleared at once, so callbacks for the finishing activities no longer find them.
        activityStack.clear();
        updateAppRunInFrontStatus(0);
        // Clears the resume status immediately instead of waiting the 30 seconds scheduled by the
        // line above.
        setAppInResumeStatus(false);
        AppCleanup.onAllActivitiesDestroyed(WifiWatchApp.getApplication().getApplicationContext());
    }

    public void exitApp(Context context) {
        try {
            // Nulling the field keeps a second call from unregistering the receiver twice.
            if (romReceiver != null && appContext != null) {
                appContext.unregisterReceiver(romReceiver);
                romReceiver = null;
            }
            finishAllActivities();
            ActivityManager activityMgr = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            activityMgr.killBackgroundProcesses(context.getPackageName());
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isMainProcess() {
        // In the recorded process, the answer is true only while an activity is alive and the last
        // callback was a resume.
        if (processId == android.os.Process.myPid()) {
            if (activityStack.size() > 0 && runState > 0)
                return true;
            else
                return false;
        } else {
            // Otherwise looks for a running process named after the package; a pid above zero
            // counts as found.
            if (getProcessPid(appContext, getAppPackageName(appContext)) > 0)
                return true;
            else
                return false;
        }

    }

    public int getActivityCount() {
        return activityStack != null ? activityStack.size() : 0;
    }

    public static int getProcessPid(Context context, String progname) {
        ActivityManager activityMgr = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityMgr
                .getRunningAppProcesses();
        // Returns the pid of the first process whose name equals progname, or 0 when none matches.
        for (ActivityManager.RunningAppProcessInfo info : procList) {
            if (progname.equals(info.processName))
                return info.pid;
        }
        return 0;
    }

    public String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.verbose(TAG, "onActivityCreated " + activity);
        pushActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.verbose(TAG, "onActivityStarted " + activity);
        currentActivity = activity;
        if (activity.getApplication() instanceof AndroidApplication) {
            ((AndroidApplication) activity.getApplication()).setCurrentActivity(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.info(TAG, "onActivityResumed " + activity);
        updateAppRunInFrontStatus(1);
        // Every resume posts each queued task again, 3 seconds later, without clearing the list.
        if (pendingRunnables != null && pendingRunnables.size() > 0) {
            if (handler != null) {
                for (Runnable action : pendingRunnables) {
                    handler.postDelayed(action, 3000);
                }
            }

        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.info(TAG, "onActivityPaused " + activity);
        updateAppRunInFrontStatus(-1);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.verbose(TAG, "onActivityStopped " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.verbose(TAG, "onActivitySaveInstanceState " + activity);

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.verbose(TAG, "onActivityDestroyed " + activity);
        finishActivity(activity);
    }

    public void postDelayedTask(Runnable action, int delayTime) {
        if (handler != null && action != null) {
            handler.postDelayed(action, delayTime);
        }
    }

    public void sendAppBroadcast(Intent intent) {
        if (appContext != null) {
            appContext.sendBroadcast(intent);
        }
    }

    class RomCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posts the update runnable from VersionUtil on the tracker's handler after 100 ms.
            if (intent.getAction().equals("check_rom_ok")) {
                postDelayedTask(VersionUtil.getUpdateRunnable(), 100);
            }
        }
    }
}
