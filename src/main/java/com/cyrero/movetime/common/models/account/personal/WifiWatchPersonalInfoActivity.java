/*
 * Shows and collects the user's profile (avatar, name, gender, an age worked out from the birth
 * date, height and weight) and keeps the user on the screen until every field is filled in.
 * onCreate clears the five SyncPreferences profile flags, so each row shows the null text until
 * its flag becomes true again. onResume calls refreshUi, which redraws every row from
 * UserPreferences. A new avatar arrives through onActivityResult or a "CropActivity" parent tag;
 * saveAndUploadAvatar decodes the cropped file, writes it to the files directory and, when logged
 * in and online, passes it to ProfileImageUploader together with the handler. Handler messages 1,
 * 2 and 3 then show the photo, start UpdateAccountIconTask, or dismiss the progress dialog and
 * offer a retry.
 */
package com.cyrero.movetime.common.models.account.personal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.view.app.BaseActivity;
import com.cyrero.movetime.wifiwatch.common.LogUtil;
import com.cyrero.movetime.wifiwatch.files.ImageUtil;
import com.cyrero.movetime.wifiwatch.navigation.ActivityNavigator;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudLoginState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudProfileRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.ProfileImageUploader;
import com.cyrero.movetime.wifiwatch.smartband2.model.Gender;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.ProfileBirthdayActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.ProfileGenderActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.ProfileHeightActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.ProfileNameActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.ProfileWeightActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper4.PersonalAvatarChangeActivity;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.util.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class WifiWatchPersonalInfoActivity extends BaseActivity {
	private ImageView userPhoto;
	private TextView usernameView;
	private RelativeLayout usernameLayout;
	private TextView genderValue;
	private TextView birthValue;
	private TextView heightValue;
	private TextView weightValue;
	private AlertDialog.Builder alertBuilder;

	private UserPreferences profilePrefs;
	/**
	 * Obtained from the same UserPreferences.getInstance call as profilePrefs. Height, weight and
	 * unit system are read through this field; the other values are read through profilePrefs.
	 */
	private UserPreferences profilePrefsCopy;
	private DatePickerDialog birthdayPicker;
	private Gender gender;
	/**
	 * Taken from the "parent_tag" extra and replaced in onNewIntent. "LoginSuccessSyncTask" and
	 * "CropActivity" change the layout chosen in updateLoginState, and "CropActivity" also
	 * triggers the avatar save in onResume.
	 */
	private String parentTag;
	/**
	 * Stops onResume from repeating the crop save on every resume. onNewIntent sets it back to
	 * false for the next launch.
	 */
	private boolean cropSaveDone = false;

	private TextView loginButton;
	private ImageView backButton;
	private TextView profileTitle;
	private LinearLayout saveArea;

	/**
	 * Holds the decoded crop from saveCroppedAvatar. Handler message 1 and the offline branch of
	 * saveAndUploadAvatar read it, so it must be set before either one runs.
	 */
	private Bitmap avatarBitmap;
	/**
	 * Created only while null. dismissProgress sets it back to null once it has closed a showing
	 * dialog.
	 */
	private ProgressDialog progressDialog;

	private Context context;

	/**
	 * This is a switch case label in handleMessage, so it must stay a final field initialized with
	 * a constant expression.
	 */
	private final int msgUpdateAvatar = 1; //avatar change message
	/**
	 * Becomes true when the photo comes from an http URL or from a decoded crop. Until then the
	 * save area refuses to proceed.
	 */
	private boolean avatarSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.debug("PersonalInfoAct", "---onCreate()----");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_personal_info);
		context = this;
		Intent intent = getIntent();
		parentTag = intent.getStringExtra("parent_tag");
		avatarBitmap = null;
		LogUtil.debug("devtest", "parent_tag = " + parentTag);
		profilePrefs = UserPreferences.getInstance(this);
		profilePrefsCopy = UserPreferences.getInstance(this);
		initViews();
		AccountModel.getInstance().setProfileEditing(true);
	}

	private void initViews() {
		birthValue = (TextView) findViewById(R.id.setting_birth_value);
		heightValue = (TextView) findViewById(R.id.setting_height_value);
		weightValue = (TextView) findViewById(R.id.setting_weight_value);
		userPhoto = (ImageView) findViewById(R.id.profile_userphoto);
		usernameView = (TextView) findViewById(R.id.profile_username);
		genderValue = (TextView) findViewById(R.id.setting_gender_value);
		// All five flags start false each time the activity is created. The save button and
		// isProfileComplete accept nothing until every flag has been set true again.
		SyncPreferences.getInstance(this).setProfileAgeFlag(false);
		SyncPreferences.getInstance(this).setProfileGenderFlag(false);
		SyncPreferences.getInstance(this).setProfileHeightFlag(false);
		SyncPreferences.getInstance(this).setProfileNameFlag(false);
		SyncPreferences.getInstance(this).setProfileWeightFlag(false);
		userPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAvatarChange();
			}
		});

		usernameLayout = (RelativeLayout) findViewById(R.id.setting_username_layout);
		usernameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WifiWatchPersonalInfoActivity.this,
						ProfileNameActivity.class);
				startActivity(intent);
			}
		});

		((RelativeLayout) findViewById(R.id.setting_gender_layout))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								WifiWatchPersonalInfoActivity.this,
								ProfileGenderActivity.class);
						startActivity(intent);
					}
				});

		((RelativeLayout) findViewById(R.id.setting_birth_layout))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								WifiWatchPersonalInfoActivity.this,
								ProfileBirthdayActivity.class);
						startActivity(intent);
					}
				});
		((RelativeLayout) findViewById(R.id.setting_height_layout))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								WifiWatchPersonalInfoActivity.this,
								ProfileHeightActivity.class);
						startActivity(intent);
					}
				});

		((RelativeLayout) findViewById(R.id.setting_weight_layout))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								WifiWatchPersonalInfoActivity.this,
								ProfileWeightActivity.class);
						startActivity(intent);
					}
				});

		backButton = (ImageView) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the GIF setting is on, the login screen is started in a cleared task before
				// this screen finishes. Otherwise the screen only finishes.
				if (WatchSettings.getInstance(WifiWatchPersonalInfoActivity.this).isGifEnabled()) {
					goToLogin();
				}
				finish();
			}
		});

		profileTitle = (TextView) findViewById(R.id.my_profile);
		saveArea = (LinearLayout) findViewById(R.id.save_area);
		saveArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in a fixed order: photo, name, gender, height, weight, age. The
				// first missing item shows its toast and returns, so each tap gives at most one
				// hint.
				if (!avatarSet) {
					Toast.makeText(WifiWatchPersonalInfoActivity.this,
							R.string.please_set_photo, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (!SyncPreferences.getInstance(WifiWatchPersonalInfoActivity.this)
						.getProfileNameFlag()) {
					Toast.makeText(WifiWatchPersonalInfoActivity.this,
							R.string.please_set_name, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (!SyncPreferences.getInstance(WifiWatchPersonalInfoActivity.this)
						.getProfileGenderFlag()) {
					Toast.makeText(WifiWatchPersonalInfoActivity.this,
							R.string.please_set_gender, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (!SyncPreferences.getInstance(WifiWatchPersonalInfoActivity.this)
						.getProfileHeightFlag()) {
					Toast.makeText(WifiWatchPersonalInfoActivity.this,
							R.string.please_set_height, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (!SyncPreferences.getInstance(WifiWatchPersonalInfoActivity.this)
						.getProfileWeightFlag()) {
					Toast.makeText(WifiWatchPersonalInfoActivity.this,
							R.string.please_set_weight, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (!SyncPreferences.getInstance(WifiWatchPersonalInfoActivity.this)
						.getProfileAgeFlag()) {
					Toast.makeText(WifiWatchPersonalInfoActivity.this,
							R.string.please_set_age, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// The cloud upload is only attempted when the user is logged in and a network is
				// available. The login screen opens either way once every check passes.
				if (AccountModel.getInstance().isLoggedIn() && NetworkUtil.isNetworkAvailable(context)) {
					CloudProfileRequest.uploadCloudProfile(context, null);
				}
				goToLogin();
			}
		});
		loginButton = (TextView) findViewById(R.id.down_or_login);
		loginButton.setVisibility(View.GONE);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AccountModel.getInstance().isLoggedIn()) {
					goToLogin();
				} else {
					loginButton.setVisibility(View.GONE);
				}
			}
		});
	}

	private void updateLoginState() {
		// After a login sync, or after a crop while the GIF setting is on, the save area is shown,
		// and the back button is shown only for a logged-out user. In all other cases the back
		// button stays visible, and a logged-in user gets the profile title.
		if ("LoginSuccessSyncTask".equals(parentTag)
				|| ("CropActivity".equals(parentTag) && WatchSettings.getInstance(
						WifiWatchPersonalInfoActivity.this).isGifEnabled())) {
			if (!AccountModel.getInstance().isLoggedIn()) {
				backButton.setVisibility(View.VISIBLE);
				loginButton.setVisibility(View.GONE);
				saveArea.setVisibility(View.VISIBLE);
			} else {
				backButton.setVisibility(View.GONE);
				loginButton
						.setVisibility(View.GONE);
				saveArea.setVisibility(View.VISIBLE);
			}

		} else {
			if (!AccountModel.getInstance().isLoggedIn()) {
				backButton.setVisibility(View.VISIBLE);
				loginButton.setText(R.string.menu_str_login);
			} else {
				backButton.setVisibility(View.VISIBLE);
				loginButton.setText("");
				profileTitle.setText(R.string.Profile);
				loginButton
						.setVisibility(View.GONE);
			}
		}
	}


	private void updateGender() {
		// The value is kept in the gender field. A gender other than female or male leaves the
		// text unchanged.
		gender = profilePrefs.getGender();
		if (gender == Gender.female) {
			genderValue.setText(getString(R.string.female));
		} else if (gender == Gender.male) {
			genderValue.setText(getString(R.string.male));
		}
	}

	private void updateUsername() {
		usernameView.setText(profilePrefs
				.getUserName(getResources().getString(R.string.str_username_vistor)));
	}

	/**
	 * Compares the stored birth date with today and shows the age in days within the birth month,
	 * in months within a year, and otherwise in years. The stored month is 1-based, so 1 is
	 * subtracted to match the 0-based Calendar.MONTH.
	 */
	private void updateAge() {
		int birtyYear, birthMonth, birthday;

		birtyYear = profilePrefs.getBirthYear();
		birthMonth = profilePrefs.getBirthMonth() - 1;
		birthday = profilePrefs.getBirthDay();
		Calendar ca = Calendar.getInstance();
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH);
		int day = ca.get(Calendar.DATE);
		// Same year and month, a different day: today day 20 and birth day 5 gives 15 days. A
		// birth day later than today makes the result zero or negative, which is clamped to 1.
		if (year == birtyYear && month == birthMonth && day != birthday) {
			int days = 0;
			days = day - birthday;
			if (days <= 0) {
				days = 1;
			}
			if (1 == days) {
				birthValue.setText(days
						+ " "
						+ getResources().getString(
								R.string.smartband_my_profile_age_day));
			} else {
				birthValue.setText(days
						+ " "
						+ getResources().getString(
								R.string.smartband_my_profile_age_days));
			}
		} else if (year == birtyYear && month == birthMonth && day == birthday) {
			birthValue.setText("0"
					+ " "
					+ getResources().getString(
							R.string.smartband_my_profile_age_day));
		} else if (year == birtyYear && month != birthMonth) {
			int months = 0;
			months = month - birthMonth;
			if (months <= 0) {
				months = 1;
			}
			if (1 == months && day >= birthday) {
				birthValue.setText(months
						+ " "
						+ getResources().getString(
								R.string.smartband_my_profile_age_month));
			} else if (1 == months && day < birthday) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, birthMonth);
				int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH) + day
						- birthday;
				birthValue.setText(days
						+ " "
						+ getResources().getString(
								R.string.smartband_my_profile_age_days));
			} else if (1 != months) {
				if ((month >= birthMonth) && (day >= birthday)) {
					birthValue.setText(months
							+ " "
							+ getResources().getString(
									R.string.smartband_my_profile_age_months));
				} else if ((month >= birthMonth) && (day < birthday)) {
					if ((months - 1) >= 2) {
						birthValue.setText((months - 1)
								+ " "
								+ getResources()
										.getString(
												R.string.smartband_my_profile_age_months));
					} else {
						birthValue.setText((months - 1)
								+ " "
								+ getResources()
										.getString(
												R.string.smartband_my_profile_age_month));
					}
				}
			}
		} else if (year != birtyYear) {
			int years = 0;
			years = year - birtyYear;
			if (years <= 0) {
				years = 1;
			}
			if ((1 == years) && (month == birthMonth) && (day >= birthday)
					|| (1 == years) && (month > birthMonth)) {
				birthValue.setText(years
						+ " "
						+ getResources().getString(
								R.string.smartband_my_profile_age_year));
			} else if ((1 == years) && (month <= birthMonth)
					&& (day >= birthday)) {
				month = month + 12;
				birthValue.setText((month - birthMonth)
						+ " "
						+ getResources().getString(
								R.string.smartband_my_profile_age_months));
			} else if ((1 == years) && (month <= birthMonth)
					&& (day < birthday)) {
				month = month + 12;
				month = month - birthMonth - 1;
				if (month == 1) {
					birthValue.setText((month)
							+ " "
							+ getResources()
									.getString(
											R.string.smartband_my_profile_age_month));
				} else {
					birthValue.setText((month)
							+ " "
							+ getResources()
									.getString(
											R.string.smartband_my_profile_age_months));
				}
			} else if (1 != years) {
				if ((month == birthMonth && (day >= birthday))
						|| (month > birthMonth)) {
					birthValue.setText(years
							+ " "
							+ getResources().getString(
									R.string.smartband_my_profile_age_years));
				} else {
					if (1 == (years - 1)) {
						birthValue.setText((years - 1)
								+ " "
								+ getResources()
										.getString(
												R.string.smartband_my_profile_age_year));
					} else {
						birthValue.setText((years - 1)
								+ " "
								+ getResources()
										.getString(
												R.string.smartband_my_profile_age_years));
					}
				}

			}
		}
	}

	/**
	 * A zero height is replaced, for display only, with 170 for male and 160 otherwise; nothing is
	 * written back. A unit system other than metric or british leaves the text unchanged.
	 */
	private void updateHeight() {
		int integerheight = profilePrefsCopy.getHeight();
		if (integerheight == 0) {
			if (profilePrefsCopy.getGender() == Gender.male) {
				integerheight = 170;
			} else {
				integerheight = 160;
			}
		}

		LogUtil.debug("PersonalInfoAct", "integerheight:" + integerheight);
		if (profilePrefsCopy.getUnitSystem() == UnitSystem.metric) {
			heightValue.setText(integerheight
					+ " "
					+ getResources().getString(
							R.string.smartband_my_profile_metirc_unit));
		} else if (profilePrefsCopy.getUnitSystem() == UnitSystem.british) {
			int totalInches = 0;
			int feet = 0;
			int inches = 0;
			// Centimetres are rounded to whole inches and then split into feet and inches. 170 cm
			// gives 66.93, rounded to 67, so 5 feet 7 inches. 183 cm gives 72 inches, so exactly 6
			// feet, and the inch part is left out.
			totalInches = (int) Math.round(integerheight / 2.54);
			feet = Math.round(totalInches / 12);
			inches = Math.round(totalInches % 12);
			if (inches > 0) {
				heightValue.setText(feet
						+ " "
						+ getResources().getString(R.string.str_foot)
						+ " "
						+ inches
						+ " "
						+ getResources().getString(R.string.str_inch));
			} else {
				heightValue.setText(feet + " "
						+ getResources().getString(R.string.str_foot));
			}
		}
	}

	/**
	 * A zero weight is shown as 70 for male and 50 otherwise in metric. A unit system other than
	 * metric or british leaves the text unchanged.
	 */
	private void updateWeight() {
		int integerweight = profilePrefsCopy.getWeight();
		if (integerweight == 0) {
			if (profilePrefsCopy.getGender() == Gender.male) {
				integerweight = 70;
			} else {
				integerweight = 50;
			}
		}

		LogUtil.debug("PersonalInfoAct", "integerweight:" + integerweight);
		if (profilePrefsCopy.getUnitSystem() == UnitSystem.metric) {
			weightValue.setText(integerweight
					+ " "
					+ getResources().getString(
							R.string.smartband_my_profile_weight));
		} else if (profilePrefsCopy.getUnitSystem() == UnitSystem.british) {
			// Kilograms are converted to pounds and rounded: 70 kg × 2.20462 = 154.32, shown as
			// 154.
			integerweight = (int) Math.round(profilePrefs.getWeightKg() * 2.20462);
			weightValue.setText(integerweight
					+ " "
					+ getResources().getString(
							R.string.smartband_my_profile_weight_unit));
		}
	}

	/**
	 * Each row shows its stored value only when its SyncPreferences flag is true. Otherwise it
	 * shows the null text, even if a value is stored.
	 */
	private void updateProfileFields() {
		if (SyncPreferences.getInstance(this).getProfileAgeFlag()) {
			updateAge();
		} else {
			birthValue.setText(getString(R.string.str_null));
		}

		if (SyncPreferences.getInstance(this).getProfileGenderFlag()) {
			updateGender();
		} else {
			genderValue.setText(getString(R.string.str_null));
		}

		if (SyncPreferences.getInstance(this).getProfileHeightFlag()) {
			updateHeight();
		} else {
			heightValue.setText(getString(R.string.str_null));
		}

		if (SyncPreferences.getInstance(this).getProfileWeightFlag()) {
			updateWeight();
		} else {
			weightValue.setText(getString(R.string.str_null));
		}

		if (SyncPreferences.getInstance(this).getProfileNameFlag()) {
			updateUsername();
		} else {
			// Without a name flag, a non-empty "nickName" extra is shown and stored through
			// setName. The name flag itself is not changed here. getIntent still returns the
			// launching intent, because onNewIntent does not call setIntent.
			Intent intent = getIntent();
			if (intent != null) {
				String name = intent.getStringExtra("nickName");
				if (!TextUtils.isEmpty(name)) {
					usernameView.setText(name);
					profilePrefs.setName(name);
				} else {
					usernameView.setText(getString(R.string.str_null));
				}
			} else {
				usernameView.setText(getString(R.string.str_null));
			}
		}
	}
	/**
	 * Only a profile value starting with "http" counts as a set avatar. In that case it is also
	 * recorded as the saved avatar URL. Any other value, empty included, is handed to showImage
	 * with the same placeholder.
	 */
	private void refreshUi() {
		LogUtil.debug("PersonalInfoAct", "updateUiInfo -->");
		if (userPhoto != null) {
			String avatarUrl = AccountModel.getInstance().getAccount()
					.getProfile();
			LogUtil.debug("PersonalInfoAct", "picture fid :" + avatarUrl);
			if (!TextUtil.isEmpty(avatarUrl)
					&& avatarUrl.startsWith("http")) {
				ImageUtil.loadImage(userPhoto,
						avatarUrl,
						R.drawable.add_user_photo,
						R.drawable.add_user_photo);
				avatarSet = true;
				UserPreferences.getInstance(this).setAvatarUrl(avatarUrl);
				UserPreferences.getInstance(this).setAvatarSaved(true);
			} else {
				ImageUtil.showImage(
						getApplicationContext(),
						userPhoto,
						avatarUrl,
						R.drawable.add_user_photo,
						R.drawable.add_user_photo);
			}
		}
		updateProfileFields();
		updateLoginState();
	}
	private void openAvatarChange() {
		Intent intent = new Intent(this, PersonalAvatarChangeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// This request code must match the check in onActivityResult, or the chosen photo is never
		// saved.
		startActivityForResult(intent, 61680);
	}

	@Override
	protected void onResume() {
		LogUtil.debug("PersonalInfoAct", "---onResume()----");
		LogUtil.debug("devtest", "---onResume----");
		// The rows are redrawn before the crop save starts, so the save's progress dialog appears
		// over an up-to-date screen.
		refreshUi();

		// The cropped-avatar save and upload run once per "CropActivity" launch or new intent.
		if ("CropActivity".equals(parentTag) && !cropSaveDone) {
			cropSaveDone = true;
			saveAndUploadAvatar();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LogUtil.debug("PersonalInfoAct", "---onDestroy()----");
		super.onDestroy();
		if (birthdayPicker != null) {
			birthdayPicker.cancel();
			birthdayPicker = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		LogUtil.debug("PersonalInfoAct", "---onConfigurationChanged()----");
		super.onConfigurationChanged(config);
		// Any showing birthday picker is cancelled on a configuration change. The rest of this
		// method only logs the orientation with a stack trace.
		if (birthdayPicker != null && birthdayPicker.isShowing()) {
			birthdayPicker.cancel();
		}

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LogUtil.debug("PersonalInfoAct", "orientation = " + config.orientation);
			LogUtil.debug("PersonalInfoAct", "---SCREEN_ORIENTATION_LANDSCAPE----");
			LogUtil.debug("PersonalInfoAct", Log.getStackTraceString(new Throwable()));
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			LogUtil.debug("PersonalInfoAct", "orientation = " + config.orientation);
			LogUtil.debug("PersonalInfoAct", "---SCREEN_ORIENTATION_PORTRAIT----");
			LogUtil.debug("PersonalInfoAct", Log.getStackTraceString(new Throwable()));
		} else {
			LogUtil.debug("PersonalInfoAct", "orientation = " + config.orientation);
			LogUtil.debug("PersonalInfoAct", Log.getStackTraceString(new Throwable()));
		}
	}

	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.debug("PersonalInfoAct", "---onActivityResult()---- requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the avatar request saves the photo. A cancelled pick leaves
		// the current avatar untouched.
		if (resultCode == RESULT_OK && 61680 == requestCode) {
			saveAndUploadAvatar();
		}
	}

	/**
	 * The progress dialog stays up on the online path. The handler's later messages or
	 * UpdateAccountIconTask dismiss it. The local-save failure and offline paths close it right
	 * here, through message 3 or dismissProgress.
	 */
	public void saveAndUploadAvatar() {
		LogUtil.debug("PersonalInfoAct", "---saveFile()----AccountModel.getInstance().isLoggedIn() = " + AccountModel.getInstance().isLoggedIn());
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.save_pic_wait_content));
		}
		if (!saveCroppedAvatar()) {
			handler.sendEmptyMessage(3);
			return;
		}
		if (AccountModel.getInstance().isLoggedIn() && NetworkUtil.isNetworkAvailable(this)) {
			ProfileImageUploader.uploadProfileImage(this, CloudLoginState.getIconFile(this), handler);
		} else {
			dismissProgress();
			userPhoto.setImageBitmap(avatarBitmap);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity.
	 * Messages sent from the background task are therefore handled on that thread, where views may
	 * be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case msgUpdateAvatar:
					if (userPhoto != null && avatarBitmap != null) {
						userPhoto.setImageBitmap(avatarBitmap);
						avatarSet = true;
					}
					break;
				case 2:
					LogUtil.debug("PersonalInfoAct", "----MSG_UPLOAD_PIC_SUCCESS----");
					// The icon id is stored off the UI thread. The task's onPostExecute then
					// refreshes the rows and closes the progress dialog.
					executeTask(new UpdateAccountIconTask());
					break;
				case 3:
					LogUtil.debug("PersonalInfoAct", "----MSG_UPLOAD_PIC_FAILED----");
					dismissProgress();
					refreshUi();
					// A failed save leaves the old avatar on screen and lets the user retry
					// through the dialog.
					showUpdateFailedDialog();
					break;
				default:
					break;
			}
		}
	};
	

	private void showUpdateFailedDialog() {
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.head_update_failed)
				.setMessage(R.string.str_try_again)
				.setPositiveButton(R.string.CONFIRM,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Retrying reopens the avatar chooser with the same request code,
								// so the result flows back through onActivityResult.
								openAvatarChange();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertBuilder.show();
	}

	/**
	 * The field is cleared only when the dialog was showing. The next saveAndUploadAvatar then
	 * creates a new one.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Marks the avatar as saved and stores the current user's profile URL as the icon id;
	 * getAccount() must not be null.
	 */
	public void saveIconId() {
		LogUtil.debug("PersonalInfoAct", "saveIconIdToCloud -->");
		UserPreferences.getInstance(this).setAvatarSaved(true);
		profilePrefs
				.setIconId(AccountModel.getInstance().getAccount().getProfile());
	}


	@SuppressLint("NewApi")
	private void executeTask(AsyncTask asyncTask) {
		if (asyncTask == null) {
			return;
		}
		if (asyncTask.getStatus() == AsyncTask.Status.PENDING) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncTask.execute();
			}
		}
	}

	/**
	 * The raw AsyncTask type is used, so the result passes as Object and is cast to String on the
	 * UI thread. uploadIcon always returns null.
	 */
	class UpdateAccountIconTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] objects) {
			return uploadIcon(objects);
		}

		@Override
		protected void onPostExecute(Object objects) {
			onUploadFinished((String) objects);
		}

		protected String uploadIcon(Object... objects) {
			LogUtil.info("PersonalInfoAct", "UpdateAccountIconTask onPostExecute()");
			// Without a network, message 3 is posted and the icon id is not stored. onPostExecute
			// still runs afterwards, so the rows are refreshed and dismissProgress is called as
			// well.
			if (!NetworkUtil.isNetworkAvailable(WifiWatchPersonalInfoActivity.this)) {
				handler.sendEmptyMessage(3);
				return null;
			}
			saveIconId();
			return null;
		}

		protected void onUploadFinished(String token) {
			super.onPostExecute(token);
			refreshUi();
			dismissProgress();
		}
	}


	/**
	 * Removes any existing file with the icon file name in getFilesDir and returns a File for that
	 * path. The file is created only by the FileOutputStream that writes to it.
	 */
	public static File getAvatarFile(Context context) {
		String photoName = CloudLoginState.getIconFileName();
		File avatarFile = new File(context.getFilesDir(), photoName);
		if (avatarFile.exists()) {
			avatarFile.delete();
			avatarFile = new File(context.getFilesDir(), photoName);
		}
		return avatarFile;
	}

	/**
	 * Decodes crop_temp.png through the content resolver. It posts message 1 so the image view
	 * updates on the handler's thread, then writes the bitmap as PNG, where the quality value has
	 * no effect. The result is false when decoding yields null or an I/O exception occurs.
	 */
	private boolean saveCroppedAvatar() {
		boolean saved = false;
		try {
			File cropfile = PersonalAvatarChangeActivity.fileFor("crop_temp.png");
			Uri cutUri = Uri.fromFile(cropfile);
			avatarBitmap = MediaStore.Images.Media.getBitmap(
					getContentResolver(), cutUri);
			if (avatarBitmap != null) {
				handler.sendEmptyMessage(msgUpdateAvatar);
				File avatarLocalFile = getAvatarFile(this);
				FileOutputStream avatarFOS = new FileOutputStream(avatarLocalFile);
				avatarBitmap.compress(Bitmap.CompressFormat.PNG, 50, avatarFOS);
				avatarFOS.close();
				saved = true;
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// clean temp avatar file
		PersonalAvatarChangeActivity.deleteTempFile("_avator_temp.png");
		PersonalAvatarChangeActivity.deleteTempFile("crop_temp.png");
		return saved;
	}

	@Override
	public void onBackPressed() {
		LogUtil.debug("devtest", "onBackPressed");
		LogUtil.debug("PersonalInfoAct", "---onBackPressed()----");
		// Back is blocked until all five profile flags are true. Unlike the save button, the photo
		// is not required here.
		if (!isProfileComplete()) {
			toCompleteProfileInfoDialog();
			return;
		} else {
			super.onBackPressed();
		}
	}

	private void toCompleteProfileInfoDialog() {
		Log.i("devtest", "toCompleteProfileInfoDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_title_for_profile_info);
		builder.setMessage(R.string.profile_input_info_ext);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		// The dialog cannot be dismissed by Back or an outside tap; the OK button closes it.
		alert.setCancelable(false);
		alert.show();
	}

	private boolean isProfileComplete() {
		LogUtil.debug("PersonalInfoAct", "mGenderFlag = " + SyncPreferences.getInstance(this).getProfileGenderFlag());
		LogUtil.debug("PersonalInfoAct", "mAgeFlag = " + SyncPreferences.getInstance(this).getProfileAgeFlag());
		LogUtil.debug("PersonalInfoAct", "mHeightFlag = " + SyncPreferences.getInstance(this).getProfileHeightFlag());
		LogUtil.debug("PersonalInfoAct", "mWeightFlag = " + SyncPreferences.getInstance(this).getProfileWeightFlag());
		LogUtil.debug("PersonalInfoAct", "mNameFlag = " + SyncPreferences.getInstance(this).getProfileNameFlag());
		// The ternary only passes the result of the five-way AND through. A single false flag
		// makes the whole result false.
		boolean ret = SyncPreferences.getInstance(this).getProfileNameFlag()
				&& SyncPreferences.getInstance(this).getProfileGenderFlag()
				&& SyncPreferences.getInstance(this).getProfileAgeFlag()
				&& SyncPreferences.getInstance(this).getProfileHeightFlag()
				&& SyncPreferences.getInstance(this).getProfileWeightFlag() ? true
				: false;
		LogUtil.debug("PersonalInfoAct", "checkProfileInfoIsCompleted ret = " + ret);
		return ret;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.debug("PersonalInfoAct", "---onNewIntent()----");
		LogUtil.debug("devtest", "onNewIntent");
		// Only the tag and the crop guard are updated here. The following onResume can then run a
		// crop save again for a new "CropActivity" launch.
		parentTag = intent.getStringExtra("parent_tag");
		cropSaveDone = false;
		LogUtil.debug("devtest", "parent_tag = " + parentTag);
		super.onNewIntent(intent);
	}
	private void goToLogin() {
		// Starts the login action as the root of a new task. FLAG_ACTIVITY_CLEAR_TASK removes the
		// activities already in that task, this screen included.
		Intent intent = new Intent("com.cyrero.movetime.common.models.account.LOGIN");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityNavigator.startWithSlideAnimation(this, null, intent);
	}
}
