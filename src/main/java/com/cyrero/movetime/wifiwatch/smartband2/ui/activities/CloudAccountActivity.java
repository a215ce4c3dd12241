package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.AndroidApplication;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.CloudDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.ServiceDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudLoginState;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.uiEntity.Account;

/**
 * The signed-in account (MeActivity opens it only when logged in): shows the account's e-mail and
 * opens the screens that change the e-mail and the password and the one that deletes the account.
 * Once the account is deleted the phone signs out and the login screen opens.
 */
public class CloudAccountActivity extends BaseActivity {
    private TextView emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_account);
        emailText = (TextView) findViewById(R.id.account_email_text);
        ((ImageView) findViewById(R.id.account_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.change_email_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CloudAccountActivity.this, CloudChangeEmailActivity.class));
            }
        });
        findViewById(R.id.change_password_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CloudAccountActivity.this, CloudChangePasswordActivity.class));
            }
        });
        findViewById(R.id.delete_account_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deletion module takes the cloud root without "/v1.0/" and client 3, as the
                // login screen's reactivation dialog does; a platform account has no password.
                Account account = AccountModel.getInstance().getAccount();
                String root = ApiClient.baseUrl.substring(0, ApiClient.baseUrl.indexOf("/v1.0/"));
                DeleteAccountActivity.start(CloudAccountActivity.this, root, account.getUsername(),
                        account.getAccess_token(), account.getUid(), 3, account.getPlatform(),
                        !TextUtils.isEmpty(account.getPlatform()), 0x70, Activity.RESULT_OK, ApiClient.language);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume, so a changed e-mail shows when the change screen closes.
        Account account = AccountModel.getInstance().getAccount();
        emailText.setText(account != null ? account.getEmail() : "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x70 && resultCode == Activity.RESULT_OK) {
            // Signs out as a logout's success does on the phone; a deleted account has no session
            // left on the server to end.
            AccountModel model = AccountModel.getInstance();
            model.setLoggedIn(false);
            model.getAccount().setAccess_token("");
            model.cacheAccount(model.getAccount(), new DefaultSubscriber<NetStatus>());
            CloudLoginState.clearLoginData(this);
            ServiceDataSyncService.startLogout(AndroidApplication.getAppInstance());
            CloudDataSyncService.startLogout(AndroidApplication.getAppInstance());
            CloudLoginState.sendDisconnectBroadcast(this);
            CloudRequest.setUserId("");
            MeActivity.launchLogin(this);
        }
    }
}
