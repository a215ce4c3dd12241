/*
 * Edits the user's display name. onCreate loads the stored name, cut to 16 characters, and a
 * delayed handler message brings up the soft keyboard. A TextWatcher shows a hint while the text
 * breaks the name pattern, and shortens valid text that goes over the weighted length limit.
 * Saving trims spaces and checks the same pattern, then either shows a toast or stores the name,
 * flags it for syncing and finishes with RESULT_OK.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.StringUtil;

import java.io.UnsupportedEncodingException;

public class ProfileNameActivity extends BaseActivity {
	private UserPreferences pro_Pref;
	private EditText nameInput;
	private ImageView clearButton;
	private ImageView cancelButton;
	private ImageView saveButton;
	private TextView tipsLabel;
	private String originalName;
	private Toast toast;
	/**
	 * Runs on the thread that created the activity. Only code 61606 is acted on, and any exception
	 * is printed rather than rethrown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.info("ProfileNameActivity", "handleMessage " + msg.what);
			try {
				switch (msg.what) {
				// show keyboard
				case 61606:
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(nameInput, 0);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_profile_name);
		pro_Pref = UserPreferences.getInstance(this);
		nameInput = findViewById(R.id.edit_profile_name);
		String defultStr = getResources().getString(R.string.str_null);
		originalName = pro_Pref.getName(defultStr);
		// Keeps the first 16 UTF-16 characters, which matches the pattern's length limit; the
		// byte-weighted limit is applied later by the watcher.
		if (originalName.length() >= 16) {
			originalName = originalName.substring(0, 16);
		}
		nameInput.setText(originalName);
		// Puts the cursor at the end of the loaded name.
		nameInput.setSelection(originalName.length());
		nameInput.addTextChangedListener(nameWatcher);
		clearButton = findViewById(R.id.cancel_editor_button);
		cancelButton = findViewById(R.id.cancel_button);
		saveButton = findViewById(R.id.set_save);
		tipsLabel = findViewById(R.id.change_name_tips);

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfileName();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nameInput.setText("");
			}
		});

		// show keyboard
		handler.sendEmptyMessageDelayed(61606, 500);
	}

	private TextWatcher nameWatcher = new TextWatcher() {
		private String beforStr;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			beforStr = s.toString();
			// The pattern accepts 1 to 16 characters, none of them a slash, caret, single or
			// double quote, asterisk or newline. An empty field fails it, so the hint also appears
			// after clearing.
			if (!beforStr.matches("[^\\/^'^\"*\\n]{1,16}")) {
				tipsLabel.setText(getResources().getString(R.string.change_name_tips));

			} else {
				tipsLabel.setText("");
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only text that passes the pattern is clipped. Setting the clipped text fires the
			// watcher again, but clipping that text returns it unchanged, so the second pass
			// stops.
			if (beforStr.matches("[^\\/^'^\"*\\n]{1,16}")) {
				String inputStr = clipToByteLimit(beforStr);
				if (!TextUtils.isEmpty(inputStr)) {
					if (!inputStr.equals(beforStr)) {
						nameInput.setText(inputStr);
						nameInput.setSelection(inputStr.length());
					}
				}
			}
		}
	};

	// three-byte UTF-8 characters count as two, the name may take up to 16
	private String clipToByteLimit(String value) {
		// Each UTF-16 unit is encoded on its own, and the string is cut just before the unit that
		// pushes the count past 16. Example: eight three-byte characters reach exactly 16 and are
		// kept; a ninth makes 18, so substring(0, 8) is returned.
		char[] nameCharArray = value.toCharArray();
		int count = 0;
		for (int i = 0, length = nameCharArray.length; i < length; i++) {
			String temp = value.substring(i, i + 1);
			try {
				int len = temp.getBytes("utf-8").length;
				if (len == 3) {
					count += 2;
				} else {
					count++;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (count > 16) {
				return value.substring(0, i);
			}
		}
		return value;
	}

	@Override
	public void onResume() {
		Logger.info("ProfileNameActivity", "---onResume---");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void saveProfileName() {
		String newName = StringUtil.trimSpaces(nameInput.getText().toString());
		Logger.info("edittest", "save username : " + newName);
		if (!newName.matches("[^\\/^'^\"*\\n]{1,16}")) {
			Logger.debug("edittest", "username is empty");
			// One Toast is created and then reused, so repeated failed saves update its text
			// instead of making new ones.
			if (toast == null) {
				toast = Toast.makeText(this, getString(R.string.change_name_tips), Toast.LENGTH_SHORT);
			} else {
				toast.setText(getString(R.string.change_name_tips));
			}
			toast.show();
		} else {
			Logger.debug("edittest", "username is not empty");
			// Spaces are trimmed before the name is checked. The change is then flagged for
			// syncing, and RESULT_OK tells the caller a name was saved.
			pro_Pref.setName(newName);
			SyncPreferences.getInstance(this).setProfileNameFlag(true);
			setResult(RESULT_OK, null);
			finish();
		}
	}
}
