package com.cyrero.movetime.wifiwatch.smartband2.sync;

import android.content.Context;
import android.content.Intent;

import com.cyrero.movetime.wifiwatch.smartband2.BleSyncCloudReceiver;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.smartings.data.model.AccountModel;

/**
 * Runs once a login with a complete profile has succeeded (LoginViewModel, which has already made
 * the user's own device the chosen one): the login-success event goes to BleSyncCloudReceiver
 * (whose AccountSyncTask takes the account into the local stores and pulls the device's cloud
 * data), then the main screen opens.
 */
public class LoginSuccessSyncTask extends BaseSyncTask {

    public LoginSuccessSyncTask(Context context) {
        super(context);
    }

    /**
     * The main screen reads the account from the sync store, which AccountSyncTask fills: it opens
     * once the store holds this account (while the login screen shows its wait dialog), or after
     * 10 s.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        String uid = AccountModel.getInstance().getUid();
        Intent event = new Intent(BleSyncCloudReceiver.actionCloudBleDataChange).setPackage(context.getPackageName());
        context.sendBroadcast(event.putExtra(BleSyncCloudReceiver.extraEventName, BleSyncCloudReceiver.eventLoginSuccess));
        SyncPreferences syncPreferences = SyncPreferences.getInstance(context);
        for (int i = 0; i < 100 && !uid.equals(syncPreferences.getUserId()); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }

    @Override
    protected void onSyncResult(String result) {
        WifiWatchApp.startMoveActivity(context);
    }
}
