/*
 * Runs as an activity (it extends BaseActivity) for the phone branch of password recovery.
 * onCreate binds the find_password_by_phone layout, creates a FindPasswordByPhonePresenter over
 * this activity and the binding, and sets it as the layout's view model.
 */
package com.cyrero.movetime.common.models.account.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.databinding.ForgotPhoneBinding;
import com.cyrero.movetime.common.models.account.viewmodel.FindPasswordByPhonePresenter;
import com.cyrero.movetime.common.view.app.BaseActivity;

public class FindPasswordByPhoneFragment extends BaseActivity<FindPasswordByPhonePresenter, ForgotPhoneBinding> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBinding(DataBindingUtil.setContentView(this, R.layout.find_password_by_phone));
        setViewModel(new FindPasswordByPhonePresenter(this, getBinding()));
        getBinding().setViewModel(getViewModel());
    }

    @Override
    public void onBackPressed() {
        // Back finishes through finishAfterTransition, so a return transition plays where
        // supported instead of the default back handling.
        ActivityCompat.finishAfterTransition(this);
    }
}
