/*
 * Lets the user choose male or female on a profile screen and stores the choice. The stored gender
 * sets the first highlight. Each image tap swaps both images and both label colors and records the
 * choice in selectedGender. Save writes that field to the user preferences and sets the gender
 * sync flag before closing, while cancel closes without writing.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.model.Gender;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class ProfileGenderActivity extends BaseActivity {

    private ImageView maleImage, femaleImage, cancelButton, saveButton;
    private TextView maleText, femaleText;
    /**
     * Starts as the stored gender, so saving without a tap writes the stored value back unchanged.
     */
    private Gender selectedGender;
    private UserPreferences profilePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_gender);
        profilePreference = UserPreferences.getInstance(this);

        selectedGender = profilePreference.getGender();
        maleImage      = (ImageView) findViewById(R.id.gender_male);
        femaleImage    = (ImageView) findViewById(R.id.gender_female);
        cancelButton   = (ImageView) findViewById(R.id.cancel_button);
        saveButton     = (ImageView) findViewById(R.id.set_save);
        maleText       = (TextView) findViewById(R.id.gender_male_text);
        femaleText     = (TextView) findViewById(R.id.gender_female_text);

        // If the stored gender is neither male nor female, neither branch runs and the images and
        // colors stay as the layout defines them.
        if (selectedGender == Gender.male) {
            maleImage.setImageResource(com.cyrero.movetime.wifiwatch.R.drawable.male_press);
            femaleImage.setImageResource(com.cyrero.movetime.wifiwatch.R.drawable.wifi_watch_famale);
            maleText.setTextColor(getResources().getColor(com.cyrero.movetime.wifiwatch.R.color.color_profile_press));
            femaleText.setTextColor(getResources().getColor(com.cyrero.movetime.wifiwatch.R.color.color_profile_normal));
        } else if (selectedGender == Gender.female) {
            femaleImage.setImageResource(com.cyrero.movetime.wifiwatch.R.drawable.female_press);
            maleImage.setImageResource(com.cyrero.movetime.wifiwatch.R.drawable.wifi_watch_male);
            maleText.setTextColor(getResources().getColor(com.cyrero.movetime.wifiwatch.R.color.color_profile_normal));
            femaleText.setTextColor(getResources().getColor(com.cyrero.movetime.wifiwatch.R.color.color_profile_press_female));
        }

        // Both images and both label colors are set on each tap, so only the tapped option looks
        // pressed whatever was shown before; female uses its own pressed color.
        maleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleImage.setImageResource(com.cyrero.movetime.wifiwatch.R.drawable.male_press);
                femaleImage.setImageResource(com.cyrero.movetime.wifiwatch.R.drawable.wifi_watch_famale);
                maleText.setTextColor(getResources().getColor(com.cyrero.movetime.wifiwatch.R.color.color_profile_press));
                femaleText.setTextColor(getResources().getColor(com.cyrero.movetime.wifiwatch.R.color.color_profile_normal));
                selectedGender = Gender.male;
            }
        });

        femaleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                femaleImage.setImageResource(com.cyrero.movetime.wifiwatch.R.drawable.female_press);
                maleImage.setImageResource(com.cyrero.movetime.wifiwatch.R.drawable.wifi_watch_male);
                maleText.setTextColor(getResources().getColor(com.cyrero.movetime.wifiwatch.R.color.color_profile_normal));
                femaleText.setTextColor(getResources().getColor(com.cyrero.movetime.wifiwatch.R.color.color_profile_press_female));
                selectedGender = Gender.female;
            }
        });

        // Writes the choice and then raises the gender flag in the sync preferences, on every
        // save, even if the gender did not change.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("ProfileGenderActivity", "click save");
                profilePreference.setGender(selectedGender);
                SyncPreferences.getInstance(ProfileGenderActivity.this).setProfileGenderFlag(true);
                finish();
            }
        });

        // Leaves without storing, so any tapped choice is dropped.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
