package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.CommandManager;

/**
 * The debug screen's MediaTek link test: an echo is sent through CommandManager's MediaTek
 * command path, and its outcome is logged and shown.
 */
public class MtkTestUtil {
    private static final String TAG = "MtkTestUtil";

    public static void startTest(final Context context) {
        Logger.info(TAG, "startTest");
        CommandManager.getInstance().sendMtkCommand(BandCommand.MINI_SW_ECHO, null, new CommandManager.CommandCallback() {
            @Override
            public void onSuccess(long requestId) {
                report(context, "MTK echo ok");
            }

            @Override
            public void onFailure(long requestId, int errorCode) {
                report(context, "MTK echo failed: " + errorCode);
            }
        });
    }

    /** The callbacks may come on any thread, so the toast is posted to the main one. */
    private static void report(final Context context, final String text) {
        Logger.info(TAG, text);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
