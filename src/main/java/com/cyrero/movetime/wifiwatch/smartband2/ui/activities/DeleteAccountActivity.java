/*
 * Runs a five-step account deletion wizard in one container. Each press of the next button swaps
 * in a new step fragment, and the step field tracks where the user is. Step 2 checks the entered
 * email and password and calls DeleteAccountApi.verify; a status of 0 stores the returned session
 * id and moves to code entry. Later presses check the code locally and show the result and done
 * screens. Step 5 sends the code, email and session id to DeleteAccountApi.unregister, and a
 * status of 0 there finishes with the caller's confirm code as the result.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity2;
import com.example.commondataprivacy.deleteaccount.DeleteAccountStep1Fragment;
import com.example.commondataprivacy.deleteaccount.DeleteAccountStep2Fragment;
import com.example.commondataprivacy.deleteaccount.DeleteAccountStep3Fragment;
import com.example.commondataprivacy.deleteaccount.DeleteAccountStep4Fragment;
import com.example.commondataprivacy.deleteaccount.DeleteAccountStep5Fragment;
import com.example.commondataprivacy.network.DeleteAccountApi;
import com.example.commondataprivacy.network.ResponseCallback;
import com.example.commondataprivacy.network.UnregisterRequest;
import com.example.commondataprivacy.network.UnregisterResponse;
import com.example.commondataprivacy.network.VerifyRequest;
import com.example.commondataprivacy.network.VerifyUserResponse;

import retrofit2.Response;

/**
 * Guides the user step by step through deleting the cloud account
 */

public class DeleteAccountActivity extends BaseActivity2 implements
        DeleteAccountStep3Fragment.VerificationListener {

    /**
     * Current wizard step, 1 to 5, which deleteAccountClick dispatches on. Clicks advance it only
     * at steps 1, 3 and 4. The verify callback sets it to 3, and a rejected code moves it back.
     */
    private int step = 1;

    private TextView cancelText;
    private TextView nextText;
    private android.support.v7.app.AlertDialog loadingDialog;

    /**
     * Kept so a later click can read the typed account and secret back out while this fragment is
     * still visible.
     */
    private DeleteAccountStep2Fragment credentialFragment;
    private DeleteAccountStep3Fragment verifyCodeFragment;
    private DeleteAccountStep4Fragment resultFragment;
    private DeleteAccountStep5Fragment doneFragment;

    /**
     * Values kept across steps. A resend reuses email and password, and verifyCode and
     * sessionToken go out with the final unregister request.
     */
    private String email;
    private String password;
    private String verifyCode;
    private String userId;
    private boolean thirdLogin;
    private String url;
    private String userName;
    private String accessToken;
    private int clientId;
    private String sessionToken;
    private int requestCode;
    private String thirdUserId;
    /**
     * Passed to setResult on a successful deletion. It is read with a default of 0, the same value
     * as Activity.RESULT_CANCELED.
     */
    private int confirmCode;
    public String language;

    /**
     * start delete account activity
     */
    public static void start(Activity activity, String baseUrl, String userName,
                             String token, String userId, int clientId,
                             String thirdPlatform, boolean thirdLogin, int reqCode, int confirmCode, String language) {
        Intent i = new Intent(activity, DeleteAccountActivity.class);
        i.putExtra("user_name", userName);
        i.putExtra("third_login", thirdLogin);
        i.putExtra("url", baseUrl);
        i.putExtra("access_token", token);
        i.putExtra("userId", userId);
        // The platform argument travels under the thirdUserId key and later becomes the platform
        // field of the verify request.
        i.putExtra("thirdUserId", thirdPlatform);
        i.putExtra("client_id", clientId);
        i.putExtra("request_code", reqCode);
        i.putExtra("confirm_code", confirmCode);
        i.putExtra("language", language);
        activity.startActivityForResult(i, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        initViews();
    }

    /**
     * Initiation all views
     */
    private void initViews() {
        readIntentExtras();
        initToolbar();
        initContent();

        // Every step method sets this label, so it must be found here before the first click
        // reaches deleteAccountClick.
        nextText = (TextView) findViewById(R.id.next_tv);
        cancelText = (TextView) findViewById(R.id.cancle_tv);
    }

    

    /**
     * Read Intent extras and save necessary parameters
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        userName = intent.getStringExtra("user_name");
        thirdLogin = intent.getBooleanExtra("third_login", false);
        userId = intent.getStringExtra("userId");
        url = intent.getStringExtra("url");
        userName = intent.getStringExtra("user_name");
        accessToken = intent.getStringExtra("access_token");
        thirdUserId = intent.getStringExtra("thirdUserId");
        clientId = intent.getIntExtra("client_id", 0);
        requestCode = intent.getIntExtra("request_code", 0);
        confirmCode = intent.getIntExtra("confirm_code", 0);
        language = intent.getStringExtra("language");

    }

    /**
     * Initiation toolbar
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.delete_account_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ImageView backView = (ImageView) findViewById(R.id.toolbar_back_button);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
                // sees no deletion.
                finish();
            }
        });
    }

    /**
     * Initiation content
     */
    private void initContent() {
        showInitialFragment();
    }

    /**
     * show a fragment
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace drops whatever step is in delete_account_fl, so only one step fragment is
        // attached at a time. The isVisible checks elsewhere rely on this to tell which step is on
        // screen.
        transaction.replace(R.id.delete_account_fl, fragment, null);
        transaction.commit();
    }

    /**
     * show initial fragemnt
     */
    private void showInitialFragment() {

        DeleteAccountStep1Fragment frag = new DeleteAccountStep1Fragment();
        showFragment(frag);

    }

    /**
     * show user name password editor fragment
     */
    private void showCredentialsStep() {
        credentialFragment = new DeleteAccountStep2Fragment();
        Bundle arg = new Bundle();
        // Tells the step 2 fragment whether the user signed in through a third-party platform;
        // submitCredentials skips the password check for such users.
        arg.putBoolean("third_login", thirdLogin);
        credentialFragment.setArguments(arg);
        showFragment(credentialFragment);
        nextText.setText(getResources().getString(R.string.delete_account_next));
    }

    /**
     * show verify credentials step
     *
     * @param isRecount passed to the verification code fragment
     */
    private void showVerifyFragment(boolean isRecount) {
        // If the code screen is already showing, a resend only restarts its countdown and leaves
        // step and the typed code alone. Otherwise a fresh fragment replaces the current one and
        // step is forced to 3. Both a successful verify from step 2 and a rejected code at step 5
        // reach the code screen this way.
        if (verifyCodeFragment != null && verifyCodeFragment.isVisible()) {
            verifyCodeFragment.startCountDown();
        } else {
            step = 3;
            verifyCodeFragment = new DeleteAccountStep3Fragment();
            Bundle dstArgs = new Bundle();
            dstArgs.putBoolean("is_recount", isRecount);
            verifyCodeFragment.setArguments(dstArgs);
            showFragment(verifyCodeFragment);
            nextText.setText(getResources().getString(R.string.delete_account_ok));
        }
    }

    /**
     * On click OK button
     */
    public void deleteAccountClick(View view) {
        // Step 2 does not advance here because it waits on the network. Step 5 does not advance
        // either, since success finishes the activity.
        switch (step) {
            case 1:
                step++;
                showCredentialsStep();
                break;
            case 2:
                submitCredentials();
                break;
            case 3:
                // Advanced before the check, so success leaves step at 4; checkVerifyCode undoes
                // this on either rejection.
                step++;
                checkVerifyCode();
                break;
            case 4:
                step++;
                showDoneStep();
                break;
            case 5:
                confirmDeletion();
                break;
            default:
                break;
        }
    }

    private void checkVerifyCode() {
        if (verifyCodeFragment != null && verifyCodeFragment.isVisible()) {
            // The code is read only while the code fragment is on screen; otherwise the previous
            // value is checked again.
            verifyCode = verifyCodeFragment.getCode();
        }
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, getResources().getString(R.string.valid_code_empty), Toast.LENGTH_SHORT)
                    .show();
            // stay on the verification code step
            step--;
            return;
        }
        // A code shorter than six characters is refused locally: a five-character entry sets step
        // back to 3 and stays on the same screen. Longer codes pass here and are judged by the
        // server at step 5.
        if (verifyCode.length() < 6) {
            Toast.makeText(this, getResources().getString(R.string.delete_account_vcode_error), Toast.LENGTH_SHORT).show();
            step--;
            return;
        }
        resultFragment = new DeleteAccountStep4Fragment();
        showFragment(resultFragment);
        nextText.setText(getResources().getString(R.string.delete_account_next));

    }

    private void showDoneStep() {
        // The done screen appears only if the result screen is the one visible. Either way the
        // button now reads Done with step at 5, so the next press calls confirmDeletion.
        if (resultFragment != null && resultFragment.isVisible()) {
            doneFragment = new DeleteAccountStep5Fragment();
            showFragment(doneFragment);
        }
        nextText.setText(getResources().getString(R.string.delete_account_Done));
    }


    private void submitCredentials() {

        // On a resend this fragment is no longer visible, so the email and password stored from
        // the first attempt are sent again.
        if (credentialFragment != null && credentialFragment.isVisible()) {
            email = credentialFragment.getAccount();
            password = credentialFragment.getSecret();
        }

        if (!thirdLogin && TextUtils.isEmpty(password)) {
            Toast.makeText(this, getResources().getString(R.string.password_is_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, getResources().getString(R.string.email_empty), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (!email.matches("^\\w(?:[\\w\\.\\-_+]*\\w)?@\\w[\\w\\.\\-_]*\\w\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$")) {
            Toast.makeText(this, getResources().getString(R.string.delete_account_email_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog can't be cancelled, so it covers the screen until a callback calls
        // hideLoading.
        showLoading();

        VerifyRequest vRequest = new VerifyRequest();
        vRequest.setAccessToken(accessToken);
        vRequest.setEmail(email);
        vRequest.setPassword(password);
        vRequest.setUsername(userName);
        vRequest.setPlatform(thirdUserId);
        DeleteAccountApi.verify(url,
                clientId,
                accessToken, userId, language, vRequest, new ResponseCallback<VerifyUserResponse>() {

                    @Override
                    public void onSuccess(Response<VerifyUserResponse> response) {
                        hideLoading();
                        // a response with a body means the request was accepted
                        if (response != null && response.body() != null) {
                            Log.i("DeleteAccountActivity", "onResponse: " + response.body().toString());
                            VerifyUserResponse verifyResponse = response.body();
                            // A non-zero status hides the dialog without any message and leaves
                            // step at 2, so the user can press next again.
                            if (verifyResponse.getStatus() == 0) {
                                sessionToken = verifyResponse.getSessionId();
                                showVerifyFragment(true);
                            }
                        } else {
                            // When code() is 500 the message depends on thirdLogin, because
                            // third-party users entered no password.
                            if (response.code() == 500) {
                                if (thirdLogin) {
                                    Toast.makeText(DeleteAccountActivity.this, R.string.delete_account_email_error, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(DeleteAccountActivity.this, R.string.delete_account_pw_error_email_error, Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                            Toast.makeText(DeleteAccountActivity.this, R.string.delete_account_net_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        hideLoading();
                        Log.i("DeleteAccountActivity", "onFailure: " + t.getMessage());
                        Toast.makeText(DeleteAccountActivity.this, R.string.delete_account_net_error, Toast.LENGTH_SHORT).show();

                    }
                });
    }

    private void finishWithResult() {
        // confirmCode is the result code itself, not an extra, so the caller compares it with the
        // value it passed to start.
        setResult(confirmCode);
        finish();
    }

    @Override
    public void onResendRequested() {
        // VerificationListener callback from the step 3 fragment. It reruns submitCredentials with
        // the stored credentials, and on success showVerifyFragment only restarts the countdown.
        submitCredentials();
    }

    public void deleteAccountCancel(View view) {
        finish();
    }

    /**
     * show loading
     */
    private void showLoading() {
        // hideLoading nulls the field, so each request builds a new dialog and spinning view. The
        // else branch runs only when showLoading is called twice without a hide in between.
        if (null == loadingDialog) {
            View loadingView = LayoutInflater.from(this)
                    .inflate(R.layout.loading_rl, null);
            ImageView iv = (ImageView) loadingView.findViewById(R.id.loading_iv);
            Animation circle_anim = AnimationUtils.loadAnimation(this, R.anim.load_animation);
            iv.startAnimation(circle_anim);

            loadingDialog = new android.support.v7.app.AlertDialog.Builder(this,
                    R.style.loading_dialog)
                    .create();
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            loadingDialog.setContentView(loadingView);
        } else {
            loadingDialog.show();
        }

    }

    /**
     * hide loading
     */
    private void hideLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Sends the code from step 3 and the session id from the verify response. On success the
     * activity finishes with confirmCode. When code() is 500 the user returns to code entry without a
     * recount. On other errors step stays 5, so pressing Done retries.
     */
    private void confirmDeletion() {
        showLoading();
        UnregisterRequest request = new UnregisterRequest();
        request.setAccessToken(accessToken);
        request.setCode(verifyCode);
        request.setConfirm("confirm");
        request.setEmail(email);
        request.setSessionId(sessionToken);


        DeleteAccountApi.unregister(url, clientId, accessToken, userId, request,
                new ResponseCallback<UnregisterResponse>() {
                    @Override
                    public void onSuccess(Response<UnregisterResponse> response) {
                        hideLoading();
                        if (response != null && response.body() != null) {
                            UnregisterResponse unregisterResponse = response.body();
                            // A body with a non-zero status shows no message.
                            if (unregisterResponse.getStatus() == 0) {
                                Log.i("DeleteAccountActivity", "onResponse: " + response.body().toString());
                                finishWithResult();
                            }
                        } else {
                            if (response.code() == 500) {
                                Toast.makeText(DeleteAccountActivity.this, R.string.delete_account_vcode_error, Toast.LENGTH_SHORT).show();

                                // The code screen is not visible at this point, so a new one is
                                // built with is_recount false and step goes back to 3 for another
                                // code entry.
                                showVerifyFragment(false);
                                return;
                            }
                            Toast.makeText(DeleteAccountActivity.this, R.string.delete_account_net_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        hideLoading();
                        Toast.makeText(DeleteAccountActivity.this, R.string.delete_account_net_error, Toast.LENGTH_SHORT).show();
                        Log.i("DeleteAccountActivity", "onFailure: " + t.getMessage());

                    }
                });
    }


    @Override
    public void onBackPressed() {
        // showFragment never adds to the back stack, so back leaves the whole wizard rather than
        // returning to the previous step.
        super.onBackPressed();

    }

}
