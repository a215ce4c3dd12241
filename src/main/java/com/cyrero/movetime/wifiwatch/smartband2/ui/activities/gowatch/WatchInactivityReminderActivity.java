/*
 * Shows and edits the watch's inactivity reminder: an on/off switch, a reminder interval stepped
 * between 30 and 120 minutes, and a daily start and end time. onCreate binds the views and
 * listeners in initViews, then restoreSettings unpacks two packed ints from WatchSettings into the
 * byte fields and draws them. Each user change (switch, plus/minus, either time picker) updates
 * those fields and calls saveSettings. saveSettings repacks every field into the two ints and then
 * calls SettingsSyncManager.syncInactivityReminder. Because the fields are the shared state behind
 * every save, each save writes the whole setting, not just the part that changed.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class restores inactivity reminder time date, sets switch check,
 * show setting menu, listens check swith and time setting change , let the
 * user pick the time range in which the inactivity reminder should be function
 * and the time interval between each inactivity reminder
 */

public class WatchInactivityReminderActivity extends BaseActivity {

    /**
     * Holds the two packed ints this screen reads on start and writes on every change; syncManager
     * is called right after each write.
     */
    private WatchSettings preferences;
    private SettingsSyncManager syncManager;

    //switch
    private Switch reminderSwitch;

    //time setting views for the inactivity reminder
    private ImageButton minusButton;
    private ImageButton plusButton;
    private TextView hourValue;
    private TextView minValue;
    private TextView hourUnit;
    private TextView minUnit;
    private RelativeLayout startTimeArea;
    private RelativeLayout endTimeArea;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView startMenuItem;
    private TextView endMenuItem;
    private LinearLayout leftEmptySpace;
    private LinearLayout rightEmptySpace;

    //global variable for record the status of switch and time setting
    private byte intervalMinutes;
    /**
     * Start and end of the daily reminder window, as hour 0–23 and minute 0–59, which fit in a
     * byte without wrapping; they are packed into the time int in this order, byte 0 to byte 3.
     */
    private byte startHour;
    private byte startMinute;
    private byte endHour;
    private byte endMinute;
    /**
     * Format used the last time the start and end texts were drawn; onRestart compares it with the
     * current system setting so the texts are redrawn only when the format changed.
     */
    private boolean wasIn24HourFormat;
    private boolean is24HourFormat;
    private String logTag = "WatchInactivityReminderDebug";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log(logTag, "---OnCreate---");
        preferences = WatchSettings.getInstance(this);
        syncManager = SettingsSyncManager.getInstance(this);

        setContentView(R.layout.activity_settings_inactivity_reminder);

        //exit the inactivity reminder activity
        final ImageButton backButton = (ImageButton) findViewById(R.id.inactivity_reminder_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initViews must run first, because restoreSettings draws into the views it binds and may
        // toggle the switch whose listener it installs.
        initViews();
        restoreSettings();
    }

    /**
     * init views
     */
    private void initViews() {
        minusButton = findViewById(R.id.inactivity_reminder_time_minus_button);
        plusButton = findViewById(R.id.inactivity_reminder_time_plus_button);
        hourValue = findViewById(R.id.inactivity_reminder_set_time_hour_value);
        minValue = findViewById(R.id.inactivity_reminder_set_time_min_value);
        hourUnit = findViewById(R.id.inactivity_reminder_time_unit_hour);
        minUnit =  findViewById(R.id.inactivity_reminder_time_unit_min);
        leftEmptySpace = findViewById(R.id.time_setting_left_empty_space);
        rightEmptySpace = findViewById(R.id.time_setting_right_empty_space);

        //switch
        reminderSwitch = findViewById(R.id.switch_inactivity_reminder);
        //listens switch check behavior, change view style and save current status to shared preference
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Logger.log(logTag, "---Switch Check Is Changed---");

                // Enables or disables the interval and time controls, then saves. Every toggle
                // therefore writes and syncs all settings, including a toggle caused by
                // restoreSettings.
                boolean isChecked = reminderSwitch.isChecked();
                updateSwitchControls(isChecked, intervalMinutes);
                saveSettings();
            }

        });

        // The interval moves in 30-minute steps through 30, 60, 90 and 120. Leaving 120 re-enables
        // the plus icon, and reaching 30 greys the minus icon. At 30 neither branch runs, so the
        // value stops there. Example: 60 minus gives 30 and the minus icon turns grey. The handler
        // only fires while the switch is on, since updateSwitchControls clears clickability
        // otherwise.
        minusButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   Logger.log(logTag, "---Minus Button Is Clicked---");

                   if (intervalMinutes == (byte)120) {
                       intervalMinutes = (byte) (intervalMinutes - (byte)30);
                       plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus);
                       showIntervalTime(intervalMinutes);
                       saveSettings();

                   }
                   else if (intervalMinutes > (byte)30) {
                       intervalMinutes = (byte) (intervalMinutes - (byte)30);
                       if (intervalMinutes == (byte)30)
                           minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
                       showIntervalTime(intervalMinutes);
                       saveSettings();
                   }
               }
            }
        );

        // Mirrors the minus handler: leaving 30 restores the minus icon, reaching 120 greys the
        // plus icon, and at 120 nothing changes. The highest value reached, 120, is below the byte
        // maximum of 127, so the casts do not wrap.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log(logTag, "---Plus Button Is Clicked---");

                if (intervalMinutes == (byte)30) {
                    intervalMinutes = (byte)(intervalMinutes + (byte)30);
                    minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus);
                    showIntervalTime(intervalMinutes);
                    saveSettings();
                }
                else if (intervalMinutes < (byte)120) {
                    intervalMinutes = (byte)(intervalMinutes + (byte)30);
                    if (intervalMinutes == (byte)120)
                        plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
                    showIntervalTime(intervalMinutes);
                    saveSettings();
                }
            }
        });

        startTimeArea = findViewById(R.id.start_time_area);
        startTimeText = (TextView) findViewById(R.id.text_view_start_time);
        startTimeArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens at the current clock time, not the stored start time, and uses
                // the same 12/24-hour mode as the displayed text.
                Calendar now = Calendar.getInstance();
                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeCleared(RadialPickerLayout view) {
                        // Clearing only logs; the stored start time and the preferences stay as
                        // they were.
                        Logger.log(logTag, "Start Time Picker Dialog is cleared!");
                    }

                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        Logger.log(logTag, "Start Time Picker Dialog is set!");

                        // Picker values 0–23 and 0–59 fit in a byte; the text is redrawn before
                        // the save so the screen and the stored value match.
                        startHour = (byte)hourOfDay;
                        startMinute = (byte)minute;

                        setTimeText(startTimeText, startHour, startMinute);
                        saveSettings();
                    }

                },
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE), is24HourFormat);

                tpd.show(getFragmentManager(), "StartTimePickerDialog");

            }
        });

        endTimeArea = findViewById(R.id.end_time_area);
        endTimeText = (TextView) findViewById(R.id.text_view_end_time);
        endTimeArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as the start area, but the chosen time is written to endHour and
                // endMinute and shown in the end text.
                Calendar now = Calendar.getInstance();
                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeCleared(RadialPickerLayout view) {
                        // Clearing only logs; the stored end time is kept.
                        Logger.log(logTag, "End Time Picker Dialog is cleared!");
                    }

                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        Logger.log(logTag, "End Time Picker Dialog is set!");

                        endHour = (byte)hourOfDay;
                        endMinute = (byte)minute;

                        setTimeText(endTimeText, endHour, endMinute);
                        saveSettings();
                    }

                },
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE), is24HourFormat);

                tpd.show(getFragmentManager(), "EndTimePickerDialog");
            }
        });

        startMenuItem = (TextView) findViewById(R.id.start_menu_item);
        endMenuItem = (TextView) findViewById(R.id.end_menu_item);
    }

    /**
     * According to set hour and minute to generate a time string in 12 or 24 hour format
     */
    private void setTimeText(TextView textView, int setHour, int setMinute) {
        // Builds an unpadded string such as "9:5" and parses it with the HH:mm pattern, which
        // accepts single digits, just to obtain a Date to format. Example: 18 and 30 become
        // "18:30" in 24-hour mode, or 06:30 with the default locale's PM marker in 12-hour mode.
        Date timeOfDay = parseTime(setHour+":"+setMinute);
        DateFormat timeFormat = (is24HourFormat) ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("hh:mm a");
        String formattedTime = timeFormat.format(timeOfDay);
        textView.setText(formattedTime);
    }

    /**
     * This method generates a Date object from a HH:mm formated string
     */

    private Date parseTime(String timeStr) {
        // Only the hour and minute of the parsed Date are used by callers. If parsing throws, the
        // stack trace is printed and null is returned.
        DateFormat df = new SimpleDateFormat("HH:mm");
        Date parsedTime = null;
        try {
            parsedTime = df.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsedTime;
    }

    /**
     * Reads the user's system 12/24-hour preference; the field of the same name caches the result
     * for the texts and pickers.
     */
    private boolean is24HourFormat() {
        boolean is24HourFormat = android.text.format.
                DateFormat.is24HourFormat(this);
        return is24HourFormat;
    }

    /**
     * According to switch check to display time setting in grey color and
     * disable to click time setting menu
     * In enable condition, check interval time to control image button click
     */

    private void updateSwitchControls(boolean checkStatus, byte interval) {
        // Clickability follows the switch, so while it is off the plus/minus and time-area
        // handlers cannot fire. The interval is passed on so the enabled style can grey whichever
        // icon sits at a range end.
        Logger.log(logTag, "setSwitchControlView");
        minusButton.setClickable(checkStatus);
        plusButton.setClickable(checkStatus);
        startTimeArea.setClickable(checkStatus);
        endTimeArea.setClickable(checkStatus);

        if (checkStatus == false) {
            setDisabledTextColors();
        }
        else {
            setEnabledStyle(interval);
        }
    }

    /**
     * According to hour or min value to set corresponding
     * time value and change time layout show style,
     * when hour or min value is equal to 0, hide it
     */
    private void showIntervalTime(byte time) {
        // Splits the interval into hours and minutes. Example: 90 gives 1 and 30, both shown and
        // the side spacers hidden; 60 gives 1 and 0, so the minute part is hidden and the spacers
        // shown; 30 shows only minutes. The spacers are visible whenever fewer than both parts are
        // shown.
        byte hour = (byte) (time / (byte)60);
        byte min = (byte) (time % (byte)60);

        if (hour > (byte) 0) {
            hourUnit.setVisibility(View.VISIBLE);
            hourValue.setVisibility(View.VISIBLE);
            hourValue.setText(String.valueOf(hour));
        }
        else {
            hourUnit.setVisibility(View.GONE);
            hourValue.setVisibility(View.GONE);
        }

        if (min > (byte) 0) {
            minUnit.setVisibility(View.VISIBLE);
            minValue.setVisibility(View.VISIBLE);
            minValue.setText(String.valueOf(min));
        }
        else {
            minUnit.setVisibility(View.GONE);
            minValue.setVisibility(View.GONE);
        }

        if (hour > (byte) 0 && min > (byte) 0 ) {
            leftEmptySpace.setVisibility(View.GONE);
            rightEmptySpace.setVisibility(View.GONE);
        }
        else {
            leftEmptySpace.setVisibility(View.VISIBLE);
            rightEmptySpace.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets all the time setting menus (intervals time and start/ end time) to same grey colour
     */
    private void setDisabledTextColors() {
        // Greys both interval icons whatever the interval is, unlike setEnabledStyle, which greys
        // only the icon at a range end.
        Resources resources = getResources();
        minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
        plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
        hourValue.setTextColor(resources.getColor(R.color.color_sub_content_text));
        minValue.setTextColor(resources.getColor(R.color.color_sub_content_text));
        startTimeText.setTextColor(resources.getColor(R.color.color_sub_content_text));
        endTimeText.setTextColor(resources.getColor(R.color.color_sub_content_text));
        startMenuItem.setTextColor(resources.getColor(R.color.color_sub_content_text));
        endMenuItem.setTextColor(resources.getColor(R.color.color_sub_content_text));
    }

    /**
     * Greys the icon at the bound its button cannot pass: the minus icon at 30, the plus icon at
     * 120. At 60 and 90 both stay active. The interval value and the start/end texts then get
     * their enabled colours.
     */
    private void setEnabledStyle(byte interval) {
        if (interval == (byte)30) {
            minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
            plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus);
        }
        else if (interval == (byte)120) {
            minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus);
            plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
        } else {
            minusButton.setImageResource(R.drawable.watch_screen_wake_up_minus);
            plusButton.setImageResource(R.drawable.watch_screen_wake_up_plus);
        }

        Resources resources = getResources();
        hourValue.setTextColor(resources.getColor(R.color.menu_item_selected_text));
        minValue.setTextColor(resources.getColor(R.color.menu_item_selected_text));
        startTimeText.setTextColor(resources.getColor(R.color.color_content_text));
        endTimeText.setTextColor(resources.getColor(R.color.color_content_text));
        startMenuItem.setTextColor(resources.getColor(R.color.color_content_text));
        endMenuItem.setTextColor(resources.getColor(R.color.color_content_text));
    }

    /**
     *  Get time date(interval time , start/ end time,  switch check status)
     *  form shared preference to restore
     */
    private void restoreSettings() {
        Logger.log(logTag, "---Restore Switch Inactivity Time Setting---");

        //restore from inactivity time range settings from Shared Preference
        int sw_time_range_from_shared_preference = preferences.getInactivityReminderTime();
        // The time int is written little-endian, so index 0 is its lowest-order byte: start hour,
        // start minute, end hour, end minute. Example: 9:00 to 18:30 is stored as 9 + (0<<8) +
        // (18<<16) + (30<<24) = 504496137. putInt advances the position, but the get calls below
        // use absolute indices, so they still read bytes 0 to 3.
        ByteBuffer buffer_time_range = ByteBuffer.allocate(4);
        buffer_time_range.order(ByteOrder.LITTLE_ENDIAN);
        buffer_time_range.putInt(sw_time_range_from_shared_preference);
        Logger.log(logTag, "Restored StartEndTime from Shared Preference is: " + sw_time_range_from_shared_preference);
        startHour = buffer_time_range.get(0);
        startMinute = buffer_time_range.get(1);
        endHour = buffer_time_range.get(2);
        endMinute = buffer_time_range.get(3);

        // The format must be known before the two setTimeText calls below, which pick the pattern
        // from it; the same value also seeds wasIn24HourFormat for onRestart.
        is24HourFormat = is24HourFormat();
        wasIn24HourFormat = is24HourFormat;

        setTimeText(startTimeText, startHour, startMinute);
        setTimeText(endTimeText, endHour, endMinute);

        //restore from inactivity reminder settings from Shared Preference
        int sw_int_from_shared_preference = preferences.getInactivityReminderValue();
        // The value int packs the switch state in byte 0 (1 means on, anything else off) and the
        // interval minutes in byte 1. Example: on with a 60-minute interval is 1 + (60<<8) =
        // 15361.
        ByteBuffer buffer_sw_int = ByteBuffer.allocate(4);
        buffer_sw_int.order(ByteOrder.LITTLE_ENDIAN);
        buffer_sw_int.putInt(sw_int_from_shared_preference);

        Logger.log(logTag, "set switch check in restore process");
        // All fields are filled before the switch is touched below, because changing the switch
        // runs its listener, which saves these fields; setting it earlier would write the
        // unrestored defaults.
        this.intervalMinutes = buffer_sw_int.get(1);
        showIntervalTime(intervalMinutes);

        boolean checkStatus = (buffer_sw_int.get(0) == 1 ? true : false);

        // setChecked calls the listener only when the state actually changes. When it already
        // matches, the controls are updated directly here. Otherwise the listener updates them and
        // also saves and syncs the restored values.
        if (reminderSwitch.isChecked() == checkStatus) {
            updateSwitchControls(checkStatus, this.intervalMinutes);
        } else {
            reminderSwitch.setChecked(checkStatus);
        }
    }

    /**
     * Save all SW Settings to preference file and sync with watch
     */
    private void saveSettings() {
        Logger.log(logTag, "---Sync Inactivity Reminder Switch and Time Value Settings---");

        //save switch and interval settings
        int switchValue = (reminderSwitch.isChecked() ? 1 : 0);
        // Absolute puts leave the position at 0, so getInt reads all four bytes back as one
        // little-endian int; bytes 2 and 3 stay zero. Example: switch on with 90 minutes gives 1 +
        // (90<<8) = 23041.
        final ByteBuffer swBuff = ByteBuffer.allocate(4);
        swBuff.order(ByteOrder.LITTLE_ENDIAN);

        swBuff.put(0, (byte) switchValue);
        swBuff.put(1, this.intervalMinutes);

        preferences.setInactivityReminderValue(swBuff.getInt());

        //save start/ end time settings
        final ByteBuffer timeBuff = ByteBuffer.allocate(4);
        timeBuff.order(ByteOrder.LITTLE_ENDIAN);
        timeBuff.put(0, this.startHour);
        timeBuff.put(1, this.startMinute);
        timeBuff.put(2, this.endHour);
        timeBuff.put(3, this.endMinute);

        preferences.setInactivityReminderTime(timeBuff.getInt());
        // Called only after both ints are written, on every change made on this screen.
        syncManager.syncInactivityReminder();
    }

    /**
     * When the user returns after changing the system 12/24-hour setting, the start and end texts
     * are redrawn in the new format, and pickers opened afterwards use it too; otherwise the texts
     * are left as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.log(logTag, "---OnRestart---");
        is24HourFormat = is24HourFormat();
        if (is24HourFormat !=  wasIn24HourFormat) {
            setTimeText(startTimeText, startHour, startMinute);
            setTimeText(endTimeText, endHour, endMinute);
            wasIn24HourFormat = is24HourFormat;
        }
    }
}
