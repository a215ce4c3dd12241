/*
 * Shows the forgot-password screen for email. onCreate inflates its layout through data binding,
 * builds a FindPasswordPresenter around this activity and its binding, and then hands that
 * presenter to the layout as its view model.
 */
package com.cyrero.movetime.common.models.account.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.databinding.ForgotEmailBinding;
import com.cyrero.movetime.common.models.account.viewmodel.FindPasswordPresenter;
import com.cyrero.movetime.common.view.app.BaseActivity;

public class FindPasswordByEmailActivity extends BaseActivity<FindPasswordPresenter, ForgotEmailBinding> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBinding(DataBindingUtil.setContentView(this, R.layout.fragment_forgot_input_info));
        setViewModel(new FindPasswordPresenter(this, getBinding()));
        getBinding().setViewModel(getViewModel());
    }

    @Override
    public void onBackPressed() {
        // Finishing through finishAfterTransition lets a return transition play where the platform
        // supports one; elsewhere the activity simply finishes.
        ActivityCompat.finishAfterTransition(this);
    }

}
