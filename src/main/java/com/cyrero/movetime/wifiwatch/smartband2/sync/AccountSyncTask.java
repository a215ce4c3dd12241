/*
 * Stores the logged-in account from AccountModel in local preferences, refreshes the account
 * profile and the cached icon, then starts a device data sync. doInBackground runs syncAccount.
 * That writes the preferences, sends the personal-info broadcast, calls
 * CloudProfileRequest.saveAccountProfile without a handler, checks the profile icon and returns
 * null. When the task finishes, BaseSyncTask passes that null to onSyncResult on the main thread,
 * which loads the user id and starts CurrentDeviceSyncTask for the selected device.
 */
package com.cyrero.movetime.wifiwatch.smartband2.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.files.ImageUtil;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudProfileRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.FileModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.uiEntity.FileM;

import java.io.File;

public class AccountSyncTask extends BaseSyncTask{

    public AccountSyncTask(Context context) {
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return syncAccount(params);
    }

    /**
     * The account is now this process's cloud session, and the chosen device's cloud data is
     * pulled.
     */
    @Override
    protected void onSyncResult(String result) {
        CloudRequest.loadUserId(context, true);
        // No UI handler is given, so CurrentDeviceSyncTask sends no completion message 50 for this
        // run; the thread pool lets it run alongside other AsyncTasks instead of queuing on the
        // default serial executor.
        new CurrentDeviceSyncTask(context, DeviceModel.getInstance().getSelectedDevice(), null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected String syncAccount(Object... params) {
        saveAccountPrefs(context);
        CloudProfileRequest.saveAccountProfile(null, context);
        syncProfileImage();
        return null;
    }

    private void saveAccountPrefs(Context context) {
        Log.d("AccountSyncTask", "AccountModel.getInstance().getLoginAccountId() :" + AccountModel.getInstance().getUid());
        SyncPreferences syncPreferences = SyncPreferences.getInstance(context);
        syncPreferences.setLoggedIn(AccountModel.getInstance().isLoggedIn());
        syncPreferences.setAccessToken(AccountModel.getInstance().getAccount().getAccess_token());
        syncPreferences.setUserId(AccountModel.getInstance().getUid());
        syncPreferences.setLastSyncUserId(AccountModel.getInstance().getUid());//save login user id
        syncPreferences.setUserName(AccountModel.getInstance().getAccount().getUsername());

        // The sync timestamp is reset to 0 and the personal-info broadcast is sent only after
        // every account field above has been written.
        UserPreferences.getInstance(context).setSyncTimestamp(0L);
        SettingsSyncManager.syncPersonalInfo(context);
    }

    private void syncProfileImage() {
        String iconUrl = AccountModel.getInstance().getAccount().getProfile();
        if (!TextUtils.isEmpty(iconUrl) && iconUrl.startsWith("http://")) return;

        File imageFile = ImageUtil.getCacheFile(iconUrl);
        //download icon to local if icon is not exists
        if (imageFile != null && !imageFile.exists()) {
            FileM fileM = new FileM();
            fileM.setFid(iconUrl);
            fileM.setType("image");
            fileM.setFile(imageFile);
            // The result is only logged: on error id 0 the saved file path is printed, and errors
            // go to the default subscriber handling.
            FileModel.getInstance().downloadFile(fileM, new DefaultSubscriber<FileM>(){
                @Override
                public void onNext(FileM fileM) {
                    super.onNext(fileM);
                    if (fileM != null && fileM.getError_id() == 0) {
                        Log.d("AccountSyncTask", "icon path" + fileM.getFile().getAbsolutePath());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }
            });
        }
    }
}
