package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.uiEntity.Account;

/**
 * The signed-in account (MeActivity opens it only when logged in): shows the account's e-mail and
 * opens the screens that change the e-mail and the password.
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume, so a changed e-mail shows when the change screen closes.
        Account account = AccountModel.getInstance().getAccount();
        emailText.setText(account != null ? account.getEmail() : "");
    }
}
