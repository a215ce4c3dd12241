/*
 * Lets a signed-in user change the email address on their account in three steps, with the
 * screen's fields driving each step. Text watchers on the password, new-email and code fields
 * decide when the send-code and save controls are clickable. Send first checks the typed password
 * against the cached account, then validates the address, asks the server whether it is already
 * registered, and requests a code, keeping the returned sid in the shared `vcs` object. Save
 * uploads the six-character code with that sid and, once the server accepts it, re-checks the
 * password and syncs the updated account, with a delayed handler message acting as a one-minute
 * timeout.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Vcs;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudChangeEmailActivity extends BaseActivity {
    /**
     * Milliseconds before the progress dialog is dismissed if the sync request has not answered:
     * 60000 ms is one minute.
     */
    private static final int TIME_OUT = 60000;
    private ImageButton backButton;
    private EditText currentPasswordEdit;
    private EditText newEmailEdit;
    private EditText validCodeEdit;
    private TextView sendCodeView;
    private Button saveButton;
    private ButtonClickListener clickListener;
    private Context appContext;
    private String newEmail;
    private TextView passwordErrorView;
    private ProgressDialog progressDialog;
    /**
     * Holds the running resend countdown so that onDestroy can cancel it; onFinish resets it to
     * null.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Request object shared by every step: sendVerificationCode fills language, recipient and sid,
     * and verifyCode adds the code and sender before submitEmailChange reads the code and sid
     * back.
     */
    Vcs vcs = new Vcs();
    VcsModel verificationService = VcsModel.getInstance();
    AccountModel accountRepository = AccountModel.getInstance();
    /**
     * Set to true only after the server accepts the verification code.
     */
    private boolean codeVerified = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        appContext = getBaseContext();

        backButton = (ImageButton) findViewById(R.id.change_emali_back);
        currentPasswordEdit = (EditText) findViewById(R.id.current_password_ed);
        newEmailEdit = (EditText) findViewById(R.id.new_email_ed);
        validCodeEdit = (EditText) findViewById(R.id.valid_code);
        sendCodeView = (TextView) findViewById(R.id.account_email_send);
        passwordErrorView = (TextView) findViewById(R.id.password_error_notice);
        saveButton = (Button) findViewById(R.id.bt_save);
        // Clearing the password hides the error notice and disables both controls; with a password
        // typed, send needs a non-empty email, and save needs both email and code.
        currentPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                passwordErrorView.setVisibility(View.INVISIBLE);
                if(null != s && s.length() > 0) {
                    if((null != newEmailEdit) && (newEmailEdit.getText().length() > 0)){
                        enableSendButton();
                    } else {
                        disableSendButton();
                    }
                    if(null != newEmailEdit && newEmailEdit.getText().length() > 0){
                        if(null != validCodeEdit && validCodeEdit.getText().length() > 0){
                            enableSaveButton();
                        } else {
                            disableSaveButton();
                        }
                    } else {
                        disableSaveButton();
                    }
                } else {
                    disableSaveButton();
                    disableSendButton();
                }
            }
        });
        // Send becomes clickable only when the password and the email are both non-empty, while
        // save depends on the email and code fields only.
        newEmailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                passwordErrorView.setVisibility(View.INVISIBLE);
                if(null != s && s.length() > 0) {
                    if ((null != currentPasswordEdit) && (currentPasswordEdit.getText().length() > 0) &&
                            (null != newEmailEdit) && (newEmailEdit.getText().length() > 0)){
                        enableSendButton();
                    } else {
                        disableSendButton();
                    }
                    if(null != newEmailEdit && newEmailEdit.getText().length() > 0){
                        if(null != validCodeEdit && validCodeEdit.getText().length() > 0){
                            enableSaveButton();
                        } else {
                            disableSaveButton();
                        }
                    } else {
                        disableSaveButton();
                    }
                } else {
                    disableSaveButton();
                    disableSendButton();
                }

            }
        });
        // This watcher touches only the save control, since a code is useful only after one was
        // sent; it does not look at the password field.
        validCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                passwordErrorView.setVisibility(View.INVISIBLE);
                if(null != s && s.length() > 0) {
                    if(null != newEmailEdit && newEmailEdit.getText().length() > 0){
                        if(null != validCodeEdit && validCodeEdit.getText().length() > 0){
                            enableSaveButton();
                        } else {
                            disableSaveButton();
                        }
                    } else {
                        disableSaveButton();
                    }
                } else {
                    disableSaveButton();
                }
            }
        });

        clickListener = new ButtonClickListener();
        if (clickListener != null) {
            backButton.setOnClickListener(clickListener);
            sendCodeView.setOnClickListener(clickListener);
            saveButton.setOnClickListener(clickListener);
        }
        // Both controls start unclickable because the watchers run only once text changes, so an
        // untouched form cannot trigger a request.
        saveButton.setClickable(false);
        sendCodeView.setClickable(false);
    }

    /**
     * Clickability is the real gate here; the background and text colour only mirror it for the
     * user.
     */
    private void enableSaveButton(){
        saveButton.setClickable(true);
        saveButton.setBackgroundResource(R.drawable.button_blue);
        saveButton.setTextColor(this.getResources().getColor(android.R.color.white));
    }

    private void disableSaveButton(){
        saveButton.setClickable(false);
        saveButton.setBackgroundResource(R.color.transparent);
        saveButton.setTextColor(this.getResources().getColor(R.color.color_hint_content_text));
    }

    private void enableSendButton(){
        sendCodeView.setClickable(true);
        sendCodeView.setBackgroundResource(R.color.btn_background_blue);
        sendCodeView.setTextColor(this.getResources().getColor(android.R.color.white));
    }

    private void disableSendButton(){
        sendCodeView.setClickable(false);
        sendCodeView.setBackgroundResource(R.color.transparent);
        sendCodeView.setTextColor(this.getResources().getColor(R.color.color_hint_content_text));
    }

    /**
     * One listener serves all three controls and dispatches on view id.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            switch (id) {
                case R.id.change_emali_back:
                    CloudChangeEmailActivity.this.finish();
                    break;

                case R.id.account_email_send:
                    // Grey shows that a request is in progress; the failure paths in
                    // checkEmailAndSend and sendVerificationCode set the background back to blue.
                    sendCodeView.setBackgroundResource(R.color.btn_background_grey);
                    // The password is compared locally with the one cached in AccountModel, so a
                    // wrong password never reaches the server.
                    if (AccountModel.getInstance().getAccount().getPassword().equals(currentPasswordEdit.getText().toString())) {
                        checkEmailAndSend();
                    } else {
                        passwordErrorView.setVisibility(View.VISIBLE);
                        Toast.makeText(appContext, getResources().getString(R.string.str_enter_current_password_error), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.bt_save:
                    // Without a network the code is not sent for checking and only a toast is
                    // shown.
                    if(NetworkUtil.isNetworkAvailable(CloudChangeEmailActivity.this)){
                        verifyCode();
                    } else {
                        Toast.makeText(CloudChangeEmailActivity.this,getResources().getString(R.string.str_network_no_connection),Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }
    }


    private void checkEmailAndSend(){
        // Stored in a field because verifyCode and submitEmailChange reuse this value after the
        // asynchronous calls return.
        newEmail = newEmailEdit.getText().toString();
        if(!newEmail.matches("^[a-zA-Z0-9]([\\w\\.+-]*[a-zA-Z0-9])?@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$")){
            if(newEmail.isEmpty()){
                showToast(appContext.getString(R.string.email_empty));
            } else {
                showToast(appContext.getString(R.string.email_invalid));
            }
            return;

        }
        accountRepository.checkAccountRegistered(newEmail, new DefaultSubscriber<HaveRegisterEntity>() {
            @Override
            public void onNext(HaveRegisterEntity haveRegisterEntity) {
                // A registered address cannot be taken, so the send control is restored instead of
                // requesting a code.
                if(haveRegisterEntity.isRegistered()){
                    sendCodeView.setEnabled(true);
                    sendCodeView.setBackgroundResource(R.color.btn_background_blue);
                    Toast.makeText(appContext,appContext.getString(R.string.email_already_registed),Toast.LENGTH_SHORT).show();
                } else {
                    sendVerificationCode(newEmail);
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast(appContext.getString(R.string.str_login_request_failed_error));
                sendCodeView.setEnabled(true);
                sendCodeView.setBackgroundResource(R.color.btn_background_blue);
            }
        });
    }

    /**
     * Runs again after the code is accepted, because the password field may have been edited since
     * the code was sent.
     */
    private void verifyCurrentPassword() {
        if (AccountModel.getInstance().getAccount().getPassword().equals(this.currentPasswordEdit.getText().toString())) {
            submitEmailChange();
        } else {
            passwordErrorView.setVisibility(View.VISIBLE);
            Toast.makeText(this, getResources().getString(R.string.str_enter_current_password_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendVerificationCode(String newEmail) {
        // The code request carries the phone language from WatchSettings, and the address goes
        // into the recipient field.
        vcs.setLanguage(WatchSettings.getInstance(getApplicationContext()).getAbbPhoneLanguage());
        vcs.setTo(newEmail);
        verificationService.sendVcode(vcs, new DefaultSubscriber<Vcs>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                showToast(appContext.getString(R.string.email_used));
                sendCodeView.setEnabled(true);
                sendCodeView.setBackgroundResource(R.color.btn_background_blue);
            }

            @Override
            public void onNext(Vcs vcs) {
                // An empty sid means no code session was opened, so the control is restored and no
                // countdown starts.
                if(!"".equals(vcs.getSid())){
                    // The sid is copied into the activity's own `vcs`, not the callback's
                    // parameter, so that verifyCode sends it back with the code.
                    CloudChangeEmailActivity.this.vcs.setSid(vcs.getSid());
                    showToast(appContext.getString(R.string.send_success));
                } else {
                    sendCodeView.setEnabled(true);
                    sendCodeView.setBackgroundResource(R.color.btn_background_blue);
                    return;
                }
                // Five minutes in one-second ticks; each tick relabels the control with the whole
                // seconds left, so 45500 ms left shows "(45)".
                countDownTimer =  new CountDownTimer(300000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        sendCodeView.setText(appContext.getString(R.string.send_verification_code) + "(" + millisUntilFinished / 1000 + ")");
                        sendCodeView.setEnabled(false);
                        // The password and email fields stay locked during the countdown so the
                        // address cannot change while a code for it is outstanding.
                        currentPasswordEdit.setEnabled(false);
                        newEmailEdit.setEnabled(false);
                    }

                    @Override
                    public void onFinish() {
                        sendCodeView.setText(appContext.getString(R.string.send_valid_code));
                        sendCodeView.setEnabled(true);
                        sendCodeView.setBackgroundResource(R.color.btn_background_blue);
                        currentPasswordEdit.setEnabled(true);
                        newEmailEdit.setEnabled(true);
                        // Clearing the field lets onDestroy skip cancelling a timer that has
                        // already finished.
                        countDownTimer = null;
                    }
                };
                countDownTimer.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching views after the activity is
        // destroyed, and removing the timeout message stops the handler from acting on a destroyed
        // dialog.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
        handler.removeMessages(61612);
    }

    protected void showToast(String message){
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    private void verifyCode() {
        String code = validCodeEdit.getText().toString();
        // Only a code of exactly six characters is sent to the server; any other length is
        // rejected locally with the same toast as a wrong code.
        if(code.length() != 6){
            Toast.makeText(appContext, R.string.invalid_code,Toast.LENGTH_SHORT).show();
            return;
        }
        this.vcs.setVcode(code);
        // `newEmail` is assigned only in checkEmailAndSend, so the address sent here is the one
        // read by the last send.
        vcs.setFrom(newEmail);
        VcsModel.getInstance().uploadVcs(vcs, new DefaultSubscriber<NetStatus>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Toast.makeText(appContext, "Check Valid failed!",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(NetStatus netStatus) {
                super.onNext(netStatus);
                // An error_id of zero means the server accepted the code, and only then does the
                // flow move on to the password check and the account update.
                if(netStatus.getError_id() == 0){
                    codeVerified = true;
                    verifyCurrentPassword();
                } else {
                    Toast.makeText(appContext, R.string.invalid_code,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void submitEmailChange() {
        // The cached Account is updated in place with the new email, code and sid, so
        // AccountModel's copy reflects these values before the sync answers.
        Account account = AccountModel.getInstance().getAccount();
        account.setAccess_token(AccountModel.getInstance().getAccount().getAccess_token());
        account.setEmail(newEmail);
        account.setVcode(vcs.getVcode());
        account.setSid(vcs.getSid());
        // The dialog is created once and reused on later attempts.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.str_request_is_process));
        }
        progressDialog.show();
        // Save stays unclickable while the request runs so it cannot be submitted twice; every
        // completion path sets it clickable again.
        saveButton.setClickable(false);
        // 61612 marks the request timeout; the handler closes the dialog when it fires
        handler.sendEmptyMessageDelayed(61612, TIME_OUT);
        AccountModel.getInstance().syncAccount(account, new DefaultSubscriber<NetStatus>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Log.i("hello","onError: " + e.toString());
                // On failure the dialog is closed, save is re-enabled and the pending timeout
                // message is cleared so the handler does not act on it later.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                saveButton.setClickable(true);
                handler.removeMessages(61612);
                showToast(appContext.getString(R.string.str_login_request_failed_error));
            }

            @Override
            public void onNext(NetStatus netStatus) {
                super.onNext(netStatus);
                // The timeout message is cleared only while the dialog is still up; if the timeout
                // already fired, the handler has closed the dialog and removed the message.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    saveButton.setClickable(true);
                    handler.removeMessages(61612);
                }
                // A non-zero error_id leaves the screen open with save re-enabled; only a zero
                // result closes the activity.
                if(netStatus.getError_id() != 0) {
                    saveButton.setClickable(true);
                    showToast(appContext.getString(R.string.str_login_request_failed_error));
                    return;
                }
                finish();
            }
        });
    }

    /**
     * Messages other than the timeout carry a JSON status string in `obj`, which is passed to
     * showStatusMessage; the timeout message closes the progress dialog and re-enables save.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A message whose `what` differs from the timeout id must carry a non-null `obj`,
            // because toString is called on it directly.
            if(msg.what != 61612) {
                showStatusMessage(appContext, msg.obj.toString());
            } else {
                handler.removeMessages(61612);
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    saveButton.setClickable(true);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reads the integer "status" from the JSON text: 1 shows nothing, 12 shows the wrong-password
     * toast, and any other value shows the generic failure toast, so {"status":12} gives the
     * password message.
     */
    private void showStatusMessage(Context context, String status) {
        int errorId = 0;

        // A null status shows no toast at all.
        if (status == null) {
            return;
        }

        try {
            JSONObject jStatus = new JSONObject(status);
            errorId = jStatus.getInt("status");
            if (errorId == 1) {
                return;
            }
            if (12 == errorId) {
                Toast.makeText(context, getResources().getString(R.string.str_enter_current_password_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getResources().getString(R.string.str_login_request_failed_error), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // Text that is not JSON, or JSON without an integer "status", is only logged and shows
            // no toast.
            e.printStackTrace();
        }
    }
}
