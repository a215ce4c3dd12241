/*
 * Reads and tears down the cloud login state. getIconFileName chooses the avatar file from
 * AccountModel's login flag. revokeToken asks AccountModel to log out. Only a response with error
 * id 0 clears the token and local data through clearLoginData, notifies the handler, starts both
 * logout services and sends the BLE disconnect broadcast. Errors and nonzero ids only send the
 * failure message.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cyrero.movetime.AndroidApplication;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.CloudDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.ServiceDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.net.ApiClient;

import java.io.File;

public class CloudLoginState {


    public static String getIconFileName() {
        if (AccountModel.getInstance().isLoggedIn()) {
            return "icon.png";
        } else {
            return "visitor_icon.png";
        }
    }

    /**
     * Resolves the current icon name inside the app's private files directory, so the file
     * returned depends on the login state at call time.
     */
    public static File getIconFile(Context context) {
        return new File(context.getFilesDir(), getIconFileName());
    }


    public static void clearLoginData(Context context) {
        SyncPreferences syncPreferences = SyncPreferences.getInstance(context);
        // Only the logged-in icon is deleted; visitor_icon.png is kept.
        File iconFile = new File(context.getFilesDir(), "icon.png");
        if (iconFile.exists()) {
            iconFile.delete();
        }
        CloudRequest.setUserName("");
        ApiClient.setToken("");
        // Stores whatever AccountModel reports at this moment rather than a fixed false.
        syncPreferences.setLoggedIn(AccountModel.getInstance().isLoggedIn());
        // The in-memory CloudRequest timestamps for heart rate, dashboard and timeline are written
        // into SyncPreferences.
        syncPreferences.setHeartRateLastTime(CloudRequest.healthTimestamp);
        syncPreferences.setDashboardLastTime(CloudRequest.activityTimestamp);
        syncPreferences.setTimelineLastTime(CloudRequest.timelineTimestamp);
        UserPreferences userPreferences = UserPreferences.getInstance(context);
        userPreferences.clear();

        // Runs after the user preferences are cleared; the profile is then flagged as not synced.
        SettingsSyncManager.syncPersonalInfo(context);
        SyncPreferences.getInstance(context).setProfileSettingsSynced(false);
    }

    public static void revokeToken(final Handler handler, final Context context) {
        Log.d("CloudLoginStateActivity", "sendRemoveToken");
        AccountModel model = AccountModel.getInstance();
        // The callbacks report back through handler when one is given; a null handler just skips
        // the messages.
        model.logout(model.getAccount(), new DefaultSubscriber<NetStatus>() {
            @Override
            public void onError(Throwable e) {
                Log.i("CloudLoginStateActivity", "login out fail!");
                if (handler != null) {
                    // revoke token failed
                    handler.sendEmptyMessage(61568);
                }
            }

            @Override
            public void onNext(NetStatus netStatus) {
                Log.i("CloudLoginStateActivity", "login out onNext!");
                if (netStatus.getError_id() == 0) {
                    Log.i("CloudLoginStateActivity", "revoke token successed");
                    // The token is blanked on the account object before clearLoginData runs.
                    AccountModel.getInstance().getAccount().setAccess_token("");
                    clearLoginData(context);
                    if (handler != null) {
                        // revoke token succeeded
                        handler.sendEmptyMessage(65424);
                    }
                    ServiceDataSyncService.startLogout(AndroidApplication.getAppInstance());
                    CloudDataSyncService.startLogout(AndroidApplication.getAppInstance());
                    // The broadcast reads CloudRequest.getUserId(), so the id is cleared only
                    // after it is sent; swapping these two lines would send an empty userId.
                    sendDisconnectBroadcast(context);
                    CloudRequest.setUserId("");
                } else {
                    Log.d("CloudLoginStateActivity", "revoke token fail");
                    if (handler != null) {
                        handler.sendEmptyMessage(61568);
                    }
                }
            }
        });
    }


    /**
     * Broadcasts connect command 7 tagged with the current user id; context must be non-null.
     */
    public static void sendDisconnectBroadcast(Context context) {
        Logger.log("CloudLoginStateActivity", "goToDisconnectBle=====>");
        Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        intent.putExtra("extra.connect.command", 7);
        intent.putExtra("userId", CloudRequest.getUserId());
        context.sendBroadcast(intent);
    }

}
