/*
 * Shows a short-duration toast in the given context, taking its text either as a string or as a
 * string resource id.
 */
package com.cyrero.movetime.common.message;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user, shown as toasts.
 */
public class MessageUtil {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
