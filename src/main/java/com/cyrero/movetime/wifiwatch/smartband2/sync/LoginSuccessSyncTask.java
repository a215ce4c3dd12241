package com.cyrero.movetime.wifiwatch.smartband2.sync;

import android.content.Context;
import android.content.Intent;

import com.cyrero.movetime.wifiwatch.smartband2.BleSyncCloudReceiver;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.DeviceModel;

/**
 * Runs once a login with a complete profile has succeeded (LoginViewModel): the user's own device
 * (its id is her uid, as CurrentUidModel sets it when a stored session loads) becomes the chosen
 * one, the login-success event goes to BleSyncCloudReceiver (whose AccountSyncTask takes the
 * account into the local stores and pulls the device's cloud data), then the main screen opens.
 */
public class LoginSuccessSyncTask extends BaseSyncTask {

    public LoginSuccessSyncTask(Context context) {
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        DeviceModel.getInstance().getSelectedDevice().setDevice_id(AccountModel.getInstance().getUid());
        Intent event = new Intent(BleSyncCloudReceiver.actionCloudBleDataChange).setPackage(context.getPackageName());
        context.sendBroadcast(event.putExtra(BleSyncCloudReceiver.extraEventName, BleSyncCloudReceiver.eventLoginSuccess));
        return null;
    }

    @Override
    protected void onSyncResult(String result) {
        WifiWatchApp.startMoveActivity(context);
    }
}
