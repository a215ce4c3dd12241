package com.cyrero.movetime.wifiwatch.smartband2.sync;

import android.content.Context;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

/**
 * The cloud side of a notification that NotificationsTask has passed on to the watch, as
 * BleSyncCloudReceiver gets it: a posted one (with its id) or, built with the remove event name, a
 * removed one. The frame itself goes to the watch from NotificationsTask alone, so that the watch
 * gets it once; the app's cloud takes no notifications in this code, so the event is only logged.
 */
public class ReceiveNotificationTask extends BaseSyncTask {
    private final byte[] notificationInfo;
    private final int notificationId;
    private final boolean removal;

    public ReceiveNotificationTask(Context context, byte[] notificationInfo, int notificationId) {
        super(context);
        this.notificationInfo = notificationInfo;
        this.notificationId = notificationId;
        this.removal = false;
    }

    public ReceiveNotificationTask(Context context, byte[] notificationInfo, String eventName) {
        super(context);
        this.notificationInfo = notificationInfo;
        this.notificationId = -1;
        this.removal = true;
        Logger.info("ReceiveNotificationTask", "event " + eventName);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        if (notificationInfo != null) {
            Logger.info("ReceiveNotificationTask", (removal ? "removed" : "posted") + " notification " + notificationId
                    + ", " + notificationInfo.length + " bytes");
        }
        return null;
    }

    @Override
    protected void onSyncResult(String result) {
    }
}
