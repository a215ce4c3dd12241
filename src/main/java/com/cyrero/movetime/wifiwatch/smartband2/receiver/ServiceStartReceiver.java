/*
 * Turns three system broadcasts (boot completed, connectivity change and Bluetooth adapter state
 * change) into a call to ServiceLauncher.startServices, with a different integer code for each.
 * Any other action is logged and ignored.
 */
package com.cyrero.movetime.wifiwatch.smartband2.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyrero.movetime.wifiwatch.smartband2.ServiceLauncher;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class ServiceStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("ServiceStartReceiverTag", "ServiceStartReceiver onReceive " + action);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger.info("ServiceStartReceiverTag", "ACTION_BOOT_COMPLETED start service");
            // Each branch passes its own code: 0 for boot, 1 for connectivity, 3 for Bluetooth
            // state. No branch here passes 2.
            ServiceLauncher.startServices(context, 0);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Logger.info("ServiceStartReceiverTag", "CONNECTIVITY_ACTION start service");
            ServiceLauncher.startServices(context, 1);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            Logger.info("ServiceStartReceiverTag", "ACTION_STATE_CHANGED start service");
            ServiceLauncher.startServices(context, 3);
        }
    }

}
