package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers the receivers of the app's own broadcasts (system broadcasts still reach them). From
 * Android 13 such a receiver says it is not exported, which target 34 requires.
 */
public class ReceiverUtil {

    /**
     * Only apps signed like this one hold it. Before Android 13, the receivers that take only this
     * app's and the system's broadcasts ask their senders for it.
     */
    public static final String APP_BROADCAST_PERMISSION = "com.cyrero.movetime.permission.APP_BROADCAST";

    public static Intent registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }
}
