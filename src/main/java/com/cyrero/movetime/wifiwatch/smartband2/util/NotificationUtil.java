/*
 * Supplies a notification manager and builder tied to one channel id. On Android O and later
 * getNotificationManager creates that channel on first use, and createNotificationBuilder uses the
 * same id, so the manager must be fetched before notifications from that builder are posted.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationUtil {

    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(nm);
        return nm;
    }

    private static void createChannel(NotificationManager nm) {
        // Below Android O there are no channels and nothing happens; from O on the channel is
        // created only when the lookup returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = nm.getNotificationChannel("com.cyrero.movetime");
            if (nc == null) {
                NotificationChannel mChannel = new NotificationChannel(
                        "com.cyrero.movetime", "Channel1", NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(mChannel);
            }
        }
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context) {
        // The id must stay identical to the one createChannel registers.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(context, "com.cyrero.movetime") : new NotificationCompat.Builder(context);
    }
}
