/*
 * Supplies the click handlers for the password-recovery choice screen: one opens the e-mail
 * recovery screen, one the phone recovery screen, and one goes back. Both recovery handlers start
 * their target by class through ActivityLauncher with no extras, so no typed data is carried
 * across.
 */
package com.cyrero.movetime.common.models.account.viewmodel;

import android.view.View;

import com.cyrero.movetime.common.binding.BaseObservableModel;
import com.cyrero.movetime.common.models.account.databinding.RetrievePasswordBinding;
import com.cyrero.movetime.common.models.account.act.RetrievePasswordActivity;
import com.cyrero.movetime.common.models.account.fragment.FindPasswordByEmailActivity;
import com.cyrero.movetime.common.models.account.fragment.FindPasswordByPhoneFragment;
import com.cyrero.movetime.common.navigation.ActivityLauncher;

public class RetrievePasswordListeners extends BaseObservableModel {
    private final RetrievePasswordActivity activity;
    private final RetrievePasswordBinding views;

    public RetrievePasswordListeners(RetrievePasswordActivity activity, RetrievePasswordBinding views) {
        this.activity = activity;
        this.views = views;
    }

    public View.OnClickListener getFindByEmailListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startActivity(FindPasswordByEmailActivity.class);
            }
        };
    }

    public View.OnClickListener getFindByPhoneListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the e-mail handler, this starts the target by class alone.
                ActivityLauncher.startActivity(FindPasswordByPhoneFragment.class);
            }
        };
    }

    public View.OnClickListener getBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is left to the activity's own onBackPressed.
                activity.onBackPressed();
            }
        };
    }
}
