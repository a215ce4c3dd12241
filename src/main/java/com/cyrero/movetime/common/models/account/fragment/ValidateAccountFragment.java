/*
 * Activity hosting account validation during registration. It reads the interface type, password
 * and name from its Intent and binds fragment_link_account_input with a ValidateAccountPresenter
 * as view model. It then asks the presenter to prefill the phone input.
 */
package com.cyrero.movetime.common.models.account.fragment;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.databinding.RegisterFormBinding;
import com.cyrero.movetime.common.models.account.viewmodel.ValidateAccountPresenter;
import com.cyrero.movetime.common.view.app.BaseActivity;

public class ValidateAccountFragment extends BaseActivity<ValidateAccountPresenter, RegisterFormBinding> {

    public String password = "";
    public String username = "";
    public String interfaceType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before anything else because the presenter's constructor picks the email
        // or phone form from interfaceType. InterfaceType must therefore be present, since that
        // constructor calls equals on it.
        Intent intent = getIntent();
        interfaceType = intent.getStringExtra("InterfaceType");
        password = intent.getStringExtra("strPassword");
        username = intent.getStringExtra("strName");

        super.onCreate(savedInstanceState);
        setBinding(DataBindingUtil.setContentView(this, R.layout.fragment_link_account_input));
        setViewModel(new ValidateAccountPresenter(this, getBinding()));
        getBinding().setViewModel(getViewModel());
        // Runs after the binding has its view model, so the layout is fully wired before the phone
        // field is prefilled and focus moves.
        getViewModel().initPhoneInput();

    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

}
