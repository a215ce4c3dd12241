package com.cyrero.movetime.wifiwatch.smartband2.sync;

import android.content.Context;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.smartband2.notifications.NotificationClient;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

/**
 * Passes a notification frame that reached BleSyncCloudReceiver on to the watch: a posted one
 * (with its id) or, built with the remove event name, a removed one.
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
        if (notificationInfo == null) {
            return null;
        }
        Logger.info("ReceiveNotificationTask", (removal ? "remove" : "post") + " notification " + notificationId);
        NotificationClient.sendPayload(removal ? BandCommand.SEND_REMOVED_NOTIFICATIONS
                : BandCommand.SEND_POSTED_NOTIFICATIONS, notificationInfo);
        return null;
    }

    @Override
    protected void onSyncResult(String result) {
    }
}
