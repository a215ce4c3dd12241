/*
 * Reacts to connectivity broadcasts by finding a connected network and then retrying any watch or
 * phone report that UserInfoReporter still flags as pending. Each upload clears its own flag only
 * when it succeeds.
 */
package com.cyrero.movetime.wifiwatch.smartband2.userinformation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {
    private static String logTag = NetWorkChangeBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] networkInfos = manager.getAllNetworkInfo();

            // Stops at the first connected entry, so pending reports are sent at most once per
            // broadcast even when several networks are up.
            for (int i = 0; i < networkInfos.length; ++i) {
                NetworkInfo.State network = networkInfos[i].getState();
                if (NetworkInfo.State.CONNECTED == network) {
                    Logger.log(logTag, " Network is ok");
                    // The watch report goes before the phone report. Both reuse the same XML file,
                    // which uploadUserInformation deletes and rebuilds on each call.
                    if (UserInfoReporter.getInstance(context).isNeedUploadWatch()) {
                        Logger.log(logTag, "NeedUploadWatchInformation");
                        UserInfoReporter.getInstance(context).uploadUserInformation(false);
                    }
                    if (UserInfoReporter.getInstance(context).isNeedUploadPhone()) {
                        Logger.log(logTag, "NeedUploadPhoneInformation");
                        UserInfoReporter.getInstance(context).uploadUserInformation(true);
                    }
                    break;
                }
            }
        }
    }
}
