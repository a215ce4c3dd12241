package com.cyrero.movetime.wifiwatch.smartband2.sync;

import android.content.Context;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;

/**
 * Runs once a login with a complete profile has succeeded (LoginViewModel): takes the account into
 * the local stores as AccountSyncTask does, makes it the cloud session of this process, then opens
 * the main screen, which fetches the user's cloud data.
 */
public class LoginSuccessSyncTask extends AccountSyncTask {

    public LoginSuccessSyncTask(Context context) {
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        String result = syncAccount(params);
        CloudRequest.loadUserId(context, true);
        return result;
    }

    @Override
    protected void onSyncResult(String result) {
        WifiWatchApp.startMoveActivity(context);
    }
}
