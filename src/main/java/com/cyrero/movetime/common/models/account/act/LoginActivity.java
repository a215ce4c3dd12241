package com.cyrero.movetime.common.models.account.act;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.databinding.LoginContentBinding;
import com.cyrero.movetime.common.models.account.fragment.LoginFragment;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity2;

/**
 * The login screen, reached by the action "com.cyrero.movetime.common.models.account.LOGIN". It
 * hosts LoginFragment in the content frame.
 */
public class LoginActivity extends BaseActivity2 {
    private LoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginContentBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_login);
        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(binding.loginContentLayout.getId(), loginFragment, LoginFragment.TAG)
                    .commitNow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests the fragment started reach it through the support library; those
        // started for the activity itself (the social log-in pages) are handed on here.
        if ((requestCode >> 16) == 0 && loginFragment != null) {
            loginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
