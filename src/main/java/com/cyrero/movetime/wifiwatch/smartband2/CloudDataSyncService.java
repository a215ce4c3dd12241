/*
 * Runs cloud login, logout and database-deletion requests one at a time on the worker thread of an
 * IntentService. Callers use startLogin or startLogout, which queue an intent with the matching
 * action string. onHandleIntent dispatches on that string and ignores null or unknown intents. The
 * service's base context is wrapped by LocaleUtil before use.
 */
package com.cyrero.movetime.wifiwatch.smartband2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.WearableProvider;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.net.ApiClient;

public class CloudDataSyncService extends IntentService {

	public CloudDataSyncService() {
		super("CloudDataSyncService");
	}

	public static void startLogin(Context context) { 
		Logger.debug("CloudDataSyncService", "startActionLogin --->");
		Intent intent = new Intent(context, CloudDataSyncService.class);
		intent.setAction("com.cyrero.movetime.wifiwatch.action.LOGIN");
		context.startService(intent);
	}

	public static void startLogout(Context context) {
		Intent intent = new Intent(context, CloudDataSyncService.class);
		intent.setAction("com.cyrero.movetime.wifiwatch.action.LOGOUT");
		context.startService(intent);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Logger.debug("CloudDataSyncService", "startActionLogin action :" + action);
            if ("com.cyrero.movetime.wifiwatch.action.LOGIN".equals(action)) {
                handleActionLogin();
            } else if ("com.cyrero.movetime.wifiwatch.action.LOGOUT".equals(action)) {
                handleActionLogout();
            } else if ("com.cyrero.movetime.wifiwatch.action.DELETE_DATABASE".equals(action)) {
            	Logger.debug("CloudDataSyncService", "ACTION_DELETE_DATABASE ");
            	WearableProvider.deleteDatabase();
            }
        }
	}

	private void handleActionLogin() {
		Logger.debug("CloudDataSyncService",
				"startActionLogin action handleActionLogin"); 
        // Passes the application context rather than the service, because the application outlives
        // this service, which stops once its queue is empty.
        CloudRequest.loadUserId(WifiWatchApp.getApplication(), true);
	}

	private void handleActionLogout() {
        // Logout only clears the access token, both in the shared account model and in the API
        // client, so later requests carry no token; other account data and the stored database
        // stay as they are.
        AccountModel.getInstance().getAccount().setAccess_token("");
        ApiClient.setToken("");
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("CloudDataSyncService", "onDestroy");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any resources are loaded, makes everything this service resolves
        // through its context use the wrapped locale.
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }
}
