/*
 * Runs the e-mail path of password recovery for FindPasswordByEmailActivity through the views of
 * its binding. The send-code listener checks the address, asks VcsModel to send a code and stores
 * the returned sid. The reset listener checks the typed code and password, asks VcsModel to check
 * the code, and then calls setPassword, which changes the password through AccountModel. The two
 * steps share verificationRequest, so reset is refused until one send has succeeded. Results from
 * the network show as toasts, and a successful change opens the login screen and closes this one.
 */
package com.cyrero.movetime.common.models.account.viewmodel;

import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.cyrero.movetime.AndroidApplication;
import com.cyrero.movetime.R;
import com.cyrero.movetime.common.binding.BaseObservableModel;
import com.cyrero.movetime.common.models.account.act.LoginActivity;
import com.cyrero.movetime.common.models.account.databinding.ForgotEmailBinding;
import com.cyrero.movetime.common.models.account.fragment.FindPasswordByEmailActivity;
import com.cyrero.movetime.common.navigation.ActivityLauncher;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Vcs;

/**
 * Drives the e-mail path of password recovery: a code is sent to the account's e-mail, then the
 * typed code is checked and the new password is set for the account of that e-mail.
 */
public class FindPasswordPresenter extends BaseObservableModel {
    private final FindPasswordByEmailActivity activity;
    private final ForgotEmailBinding binding;
    /**
     * Filled in over both steps: the address and language when a code is sent, the sid from the
     * reply, and then the typed code.
     */
    private final Vcs verificationRequest = new Vcs();
    /**
     * Starts false, so the first toggle makes both password fields visible.
     */
    private boolean passwordShown;

    public FindPasswordPresenter(FindPasswordByEmailActivity activity, ForgotEmailBinding binding) {
        this.activity = activity;
        this.binding = binding;
    }

    public View.OnClickListener getBackClickListener() {
        return v -> activity.onBackPressed();
    }

    public View.OnClickListener getSendCodeClickListener() {
        return v -> {
            // Spaces around the address are removed before it is checked and sent.
            String email = binding.emailInput.getText().toString().trim();
            if (email.isEmpty()) {
                Toast.makeText(activity, R.string.email_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!email.matches("^[a-zA-Z0-9]([\\w\\.+-]*[a-zA-Z0-9])?@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$")) {
                Toast.makeText(activity, R.string.email_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            // The button stays off until onNext or onError turns it back on, so no second request
            // starts while one is pending.
            binding.nextButton.setEnabled(false);
            verificationRequest.setTo(email);
            verificationRequest.setLanguage(WatchSettings.getInstance(activity.getApplicationContext()).getAbbPhoneLanguage());
            VcsModel.getInstance().sendVcode(verificationRequest, new DefaultSubscriber<Vcs>() {
                @Override
                public void onNext(Vcs vcs) {
                    binding.nextButton.setEnabled(true);
                    // A reply counts as success only with error_id 0 and a sid that is not the
                    // empty string. Only then is the sid kept for the reset step.
                    if (vcs.getError_id() == 0 && !"".equals(vcs.getSid())) {
                        verificationRequest.setSid(vcs.getSid());
                        Toast.makeText(AndroidApplication.getAppInstance(), R.string.send_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AndroidApplication.getAppInstance(), R.string.sent_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    // The button is turned back on when the request fails too, so the user can try
                    // again.
                    binding.nextButton.setEnabled(true);
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.sent_failed, Toast.LENGTH_SHORT).show();
                }
            });
        };
    }

    public View.OnClickListener getTogglePasswordListener() {
        return v -> {
            passwordShown = !passwordShown;
            // Both fields always get the same type, so they are shown or hidden together.
            int type = passwordShown ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            binding.newPasswordInput.setInputType(type);
            binding.newPasswordAgainInput.setInputType(type);
        };
    }

    /**
     * The code must be 6 characters and the new password 8 to 16 letters and digits, typed twice.
     */
    public View.OnClickListener getResetClickListener() {
        return v -> {
            // The code is not trimmed, so a space counts toward its six characters.
            String code = binding.autoCodeInput.getText().toString();
            String password = binding.newPasswordInput.getText().toString();
            String again = binding.newPasswordAgainInput.getText().toString();
            if (code.isEmpty()) {
                Toast.makeText(activity, R.string.valid_code_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // A null sid means no send in this presenter has succeeded yet, so even a well-formed
            // code is refused.
            if (code.length() != 6 || verificationRequest.getSid() == null) {
                Toast.makeText(activity, R.string.invalid_code, Toast.LENGTH_SHORT).show();
                return;
            }
            // The pattern must match the whole text. For example, abc12345 passes, while abc123
            // (too short) and abc_12345 (underscore) fail.
            if (!password.matches("[a-zA-Z0-9]{8,16}")) {
                binding.pwdErrorNotice.setVisibility(View.VISIBLE);
                binding.pwdErrorNotice.setText(R.string.register_account_hint);
                return;
            }
            if (!password.equals(again)) {
                binding.pwdErrorNotice.setVisibility(View.VISIBLE);
                binding.pwdErrorNotice.setText(R.string.password_not_same);
                return;
            }
            // The notice is hidden once both password checks pass, so an earlier error does not
            // stay on screen.
            binding.pwdErrorNotice.setVisibility(View.GONE);
            verificationRequest.setVcode(code);
            VcsModel.getInstance().uploadVcs(verificationRequest, new DefaultSubscriber<NetStatus>() {
                @Override
                public void onNext(NetStatus status) {
                    super.onNext(status);
                    if (status.getError_id() == 0) {
                        // The password is set for the address the code was sent to, even if the
                        // e-mail field has been changed since then.
                        setPassword(verificationRequest.getTo(), password);
                    } else {
                        Toast.makeText(AndroidApplication.getAppInstance(), R.string.invalid_code, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.sent_failed, Toast.LENGTH_SHORT).show();
                }
            });
        };
    }

    /**
     * Sends the e-mail as the user name with the new password. A reply with error_id 0 opens the
     * login screen and finishes this one. Any other error_id is shown as an unknown user name.
     */
    private void setPassword(String email, String password) {
        Account account = new Account();
        account.setUsername(email);
        account.setPassword(password);
        account.setLanguage(WatchSettings.getInstance(activity.getApplicationContext()).getPhoneLanguage());
        AccountModel.getInstance().changePassword(account, new DefaultSubscriber<Account>() {
            @Override
            public void onNext(Account result) {
                if (result.getError_id() == 0) {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.send_password_notice, Toast.LENGTH_SHORT).show();
                    ActivityLauncher.startActivity(LoginActivity.class);
                    activity.finish();
                } else {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.username_does_not_exist, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(AndroidApplication.getAppInstance(), R.string.sent_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
