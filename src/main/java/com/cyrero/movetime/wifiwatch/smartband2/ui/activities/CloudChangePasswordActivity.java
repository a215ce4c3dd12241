/*
 * Lets a signed-in user change their cloud account password. Three text watchers make the submit
 * button clickable only while the current, new and confirm fields all hold text. On submit the new
 * password is checked locally and the current one is compared with the account held by
 * AccountModel; the change is then sent through AccountModel.syncAccount. The request shows a
 * progress dialog and posts a one-minute timeout message to the handler. The subscriber callbacks,
 * the timeout branch and onDestroy share the dialog, the submit button's clickable state and that
 * pending message.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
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
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.uiEntity.Account;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudChangePasswordActivity extends BaseActivity {
	private ImageButton backButton = null;
	private ImageButton showPasswordButton = null;
	private TextView errorNotice;
	private EditText currentPasswordEdit = null;
	private EditText newPasswordEdit = null;
	private EditText confirmPasswordEdit = null;
	private Button forgotPasswordButton = null;
	private Button referButton = null;
	private ProgressDialog progressDialog = null;
	private ClickListener clickListener;
	/**
	 * Receives the timeout message code, posted when a request starts. Any other message code is
	 * treated as a server reply whose obj text is passed to handleServerResponse.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0x0000F0AD:

				// Clears any further queued copies of the timeout, so one expiry dismisses the
				// dialog only once.
				handler.removeMessages(0x0000F0AD);

				// The button is made clickable again only if the dialog was still up; if a
				// callback already dismissed it, that callback restored the button itself.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					referButton.setClickable(true);
				}
				break;

			default:

				handleServerResponse(CloudChangePasswordActivity.this, msg.obj.toString());
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Restores the active look together with clickability, so the style always matches whether
	 * taps are accepted.
	 */
	private void enableReferButton() {
		referButton.setClickable(true);
		referButton.setBackgroundResource(R.drawable.button_blue);
		referButton.setTextColor(getResources().getColor(android.R.color.white));
	}

	private void disableReferButton() {
		referButton.setClickable(false);
		referButton.setBackgroundResource(R.color.transparent);
		referButton.setTextColor(getResources().getColor(R.color.color_hint_content_text));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_password);

		backButton = (ImageButton) findViewById(R.id.change_password_back);
		errorNotice = (TextView) findViewById(R.id.password_error_notice);
		currentPasswordEdit = (EditText) findViewById(R.id.current_password_ed);
		// Each edit hides the mismatch notice. The button is enabled only when this field and both
		// other fields are non-empty. The other two watchers follow the same rule from their own
		// field's side.
		currentPasswordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				errorNotice.setVisibility(View.INVISIBLE);
				if (s != null && s.length() > 0) {
					// The null checks matter because this watcher is attached before the other two
					// fields are looked up and assigned.
					if (newPasswordEdit != null && newPasswordEdit.getText().length() > 0 && confirmPasswordEdit != null
							&& confirmPasswordEdit.getText().length() > 0) {
						enableReferButton();
					} else {
						disableReferButton();
					}
				} else {
					disableReferButton();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		newPasswordEdit = (EditText) findViewById(R.id.new_password_ed);
		newPasswordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				errorNotice.setVisibility(View.INVISIBLE);
				if (s != null && s.length() > 0) {
					if (currentPasswordEdit != null && currentPasswordEdit.getText().length() > 0
							&& confirmPasswordEdit != null && confirmPasswordEdit.getText().length() > 0) {
						enableReferButton();
					} else {
						disableReferButton();
					}
				} else {
					disableReferButton();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		confirmPasswordEdit = (EditText) findViewById(R.id.confirm_new_password_ed);
		confirmPasswordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				errorNotice.setVisibility(View.INVISIBLE);
				if (s != null && s.length() > 0) {
					if (currentPasswordEdit != null && currentPasswordEdit.getText().length() > 0
							&& newPasswordEdit != null && newPasswordEdit.getText().length() > 0) {
						enableReferButton();
					} else {
						disableReferButton();
					}
				} else {
					disableReferButton();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		forgotPasswordButton = (Button) findViewById(R.id.btn_forgot_password);
		showPasswordButton = (ImageButton) findViewById(R.id.imgbtn_show_password);
		referButton = (Button) findViewById(R.id.bt_refer);

		clickListener = new ClickListener();

		if (null != clickListener) {
			backButton.setOnClickListener(clickListener);
			forgotPasswordButton.setOnClickListener(clickListener);
			showPasswordButton.setOnClickListener(clickListener);
			referButton.setOnClickListener(clickListener);
		}

		// The button starts unclickable because all three fields begin empty and no watcher has
		// run yet.
		referButton.setClickable(false);
	}

	/**
	 * Switches the new and confirm fields between input type 129 (TYPE_CLASS_TEXT 1 plus
	 * TYPE_TEXT_VARIATION_PASSWORD 128, masked) and 145 (1 plus the visible-password variation
	 * 144). The current password field is never changed. Nothing happens while both the new and
	 * confirm fields are empty. The new field's type alone chooses the direction.
	 */
	private void togglePasswordVisibility(ImageButton b) {
		if ((newPasswordEdit != null && newPasswordEdit.getText().length() > 0)
				|| (confirmPasswordEdit != null && confirmPasswordEdit.getText().length() > 0)) {
			if (newPasswordEdit.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {// 129
				Logger.log("CloudChangePwdActivity", "TYPE_TEXT_VARIATION_PASSWORD");
				b.setBackgroundResource(R.drawable.icon_show_password);
				newPasswordEdit.setInputType(145);
				confirmPasswordEdit.setInputType(145);
			} else if (newPasswordEdit.getInputType() == 145) {
				Logger.log("CloudChangePwdActivity", "TYPE_TEXT_VARIATION_VISIBLE_PASSWORD");
				b.setBackgroundResource(R.drawable.icon_hide_password);
				newPasswordEdit.setInputType(129);
				confirmPasswordEdit.setInputType(129);
			}

			// Focus is returned to the new password field with the cursor at the end of its text.
			newPasswordEdit.setFocusable(true);
			newPasswordEdit.requestFocus();
			newPasswordEdit.setSelection(newPasswordEdit.getText().length());
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the pending timeout so it cannot run against a finished activity. The
		// still-showing dialog is dismissed so its window does not outlive the activity.
		handler.removeMessages(0x0000F0AD);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			int id = v.getId();
			if (id == R.id.bt_refer) {
				// Submission is only attempted with a network connection; otherwise a toast
				// reports there is none.
				if (NetworkUtil.isNetworkAvailable(CloudChangePasswordActivity.this)) {
					submitPasswordChange();
				} else {
					Toast.makeText(CloudChangePasswordActivity.this,
							getResources().getString(R.string.str_network_no_connection), Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.change_password_back) {
				finish();

			} else if (id == R.id.btn_forgot_password) {

			} else if (id == R.id.imgbtn_show_password) {
				togglePasswordVisibility((ImageButton) v);
			}
		}

	}

	/**
	 * Checks run in this order: fields match, then 8 to 16 ASCII letters or digits, then a mix of
	 * both kinds, then the current password. For example, "abc123" fails the length check,
	 * "abcdefgh" passes it but is letters only, and "abc12345" passes both. A mismatch shows the
	 * inline notice rather than a toast, and the next edit hides it.
	 */
	private void submitPasswordChange() {
		String newPassword = newPasswordEdit.getText().toString();
		String confirmNewPassword = confirmPasswordEdit.getText().toString();
		if (newPassword.equals(confirmNewPassword)) {
			if (!newPassword.matches("[a-zA-Z0-9]{8,16}")) {
				Toast.makeText(this, getResources().getString(R.string.password_length), Toast.LENGTH_SHORT).show();
			} else if (isLettersOnly(newPassword) || isDigitsOnly(newPassword)) {
				Toast.makeText(this, getResources().getString(R.string.str_register_password_error1),
						Toast.LENGTH_SHORT).show();
			} else {
				Account account = AccountModel.getInstance().getAccount();
				// The current password is compared locally with the stored account password, so a
				// wrong entry is caught without a request.
				if (account.getPassword().equals(currentPasswordEdit.getText().toString())) {
					sendChangePasswordRequest();
				} else {
					Toast.makeText(this, getResources().getString(R.string.str_enter_current_password_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			errorNotice.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pattern also matches an empty string. Here it is only called after the 8 to 16 character
	 * check, so an empty input never reaches it.
	 */
	private boolean isDigitsOnly(String password) {
		Pattern pattern = Pattern.compile("^[0-9]*$");
		Matcher matcher = pattern.matcher(password);
		return matcher.matches();
	}

	private boolean isLettersOnly(String password) {
		Pattern pattern = Pattern.compile("^[A-Za-z]*$");
		Matcher matcher = pattern.matcher(password);
		return matcher.matches();
	}

	private void sendChangePasswordRequest() {
		// The account object returned by AccountModel is itself updated with the current and new
		// passwords, then sent as the request body.
		Account account = AccountModel.getInstance().getAccount();
		account.setAccess_token(AccountModel.getInstance().getAccount().getAccess_token());
		account.setPassword(currentPasswordEdit.getText().toString());
		account.setNew_password(newPasswordEdit.getText().toString());

		// One dialog is created lazily and reused for later attempts.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.str_request_is_process));
		}
		progressDialog.show();
		referButton.setClickable(false);
		// 1 * 60 * 1000 = 60000 ms. If neither callback arrives in that time, the handler
		// dismisses the dialog and re-enables the button.
		handler.sendEmptyMessageDelayed(0x0000F0AD, 1 * 60 * 1000);

		AccountModel.getInstance().syncAccount(account, new DefaultSubscriber<NetStatus>() {

			@Override
			public void onCompleted() {
				super.onCompleted();
			}

			@Override
			public void onError(Throwable e) {
				super.onError(e);
				// The failure path cancels the timeout, closes the dialog and re-enables the
				// button so the user can retry. This covers both transport errors and error ids
				// forwarded from onNext.
				handler.removeMessages(0x0000F0AD);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				referButton.setClickable(true);
				Toast.makeText(CloudChangePasswordActivity.this,
						getResources().getString(R.string.str_login_request_failed_error), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNext(NetStatus netStatus) {
				super.onNext(netStatus);

				Log.v("CloudChangePwdActivity",
						"msg = " + netStatus.getError_msg() + ",msg code = " + netStatus.getError_id());
				// A reply with an error id is a refused change: it is reported as a failure.
				if (netStatus.getError_id() != 0) {
					onError(new ErrorCodeException(netStatus.getError_msg()));
					return;
				}
				// Stores the new password in the account, so a later change on this screen
				// compares the current password against it.
				AccountModel.getInstance().getAccount().setPassword(newPasswordEdit.getText().toString());

				// The timeout is removed only when the dialog was still showing. The activity
				// finishes in either case.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					referButton.setClickable(true);

					handler.removeMessages(0x0000F0AD);
				}
				finish();
			}
		});
	}

	/**
	 * Reads an integer "status" from a JSON reply. Status 1 is success and shows nothing. Status
	 * 12 reports a wrong current password, and any other value shows the generic failure toast.
	 * Text that is not JSON, or has no integer status, raises JSONException and returns without a
	 * message.
	 */
	private void handleServerResponse(Context context, String result) {
		if (result == null) {
			return;
		}
		int status = -1;
		Log.d("CloudChangePwdActivity", "dealWithServerErrorCode result:" + result);
		try {
			JSONObject obj = new JSONObject(result);
			status = obj.getInt("status");
		} catch (JSONException e) {

			e.printStackTrace();
			return;
		}

		if (status == 1) {

			return;
		}

		if (12 == status) {
			Toast.makeText(context, getResources().getString(R.string.str_enter_current_password_error),
					Toast.LENGTH_SHORT).show();

		} else {
			Toast.makeText(context, getResources().getString(R.string.str_login_request_failed_error),
					Toast.LENGTH_SHORT).show();
		}

	}

}
