/*
 * Lets the user enter a new password after recovery. onCreate binds fragment_forgot_input_new and
 * attaches a ResetPasswordPresenter as the layout's view model. It then copies the phone number
 * and account passed in the starting Intent into public fields that other code can read.
 */
package com.cyrero.movetime.common.models.account.fragment;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.databinding.ForgotNewPasswordBinding;
import com.cyrero.movetime.common.models.account.viewmodel.ResetPasswordPresenter;
import com.cyrero.movetime.common.view.app.BaseActivity;

public class ForgotInputNewFragment extends BaseActivity<ResetPasswordPresenter, ForgotNewPasswordBinding> {

    public String phoneNumber = "";
    public String account = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBinding(DataBindingUtil.setContentView(this, R.layout.fragment_forgot_input_new));
        setViewModel(new ResetPasswordPresenter(this, getBinding()));
        getBinding().setViewModel(getViewModel());

        // The extras are read only after the presenter is built, so its constructor still sees the
        // empty-string defaults. getStringExtra yields null when a key is absent, and that null
        // replaces the default.
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("PhoneNumber");
        account = intent.getStringExtra("Accound");
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

}
