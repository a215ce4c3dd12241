/*
 * Builds the registration screen. It inflates the binding layout, makes a RegisterPresenter over
 * this activity and that binding, and sets the presenter as the layout's registerModel.
 */
package com.cyrero.movetime.common.models.account.act;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.databinding.RegisterBinding;
import com.cyrero.movetime.common.models.account.viewmodel.RegisterPresenter;
import com.cyrero.movetime.common.view.app.BaseActivity;

/**
 * The registration form: account name, password and its confirmation, then the validation screen.
 */
public class RegisterActivity extends BaseActivity<RegisterPresenter, RegisterBinding> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is stored first because the presenter on the next line is built from
        // getBinding().
        setBinding(DataBindingUtil.setContentView(this, R.layout.activity_register));
        setViewModel(new RegisterPresenter(this, getBinding()));
        getBinding().setRegisterModel(getViewModel());
    }

    @Override
    public void onBackPressed() {
        // Back ends the screen through ActivityCompat, so an exit transition runs where the
        // platform supports one, in place of the default back handling.
        ActivityCompat.finishAfterTransition(this);
    }
}
