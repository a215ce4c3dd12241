/*
 * Takes a new password on the last recovery step. It checks that the password is 8 to 16 letters
 * or digits and matches the confirmation, then sends it to the account service with the phone
 * number and account kept on the fragment. A zero error_id opens a dialog whose OK button leads to
 * the login screen; other results only show a toast.
 */
package com.cyrero.movetime.common.models.account.viewmodel;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.AndroidApplication;
import com.cyrero.movetime.R;
import com.cyrero.movetime.common.binding.BaseObservableModel;
import com.cyrero.movetime.common.navigation.ActivityLauncher;
import com.cyrero.movetime.common.models.account.act.LoginActivity;
import com.cyrero.movetime.common.models.account.databinding.ForgotNewPasswordBinding;
import com.cyrero.movetime.common.models.account.fragment.ForgotInputNewFragment;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.CurrentUidModel;
import com.cyrero.smartings.data.uiEntity.Account;

public class ResetPasswordPresenter extends BaseObservableModel{
    private final ForgotInputNewFragment fragment;
    private final ForgotNewPasswordBinding binding;
    String password = "";
    String confirmPassword = "";
    AccountModel userRepository = AccountModel.getInstance();
    CurrentUidModel settingsRepository = CurrentUidModel.getInstance();

    /**
     * Only stores the screen and its binding. No network call happens until submit passes
     * validation.
     */
    public ResetPasswordPresenter(ForgotInputNewFragment fragment, ForgotNewPasswordBinding binding){
        this.fragment = fragment;
        this.binding = binding;
    }

    public View.OnClickListener backClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onBackPressed();
            }
        };
    }

    public View.OnClickListener submitClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password = binding.newPasswordInput.getText().toString();
                confirmPassword = binding.newConfirmInput.getText().toString();
                // The full text must be 8 to 16 ASCII letters or digits. So "abc12345" passes,
                // while "abc 1234" (with a space) or a 7-character entry is rejected before the
                // confirmation is compared.
                if (!password.matches("[a-zA-Z0-9]{8,16}")) {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.register_account_hint, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Compared only after the format check, so the mismatch message appears only for
                // an otherwise valid password.
                if (!password.equals(confirmPassword)) {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.password_not_same, Toast.LENGTH_SHORT).show();
                    return;
                }

                resetPassword();

            }
        };
    }

    public void resetPassword(){
        Account account = new Account();
        // Phone and username are read from the fragment's own fields, not from this presenter, so
        // they must be set there before submit.
        account.setPhone(fragment.phoneNumber);
        account.setUsername(fragment.account);
        account.setPassword(password);
        // Uses getPhoneLanguage, whereas the code request on the phone screen used
        // getAbbPhoneLanguage.
        account.setLanguage(WatchSettings.getInstance(fragment.getApplicationContext()).getPhoneLanguage());
        userRepository.changePassword(account, new DefaultSubscriber<Account>(){
            @Override
            public void onNext(Account account) {
                // An error_id of 0 is success. Any other value is shown as the username and phone
                // not matching.
                if (account.getError_id() == 0) {
                    Toast.makeText(AndroidApplication.getAppInstance(), "get password successfully!", Toast.LENGTH_SHORT).show();
                    showPasswordDialog(fragment.getString(R.string.send_password), fragment.getString(R.string.send_password_notice));
                } else {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.username_phone_not_match, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                // A transport failure shows the sent-failed message rather than the mismatch one.
                Toast.makeText(AndroidApplication.getAppInstance(), R.string.sent_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showPasswordDialog(String title, String description) {
        final Dialog dialog = new Dialog(fragment);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sent_password);
        ((TextView) dialog.findViewById(R.id.delete_kid_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.delete_kid_desc)).setText(description);
        TextView okButton = (TextView) dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is closed before the login screen is started through the launcher.
                ActivityLauncher.startActivity(LoginActivity.class);
            }
        });
        dialog.show();
    }
}
