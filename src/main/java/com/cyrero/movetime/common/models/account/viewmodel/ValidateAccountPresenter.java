/*
 * Drives account registration by verification code for ValidateAccountFragment, showing the email
 * or the phone form according to the fragment's interfaceType. Each send listener validates its
 * input and asks VcsModel for a code; the email path first checks with AccountModel that the
 * address is unregistered. After a send, the returned sid goes into the shared vcsRequest and a
 * countdown keeps the button disabled. The verify listener checks the typed code, stores it in
 * vcsRequest and registers an Account built from the fragment's credentials and that request. On
 * success it fills newAccount, marks the user logged in, starts device-specific loading on an io
 * thread and opens the personal info screen.
 */
package com.cyrero.movetime.common.models.account.viewmodel;

import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cyrero.movetime.AndroidApplication;
import com.cyrero.movetime.R;
import com.cyrero.movetime.common.binding.BaseObservableModel;
import com.cyrero.movetime.common.models.account.databinding.RegisterFormBinding;
import com.cyrero.movetime.common.models.account.fragment.ValidateAccountFragment;
import com.cyrero.movetime.common.models.account.personal.WifiWatchPersonalInfoActivity;
import com.cyrero.movetime.common.navigation.ActivityLauncher;
import com.cyrero.movetime.wifiwatch.smartband2.CloudDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.ServiceDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.DeviceType;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.CurrentUidModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.CurrentUid;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.data.uiEntity.Vcs;
import com.cyrero.smartings.util.TextUtil;

import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ValidateAccountPresenter extends BaseObservableModel {


    private final ValidateAccountFragment fragment;
    private final RegisterFormBinding binding;
    /**
     * Set while an email request or its countdown is active, and the email listener ignores clicks
     * while it is true. Each email failure path and each finished countdown clears it. The phone
     * path never sets it but clears it as well.
     */
    private boolean sending;
    /**
     * Filled from a successful register response; its access token decides whether login
     * completes, and it is the account passed to fetchAccountDetails.
     */
    public Account newAccount = new Account("tmpUid");

    /**
     * The running resend countdown, or null after it finishes; each successful send replaces it.
     */
    private CountDownTimer countDownTimer = null;
    VcsModel vcsService = VcsModel.getInstance();
    AccountModel accountService = AccountModel.getInstance();
    /**
     * Set to the current AccountModel account by initPhoneInput.
     */
    public final android.databinding.ObservableField<Account> accountLiveData = new android.databinding.ObservableField<>();
    /**
     * One request object shared across steps. A send sets to, language and sid, and verifyCode
     * adds vcode. submitAccount reads back vcode, sid and, on the phone form, to. Because both
     * send paths reuse it, the most recent send decides the sid and recipient.
     */
    Vcs vcsRequest = new Vcs();

    /**
     * Chooses the visible input container from the fragment's interfaceType, so that field must
     * already be set; any value other than "Email" shows the phone form. The phone field is
     * prefilled with the app's dialing code and the cursor is placed after it. For example, a code
     * "+44" leaves the cursor at index 3.
     */
    public ValidateAccountPresenter(ValidateAccountFragment fragment, RegisterFormBinding binding) {
        this.fragment = fragment;
        this.binding = binding;
        if (fragment.interfaceType.equals("Email")) {
            binding.inputEmailContainer.setVisibility(View.VISIBLE);
            binding.inputPhoneContainer.setVisibility(View.GONE);
        } else {
            binding.inputEmailContainer.setVisibility(View.GONE);
            binding.inputPhoneContainer.setVisibility(View.VISIBLE);
        }
        binding.linkAccountPhoneEt.setText(AndroidApplication.getAppInstance().getDialingCode());
        binding.linkAccountPhoneEt.setSelection(binding.linkAccountPhoneEt.getText().length());

    }

    /**
     * If the stored account has no phone, both the account and the phone field get the dialing
     * code. Whichever form is visible, the final requestFocus leaves focus on the email field.
     */
    public void initPhoneInput() {
        accountLiveData.set(AccountModel.getInstance().getAccount());
        if (TextUtil.isEmpty(AccountModel.getInstance().getAccount().getPhone())) {
            AccountModel.getInstance().getAccount().setPhone(AndroidApplication.getAppInstance().getDialingCode());
            binding.linkAccountPhoneEt.setText(AndroidApplication.getAppInstance().getDialingCode());
            binding.linkAccountPhoneEt.requestFocus();
            binding.linkAccountPhoneEt.setSelection(binding.linkAccountPhoneEt.getText().length());
        }
        binding.linkAccountEmailEt.requestFocus();
    }

    protected void showToast(String msg) {
        Toast.makeText(fragment, msg, Toast.LENGTH_SHORT).show();
    }

    public View.OnClickListener getSendPhoneCodeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = binding.linkAccountPhoneEt.getText().toString();
                // matches needs the whole string, so only an optional leading plus followed by 1
                // to 19 digits passes. For example, "+12345" passes, while "123 45" fails on the
                // space. An empty string also fails but gets its own message.
                if (!phone.matches("^\\+?[0-9]{1,19}")) {
                    if (phone.isEmpty()) {
                        showToast(fragment.getString(R.string.phone_number_empty));
                    } else {
                        showToast(fragment.getString(R.string.phone_invalid));
                    }
                    return;
                }
                // The button is disabled and greyed before the request so repeated taps cannot
                // send again. Only onError or the end of the countdown enables it again.
                binding.sendPhoneCodeText.setEnabled(false);
                binding.sendPhoneCodeText.setBackgroundResource(R.color.btn_background_grey);
                final String phoneNumber = binding.linkAccountPhoneEt.getText().toString();
                vcsRequest.setTo(phoneNumber);
                vcsRequest.setLanguage(WatchSettings.getInstance(fragment.getApplicationContext()).getAbbPhoneLanguage());
                vcsService.sendVcode(vcsRequest, new DefaultSubscriber<Vcs>() {
                    @Override
                    public void onNext(Vcs vcs) {
                        // The sid is stored unless it is the empty string, so a null sid is stored
                        // too. The countdown starts either way.
                        if (!"".equals(vcs.getSid())) {
                            vcsRequest.setSid(vcs.getSid());
                            showToast(fragment.getString(R.string.send_success));
                        }

                        // 30-second countdown ticking each second. Integer division shows whole
                        // seconds left, e.g. 29500 ms remaining displays (29).
                        countDownTimer = new CountDownTimer(30 * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                binding.sendPhoneCodeText.setText(fragment.getString(R.string.send_verification_code) + "(" + millisUntilFinished / 1000 + ")");

                            }

                            @Override
                            public void onFinish() {
                                binding.sendPhoneCodeText.setText(fragment.getString(R.string.send_valid_code));
                                binding.sendPhoneCodeText.setEnabled(true);
                                binding.sendPhoneCodeText.setBackgroundResource(R.color.btn_background_blue);
                                sending = false;
                                countDownTimer = null;
                            }
                        }.start();

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure of the send is reported as the phone number already
                        // existing, whatever the cause.
                        showToast(fragment.getString(R.string.phone_number_already_exist));
                        binding.sendPhoneCodeText.setEnabled(true);
                        binding.sendPhoneCodeText.setBackgroundResource(R.color.btn_background_blue);
                        sending = false;
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }
                });


            }
        };
    }

    public View.OnClickListener getBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onBackPressed();
            }
        };
    }

    public View.OnClickListener getSendEmailCodeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sending) return;
                // Double-checked guard so only one email request runs at a time
                synchronized (ValidateAccountPresenter.class) {
                    if (sending) return;
                    // Set before validation, so every early exit below must clear it again, as the
                    // invalid-email branch does.
                    sending = true;
                    final String email = binding.linkAccountEmailEt.getText().toString();
                    if (!email.matches("^[a-zA-Z0-9]([\\w\\.+-]*[a-zA-Z0-9])?@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$")) {
                        if (email.isEmpty()) {
                            showToast(fragment.getString(R.string.email_empty));
                        } else {
                            showToast(fragment.getString(R.string.email_invalid));
                        }
                        sending = false;
                        return;
                    }

                    binding.sendEmailCodeText.setEnabled(false);
                    binding.sendEmailCodeText.setBackgroundResource(R.color.btn_background_grey);

                    // A code is sent only for an address the check reports as unregistered. A
                    // registered address or a failed check re-enables the button and clears
                    // sending.
                    accountService.checkAccountRegistered(email, new DefaultSubscriber<HaveRegisterEntity>() {
                        @Override
                        public void onNext(HaveRegisterEntity registration) {
                            if (!registration.isRegistered()) {
                                sendEmailCode(email);
                            } else {
                                sending = false;
                                binding.sendEmailCodeText.setEnabled(true);
                                binding.sendEmailCodeText.setBackgroundResource(R.color.btn_background_blue);
                                Toast.makeText(fragment.getApplicationContext(), fragment.getString(R.string.email_already_registed), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            binding.sendEmailCodeText.setEnabled(true);
                            binding.sendEmailCodeText.setBackgroundResource(R.color.btn_background_blue);
                            sending = false;
                        }

                    });
                }
            }
        };
    }

    /**
     * Reached only after the registration check. On success, sending stays true until the
     * countdown ends, so no new email request can start during that window.
     */
    private void sendEmailCode(final String email) {
        binding.sendEmailCodeText.setEnabled(false);
        vcsRequest.setLanguage(WatchSettings.getInstance(fragment.getApplicationContext()).getAbbPhoneLanguage());
        vcsRequest.setTo(email);
        vcsService.sendVcode(vcsRequest, new DefaultSubscriber<Vcs>() {
            @Override
            public void onNext(Vcs vcs) {
                if (!"".equals(vcs.getSid())) {
                    vcsRequest.setSid(vcs.getSid());
                    showToast(fragment.getString(R.string.send_success));
                }
                // Five-minute window (300 × 1000 ms) ticking each second, ten times as long as the
                // phone countdown.
                countDownTimer = new CountDownTimer(300 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        binding.sendEmailCodeText.setText(fragment.getString(R.string.send_verification_code) + "(" + millisUntilFinished / 1000 + ")");
                    }

                    @Override
                    public void onFinish() {
                        binding.sendEmailCodeText.setText(fragment.getString(R.string.send_valid_code));
                        binding.sendEmailCodeText.setEnabled(true);
                        binding.sendEmailCodeText.setBackgroundResource(R.color.btn_background_blue);
                        sending = false;
                        countDownTimer = null;
                    }
                }.start();

            }

            @Override
            public void onError(Throwable e) {
                // Any send failure is shown as the email being in use, whatever the error.
                showToast(fragment.getString(R.string.email_used));
                binding.sendEmailCodeText.setEnabled(true);
                binding.sendEmailCodeText.setBackgroundResource(R.color.btn_background_blue);
                sending = false;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }
        });
    }

    public View.OnClickListener getVerifyClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                verifyCode();

            }
        };
    }

    /**
     * Reads the code from the field of the visible form. Empty input and any length other than
     * exactly 6 are rejected with different toasts before anything is sent; "12345" and "1234567"
     * both get the invalid-code toast.
     */
    private void verifyCode() {
        String validCode = "";
        if (fragment.interfaceType.equals("Email")) {
            validCode = binding.linkAccountEmailValidCodeEt.getText().toString();
        } else {
            validCode = binding.linkAccountPhoneValidCodeEt.getText().toString();
        }
        if (validCode.length() == 0) {
            Toast.makeText(fragment, R.string.valid_code_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (validCode.length() != 6) {
            Toast.makeText(AndroidApplication.getAppInstance(), R.string.invalid_code, Toast.LENGTH_SHORT).show();
            Log.e("ValidateAccount", "The input validate code is too short " + validCode);
            return;
        }
        // Stored in vcsRequest because submitAccount takes the code from there, together with the
        // sid from the send step.
        vcsRequest.setVcode(validCode);
        submitAccount();

    }

    /**
     * Builds the registration from the fragment's username and password, the trimmed email when it
     * is not blank, and the code and sid. On the phone form it also adds the number the code was
     * sent to, taken from vcsRequest rather than the current field text.
     */
    private void submitAccount() {
        Account account = new Account();
        account.setPassword(fragment.password);
        account.setUsername(fragment.username);


        String email = binding.linkAccountEmailEt.getText().toString();
        if (!TextUtil.isBlank(email)) {
            email = email.trim();
            account.setEmail(email);
        }
        account.setVcode(vcsRequest.getVcode());
        account.setSid(vcsRequest.getSid());
        if (!fragment.interfaceType.equals("Email")) {
            account.setPhone(vcsRequest.getTo());
        }
        account.setLanguage(WatchSettings.getInstance(fragment.getApplicationContext()).getAbbPhoneLanguage());
        accountService.register(account, new DefaultSubscriber<Account>() {

            @Override
            public void onError(Throwable e) {
                // Any register failure shows the literal text "login fail" rather than a string
                // resource.
                Toast.makeText(AndroidApplication.getAppInstance(), "login fail", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Account response) {
                // error_id 0 is success; error_id 5 on the field "vcode" means a wrong code;
                // anything else gets the generic failure toast.
                if (response.getError_id() == 0) {
                    ApiHelper.copyMatchingFields(response, newAccount);
                    // Login completes and the personal info screen opens only when newAccount
                    // holds an access token after copyMatchingFields. Otherwise a successful
                    // response does nothing further.
                    if (newAccount.getAccess_token() != null) {
                        completeLogin();
                        ActivityLauncher.startActivity(WifiWatchPersonalInfoActivity.class);
                    }
                } else if (5 == response.getError_id() && "vcode".equals(response.getError_field())) {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.invalid_code, Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(AndroidApplication.getAppInstance(), R.string.str_login_request_failed_error, Toast.LENGTH_SHORT).show();

                }

            }
        });
    }

    /**
     * Marks the account logged in on the calling thread, then moves the device-type branch onto an
     * io scheduler thread. Kid and connect watches fetch account details for newAccount and load
     * the device list. A wifi watch starts the sync services back on the UI thread. Any other
     * device type does nothing further.
     */
    private void completeLogin() {
        AccountModel.getInstance().setLoggedIn(true);
        // The chosen device's id is the uid, as CurrentUidModel sets it when it restores a session.
        AccountModel.getInstance().getAccount().getSelectDevice().setDevice_id(AccountModel.getInstance().getUid());
        Observable.just(true)
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    DeviceType deviceType = AccountModel.getInstance().getDeviceType();
                    final CurrentUid currentUid = CurrentUidModel.getInstance().getCurrentUid();
                    if (deviceType == DeviceType.KID_WATCH) {
                        AccountModel.getInstance().fetchAccountDetails(newAccount, new DefaultSubscriber<Account>());
                        DeviceModel.getInstance().loadDeviceList(new DefaultSubscriber<List<Device>>());
                        fragment.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else if (deviceType == DeviceType.CONNECT_WATCH) {
                        AccountModel.getInstance().fetchAccountDetails(newAccount, new DefaultSubscriber<Account>());
                        DeviceModel.getInstance().loadDeviceList(new DefaultSubscriber<List<Device>>());
                        fragment.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else if (deviceType == DeviceType.WIFI_WATCH) {
                        fragment.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startSyncServices(currentUid);
                            }
                        });
                    }
                });
    }

    /**
     * Runs on the UI thread, posted from the wifi-watch branch of completeLogin, and passes the
     * activity as the context to both services.
     */
    private void startSyncServices(CurrentUid currentUid) {
        ServiceDataSyncService.startLogin(fragment);
        CloudDataSyncService.startLogin(fragment);
    }

}
