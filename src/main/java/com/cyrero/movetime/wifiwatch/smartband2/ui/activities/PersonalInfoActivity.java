/*
 * Displays the wearer's profile (name, gender, age, height, weight and avatar) and routes each row
 * tap to its own editing screen. Every onResume rebuilds the screen through refreshUi, which reads
 * UserPreferences and picks button visibility from parentTag and the login state. A new avatar is
 * saved in a fixed chain: the crop result or the first resume after a "CropActivity" hand-over
 * calls saveAvatar, which writes the cropped bitmap to app storage and, if the user is logged in
 * and online, uploads it. Results come back to uiHandler as messages, which run
 * UpdateAccountIconTask or show a retry dialog. SyncPreferences flags block leaving until all five
 * profile fields are set.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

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

import com.cyrero.movetime.common.view.widget.CircleImageView;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.files.ImageUtil;
import com.cyrero.movetime.wifiwatch.navigation.ActivityNavigator;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudLoginState;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.ProfileImageUploader;
import com.cyrero.movetime.wifiwatch.smartband2.model.Gender;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper4.PersonalAvatarChangeActivity;
import com.cyrero.smartings.data.model.AccountModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class PersonalInfoActivity extends BaseActivity {
    private static final String TAG = "PersonalInfoActivityTag";
    private TextView ageText;
    /**
     * Shows the height in centimetres or in feet and inches, depending on the unit system.
     */
    private TextView heightText; //setting_height_value
    private TextView weightText;//setting_weight_value
    private TextView usernameText;
    private TextView genderText; //setting_gender_value
    private ImageView backButton;
    private DatePickerDialog birthdayDialog;

    /**
     * Tapping it opens the avatar change screen; saveAvatarFile and the avatarMessageCode message
     * also set its bitmap.
     */
    private CircleImageView avatarView; //profile_userphoto

    /**
     * Both preference fields are filled from UserPreferences.getInstance(this); profilePrefs is
     * used for name, gender, birth date and avatar id, and settingsPrefs for height, weight and
     * units.
     */
    private UserPreferences profilePrefs;
    private UserPreferences settingsPrefs;

    /**
     * Refreshed from preferences in updateGender; any value other than male or female leaves the
     * label's current text.
     */
    private Gender gender;
    /**
     * Read from the "parent_tag" extra in onCreate and onNewIntent; "LoginSuccessSyncTask", or
     * "CropActivity" when GIF mode is on, puts the screen in its save-and-continue mode.
     */
    private String parentTag;
    private TextView loginButton;
    private RelativeLayout usernameLayout;
    /**
     * Holds the last decoded crop result so the uiHandler message can set it on the avatar view.
     */
    private Bitmap avatarBitmap;
    /**
     * Reset to false at the start of each saveAvatarFile call and set true only after the PNG is
     * written, so saveAvatar can tell whether to upload.
     */
    private boolean avatarFileSaved;
    /**
     * Makes sure the "CropActivity" hand-over triggers saveAvatar once per intent; onNewIntent
     * clears it.
     */
    private boolean cropAvatarHandled;
    /**
     * A final int with a constant initializer, so it is a constant expression and can serve as a
     * case label in uiHandler.
     */
    private final int avatarMessageCode = 1;
    private TextView profileTitle;
    /**
     * Shared by saveAvatar, the failure message and UpdateAccountIconTask; whoever dismisses it
     * also sets it to null, so the next save can create a new one.
     */
    private ProgressDialog progressDialog;
    private AlertDialog.Builder alertBuilder;
    private LinearLayout saveButtonLayout;
    private LinearLayout saveArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "---onCreate()----");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        parentTag = getIntent().getStringExtra("parent_tag");
        avatarBitmap = null;
        Log.i("devtest", "parent_tag = " + parentTag);
        profilePrefs = UserPreferences.getInstance(this);
        // Both calls go through the same getInstance call with this context.
        settingsPrefs = UserPreferences.getInstance(this);

        // Only wires listeners here; the displayed values are filled in onResume through
        // refreshUi.
        initViews();
    }

    private void initViews() {

        ageText = (TextView) findViewById(R.id.setting_birth_value);
        heightText = (TextView) findViewById(R.id.setting_height_value);
        weightText = (TextView) findViewById(R.id.setting_weight_value);
        avatarView = (CircleImageView) findViewById(R.id.profile_userphoto);
        usernameText = (TextView) findViewById(R.id.profile_username);
        genderText = (TextView) findViewById(R.id.setting_gender_value);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarChange();
            }
        });

        this.usernameLayout = (RelativeLayout) findViewById(R.id.setting_username_layout);
        usernameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileNameActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout genderLayout = (RelativeLayout) findViewById(R.id.setting_gender_layout);
        genderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileGenderActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout birthLayout = (RelativeLayout) findViewById(R.id.setting_birth_layout);
        birthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileBirthdayActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout heightLayout = (RelativeLayout) findViewById(R.id.setting_height_layout);
        heightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileHeightActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout weightLayout = (RelativeLayout) findViewById(R.id.setting_weight_layout);
        weightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileWeightActivity.class);
                startActivity(intent);
            }
        });

        backButton = (ImageView) findViewById(R.id.back_button);

        // In GIF mode the login screen is started before this screen finishes; otherwise back just
        // closes the screen.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (WatchSettings.getInstance(PersonalInfoActivity.this).isGifEnabled()) {
                    startLoginActivity();
                }
                finish();
            }
        });
        this.profileTitle = (TextView) findViewById(R.id.my_profile);
        saveButtonLayout = (LinearLayout) findViewById(R.id.layout_buttonSave);
        saveArea = (LinearLayout) findViewById(R.id.save_area);
        saveArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // && binds tighter than ||, so this reads "LoginSuccessSyncTask" or
                // ("CropActivity" and GIF mode); it is the same test updateButtons uses to show
                // the save area.
                if ("LoginSuccessSyncTask".equals(parentTag) ||
                        "CropActivity".equals(parentTag) && WatchSettings.getInstance(PersonalInfoActivity.this).isGifEnabled()) {
                    // The flags are checked in the order name, gender, age, height, weight, and
                    // the first one missing shows the same prompt toast, so nothing is saved until
                    // all five are set.
                    if (!SyncPreferences.getInstance(PersonalInfoActivity.this).getProfileNameFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else if (!SyncPreferences.getInstance(PersonalInfoActivity.this).getProfileGenderFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else if (!SyncPreferences.getInstance(PersonalInfoActivity.this).getProfileAgeFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else if (!SyncPreferences.getInstance(PersonalInfoActivity.this).getProfileHeightFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else if (!SyncPreferences.getInstance(PersonalInfoActivity.this).getProfileWeightFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else {
                        // Marks the profile as changed and finishes in both branches; without GIF
                        // mode the next screen is the one WifiWatchApp.startMoveActivity opens,
                        // and with it the next screen is WatchActivity.
                        if (!WatchSettings.getInstance(PersonalInfoActivity.this).isGifEnabled()) {
                            openMoveActivity();
                            profilePrefs.setProfileChanged(true);
                            finish();
                        } else {
                            profilePrefs.setProfileChanged(true);
                            openWatch();
                            finish();
                        }
                    }
                }
            }
        });

        this.loginButton = (TextView) findViewById(R.id.down_or_login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When already logged in, the button only hides itself.
                if (!AccountModel.getInstance().isLoggedIn()) {
                    startLoginActivity();
                } else {
                    loginButton.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Picks button visibility from two inputs, the save-and-continue mode and the login state;
     * e.g. a logged-in user arriving from "LoginSuccessSyncTask" gets no back button but does get
     * the save area, so they must leave through save.
     */
    private void updateButtons() {
        // Same precedence as in the save-area listener: a "CropActivity" parent counts only with
        // GIF mode on.
        if ("LoginSuccessSyncTask".equals(parentTag) ||
                "CropActivity".equals(parentTag) && WatchSettings.getInstance(this).isGifEnabled()) {
            if (!AccountModel.getInstance().isLoggedIn()) {
                backButton.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
                saveArea.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                saveArea.setVisibility(View.VISIBLE);
            }
        } else {
            if (!AccountModel.getInstance().isLoggedIn()) {
                backButton.setVisibility(View.VISIBLE);
                // When logged out outside the save mode, the login button keeps its current
                // visibility and only gets its label.
                loginButton.setText(R.string.menu_str_login);
                saveArea.setVisibility(View.GONE);
                saveButtonLayout.setVisibility(View.GONE);
            } else {
                backButton.setVisibility(View.VISIBLE);
                loginButton.setText("");
                profileTitle.setText(R.string.Profile);
                loginButton.setVisibility(View.GONE);
                saveArea.setVisibility(View.GONE);
                saveButtonLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateGender() {
        gender = profilePrefs.getGender();
        Log.d(TAG, "evmGender= " + gender);

        if (gender == Gender.female) {
            this.genderText.setText(getString(R.string.female));
        } else if (gender == Gender.male) {
            this.genderText.setText(getString(R.string.male));
        }
    }

    private void updateName() {
        // An empty string is the fallback passed to getUserName, so the label is blank when no
        // name is stored.
        usernameText.setText(profilePrefs.getUserName(""));
    }

    /**
     * Formats the time since the stored birth date as the largest fitting unit: days within the
     * birth month, months within the first year, then whole years. A birth date after today shows
     * "0 day".
     */
    private void updateAge() {
        int year_value = profilePrefs.getBirthYear();
        // Lowered by one before it is compared with Calendar.MONTH, which numbers January as 0.
        int month_value = profilePrefs.getBirthMonth() - 1;
        int day_value = profilePrefs.getBirthDay();

        Calendar calendar = Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH);
        int nowDate = calendar.get(Calendar.DAY_OF_MONTH);

        Log.d(TAG, "year_value= " + year_value);
        Log.d(TAG, "month_value= " + month_value);
        Log.d(TAG, "day_value= " + day_value);
        Log.d(TAG, "nowYear= " + nowYear);
        Log.d(TAG, "nowMonth= " + nowMonth);
        Log.d(TAG, "nowDate= " + nowDate);

        // A birth date later than today by year, by month or by day counts as zero age.
        if (year_value > nowYear || (year_value == nowYear && month_value > nowMonth) || (year_value == nowYear && month_value == nowMonth && day_value > nowDate)) {
            ageText.setText("0" + " " + getResources().getString(R.string.smartband_my_profile_age_day));

        } else if (nowYear == year_value && nowMonth == month_value && nowDate != day_value) {
            int day = nowDate - day_value;
            if (day <= 0)
                day = 1;

            if (1 == day) {
                ageText.setText(day + " " + getResources().getString(R.string.smartband_my_profile_age_day));
                Log.d(TAG, "ertest1 " + day);
            } else {
                ageText.setText(day + " " + getResources().getString(R.string.smartband_my_profile_age_days));
                Log.d(TAG, "ertest2 " + day);
            }

        } else if (nowYear == year_value && nowMonth == month_value && nowDate == day_value) {
            ageText.setText("0" + " " + getResources().getString(R.string.smartband_my_profile_age_day));
            Log.d(TAG, "ertest3" + 0);

        } else if (nowYear == year_value && nowMonth != month_value) {
            // Positive here because a later birth month this year is handled by the first branch;
            // the clamp to 1 only guards that rule.
            int month = nowMonth - month_value;
            if (month <= 0)
                month = 1;

            // Exactly one calendar month has passed and its day has been reached, e.g. born May 4,
            // today June 9, shows 1 month.
            if (1 == month && nowDate >= day_value) {
                ageText.setText(month + " " + getResources().getString(R.string.smartband_my_profile_age_month));
                Log.d(TAG, "ertest4 " + month);
            } else if (1 == month && nowDate < day_value) {
                // One month apart but the day not reached yet, so the age is counted in days: days
                // in the birth month plus today minus the birth day, e.g. born January 25, today
                // February 10, gives 31 + 10 - 25 = 16 days.
                Calendar ca = Calendar.getInstance();
                ca.set(Calendar.YEAR, nowYear);
                ca.set(Calendar.MONTH, month_value);

                int maxDay = ca.getActualMaximum(Calendar.DAY_OF_MONTH);
                int day = maxDay + nowDate - day_value;

                ageText.setText(day + " " + getResources().getString(R.string.smartband_my_profile_age_days));
                Log.d(TAG, "ertest5 " + day);
            } else if (1 != month) {
                if (nowDate >= day_value) {
                    ageText.setText(month + " " + getResources().getString(R.string.smartband_my_profile_age_months));
                    Log.d(TAG, "ertest10 " + month);
                } else if (nowDate < day_value) {
                    int months = month - 1;
                    if (months >= 2) {
                        ageText.setText(months + " " + getResources().getString(R.string.smartband_my_profile_age_months));
                    } else {
                        ageText.setText(months + " " + getResources().getString(R.string.smartband_my_profile_age_month));
                    }
                    Log.d(TAG, "ertest11 " + months);
                }
            }

        } else if (nowYear != year_value) {
            // Positive here because future birth years are handled by the first branch.
            int year = nowYear - year_value;
            if (year <= 0)
                year = 1;
            // The first birthday has been reached: the birth month has passed, or this is the
            // birth month and the day has come.
            if ((1 == year && nowMonth == month_value && nowDate >= day_value) ||
                    (1 == year && nowMonth > month_value)) {
                ageText.setText(year + " " + getResources().getString(R.string.smartband_my_profile_age_year));
                Log.d(TAG, "ertest18" + year);
            } else if (1 == year && nowMonth <= month_value && nowDate >= day_value) {
                int months = (12 + nowMonth) - month_value;
                ageText.setText(months + " " + getResources().getString(R.string.smartband_my_profile_age_months));
                Log.d(TAG, "ertest7 " + months);
            } else if (1 == year && nowMonth <= month_value && nowDate < day_value) {
                int months = (12 + nowMonth) - month_value;
                months -= 1;

                if (months == 1) {
                    ageText.setText(months + " " + getResources().getString(R.string.smartband_my_profile_age_month));
                    Log.d(TAG, "ertest17 " + months);
                } else {
                    ageText.setText(months + " " + getResources().getString(R.string.smartband_my_profile_age_months));
                }
            } else if (1 != year) {
                // Two or more years apart: the full difference counts only once this year's
                // birthday has passed; otherwise one year is dropped, e.g. born August 15, 2000,
                // today March 1, 2024, gives 23 years.
                if ((nowMonth == month_value && nowDate >= day_value) ||
                        nowMonth > month_value) {
                    ageText.setText(year + " " + getResources().getString(R.string.smartband_my_profile_age_years));
                    Log.d(TAG, "ertest8 " + year);
                } else {

                    int years = year - 1;
                    if (1 == years) {
                        ageText.setText(years + " " + getResources().getString(R.string.smartband_my_profile_age_year));
                        Log.d(TAG, "ertest19 " + years);
                    } else {
                        ageText.setText(years + " " + getResources().getString(R.string.smartband_my_profile_age_years));
                        Log.d(TAG, "ertest9 " + years);
                    }

                }

            }

        }
    }

    private void updateHeight() {
        // A stored height of 0 is treated as unset and shown as a default of 170 for male and 160
        // otherwise; the default is only displayed, not stored.
        int integerheight = settingsPrefs.getHeight();
        if (integerheight == 0) {
            if (settingsPrefs.getGender() == Gender.male) {
                integerheight = 170;
            } else {
                integerheight = 160;
            }
        }
        Logger.log(TAG, "integerheight:" + integerheight);
        if (settingsPrefs.getUnitSystem() == UnitSystem.metric) {
            heightText.setText(integerheight + " " + getResources().getString(R.string.smartband_my_profile_metirc_unit));
        } else if (settingsPrefs.getUnitSystem() == UnitSystem.british) {
            // Converts centimetres to whole inches, then splits them into feet and the remaining
            // inches; e.g. 170 / 2.54 = 66.9, rounded to 67, gives 5 ft 7 in, while 183 gives 72
            // inches and shows just "6" feet.
            int inches = (int) Math.round(integerheight / 2.54);
            // inches / 12 is integer division, so this already is the whole-feet count before
            // Math.round sees it.
            int feet = Math.round(inches / 12);
            int leftInches = Math.round(inches % 12);
            if (leftInches > 0) {
                heightText.setText(feet + " " + getResources().getString(R.string.str_foot) + " " + leftInches + " " + getResources().getString(R.string.str_inch));
            } else {
                heightText.setText(feet + " " + getResources().getString(R.string.str_foot));
            }
        }
    }

    private void updateWeight() {
        // A stored weight of 0 is shown as 70 for male and 50 otherwise; like the height, the
        // default is only displayed.
        int integerweight = settingsPrefs.getWeight();
        if (integerweight == 0) {
            if (settingsPrefs.getGender() == Gender.male) {
                integerweight = 70;
            } else {
                integerweight = 50;
            }
        }
        Logger.log(TAG, "integerweight:" + integerweight);
        if (settingsPrefs.getUnitSystem() == UnitSystem.metric) {
            weightText.setText(integerweight + " " + getResources().getString(R.string.smartband_my_profile_weight));
        } else if (settingsPrefs.getUnitSystem() == UnitSystem.british) {
            // The pound value comes from getExactWeight rather than the rounded integerweight
            // above, so the 0 default does not apply in this branch; e.g. 70 kg gives 154.3, shown
            // as 154 lbs.
            int lbs = (int) Math.round(profilePrefs.getExactWeight() * 2.20462); // 1kg=2.20462lbs
            weightText.setText(lbs + " " + getResources().getString(R.string.smartband_my_profile_weight_unit));
        }
    }

    private void updateProfileInfo() {

        updateAge();
        updateGender();
        updateHeight();
        updateWeight();
        updateName();
    }

    /**
     * Called on every resume and after each avatar save attempt, so the screen always reflects
     * current preferences and login state.
     */
    private void refreshUi() {
        Log.i(TAG, "updateUiInfo -->");
        if (avatarView != null) {
            String iconFildId = UserPreferences.getInstance(this).getIconId();
            Log.d(TAG, "picture fid :" + iconFildId);
            if (!TextUtils.isEmpty(iconFildId) && iconFildId.startsWith("http://")) {
                ImageUtil.loadImage(avatarView, iconFildId, R.drawable.avata_bg, R.drawable.avata_bg);
            } else {
                ImageUtil.showImage(getApplicationContext(), avatarView, iconFildId, R.drawable.avata_bg, R.drawable.avata_bg);
            }
        }
        updateProfileInfo();
        updateButtons();
    }

    private void openAvatarChange() {
        Intent intent = new Intent(this, PersonalAvatarChangeActivity.class);
        // The change screen opens without a transition animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // request code of the avatar change screen, checked in onActivityResult
        startActivityForResult(intent, 61680);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "---onResume()----");
        Log.i("devtest", "---onResume----");

        // The UI is refreshed before a pending crop is saved, so saveAvatar's progress dialog and
        // any failure dialog sit on top of current data.
        refreshUi();
        // With parentTag "CropActivity", saveAvatar runs on the first resume after the crop step
        // hands over, not on later resumes.
        if ("CropActivity".equals(parentTag) && !cropAvatarHandled) {
            cropAvatarHandled = true;
            saveAvatar();
        }
        Log.d(TAG, "mtest1= " + 12);
        // super.onResume runs after this screen's own work.
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "---onDestroy()----");
        super.onDestroy();
        // The dialog is cancelled after super.onDestroy and the reference cleared.
        if (this.birthdayDialog != null) {
            this.birthdayDialog.cancel();
            this.birthdayDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "---onConfigurationChanged()----");
        super.onConfigurationChanged(newConfig);
        // A birthday picker that is still showing is closed when the configuration changes; the
        // rest of this method only logs the new orientation.
        if (birthdayDialog != null && birthdayDialog.isShowing()) {
            birthdayDialog.cancel();
        }

        if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
            Log.i(TAG, "orientation = " + newConfig.orientation);
            Log.i(TAG, "---SCREEN_ORIENTATION_LANDSCAPE----");
            Log.i(TAG, Log.getStackTraceString(new Throwable()));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i(TAG, "orientation = " + newConfig.orientation);
            Log.i(TAG, "---SCREEN_ORIENTATION_PORTRAIT----");
            Log.i(TAG, Log.getStackTraceString(new Throwable()));
        } else {
            Log.i(TAG, "orientation = " + newConfig.orientation);
            Log.i(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    private void openWatch() {
        startActivity(new Intent(PersonalInfoActivity.this, WatchActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "---onActivityResult()---- requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the avatar change screen starts the save; a cancelled
        // change leaves the current avatar alone.
        if (resultCode == RESULT_OK && 61680 == requestCode) {
            Log.d(TAG, "RESULT_CODE_FORM_CAMERA");
            saveAvatar();
        }
    }

    /**
     * Runs after the upload succeeds: the background step checks the network and stores the
     * account's profile value as the icon id, and the UI-thread step refreshes the screen and
     * closes the progress dialog.
     */
    @SuppressWarnings("unchecked")
    class UpdateAccountIconTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object... params) {
            return saveIconIdIfOnline(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onUploadDone(result);
        }

        protected String saveIconIdIfOnline(Object... params) {
            Log.v(TAG, "UpdateAccountIconTask doInBackground()");

            // With no network the failure message goes to uiHandler, which also dismisses the
            // progress dialog and shows the retry dialog, while onPostExecute still refreshes the
            // UI.
            if (!NetworkUtil.isNetworkAvailable(PersonalInfoActivity.this)) {
                uiHandler.sendEmptyMessage(MSG_UPLOAD_PIC_FAILED);
                return null;
            }

            saveIconIdToCloud();

            return null;
        }

        protected void onUploadDone(String result) {
            super.onPostExecute(result);
            refreshUi();
            Log.v(TAG, "UpdateAccountIconTask  onPostExecute");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Runs on the UI thread: it shows a progress dialog if none exists, writes the cropped image
     * to app storage, then either uploads it or reports failure. Every path either dispatches a
     * failure message or hands uiHandler to the uploader.
     */
    public void saveAvatar() {
        Log.i(TAG, "---saveFile()----");

        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.save_pic_wait_content));
        }

        saveAvatarFile();

        // If the crop could not be read or written, nothing is uploaded and the failure message
        // dismisses the dialog and offers a retry.
        if (!avatarFileSaved) {
            uiHandler.sendEmptyMessage(MSG_UPLOAD_PIC_FAILED);
            return;
        }

        // Uploading needs both a login and a network; with neither, the file stays saved locally
        // but the user still sees the failure dialog.
        if (AccountModel.getInstance().isLoggedIn() && NetworkUtil.isNetworkAvailable(this)) {

            // uiHandler is passed along; MSG_UPLOAD_PIC_SUCCESS arriving on it is what starts
            // UpdateAccountIconTask.
            ProfileImageUploader.uploadProfileImage(this,
                    CloudLoginState.getIconFile(this), uiHandler);

        } else {
            uiHandler.sendEmptyMessage(MSG_UPLOAD_PIC_FAILED);
        }
    }

    private final static int MSG_UPLOAD_PIC_SUCCESS = 2;
    private final static int MSG_UPLOAD_PIC_FAILED = 3;

    /**
     * Created with no Looper argument while the activity is built, so it handles messages on the
     * main thread; that lets background work and the uploader touch views through it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case avatarMessageCode: {
                    // Skips the update if the view or the decoded bitmap is missing.
                    if (avatarView != null && avatarBitmap != null) {
                        avatarView.setImageBitmap(avatarBitmap);
                    }
                    break;
                }
                case MSG_UPLOAD_PIC_SUCCESS: {
                    Log.i(TAG, "----MSG_UPLOAD_PIC_SUCCESS----");
                    // A new task is created per message, since an AsyncTask can run only once.
                    UpdateAccountIconTask mUpdateAccouontIconTask = new UpdateAccountIconTask();
                    executeTask(mUpdateAccouontIconTask);
                    break;
                }

                case MSG_UPLOAD_PIC_FAILED: {
                    Log.i(TAG, "----MSG_UPLOAD_PIC_FAILED----");
                    // Dismisses the progress dialog before refreshing, so the failure dialog is
                    // not covered by it.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    refreshUi();
                    showUpdateFailedDialog();
                    break;
                }
            }

        }

    };

    private void showUpdateFailedDialog() {
        alertBuilder = new AlertDialog.Builder(this, R.style.AlertCustomDialog);
        // Confirm goes back to the avatar change screen for another try; cancel only closes the
        // dialog.
        alertBuilder.setTitle(R.string.head_update_failed).setMessage(R.string.str_try_again).setPositiveButton(
                R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAvatarChange();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        alertBuilder.show();
    }

    public void saveIconIdToCloud() {
        Log.i(TAG, "saveIconIdToCloud -->");
        UserPreferences.getInstance(this).setProfileChanged(true);
        // Replaces the stored icon id with the profile value from the logged-in account, so the
        // next refreshUi loads the avatar from that value.
        profilePrefs.setIconId(AccountModel.getInstance().getAccount().getProfile());
    }

    /**
     * Returns a File at the icon file name inside the app's files directory, deleting any existing
     * file there first so the PNG written next is fresh; the delete result is not checked.
     */
    public static File getAvatarFile(Context context) {
        String name = CloudLoginState.getIconFileName();
        File output = new File(context.getFilesDir(), name);
        if (output.exists()) {
            output.delete();
            output = new File(context.getFilesDir(), name);
        }

        return output;
    }

    private void saveAvatarFile() {

        // Cleared first so an early exception leaves the "not saved" state that saveAvatar checks.
        avatarFileSaved = false;
        try {

            File file = PersonalAvatarChangeActivity.fileFor("crop_temp.png");
            // Reads the crop output that PersonalAvatarChangeActivity leaves in "crop_temp.png";
            // if the file is missing, the exception is caught below and nothing is saved.
            avatarBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));

            if (avatarBitmap != null) {

                // The preview is posted to the view before the file is written, so the new avatar
                // shows even if writing then fails.
                uiHandler.sendEmptyMessage(avatarMessageCode);
                File fileToSave = getAvatarFile(this);
                FileOutputStream fos = new FileOutputStream(fileToSave);
                // PNG is lossless, so Bitmap.compress ignores the quality value of 50.
                avatarBitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                fos.close();
                avatarFileSaved = true;

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both temp files are deleted whether or not the save succeeded, so a failed save cannot
        // be retried from the same crop.
        PersonalAvatarChangeActivity.deleteTempFile("_avator_temp.png");
        PersonalAvatarChangeActivity.deleteTempFile("crop_temp.png");

    }

    @Override
    public void onBackPressed() {
        Log.i("devtest", "onBackPressed");
        Log.i(TAG, "---onBackPressed()----");

        // Leaving is blocked until every profile flag is set; the dialog explains this instead of
        // closing the screen.
        if (!this.isProfileComplete()) {
            showCompleteProfileDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showCompleteProfileDialog() {
        Log.i("devtest", "toCompleteProfileInfoDialog");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.alert_title_for_profile_info).setMessage(R.string.profile_input_info_ext).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        AlertDialog alert = alertBuilder.create();
        // Not cancelable, so it can only be closed with its OK button, which leaves the user on
        // this screen.
        alert.setCancelable(false);
        alert.show();
    }

    private boolean isProfileComplete() {
        boolean ret = true;

        Log.i("devtest", "mGenderFlag = " + SyncPreferences.getInstance(this).getProfileGenderFlag());
        Log.i("devtest", "mAgeFlag = " + SyncPreferences.getInstance(this).getProfileAgeFlag());
        Log.i("devtest", "mHeightFlag = " + SyncPreferences.getInstance(this).getProfileHeightFlag());
        Log.i("devtest", "mWeightFlag = " + SyncPreferences.getInstance(this).getProfileWeightFlag());
        Log.i("devtest", "mNameFlag = " + SyncPreferences.getInstance(this).getProfileNameFlag());

        // True only when all five SyncPreferences flags are set, the same fields the save area
        // checks.
        if (SyncPreferences.getInstance(this).getProfileNameFlag() && SyncPreferences.getInstance(this).getProfileGenderFlag() &&
                SyncPreferences.getInstance(this).getProfileAgeFlag() && SyncPreferences.getInstance(this).getProfileHeightFlag() &&
                SyncPreferences.getInstance(this).getProfileWeightFlag()) {
            ret = true;
        } else {
            ret = false;
        }

        Log.i("devtest", "checkProfileInfoIsCompleted ret = " + ret);

        return ret;
    }

    private void openMoveActivity() {

        WifiWatchApp.startMoveActivity(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "---onNewIntent()----");
        Log.i("devtest", "onNewIntent");
        // Replaces the parent tag and resets cropAvatarHandled; the onResume that follows a new
        // intent can then save a freshly cropped avatar.
        parentTag = intent.getStringExtra("parent_tag");
        cropAvatarHandled = false;
        Log.i("devtest", "parent_tag = " + parentTag);
        super.onNewIntent(intent);
    }

    private void startLoginActivity() {
        // Starts the login screen by its action string in a new, cleared task, which removes this
        // activity's task from the back stack.
        Intent intent = new Intent("com.cyrero.movetime.common.models.account.LOGIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityNavigator.startWithSlideLeftAnimation(PersonalInfoActivity.this, null, intent);
    }

    @SuppressLint("NewApi")
    private void executeTask(AsyncTask task) {
        // Only a task that has never run is started; on Honeycomb and later it goes to the thread
        // pool executor, so it runs in parallel instead of on the default serial executor.
        if (task != null && task.getStatus() == AsyncTask.Status.PENDING) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }
}
