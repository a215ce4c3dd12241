/*
 * Lets the user pick a birth date on three number pickers and stores it in the user preferences.
 * onCreate reads the stored one-based month and turns it into the zero-based form that Calendar
 * uses. It then places the pickers in the order of the device's date format, sets their ranges and
 * listeners, and shows the stored date last. Each picker listener writes its value into the shared
 * selected fields and calls a limit method, which pulls a date later than today back to today and
 * fits the day range to the selected month. Save checks the date against today again before
 * storing it and setting the profile age sync flag, while cancel closes without storing.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.NumberPicker;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class ProfileBirthdayActivity extends BaseActivity {

    public static int lastSetting = 0;

    private ImageView cancelButton, saveButton;
    /**
     * onCreate assigns these by role, and the date order type decides which layout slot each one
     * takes.
     */
    private NumberPicker yearPicker, monthPicker, dayPicker;
    /**
     * Despite their names, these labels are bound to the first, second and third text slots, so
     * they label positions, and each switch case writes each slot's text to match the picker
     * placed there.
     */
    private TextView dayLabel, monthLabel, yearLabel;
    private UserPreferences profilePreference;

    // Currently selected date; month is zero-based
    private int selectedYear, selectedMonth, selectedDay;
    /**
     * These are the inner text fields of the pickers, looked up only when save is tapped.
     */
    private EditText yearInput;
    private EditText monthInput;
    private EditText dayInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_age_datepicker);
        profilePreference = UserPreferences.getInstance(this);
        cancelButton      = (ImageView) findViewById(R.id.cancel_button);
        saveButton        = (ImageView) findViewById(R.id.set_save);
        dayLabel          = (TextView) findViewById(R.id.first_text);
        monthLabel        = (TextView) findViewById(R.id.second_text);
        yearLabel         = (TextView) findViewById(R.id.third_text);

        // Read the stored year, month and day
        int day   = profilePreference.getBirthDay();
        int year  = profilePreference.getBirthYear();
        // The stored month is one-based, and subtracting 1 gives the zero-based index that
        // Calendar and selectedMonth use, e.g. a stored 3 becomes 2.
        int month = profilePreference.getBirthMonth() - 1;

        // Start the selection from the stored date in case the user doesn't change a value
        selectedDay   = profilePreference.getBirthDay();
        selectedMonth = profilePreference.getBirthMonth() - 1;
        selectedYear  = profilePreference.getBirthYear();

        // Arrange the pickers and labels in the order of the date format
        switch (DateTimeUtil.getDateOrderType(this)) {
            case 1:
                dayPicker   = (NumberPicker) findViewById(R.id.first);
                monthPicker = (NumberPicker) findViewById(R.id.second);
                yearPicker  = (NumberPicker) findViewById(R.id.third);
                dayLabel.setText(getResources().getString(R.string.str_profile_day));
                monthLabel.setText(getResources().getString(R.string.str_profile_month));
                yearLabel.setText(getResources().getString(R.string.str_profile_year));
                break;
            case 2:
                dayPicker   = (NumberPicker) findViewById(R.id.first);
                monthPicker = (NumberPicker) findViewById(R.id.third);
                yearPicker  = (NumberPicker) findViewById(R.id.second);
                dayLabel.setText(getResources().getString(R.string.str_profile_day));
                monthLabel.setText(getResources().getString(R.string.str_profile_year));
                yearLabel.setText(getResources().getString(R.string.str_profile_month));
                break;
            case 3:
                dayPicker   = (NumberPicker) findViewById(R.id.second);
                monthPicker = (NumberPicker) findViewById(R.id.first);
                yearPicker  = (NumberPicker) findViewById(R.id.third);
                dayLabel.setText(getResources().getString(R.string.str_profile_month));
                monthLabel.setText(getResources().getString(R.string.str_profile_day));
                yearLabel.setText(getResources().getString(R.string.str_profile_year));
                break;
            case 4:
                dayPicker   = (NumberPicker) findViewById(R.id.third);
                monthPicker = (NumberPicker) findViewById(R.id.first);
                yearPicker  = (NumberPicker) findViewById(R.id.second);
                dayLabel.setText(getResources().getString(R.string.str_profile_month));
                monthLabel.setText(getResources().getString(R.string.str_profile_year));
                yearLabel.setText(getResources().getString(R.string.str_profile_day));
                break;
            case 5:
                dayPicker   = (NumberPicker) findViewById(R.id.third);
                monthPicker = (NumberPicker) findViewById(R.id.second);
                yearPicker  = (NumberPicker) findViewById(R.id.first);
                dayLabel.setText(getResources().getString(R.string.str_profile_year));
                monthLabel.setText(getResources().getString(R.string.str_profile_month));
                yearLabel.setText(getResources().getString(R.string.str_profile_day));
                break;
            case 6:
                dayPicker   = (NumberPicker) findViewById(R.id.second);
                monthPicker = (NumberPicker) findViewById(R.id.third);
                yearPicker  = (NumberPicker) findViewById(R.id.first);
                dayLabel.setText(getResources().getString(R.string.str_profile_year));
                monthLabel.setText(getResources().getString(R.string.str_profile_day));
                yearLabel.setText(getResources().getString(R.string.str_profile_month));
                break;
        }

        dayPicker.setOnLongPressUpdateInterval(100);
        // Set maximum number of days in the selected month
        int maxDays = getMaxDayOfMonth(year, month);

        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(maxDays);

        // Listener on the "day" picker to avoid a future date
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedDay = newVal;
                // Avoid selecting a day later than today
                limitDayToToday();
            }
        });

        // The month picker works in 1..12 but shows the locale's short month names in place of the
        // numbers, and its listener converts back to zero-based.
        String[] monthNames = new DateFormatSymbols().getShortMonths();
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setOnLongPressUpdateInterval(200);

        // Listener on the "month" picker to avoid a future date
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedMonth = newVal-1;
                // Avoid selecting a month later than today
                limitMonthToToday();
            }
        });

        yearPicker.setOnLongPressUpdateInterval(100);

        // Listener on the "year" picker to avoid a future date
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedYear = newVal;
                // Avoid a future month after selecting the year
                limitMonthToToday();
            }
        });

        // The "year" picker goes up to the current year
        int maxYears = getCurrentYear();
        yearPicker.setMinValue(1);
        yearPicker.setMaxValue(maxYears);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Take the selected values for fields that have text in their input
                yearInput = (EditText) yearPicker.findViewById(R.id.np__numberpicker_input);
                monthInput = (EditText) monthPicker.findViewById(R.id.np__numberpicker_input);
                dayInput = (EditText) dayPicker.findViewById(R.id.np__numberpicker_input);
                String editYear = yearInput.getText().toString();
                String editDay = dayInput.getText().toString();
                String editMonth = monthInput.getText().toString();

                int year = profilePreference.getBirthYear();
                int day = profilePreference.getBirthDay();
                int month = profilePreference.getBirthMonth() - 1;

                if(!editYear.equals("")){
                    yearInput.clearFocus();
                    year = selectedYear;
                }

                if(!editDay.equals("")){
                    dayInput.clearFocus();
                    day = selectedDay;
                }

                if(!editMonth.equals("")){
                    monthInput.clearFocus();
                    month = selectedMonth;
                }

                // The chosen values are written back so the pickers show what is about to be
                // checked, with the month converted back to 1..12.
                dayPicker.setValue(day);
                yearPicker.setValue(year);
                monthPicker.setValue(month+1);

                Calendar calendar = Calendar.getInstance();
                int currentYear = calendar.get(Calendar.YEAR);
                int currentMonth = calendar.get(Calendar.MONTH);
                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

                // If the date is in the future, prompt the user to set it again
                if(year > currentYear){
                    Toast.makeText(ProfileBirthdayActivity.this,R.string.setting_birth_wrong,Toast.LENGTH_SHORT).show();
                    return;
                }

                if(year == currentYear) {
                    if (month > currentMonth) {
                        Toast.makeText(ProfileBirthdayActivity.this, R.string.setting_birth_wrong, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (month == currentMonth) {
                        if (day > currentDay) {
                            Toast.makeText(ProfileBirthdayActivity.this, R.string.setting_birth_wrong, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // The month is stored one-based again, matching what onCreate subtracts 1 from.
                profilePreference.setBirthday(year, month+1, day);

                // The flag is set only after a date passes the checks and is stored; cancel and a
                // rejected date leave it untouched.
                SyncPreferences.getInstance(ProfileBirthdayActivity.this).setProfileAgeFlag(true);

                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Values are set last, after each picker's range is in place, so the stored date lies
        // within the bounds set above.
        dayPicker.setValue(day);
        yearPicker.setValue(year);
        monthPicker.setValue(month + 1);
    }

    // Get current year
    private int getCurrentYear(){
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    // Get current month (zero-based)
    private int getCurrentMonth(){
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.MONTH);
    }

    // Get current day of month
    private int getCurrentDay(){
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Runs after a month or year change. In the current year, a month at or after the current one
     * is pulled back to the current month, and a day later than today's is pulled back to today's
     * as well. E.g. with today at month index 4, day 10, a selection of month 6 day 15 becomes
     * month 4 day 10, while month 6 day 5 becomes month 4 day 5. Every path ends by refitting the
     * day range.
     */
    private void limitMonthToToday(){
        int currentYear = getCurrentYear();
        int currentMonth = getCurrentMonth();
        int currentDay = getCurrentDay();

        if(getCurrentYear() == selectedYear){
            if(selectedMonth >= getCurrentMonth()){
                if(selectedDay > getCurrentDay()){
                    selectedMonth = getCurrentMonth();
                    selectedDay= getCurrentDay();

                    monthPicker.setValue(selectedMonth + 1);
                    dayPicker.setValue(selectedDay);

                    updateDayRange();
                }else{
                    selectedMonth = getCurrentMonth();
                    monthPicker.setValue(selectedMonth +1);
                    updateDayRange();
                }
            }else{
                updateDayRange();
            }
        }else{
            updateDayRange();
        }
    }

    /**
     * Runs after a day change. In the current year and month, a day after today's is cut to
     * today's. In the current year with a later month, the month is pulled back to the current
     * one, and the day to today's if it is later, as in limitMonthToToday. The >= check below acts
     * as > because equal months are handled first. Every path refits the day range.
     */
    private void limitDayToToday(){
        int currentYear = getCurrentYear();
        int currentMonth = getCurrentMonth();
        int currentDay = getCurrentDay();

        if(getCurrentYear() == selectedYear){
            if(selectedMonth == getCurrentMonth()){
                if(selectedDay > getCurrentDay()){
                    selectedDay = getCurrentDay();

                    dayPicker.setValue(selectedDay);

                    updateDayRange();
                }else{
                    updateDayRange();
                }

            }else{
                if(selectedMonth >= getCurrentMonth()){
                    if(selectedDay > getCurrentDay()){
                        selectedMonth = getCurrentMonth();
                        selectedDay= getCurrentDay();

                        monthPicker.setValue(selectedMonth+1);
                        dayPicker.setValue(selectedDay);

                        updateDayRange();
                    }else{
                        selectedMonth = getCurrentMonth();
                        monthPicker.setValue(selectedMonth+1);
                        updateDayRange();
                    }
                }else{
                    updateDayRange();
                }
            }
        }else{
            updateDayRange();
        }
    }

    /**
     * Sets the day picker's maximum to the length of the selected month, e.g. 30 for month index
     * 3, and lowers selectedDay to that length if it is larger; only the field changes here, not
     * the picker's value.
     */
    private void updateDayRange(){
        int lastDate;
        Calendar calendar = java.util.Calendar.getInstance();
        // Day 1 is part of the set call, so a current day such as 31 can't roll a shorter month
        // into the next one before the maximum is read.
        calendar.set(selectedYear, selectedMonth, 1);
        lastDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Limit the day picker to the days of the selected month
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(lastDate);
        if(selectedDay > lastDate){
            selectedDay = lastDate;
        }
    }

    // Get maximum number of days in the given month and year
    private int getMaxDayOfMonth(int year, int month) {
        // The day is set to 1 before the year and month so that a current day such as 31 can't
        // push a 30-day month into the next before getActualMaximum runs.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
