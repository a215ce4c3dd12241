/*
 * Builds the password-retrieval screen. It inflates the binding layout, makes a
 * RetrievePasswordListeners over this activity and that binding, and sets it as the layout's
 * retrievePasswordModel.
 */
package com.cyrero.movetime.common.models.account.act;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.databinding.RetrievePasswordBinding;
import com.cyrero.movetime.common.models.account.viewmodel.RetrievePasswordListeners;
import com.cyrero.movetime.common.view.app.BaseActivity;

/**
 * Lets the user choose how to retrieve a forgotten password: by e-mail or by phone.
 */
public class RetrievePasswordActivity extends BaseActivity<RetrievePasswordListeners, RetrievePasswordBinding> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is stored before the listeners object is made because that object is built
        // from getBinding().
        setBinding(DataBindingUtil.setContentView(this, R.layout.activity_retrieve_password));
        setViewModel(new RetrievePasswordListeners(this, getBinding()));
        getBinding().setRetrievePasswordModel(getViewModel());
    }

    @Override
    public void onBackPressed() {
        // Back ends the screen through ActivityCompat, which runs an exit transition where the
        // platform supports one.
        ActivityCompat.finishAfterTransition(this);
    }
}
