/*
 * Drives a two-step password recovery by phone. The send button checks the typed number and asks
 * the verification service to text a code. The next button checks the number, the account name and
 * a six-character code before uploading the code. A successful send stores the returned sid in the
 * shared verificationRequest and the number in sentPhone, so next can only pass after a send has
 * succeeded. A 30-second countdown keeps the send button disabled and then deletes the pending
 * verification. A confirmed code opens the new-password screen with the number and account as
 * extras.
 */
package com.cyrero.movetime.common.models.account.viewmodel;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import com.cyrero.movetime.AndroidApplication;
import com.cyrero.movetime.R;
import com.cyrero.movetime.common.binding.BaseObservableModel;
import com.cyrero.movetime.common.navigation.ActivityLauncher;
import com.cyrero.movetime.common.models.account.databinding.ForgotPhoneBinding;
import com.cyrero.movetime.common.models.account.fragment.FindPasswordByPhoneFragment;
import com.cyrero.movetime.common.models.account.fragment.ForgotInputNewFragment;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.CurrentUidModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.uiEntity.Vcs;

public class FindPasswordByPhonePresenter extends BaseObservableModel {

    private final FindPasswordByPhoneFragment fragment;
    private final ForgotPhoneBinding binding;
    /**
     * Holds the resend countdown, assigned after each successful send.
     */
    private CountDownTimer countDownTimer;
    String phoneNumber = "";
    String account = "";
    /**
     * Number the last code went to. It stays empty until a send succeeds, so next rejects every
     * number before then.
     */
    private String sentPhone = "";
    /**
     * Shared request object: the send fills its recipient, language and sid, verifyCode adds the
     * code, and cancelVerification deletes by it. All three calls therefore refer to the same
     * pending verification.
     */
    public Vcs verificationRequest = new Vcs();
    VcsModel vcsRepository = VcsModel.getInstance();
    AccountModel userRepository = AccountModel.getInstance();
    CurrentUidModel settingsRepository = CurrentUidModel.getInstance();

    public FindPasswordByPhonePresenter(FindPasswordByPhoneFragment fragment,
                                        ForgotPhoneBinding binding) {
        this.fragment = fragment;
        this.binding = binding;
        // Prefills the dialing code and moves the cursor to its end, so the user types the local
        // number after it.
        this.binding.phoneInput.setText(AndroidApplication.getAppInstance().getDialingCode());
        this.binding.phoneInput.setSelection(this.binding.phoneInput.getText().length());
    }

    protected void showToast(String message) {
        Toast.makeText(fragment, message, Toast.LENGTH_SHORT).show();
    }

    public View.OnClickListener backClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onBackPressed();
            }
        };
    }

    public View.OnClickListener sendCodeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = binding.phoneInput.getText().toString();
                // matches() needs the whole text to fit: an optional leading plus, then 1 to 19
                // digits. So "+4915112345678" passes, while "0151 123" or an empty string fails.
                if (!phone.matches("^\\+?[0-9]{1,19}")) {
                    if (phone.isEmpty()) {
                        showToast(fragment.getString(R.string.phone_number_empty));
                    } else {
                        showToast(fragment.getString(R.string.phone_invalid));
                    }
                    return;
                }
                // Disabled before the request so repeated taps cannot send again. It is re-enabled
                // on failure or when the countdown ends.
                binding.nextButton.setEnabled(false);
                verificationRequest.setTo(phone);
                verificationRequest.setLanguage(WatchSettings.getInstance(fragment.getApplicationContext()).getAbbPhoneLanguage());
                vcsRepository.sendVcode(verificationRequest, new DefaultSubscriber<Vcs>() {
                    @Override
                    public void onNext(Vcs vcsResponse) {
                        // Any sid other than the empty string counts as a sent code. That sid is
                        // what later ties the code upload and the deletion to this send.
                        if (!"".equals(vcsResponse.getSid())) {

                            verificationRequest.setSid(vcsResponse.getSid());
                            sentPhone = phone;
                            showToast(fragment.getString(R.string.send_success));

                            // Runs 30 000 ms with a tick every 1000 ms. The button stays disabled
                            // throughout, so a resend is possible only after onFinish.
                            countDownTimer = new CountDownTimer(30 * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Shows whole seconds left: 29500 ms remaining gives 29500 /
                                    // 1000 = 29 by integer division.
                                    binding.nextButton.setText(fragment.getString(R.string.send_verification_code)+"(" + millisUntilFinished / 1000+")");
                                }

                                @Override
                                public void onFinish() {
                                    binding.nextButton.setText(fragment.getString(R.string.send_valid_code));
                                    binding.nextButton.setEnabled(true);
                                    // Happens together with re-enabling the button, so the user
                                    // can request a fresh code once the old verification is being
                                    // dropped.
                                    cancelVerification();
                                }
                            }.start();
                        } else {
                            showToast(fragment.getString(R.string.sent_failed));
                            binding.nextButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network or server failure restores the button at once, with no
                        // countdown, so the user can retry.
                        showToast(fragment.getString(R.string.sent_failed));
                        binding.nextButton.setEnabled(true);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }
                });
            }
        };
    }

    // Deletes the pending verification once the resend countdown has run out.
    private void cancelVerification() {
        VcsModel.getInstance().deleteVcs(verificationRequest, new DefaultSubscriber<NetStatus>() {
            @Override
            public void onNext(NetStatus netStatus) {
                super.onNext(netStatus);
                // An error_id of 0 means the deletion succeeded, and any other value is reported
                // as failure. The toasts use the application context, so they do not depend on the
                // screen.
                if (netStatus.getError_id()==0) {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.Delete_Valid_finished, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.Delete_Valid_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Toast.makeText(AndroidApplication.getAppInstance(), R.string.Delete_Valid_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }
        });
    }

    private void verifyCode() {
        String vCode = binding.codeInput.getText().toString();
        // Only the length is checked, so any six characters are uploaded. Shorter or longer input
        // stops here with an invalid-code message.
        if (vCode.length() != 6){
            Toast.makeText(AndroidApplication.getAppInstance(), R.string.invalid_code, Toast.LENGTH_SHORT).show();
            return;
        }
        // The code is set on the request that already carries the sid from the send, so the upload
        // carries both.
        verificationRequest.setVcode(vCode);
        VcsModel.getInstance().uploadVcs(verificationRequest, new DefaultSubscriber<NetStatus>() {
            @Override
            public void onNext(NetStatus response) {
                super.onNext(response);
                if(response.getError_id()==0){
                    Toast.makeText(AndroidApplication.getAppInstance(), "Check Valid finished!", Toast.LENGTH_SHORT).show();
                    // On error_id 0 the next screen starts with the number and account under the
                    // keys "PhoneNumber" and "Accound". The receiving side must read them by those
                    // exact names.
                    Intent intent = new Intent(fragment, ForgotInputNewFragment.class);
                    intent.putExtra("PhoneNumber",phoneNumber);
                    intent.putExtra("Accound",account);
                    ActivityLauncher.startActivityWithIntent(ForgotInputNewFragment.class, intent);
                } else {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.invalid_code, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Toast.makeText(AndroidApplication.getAppInstance(), "Check Valid failed!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }
        });
    }

    public View.OnClickListener nextClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are assigned before validation, so they hold whatever was typed last
                // even when a check below rejects it.
                phoneNumber = binding.phoneInput.getText().toString();
                if (!phoneNumber.matches("^\\+?[0-9]{1,19}")) {
                    if (phoneNumber.isEmpty()) {
                        showToast(fragment.getString(R.string.phone_number_empty));
                    } else {
                        showToast(fragment.getString(R.string.phone_invalid));
                    }
                    return;
                }
                // Ties verification to the number the code was actually sent to. Editing the
                // number after sending, or never sending, fails here.
                if (!phoneNumber.equals(sentPhone)) {
                    showToast(fragment.getString(R.string.phone_invalid));
                    return;
                }

                account = binding.accountInput.getText().toString();
                // The account must be 8 to 16 characters from letters, digits, dot, underscore or
                // whitespace. For example, "john_doe" (8 characters) passes and "john" fails.
                if (!account.matches("[a-zA-Z0-9\\._\\s]{8,16}")) {
                   showToast(fragment.getString(R.string.account_length));
                    return;
                }
                // The code's length is checked and the code uploaded only after both the number
                // and the account pass.
                verifyCode();
            }
        };
    }
}
