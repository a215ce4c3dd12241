/*
 * Shows and edits a do-not-disturb window: a switch turns blocking on or off, and two rows open
 * time pickers for the start and end. Each resume reloads the switch and times from BlockTimeStore
 * and attaches new listeners. Every change is written to the store, marked as not yet confirmed,
 * and announced with a "Sync_block_time" broadcast, which BlockSyncTask receives and sends to the
 * band. If the account is signed in and cloud sync is on, the change is also uploaded. Times are
 * stored as unpadded 24-hour "H:m" strings and shown in the device's 12- or 24-hour style.
 */
package com.cyrero.movetime.wifiwatch.smartband2.blocking;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudPersonalConfigManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.smartings.data.model.AccountModel;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BlockActivity extends BaseActivity{
    private Switch blockSwitch;
    private TextView startTimeView;
    private TextView endTimeView;
    private LinearLayout blockTimeLayout;
    private RelativeLayout startTimeLayout;
    private RelativeLayout endTimeLayout;
    private ImageButton backButton;
    /**
     * Display format for the time labels. It is assigned only inside getDefaultTime and parseTime,
     * so one of those must run before any label is formatted.
     */
    private SimpleDateFormat timeFormat;
    private BlockTimeStore blockTimeStore = null;

    /**
     * A single Intent is reused for every "Sync_block_time" broadcast, and its action is set again
     * before each send.
     */
    Intent syncIntent = new Intent();
    private boolean is24HourFormat() {
        return DateFormat.is24HourFormat(this);
    }
    /**
     * Returns the default start (index 0 gives 23:00) or end (index 1 gives 07:00) as a Date where
     * only hour and minute matter; any other index yields null. As a side effect it resets
     * timeFormat from the current 12/24-hour setting.
     */
    private Date getDefaultTime(int index) {
        Date date = null;

        // Parsing always uses 24-hour HH:mm whatever the display style, because stored strings are
        // 24-hour.
        SimpleDateFormat dateTimeFormater = new SimpleDateFormat("HH:mm");
        if(is24HourFormat())
        {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
        else
        {
            timeFormat = new SimpleDateFormat("hh:mm a");
        }

        try {
            if(0 == index) {
                date = dateTimeFormater.parse("23:00");
            }else if(1 == index){
                date = dateTimeFormater.parse("07:00");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Parses a stored 24-hour time string. Null in gives null out, and an unparseable string is
     * logged and also gives null. Unpadded values are accepted, so the picker's "7:5" reads as
     * 07:05. Like getDefaultTime, it resets timeFormat as a side effect.
     */
    private Date parseTime(String savedTimeStr) {
        if (savedTimeStr == null) return null;
        SimpleDateFormat dateTimeFormater = new SimpleDateFormat("HH:mm");
        if(is24HourFormat())
        {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
        else
        {
            timeFormat = new SimpleDateFormat("hh:mm a");
        }

        Date date = null;
        try {
            date = dateTimeFormater.parse(savedTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    /**
     * Only binds views and the back button here; loading state and the other listeners wait for
     * onResume so they reflect the store each time the screen returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_not_disturb);
        blockSwitch =  (Switch) findViewById(R.id.block_time_switch);
        startTimeView = (TextView) findViewById(R.id.StartTime);
        endTimeView = (TextView) findViewById(R.id.EndTime);
        blockTimeLayout = (LinearLayout) findViewById(R.id.block_time);
        startTimeLayout = (RelativeLayout) findViewById(R.id.startTimeLayout);
        endTimeLayout = (RelativeLayout) findViewById(R.id.endTimeLayout);

        backButton = (ImageButton) findViewById(R.id.block_on_smartband2_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshBlockTime();
    }

    /**
     * Broadcasts a sync request, then shows the stored state. If blocking is enabled and both
     * times parse, the labels are filled and the time block shown; if either time is missing, the
     * switch is unchecked and the block hidden. When disabled, the views are left as they are. It
     * then attaches new listeners, replacing those from an earlier resume.
     */
    private void refreshBlockTime() {
        // Sent on every resume, so the band receives the current settings again even when nothing
        // changed.
        syncIntent.setAction("Sync_block_time");
        sendBroadcast(syncIntent);

        blockTimeStore = BlockTimeStore.getInstance(BlockActivity.this);
        Boolean enabled = blockTimeStore.getEnabled();
        if(enabled == true)
        {
            Log.i("BlockActivity", "getStates() is True");
            blockSwitch.setChecked(true);
            String strBuff = null;
            Date savedStartTime = null;
            Date savedEndTime = null;
            strBuff = blockTimeStore.getStartTime();
            String startTimeStr = strBuff;
            strBuff = blockTimeStore.getEndTime();
            String endTimeStr = strBuff;
            savedStartTime = parseTime(startTimeStr);
            savedEndTime = parseTime(endTimeStr);
            if(savedStartTime != null && savedEndTime != null) {
                // Safe to format here because both parseTime calls above have just set timeFormat.
                startTimeView.setText(timeFormat.format(savedStartTime));
                endTimeView.setText(timeFormat.format(savedEndTime));
                blockTimeLayout.setVisibility(View.VISIBLE);
            }else{
                blockSwitch.setChecked(false);
                blockTimeLayout.setVisibility(View.INVISIBLE);
            }
        }
        // Attached after the initial setChecked, so on the first resume loading does not trigger a
        // write. On later resumes the listener from before is still attached when setChecked runs,
        // and a state change there fires it.
        blockSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    String strBuff = null;
                    Date savedStartTime = null;
                    Date savedEndTime = null;
                    // Stored times are read only while the store still says disabled. If it
                    // already says enabled, both stay null and are replaced by the defaults below,
                    // which also overwrites the stored times.
                    Boolean enabled = blockTimeStore.getEnabled();

                    if(enabled == false) {
                        Log.i("BlockActivity", "isChecked is True");

                        strBuff = blockTimeStore.getStartTime();
                        String startTimeStr = strBuff;
                        strBuff = blockTimeStore.getEndTime();
                        String endTimeStr = strBuff;

                        savedStartTime = parseTime(startTimeStr);
                        savedEndTime = parseTime(endTimeStr);
                    }

                    // A missing or unparseable time falls back to the default, and that default is
                    // saved, so the sync payload never finds a blank time after enabling. Example:
                    // with nothing stored, 23:00 and 07:00 are saved and shown as "11:00 PM" and
                    // "07:00 AM" in 12-hour style.
                    if(savedStartTime == null)
                    {
                        savedStartTime = getDefaultTime(0);
                        blockTimeStore.saveTime("23:00", 0);
                    }
                    if(savedEndTime == null)
                    {
                        savedEndTime = getDefaultTime(1);
                        blockTimeStore.saveTime("07:00", 1);
                    }

                    startTimeView.setText(timeFormat.format(savedStartTime));
                    endTimeView.setText(timeFormat.format(savedEndTime));
                    blockTimeLayout.setVisibility(View.VISIBLE);

                    blockTimeStore.setEnabled(true);
                    // Clearing the sync flag before the broadcast marks the new state as
                    // unconfirmed; BlockSyncTask sets it back to true only when the band
                    // acknowledges.
                    blockTimeStore.setSyncFlag(false);
                    syncIntent.setAction("Sync_block_time");
                    sendBroadcast(syncIntent);

                }else
                {
                    // Turning blocking off keeps the stored times, so the next enable can reuse
                    // them.
                    blockTimeLayout.setVisibility(View.INVISIBLE);
                    blockTimeStore.setEnabled(false);
                    blockTimeStore.setSyncFlag(false);
                    syncIntent.setAction("Sync_block_time");
                    sendBroadcast(syncIntent);
                }
                // if user has login cloud, it will sync data to cloud
                if (AccountModel.getInstance().isLoggedIn()
                        && UserPreferences.getInstance(BlockActivity.this).isCloudSyncEnabled()) {
                    CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(BlockActivity.this);
                }
            }
        });
        startTimeLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current clock time, not at the stored start time.
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog dialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        Log.v("BlockActivity","tmr startTimePickerDialog  onTimeSet ------1");
                        String startSavTime = "";
                        boolean diff = true;
                        // Builds an unpadded 24-hour string: hour 7 and minute 5 give "7:5", and
                        // 23 and 0 give "23:0". This is the form that is saved and that
                        // BlockSyncTask later splits at the colon.
                        startSavTime += hourOfDay+":"+minute;
                        // The write is skipped only when the picked string equals the stored one
                        // and the band has already confirmed. A new time, or an unconfirmed state,
                        // saves the time, clears the sync flag and broadcasts again.
                        diff = !blockTimeStore.getStartTime().equals(startSavTime);
                        if(diff || !blockTimeStore.getSyncFlag()) {
                            Date date = parseTime(startSavTime);
                            Log.i("BlockActivity", "StartTime "+startSavTime);
                            startTimeView.setText(timeFormat.format(date));
                            blockTimeStore.saveTime(startSavTime, 0);
                            blockTimeStore.setSyncFlag(false);
                            syncIntent.setAction("Sync_block_time");
                            sendBroadcast(syncIntent);
                            UserPreferences.getInstance(BlockActivity.this).setConfigChanged(true);
                            // if user has login cloud, it will sync data to cloud
                            if (CloudRequest.isLoggedIn()
                                    && UserPreferences.getInstance(BlockActivity.this).isCloudSyncEnabled()) {
                                CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(BlockActivity.this);
                            }
                        }
                    }
                    @Override
                    public void onTimeCleared(RadialPickerLayout view) {
                        Log.v("BlockActivity","tmr startTimePickerDialog  onTimeCleared ------1");
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HourFormat());
                dialog.show(getFragmentManager(), "start_time");

            }
        });
        // Works like the start picker but reads and saves the end time at index 1, under the
        // "end_time" fragment tag.
        endTimeLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog dialog = TimePickerDialog.newInstance( new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        Log.v("BlockActivity","tmr endTimePickerDialog  onTimeSet ------1");
                        String startSavTime = "";
                        boolean diff = true;
                        startSavTime += hourOfDay+":"+minute;
                        diff = !blockTimeStore.getEndTime().equals(startSavTime);
                        if(diff || !blockTimeStore.getSyncFlag()) {
                            Date date = parseTime(startSavTime);
                            Log.i("BlockActivity", "EndTime "+startSavTime);
                            endTimeView.setText(timeFormat.format(date));
                            blockTimeStore.saveTime(startSavTime, 1);
                            blockTimeStore.setSyncFlag(false);
                            syncIntent.setAction("Sync_block_time");
                            sendBroadcast(syncIntent);
                            UserPreferences.getInstance(BlockActivity.this).setConfigChanged(true);
                            // if user has login cloud, it will sync data to cloud
                            if (CloudRequest.isLoggedIn()
                                    && UserPreferences.getInstance(BlockActivity.this).isCloudSyncEnabled()) {
                                CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(BlockActivity.this);
                            }
                        }
                    }
                    @Override
                    public void onTimeCleared(RadialPickerLayout view) {
                        Log.v("BlockActivity","tmr endTimePickerDialog  onTimeCleared ------1");
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HourFormat());
                dialog.show(getFragmentManager(), "end_time");
            }
        });
    }
}
