/*
 * Hosts a hidden debug screen for the paired band. It toggles logging, sensor capture and OTA
 * format flags, and it sends speed-test, OTA, RSSI and connect commands as app broadcasts. Results
 * come back through the inner receiver, which updates the labels and toasts. The memory-dump and
 * band file-system reports, and the log report, are zipped in the background and passed to a share
 * intent. The four timed tests share one Timer, so only one runs at a time. A date picker clears
 * stored health data and then fills each day up to today with random sleep, sport, idle and
 * heartbeat records on a worker pool, merging each day after inserting it.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.fota.FotaManager;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.MergeData;
import com.cyrero.movetime.wifiwatch.smartband2.activity.MergeTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleDeviceChecker;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.DashboardDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.CloudSleepDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.SleepDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.CloudSportDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.SportDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.CloudTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.TimelineDataOperation;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.LogService;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.MtkTestUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.PerfTrace;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.ZipUtil;
import com.android.datetimepicker.date.DatePickerDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DebugLogActivity extends BaseActivity {
    /**
     * Log tag built from the runtime class name plus "Tag", so a subclass logs under its own name.
     */
    private String tag = getClass().getSimpleName() + "Tag";

    private boolean removeBondOnDisconnect = false;
    /**
     * Shared by the RSSI poll, the reconnect test, the speed-mode switch test and the Bluetooth
     * toggle test. Each of those buttons starts its task only when this is null, and otherwise
     * cancels whatever task is running, so a second button stops the first test instead of
     * starting its own.
     */
    Timer timer;
    private TextView autoTestText;
    private RadioGroup testGroup;

    private String currentVersion = null;

    private ImageView bleStateImage;

    /**
     * Period of the speed-mode switch test and the Bluetooth toggle test; at 10000 ms the speed
     * test flips mode every 12 ticks, that is every two minutes.
     */
    private long autoChangeIntervalMs = 10000;
    private RadioGroup speedGroup;
    private TextView speedText;
    private TextView rssiText;
    private TextView speedModeText;
    private RelativeLayout speedTestLayout;
    private ViewGroup autoTestLayout;
    private Switch logSwitch;
    private Spinner logLevelSpinner;
    private CheckBox needLoginCheck;
    private TextView filenameText;

    /**
     * Set when a memory dump is requested, so a later success broadcast is zipped only if this
     * screen asked for it; cleared on success or failure.
     */
    private boolean memDumpPending = false;
    /**
     * Progress dialog shared by the dump requests and zipAndShare; whichever step finishes cancels
     * it and sets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Last progress toast, kept so that the next percentage cancels it instead of queuing behind
     * it.
     */
    private Toast toast;
    private ActionReceiver receiver;
    /**
     * Taps on the hidden OTA-test trigger, counted for the life of the activity.
     */
    private int otaTestTapCount = 0;
    private CheckBox otaFormatDebugCheck;
    /**
     * Same role as memDumpPending, but for the band file-system report.
     */
    private boolean bandFsPending = false;

    /**
     * Created in onCreate on the main thread, so its messages and posted runnables run on the UI
     * thread; it drives the repeating high speed test and the completion toasts of the insert
     * tasks.
     */
    private DebugHandler handler;
    /**
     * While true, DebugHandler keeps re-posting itself every 20 seconds; cleared by the stop
     * button, by a 10- or 100-packet start and in onDestroy.
     */
    private boolean speedTestHighRunning = false;
    private Object lock = new Object();
    private Spinner freqSpinner;

    private Calendar calendar;

    /**
     * Midnight of the picked date minus two hours, which becomes the start of the first inserted
     * day.
     */
    private long selectedDateMillis;
    /**
     * Created on first use by an insert task and then shared by all of them.
     */
    private MergeTimelineData mergeTimelineData;

    public void testMTKClick(View v) {
        MtkTestUtil.startTest(getApplicationContext());
    }

    /**
     * Preferences file "apk_update_info"; only the key "key_cash_apkdownload_server_is_test" is
     * read or written here.
     */
    private SharedPreferences prefs ;
    private Button apkDownloadButton;
    private CheckBox otaFormatCheck;

    /**
     * Binds every widget and restores its state from the stored settings. Order matters:
     * currentVersion is set before applyServerUrlLabel reads it, and the receiver is registered
     * before onResume broadcasts its speed-mode query.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_log_activity);

        // Must exist before any speed-test click or insert task, since both post to it.
        handler = new DebugHandler();

        prefs = getSharedPreferences("apk_update_info", Context.MODE_PRIVATE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Log.i(tag, "Width = " + screenWidth);
        Log.i(tag, "Height = " + screenHeight);
        // Shows only the button that fits the current trace state, so start and stop can't both be
        // offered.
        if (PerfTrace.tracing) {
            findViewById(R.id.stop_trace_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.start_trace_button).setVisibility(View.VISIBLE);
        }

        // The debug-flag box decides whether the format box below is editable; after a change it
        // re-reads the effective format value from VersionUtil.
        otaFormatDebugCheck = (CheckBox) findViewById(R.id.ota_format_debug_enable);
        otaFormatDebugCheck.setChecked(VersionUtil.isDebugFormatFlagUse());
        otaFormatDebugCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VersionUtil.setDebugFormatFlagUse(isChecked);
                // The listener is attached before otaFormatCheck is assigned a few lines down,
                // hence the null guard.
                if (otaFormatCheck != null) {
                    otaFormatCheck.setClickable(VersionUtil.isDebugFormatFlagUse());
                    otaFormatCheck.setChecked(VersionUtil.getFormatEnable(DebugLogActivity.this));
                }
            }
        });

        otaFormatCheck = (CheckBox) findViewById(R.id.ota_format);
        otaFormatCheck.setChecked(VersionUtil.getFormatEnable(DebugLogActivity.this));
        otaFormatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is stored only while the debug flag is on; otherwise nothing is
                // written.
                if (VersionUtil.isDebugFormatFlagUse()) {
                    VersionUtil.setDebugFormatEnable(isChecked);
                }
                // Re-reading the stored value makes the box show what VersionUtil really holds, so
                // a tap while the debug flag is off snaps back.
                if (otaFormatCheck != null) {
                    otaFormatCheck.setChecked(VersionUtil.getFormatEnable(DebugLogActivity.this));
                }
            }
        });
        testGroup = (RadioGroup) findViewById(R.id.test_radioGroup);
        speedGroup = (RadioGroup) findViewById(R.id.speed_radioGroup);
        autoTestLayout = (ViewGroup) findViewById(R.id.auto_test_layout);
        speedTestLayout = (RelativeLayout) findViewById(R.id.speedTest_layout);

        bleStateImage = (ImageView) findViewById(R.id.ble_state_imageView);
        autoTestText = (TextView) findViewById(R.id.auto_bt_text_view);

        speedText = (TextView) findViewById(R.id.speedTextView);
        TextView curefText = (TextView) findViewById(R.id.curef_name);
        String curefName = WatchSettings.getInstance(DebugLogActivity.this).getRomCurefData();
        String curefHex = "";
        // Each ASCII byte becomes two uppercase hex digits, e.g. "AB" gives "4142", shown after
        // "0X"; a name of zero or one byte leaves the hex part empty.
        byte [] curefBytes = curefName.getBytes(Charset.forName("US-ASCII"));
        if(curefBytes != null && curefBytes.length > 1) {
            for(byte t : curefBytes) {
                curefHex+= String.format("%02X", t);
            }
        }
        curefText.setText("Watch Curef:" + curefName + "\r\n0X" + curefHex);

        rssiText = (TextView) findViewById(R.id.rssiTextView);

        speedModeText = (TextView) findViewById(R.id.speedModeTextView);
        filenameText = (TextView) findViewById(R.id.filename_text_view);

        ((Switch) findViewById(R.id.speedMode_switch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });

        final Switch speedTestSwitch = (Switch) findViewById(R.id.speedTest_switch);
        // The speed-test and auto-test panels start hidden and are shown only while their switches
        // are on.
        speedTestLayout.setVisibility(View.GONE);
        speedTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    speedTestLayout.setVisibility(View.VISIBLE);
                else
                    speedTestLayout.setVisibility(View.GONE);
            }
        });

        final Switch autoTestSwitch = (Switch) findViewById(R.id.auto_test_switch);
        autoTestLayout.setVisibility(View.GONE);
        autoTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    autoTestLayout.setVisibility(View.VISIBLE);
                else
                    autoTestLayout.setVisibility(View.GONE);
            }
        });

        needLoginCheck = (CheckBox) findViewById(R.id.need_login_checkbox);
        // Shows the current auto-login setting; needLoginClick writes it back.
        needLoginCheck.setChecked(BleCmdService.isAutoLogin());

        Switch sensorCollector = (Switch) findViewById(R.id.sensor_data_switch);
        sensorCollector.setChecked(Tracker.getSensorDebugSwitch(DebugLogActivity.this));
        // When capture is already on, shows the path of the current sensor file, built from the
        // log directory plus the file name.
        if (sensorCollector.isChecked()) {
            filenameText.setText(WifiWatchApp.getLogDir() + Logger.getSensorFileName());
        }
        sensorCollector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning capture on first creates a new sensor file and then shows its path; the
                // switch state is saved before the broadcast that tells the band side to switch.
                if (isChecked) {
                    Logger.createSensorFile();
                    filenameText.setText(WifiWatchApp.getLogDir() + Logger.getSensorFileName());
                } else {
                    filenameText.setText("");
                }
                Tracker.setSensorDebugSwitch(DebugLogActivity.this, isChecked);
                Intent intent = new Intent(IntentActions.SENSOR_DATA_DEBUG_ACTION);
                intent.putExtra("ACTION_SENSOR_DATA_DEBUG.key",
                        BandProtocol.BandCommand.SENSOR_DEBUG_SWITCH.subCommand);
                DebugLogActivity.this.sendBroadcast(intent);
            }
        });

        freqSpinner = (Spinner) findViewById(R.id.freq_spinner);
        // The labels are matched by text in sendFreqClick, so changing them changes which
        // frequency is sent.
        freqSpinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_text_view, new String[]{"15.625Hz", "125Hz"}));

        logSwitch = (Switch) findViewById(R.id.log_switch);
        // Any toggle re-applies the whole log config and greys out the level spinner while logging
        // is off, so no level can be picked then.
        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyLogSettings();
                if (!logSwitch.isChecked()) {
                    logLevelSpinner.setAlpha((float) 0.5);
                    logLevelSpinner.setClickable(false);
                } else {
                    logLevelSpinner.setAlpha((float) 1);
                    logLevelSpinner.setClickable(true);
                }
            }
        });
        logLevelSpinner = (Spinner) findViewById(R.id.log_level);
        // Items are the numeric android.util.Log levels as strings, VERBOSE (2) through ASSERT
        // (7), so item index = level - 2.
        logLevelSpinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_text_view, new String[]{
                String.valueOf(Log.VERBOSE),
                String.valueOf(Log.DEBUG),
                String.valueOf(Log.INFO),
                String.valueOf(Log.WARN),
                String.valueOf(Log.ERROR),
                String.valueOf(Log.ASSERT)}));
        logLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                applyLogSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Logger l = Logger.getInstance(DebugLogActivity.this);
        // Maps the stored level to a spinner index, e.g. Log.INFO (4) selects index 2; this
        // selection also fires onItemSelected, which calls applyLogSettings.
        logLevelSpinner.setSelection(l.getLogLevel() - 2);
        logSwitch.setChecked(l.isLogEnabled());

        // Matches the greyed-out look the switch listener applies, for when logging starts off.
        if (!logSwitch.isChecked()) {
            logLevelSpinner.setAlpha(0.5f);
            logLevelSpinner.setClickable(false);
        }

        // One receiver is registered once per action, each time with its own single-action filter;
        // onReceive then dispatches on the action string.
        receiver = new ActionReceiver(this);
        receiver.register(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        receiver.register(BtStateManager.ACTION_MEMORY_DUMP_SUCCESS);
        receiver.register(BtStateManager.ACTION_MEMORY_DUMP_FAIL);
        receiver.register(BtStateManager.ACTION_MEMORY_DUMP_PROGRESS);
        receiver.register(BtStateManager.ACTION_BAND_FS_SUCCESS);
        receiver.register(BtStateManager.ACTION_BAND_FS_FAIL);
        receiver.register(BtStateManager.ACTION_BAND_FS_PROGRESS);
        receiver.register(BtStateManager.ACTION_BLE_CONNECT_INFORMATION);
        receiver.register(BtStateManager.ACTION_BLE_TEST_RESULT);

        TextView versionView = (TextView) findViewById(R.id.version_name);
        // currentVersion must be set here before applyServerUrlLabel, which reads it when no
        // server flag is stored.
        currentVersion = VersionUtil.getApkVersionDisplay(DebugLogActivity.this);
        versionView.setText("Current apk version: " + currentVersion);

        apkDownloadButton = (Button) findViewById(R.id.apkdownload_server_url);
        applyServerUrlLabel(prefs.getString("key_cash_apkdownload_server_is_test", null));

        sendData1 = (EditText) findViewById(R.id.send_Data1);
        sendData2 = (EditText) findViewById(R.id.send_Data2);

    }
    private EditText sendData1;
    private EditText sendData2;

    /**
     * Returns early with a log line when either send field is empty.
     */
    public void sensorSendData(View view){
        if (sendData1.getText().length() == 0 || sendData2.getText().length() == 0) {
            Log.i(tag,"Input is null");
            return;
        }
    }

    /**
     * Parses the selected spinner string back to a level int and stores it together with the
     * switch state; any failure, such as no selection, is only logged.
     */
    private void applyLogSettings() {
        try {
            Logger l = Logger.getInstance(DebugLogActivity.this);
            l.setLogConfig(logSwitch.isChecked(), Integer.parseInt((String) logLevelSpinner.getSelectedItem()));
        } catch (Exception ex) {
            Logger.warn(tag, "mLogSpinner onItemClick " + ex.toString(), ex);
        }
    }

    public void sendFreqClick(View v) {
        try {
            Log.v(tag, freqSpinner.getSelectedItem().toString());
            // The labels map to Hz times 1000: "125Hz" gives 125000 and anything else gives 15625,
            // i.e. 15.625 Hz.
            int freq = freqSpinner.getSelectedItem().equals("125Hz") ? 125000 : 15625;
            Intent intent = new Intent(IntentActions.SENSOR_DATA_DEBUG_ACTION);
            intent.putExtra("ACTION_SENSOR_DATA_DEBUG.key", BandProtocol.BandCommand.SENSOR_DEBUG_MPU_FREQ.subCommand);
            intent.putExtra("ACTION_SENSOR_DATA_DEBUG.value", freq);
            sendBroadcast(intent);
        } catch (NullPointerException ex) {
            Log.w(tag, "", ex);
        }
    }

    /**
     * Only asks for a reading; the value comes back via ACTION_BLE_CONNECT_INFORMATION and is
     * shown by the receiver.
     */
    private void requestRssi() {
        sendBroadcast(new Intent(BtStateManager.ACTION_BLE_READ_RSSI));
    }

    /**
     * Toggles a once-per-second RSSI request, starting one second after the click; a second click
     * on any timed-test button cancels it.
     */
    public void readRssiClick(View v) {
        if (timer == null) {
            timer = new Timer(tag + " timer");
            TimerTask t = new TimerTask() {

                @Override
                public void run() {
                    requestRssi();
                }
            };
            timer.schedule(t, 1000, 1000);
            autoTestText.setText("getRssi...");
        } else {
            timer.cancel();
            timer.purge();
            timer = null;
            autoTestText.setText("stop");
        }
    }

    public void disconnectBleClick(View v) {
        // The radio choice is read once at click time; changing it later has no effect until the
        // test is restarted.
        final int id = testGroup.getCheckedRadioButtonId();

        if (timer == null) {
            timer = new Timer(tag + " timer");
            TimerTask t = new TimerTask() {
                int s = 0;
                boolean disconnect = true;
                // Number of one-second ticks before the next disconnect or reconnect; it starts at
                // 20 whichever radio button is chosen.
                int disconnectAfter = 20;

                @Override
                public void run() {
                    s++;
                    // When the countdown passes the limit, it resets, optionally unbonds the
                    // tracker's bound address, picks the next limit and then sends either a
                    // disconnect or a reconnect command based on the live state.
                    if (s > disconnectAfter) {
                        s = 0;
                        if (removeBondOnDisconnect) {
                            String addr = Tracker.getBindAddress(DebugLogActivity.this);
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            for (BluetoothDevice bd : pairedDevices) {
                                if (bd.getAddress().equals(addr)) {
                                    BleDeviceChecker.removeBond(bd);
                                }
                            }
                        }
                        // The fixed choice keeps 20 ticks; the random choice gives 0 to 149 ticks;
                        // any other selection keeps the previous limit.
                        if (id == R.id.radioButton10sec) disconnectAfter = 20;
                        else if (id == R.id.radioButton_random) {
                            disconnectAfter = (int) (Math.random() * 150);
                        }

                        int state = BtStateManager.getInstance().getBleState();
                        // The direction comes from the live BLE state, not from the flag: state
                        // 12, which the receiver shows as connected, leads to command 1, and any
                        // other state to command 5.
                        disconnect = state == 12;
                        if (disconnect) {
                            Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
                            intent.putExtra("extra.connect.command", 1);

                            sendBroadcast(intent);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DebugLogActivity.this, "AUTO re-connect disconnect ," + disconnectAfter, Toast.LENGTH_LONG).show();
                                }
                            });
                            disconnect = false;
                        } else {
                            Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
                            intent.putExtra("extra.connect.command", 5);
                            sendBroadcast(intent);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DebugLogActivity.this, "AUTO re-connect reconnect," + disconnectAfter, Toast.LENGTH_LONG).show();
                                }
                            });
                            disconnect = true;
                        }
                    } else {
                        // Between actions, the UI shows the ticks left, limit minus s, where s is
                        // read again when the runnable runs.
                        final int v = disconnectAfter;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                autoTestText.setText("Auto test run... " + (disconnect ? "to disconnect" : "to reconnect") + " " + (v - s));
                            }
                        });
                    }

                }
            };
            timer.schedule(t, 1000, 1000);
            autoTestText.setText("AUTO re-connect Run...");

        } else {
            timer.cancel();
            timer.purge();
            timer = null;
            autoTestText.setText("stop");
        }
    }

    /**
     * OTA control sends command code 5; resetOTA below first clears FotaManager's download state
     * and then sends code 6, startOTA sends 3 and pauseOTA sends 4, all on the same action and
     * extra key.
     */
    public void forceOTA(View v) {

        sendBroadcast(new Intent(BtStateManager.ACTION_OTA_COMMAND).putExtra("extra.ota.command", 5));
    }

    public void resetOTA(View v) {
        FotaManager.getInstance().resetDownloadState();
        sendBroadcast(new Intent(BtStateManager.ACTION_OTA_COMMAND).putExtra("extra.ota.command", 6));
    }

    public void startOTA(View v) {

        sendBroadcast(new Intent(BtStateManager.ACTION_OTA_COMMAND).putExtra("extra.ota.command", 3));
    }

    public void pauseOTA(View v) {

        sendBroadcast(new Intent(BtStateManager.ACTION_OTA_COMMAND).putExtra("extra.ota.command", 4));
    }

    public void clearDumpFile(View v) {
        Logger.clearDumpFiles();
    }

    // the OTA test buttons appear after more than 12 taps
    public void showOtaTest(View v) {
        // The test uses the count before incrementing, so the layout first appears on the
        // fourteenth tap and stays visible after that.
        if (otaTestTapCount++ > 12)
            findViewById(R.id.ota_test_button_layout).setVisibility(View.VISIBLE);
    }

    public void testCrash(View v) {
        PerfTrace.testCrash();
    }

    public void clearLogs(View v) {
        Logger.clearLogs(DebugLogActivity.this);

    }

    /**
     * Prepares the log directory, marks the dump as requested, asks for it by broadcast and shows
     * a cancellable wait dialog; the receiver ends it through zipAndShare or the failure branch.
     */
    public void reportMemDumpSendClick(View v) {
        WifiWatchApp.prepareLogDir(DebugLogActivity.this);
        memDumpPending = true;
        sendBroadcast(new Intent(BtStateManager.ACTION_MEMORY_DUMP_START));

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
        progressDialog.show();
    }

    /**
     * Same flow as the memory dump, with bandFsPending and the band file-system actions.
     */
    public void reportBandFsSendClick(View v) {
        WifiWatchApp.prepareLogDir(DebugLogActivity.this);
        bandFsPending = true;
        sendBroadcast(new Intent(BtStateManager.ACTION_BAND_FS_START));

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
        progressDialog.show();
    }

    /**
     * Gathers diagnostics: starts LogService with the thread-time dump action, broadcasts the same
     * action, logs thread state and saves the history log. A failure in any step is logged and
     * does not stop the zip.
     */
    public void reportSendClick(View v) {

        try {
            Intent intent = new Intent(DebugLogActivity.this, LogService.class);
            intent.setAction(Logger.ACTION_DUMP_THREAD_TIME);
            startService(intent);
            this.sendBroadcast(new Intent(Logger.ACTION_DUMP_THREAD_TIME));
            PerfTrace.logThreads();
            Logger.saveHistoryLog(DebugLogActivity.this);

        } catch (Exception ex) {
            Logger.error(tag, "", ex);
        }

        // Archive name is "log_" plus a formatted timestamp of now, so each report gets its own
        // file.
        zipAndShare(WifiWatchApp.getLogDir(), "log_" + DateTimeUtil.formatFileTimestamp(System.currentTimeMillis()));
    }

    /**
     * Replaces any dialog with a non-cancellable one, zips logDir on a background thread into
     * prefix + ".zip" at the root of external storage, then clears dump files and opens a share
     * chooser for the archive. Errors inside the thread end with a "fail" toast.
     */
    public void zipAndShare(String logDir, final String prefix) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(this);
            // Not cancellable, so the user can't dismiss it before the worker thread cancels it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
            progressDialog.show();

            // Example: prefix "memoryDump" gives <external storage path>/memoryDump.zip; a
            // repeated prefix overwrites the earlier archive.
            final String zipName = Environment.getExternalStorageDirectory().getPath() + File.separatorChar
                    + prefix + ".zip";
            File zipFile = new File(zipName);
            // Work starts only when no old archive exists or it could be deleted.
            if (!zipFile.exists() || zipFile.delete()) {
                final File zipdirectory = new File(logDir);
                new Thread() {
                    public void run() {
                        try {
                            ZipUtil.zipFile(zipName, zipdirectory);

                            if (progressDialog != null) {
                                progressDialog.cancel();
                                progressDialog = null;

                            }

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(DebugLogActivity.this, "compress complete", Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                            // Dump files are cleared only after a successful zip, so a failure
                            // leaves them for a retry.
                            Logger.clearDumpFiles();
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            Uri uri = Uri.fromFile(new File(zipName));
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.setType("application/x-zip-compressed");
                            startActivity(intent);

                        } catch (Exception e) {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                                progressDialog = null;
                            }
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(DebugLogActivity.this, "fail", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                }.start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Speed-test command 0 here and 1 in speedHighTestClick; the auto switch test and the
     * command-32 reply label these modes "Normal" and "High".
     */
    public void speedNormalTestClick(View v) {
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SPEED_TEST);
        intent.putExtra("EXTRA.SpeedTest.command", 0);
        sendBroadcast(intent);
    }

    public void speedHighTestClick(View v) {
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SPEED_TEST);
        intent.putExtra("EXTRA.SpeedTest.command", 1);
        sendBroadcast(intent);
    }

    /**
     * Trace start and stop flip the pair of buttons so that only the opposite action is offered.
     */
    public void startTraceClick(View v) {
        PerfTrace.sendStartTrace(DebugLogActivity.this);
        findViewById(R.id.stop_trace_button).setVisibility(View.VISIBLE);
        findViewById(R.id.start_trace_button).setVisibility(View.GONE);
    }

    public void stopTraceClick(View v) {
        PerfTrace.sendStopTrace(DebugLogActivity.this);
        findViewById(R.id.stop_trace_button).setVisibility(View.GONE);
        findViewById(R.id.start_trace_button).setVisibility(View.VISIBLE);
    }

    /**
     * Alternates the speed mode every two minutes: ticks every autoChangeIntervalMs after a
     * one-second delay and acts on every max-th tick.
     */
    public void autoChangeSpeedTestClick(View v) {
        if (timer == null) {
            timer = new Timer(tag + " timer");

            TimerTask t = new TimerTask() {
                boolean high = false;
                // With the 10000 ms interval, max = 120000 / 10000 = 12 ticks.
                final long max = 2 * 60 * 1000 / autoChangeIntervalMs;
                long n = 0;

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Remaining seconds before the switch, (max - n) * interval / 1000; at
                            // n = 0 that is 12 * 10 = 120.
                            autoTestText.setText("Auto speed mode change Run..." + ((max - n)
                                    * autoChangeIntervalMs / 1000));
                        }
                    });

                    n++;

                    if (n < max)
                        return;
                    n = 0;

                    // high starts false, so the first switch sends command 0 with a "Normal"
                    // toast, the next sends 1 with "High", and so on.
                    if (high) {
                        high = false;
                        Intent intent = new Intent(BtStateManager.ACTION_BLE_SPEED_TEST);
                        intent.putExtra("EXTRA.SpeedTest.command", 1);
                        sendBroadcast(intent);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(DebugLogActivity.this, "High", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        high = true;
                        Intent intent = new Intent(BtStateManager.ACTION_BLE_SPEED_TEST);
                        intent.putExtra("EXTRA.SpeedTest.command", 0);
                        sendBroadcast(intent);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(DebugLogActivity.this, "Normal", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
            };
            timer.schedule(t, 1000, autoChangeIntervalMs);
            autoTestText.setText("Auto speed mode change Run...");
        } else {
            timer.cancel();
            timer.purge();
            timer = null;
            autoTestText.setText("stop");
        }
    }

    /**
     * Maps the chosen radio button to a packet count; with none of the three selected, pkt stays
     * -1 and -1 is sent.
     */
    public void speedTestStartClick(View v) {
        int id = speedGroup.getCheckedRadioButtonId();
        Log.v(tag, "mSpeedGroup:" + id);
        long pkt = -1;
        if (id == R.id.radioButton10Pkt)
            pkt = 10;
        else if (id == R.id.radioButton100Pkt)
            pkt = 100;
        else if (id == R.id.radioButton10000Pkt)
            pkt = 10000;

        // The 10000 choice doesn't send 10000; it starts the handler loop that sends 100 packets
        // now and again every 20 seconds. removeMessages keeps a repeat click from starting a
        // second loop.
        if (pkt >= 10000) {
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
            speedTestHighRunning = true;
        } else {
            // A 10- or 100-packet run is a single send, and it also ends a running high loop.
            sendSpeedTestValue((int) pkt);
            speedTestHighRunning = false;
        }
    }

    /**
     * Command 16 carries the packet count in "EXTRA.SpeedTest.value".
     */
    private void sendSpeedTestValue(int pkt) {
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SPEED_TEST);
        intent.putExtra("EXTRA.SpeedTest.command", 16);
        intent.putExtra("EXTRA.SpeedTest.value", pkt);
        sendBroadcast(intent);

    }

    public void speedTestStopClick(View v) {
        speedTestHighRunning = false;
        // First broadcasts the speed-test action with no command extra, then command 17.
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SPEED_TEST);
        sendBroadcast(intent);
        intent = new Intent(BtStateManager.ACTION_BLE_SPEED_TEST);
        intent.putExtra("EXTRA.SpeedTest.command", 17);
        sendBroadcast(intent);
    }

    /**
     * Dispatches the registered actions and applies each result to the UI through runOnUiThread;
     * the context given at construction is used only for registration.
     */
    class ActionReceiver extends BroadcastReceiver {
        Context context = null;

        public ActionReceiver(Context context) {
            this.context = context;
        }

        public void register(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            ReceiverUtil.registerAppReceiver(this.context, this, filter);
        }

        /**
         * Each branch reads its extras on the broadcast thread and hands only final copies to the
         * UI runnable.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(tag, "onReceive action:" + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                BluetoothAdapter.getDefaultAdapter().getState();

            } else if (action.equals(BtStateManager.ACTION_BLE_CONNECT_STATUS)) {
                // Status 12 is shown as connected; any other value, including the -1 default for a
                // missing extra, is shown as disconnected.
                int state = intent.getIntExtra("extra.connect.status", -1);
                if (state == 12) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            autoTestText.setText("CONNECT_STATE_CONNECTED");
                            bleStateImage.setImageResource(R.drawable.mydevices_menu_connected);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            autoTestText.setText("CONNECT_STATE_DISCONNECTED");
                            bleStateImage.setImageResource(R.drawable.mydevices_menu_failure);
                        }
                    });
                }
            } else if (action.equals(BtStateManager.ACTION_MEMORY_DUMP_SUCCESS)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a dump this screen requested gets zipped into "memoryDump.zip"; the
                        // flag is cleared so a repeated success broadcast is ignored.
                        if (memDumpPending) {
                            zipAndShare(Logger.getMemoryDumpDir(), "memoryDump");
                            memDumpPending = false;
                        }
                    }
                });
            } else if (action.equals(BtStateManager.ACTION_MEMORY_DUMP_FAIL)) {
                final int code = intent.getIntExtra(BtStateManager.ACTION_MEMORY_DUMP_VALUE, -1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        memDumpPending = false;
                        // A failure clears the pending flag, closes the wait dialog and toasts the
                        // code together with its resultCodeText name.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                            progressDialog = null;
                        }
                        Toast.makeText(DebugLogActivity.this, "fail code:(" + code + ") " + resultCodeText(code),
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else if (action.equals(BtStateManager.ACTION_MEMORY_DUMP_PROGRESS)) {
                final int code = intent.getIntExtra(BtStateManager.ACTION_MEMORY_DUMP_VALUE, -1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cancelling the previous toast shows only the latest percentage
                            // instead of a queue of them.
                            if (toast != null)
                                toast.cancel();
                            toast = Toast.makeText(DebugLogActivity.this, code + "%", Toast.LENGTH_SHORT);
                            toast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (action.equals(BtStateManager.ACTION_BAND_FS_SUCCESS)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Like the memory dump, but zips the band file-system directory into
                        // "BandFs.zip".
                        if (bandFsPending) {
                            zipAndShare(Logger.getBandFsDir(), "BandFs");
                            bandFsPending = false;
                        }
                    }
                });
            } else if (action.equals(BtStateManager.ACTION_BAND_FS_FAIL)) {
                final int code = intent.getIntExtra(BtStateManager.ACTION_BAND_FS_VALUE, -1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bandFsPending = false;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                            progressDialog = null;
                        }
                        Toast.makeText(DebugLogActivity.this, "fail code:(" + code + ") " + resultCodeText(code),
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else if (action.equals(BtStateManager.ACTION_BAND_FS_PROGRESS)) {
                final int code = intent.getIntExtra(BtStateManager.ACTION_BAND_FS_VALUE, -1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (toast != null)
                                toast.cancel();
                            toast = Toast.makeText(DebugLogActivity.this, code + "%", Toast.LENGTH_SHORT);
                            toast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (BtStateManager.ACTION_BLE_CONNECT_INFORMATION.equals(action)) {
                // Both extras default to 0; the labels only change for a positive speed or a
                // negative RSSI, so a missing or zero value leaves the last reading on screen.
                final float speed = intent.getFloatExtra("extra.ble.speed", 0);
                final int rssi = intent.getIntExtra("extra.ble.rssi", 0);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (speed > 0) {
                            speedText.setText("speed:" + String.valueOf(speed) + " B/s");
                        }
                        if (rssi < 0) {
                            rssiText.setText("rssi:" + rssi);
                        }
                    }
                });

            } else if (BtStateManager.ACTION_BLE_TEST_RESULT.equals(action)) {
                int command = 0;
                command = intent.getIntExtra("EXTRA.SpeedTest.command", -1);
                // Command 32 is the speed-mode query that onResume sends; the reply value 0 is
                // shown as "Normal", 1 as "High" and anything else as an empty label.
                if (command == 32) {
                    final int speedMode = intent.getIntExtra("EXTRA.SpeedTest.value", 0);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String mode = "";
                            if (speedMode == 0) {
                                mode = "Normal";
                            } else if (speedMode == 1) {
                                mode = "High";
                            }
                            speedModeText.setText(mode);
                        }
                    });

                }

            }
        }
    }

    /**
     * Refreshes the connection icon from the live BLE state and asks for the current speed mode,
     * whose reply the receiver shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A bound tracker shows connected for state 12, connecting for 6 and failure otherwise;
        // with no bound tracker, the unconnected icon is shown.
        if (Tracker.isBound(DebugLogActivity.this)) {
            BtStateManager btm = BtStateManager.getInstance();
            if (btm.getBleState() == 12) {
                bleStateImage.setImageResource(R.drawable.mydevices_menu_connected);
            } else if (btm.getBleState() == 6) {
                bleStateImage.setImageResource(R.drawable.mydevices_menu_connecting);
            } else {
                bleStateImage.setImageResource(R.drawable.mydevices_menu_failure);
            }

        } else {
            bleStateImage.setImageResource(R.drawable.mydevices_menu_unconnect);
        }
        Intent intent = new Intent(BtStateManager.ACTION_BLE_SPEED_TEST);
        intent.putExtra("EXTRA.SpeedTest.command", 32);
        sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops any timed test, ends the repeating high speed test and its pending messages, and
     * unregisters the receiver before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        speedTestHighRunning = false;
        // Clearing the flag and then the queue leaves no message that could post itself again.
        handler.removeCallbacksAndMessages(null);

        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Writes the box state and then reads it back, so the box shows the value BleCmdService
     * actually holds.
     */
    public void needLoginClick(View v) {
        BleCmdService.setAutoLogin(needLoginCheck.isChecked());
        needLoginCheck.setChecked(BleCmdService.isAutoLogin());
    }

    // @formatter:off
    private String resultCodeText(int code) {
        // Turns a dump or file-system result code into a label; codes outside 0 to 6, including
        // the -1 extra default, give "Unknown".
        switch (code) {
            case 0:
                return "OK";
            case 1:
                return "KO";
            case 2:
                return "GET_NOT_ENABLE";
            case 3:
                return "DIR_READ_ERR";
            case 4:
                return "FILE_READ_ERR";
            case 5:
                return "MALLOC_ERR";
            case 6:
                return "ERR_MAX";
            default:
                return "Unknown";
        }
    }

    // @formatter:on
    public void goMyDeviceClick(View v) {

    }

    /**
     * Opens the date picker; picking a date starts the test-data rebuild.
     */
    public void insertDataClick(View v) {
        showDatePicker();
    }

    /**
     * Handles message 1 only: sends a 100-packet speed test and, while speedTestHighRunning is
     * set, posts itself again after 20000 ms. Any exception is logged so the handler keeps
     * running.
     */
    private class DebugHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1) {

                    sendSpeedTestValue(100);
                    if (speedTestHighRunning) {
                        handler.sendEmptyMessageDelayed(1, 20000);
                    }
                }
            } catch (Exception e) {
                Logger.error(tag, "", e);
            }
        }

    }

    /**
     * Toggles the Bluetooth adapter off and on every autoChangeIntervalMs, first after one second,
     * with a toast for each change; pressing again stops it.
     */
    public void testBtClick(View v) {
        if (timer == null) {
            timer = new Timer(tag + " timer");
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    // Each tick reverses the adapter's current state, so a tick that runs while
                    // the adapter is still changing state acts on the state reported at that
                    // moment.
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        BluetoothAdapter.getDefaultAdapter().disable();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(DebugLogActivity.this, "Bluetooth turn off", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        BluetoothAdapter.getDefaultAdapter().enable();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(DebugLogActivity.this, "Bluetooth turn on", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };
            timer.schedule(task, 1000, autoChangeIntervalMs);
            autoTestText.setText("BT switch Run...");
        } else {
            timer.cancel();
            timer.purge();
            timer = null;
            autoTestText.setText("stop");
        }

    }

    /**
     * Shows whether APK downloads use the test or the official server. With no stored flag the
     * choice comes from the version string: a '-' in currentVersion, e.g. "1.2-beta", means test.
     * So currentVersion must be set first.
     */
    public void applyServerUrlLabel(String serverFlag){
        boolean isTestServer = false;

        if (serverFlag == null) {
            isTestServer = currentVersion.contains("-");
        }else if (serverFlag.equals("release_server")) {
            isTestServer = false;
        }else if(serverFlag.equals("test_server")){
            isTestServer = true;
        }else{
            // Any unrecognised flag is shown as the official server.
            isTestServer = false;
            Log.d(tag, "ERROR serverFlag!!!");
        }

        if(isTestServer){
            apkDownloadButton.setText("APK download server : Test-URL");
        }else {
            apkDownloadButton.setText("APK download server : Official-URL");
        }
    }

    /**
     * Flips the stored server flag and updates the label. With no stored flag it stores the
     * opposite of what the label derived from the version, so the first click also flips the shown
     * server.
     */
    public void setServerURLAddress(View v){

        String serverFlag = prefs.getString("key_cash_apkdownload_server_is_test", null);

        if (serverFlag == null) {
            boolean isTest = currentVersion.contains("-");
            serverFlag = isTest ? "release_server" : "test_server";
        }else if (serverFlag.equals("release_server")) {
            serverFlag = "test_server";
        }else if(serverFlag.equals("test_server")){
            serverFlag = "release_server";
        }else{
            // An unrecognised flag is logged and written back unchanged.
            Log.d(tag, "ERROR serverFlag!!!");
        }

        // commit() writes synchronously, so the new flag is stored before the label is redrawn.
        prefs.edit().putString("key_cash_apkdownload_server_is_test", serverFlag).commit();
        applyServerUrlLabel(serverFlag);
    }

    /**
     * Opens a date picker set to today; the chosen day is converted to a start time and passed to
     * insertTestData.
     */
    private void showDatePicker() {

        calendar = Calendar.getInstance();
        DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Month is zero-based, as Calendar expects; the milliseconds field is not reset
                // and keeps the value it had when getInstance was called.
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                Logger.info(tag, "year: " + year + " month: " + monthOfYear + " dayofMonth: " + dayOfMonth);

                // Moves the start two hours before the picked midnight, so each generated day runs
                // from 22:00 to 22:00.
                selectedDateMillis = calendar.getTimeInMillis() - 2 * 3600000;

                insertTestData(selectedDateMillis);

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                .show(getFragmentManager(), "datePicker");
    }

    /**
     * Deletes existing timeline, dashboard, sport, sleep and health records, then queues one
     * DataInsertTask per 24-hour window on an eight-thread pool. Windows run concurrently and
     * finish in no fixed order.
     */
    public void insertTestData(long millis) {

        ExecutorService executorService = Executors.newFixedThreadPool(8);

        // The timeline is cleared from 0 up to the end time of the newest timeline record, found
        // by sorting on start_time in descending order.
        CloudTimelineData timelineData = CloudTimelineData.getFirstCloudTimelineData(getContentResolver(), null, null, "start_time DESC");
        TimelineDataOperation.deleteTimelineDataByTime(getContentResolver(), 0, timelineData.getTimeEnd());
        DashboardDataOperations.deleteDashboardDatas(getContentResolver(), 0, System.currentTimeMillis());
        SportDataInterface.clearSportDetail(getContentResolver(), 0, System.currentTimeMillis());
        SleepDataInterface.clearSleepDetails(getContentResolver());
        CloudHealthDao.deleteAllHealthInfo(getContentResolver());

        // Appends a marker line with the current time to the marker file before the inserts begin.
        Logger.appendToFile(Logger.getMarkerFilePath(), "debugLogActivity: " + System.currentTimeMillis());

        // one insert task per day up to today
        while (millis <= DateTimeUtil.getCurrentDayStartMillis()) {
            // Windows are added while their start is at or before today's midnight. Picking today
            // gives one window, from yesterday 22:00 to today 22:00; its end, today 22:00, lies
            // past midnight, so the loop stops.
            long end = millis + 86400000L;
            executorService.execute(new DataInsertTask(millis, end));
            millis = end;
        }
        // shutdown lets the queued tasks run to completion but accepts no more; the method returns
        // without waiting for them.
        executorService.shutdown();
    }

    /**
     * Inserts an "IDLE" timeline entry that lasts one millisecond (end = start + 1), stamped with
     * the current user id and UTC offset; a null context inserts nothing.
     */
    private static void insertIdleTimeline(Context context, long startMillis, String xinfo3, int sourceType) {
        if (context == null)
            return;

        CloudTimelineData timeline = new CloudTimelineData();
        timeline.setWatchType(sourceType);
        timeline.setUsrId(CloudRequest.getUserId());
        timeline.setTimezone(DateTimeUtil.getUtcOffsetHours());
        timeline.setState("IDLE");
        timeline.setXinfo3(xinfo3);
        timeline.setStartTime(startMillis);
        timeline.setTimeEnd(startMillis + 1);

        TimelineDataOperation.insertTimelineData(context.getContentResolver(), timeline, true);
    }

    /**
     * Inserts one "heartbeat" health record with the given bpm at startMillis for the current
     * user; a null context inserts nothing.
     */
    private static void insertHeartbeat(Context context, long startMillis, int bpm, int sourceType) {
        if (context == null)
            return;

        CloudUserHealthInfo healthInfo = new CloudUserHealthInfo();
        healthInfo.setUsrId(CloudRequest.getUserId());
        healthInfo.setTimezone(DateTimeUtil.getUtcOffsetHours());
        healthInfo.setCheckTime(startMillis);
        healthInfo.setValue(bpm);
        healthInfo.setType("heartbeat");
        CloudHealthDao.insertHealthInfo(context.getContentResolver(), healthInfo, true);
    }

    /**
     * Formats five bytes as ten uppercase hex digits, two per byte, e.g. (3, 0, 0, 0, 0) gives
     * "0300000000"; negative bytes print as their unsigned value.
     */
    public static String formatHex(byte b1, byte b2, byte b3, byte b4, byte b5) {
        return String.format(Locale.ENGLISH, "%02X%02X%02X%02X%02X", b1, b2, b3, b4, b5);
    }

    /**
     * Fills one window with random test data: a chance of an idle entry and a heartbeat, 32
     * back-to-back sleep slots and then sport slots until the window ends. It then inserts them in
     * bulk, re-merges the window and toasts completion on the UI thread.
     */
    class DataInsertTask implements Runnable {

        /**
         * Sport types are picked from this array by slot number, i % 3.
         */
        ActivityType[] activityTypes = new ActivityType[]{ActivityType.CLIMBING, ActivityType.RUN,
                ActivityType.WALK};

        final long startMillis;
        final long endMillis;

        DataInsertTask(long mStart, long mEnd) {
            this.startMillis = mStart;
            this.endMillis = mEnd;
        }

        @Override
        public void run() {
            // Start time of the task, used only for the duration in the log lines.
            long s = System.currentTimeMillis();
            Logger.debug(tag, "insert " + startMillis + " " + DateTimeUtil.formatIsoDate(startMillis) + " => " + DateTimeUtil.formatIsoDate(endMillis));
            SportDataInterface.clearSportDetail(getContentResolver(), startMillis, endMillis);

            Random r = new Random();
            ActivityType[] types = ActivityType.values();
            int period = types.length;
            // The first slot begins at a random offset of under one hour (3600000 ms) into the
            // window.
            long start = startMillis + Math.abs(r.nextInt()) % 3600000;
            // Slot unit of 1/96 of the window; for a 24-hour window that is 900000 ms, i.e. 15
            // minutes.
            long quarter = (endMillis - startMillis) / 96;
            List<CloudSleepDetail> sleepList = new ArrayList<CloudSleepDetail>();
            List<CloudSportDetail> sportList = new ArrayList<CloudSportDetail>();

            // About a one-in-ten chance of an idle entry, placed 0 to 9 slot units after the first
            // start and tagged with a hex string whose first byte is 0 to 6.
            int i = Math.abs(r.nextInt()) % 10;
            if (i == 0) {
                insertIdleTimeline(getApplicationContext(), start + Math.abs(r.nextInt()) % 10 * quarter,
                        formatHex((byte) (Math.abs(r.nextInt()) % 7), (byte) 0, (byte) 0, (byte) 0, (byte) 0), 2);
            }

            // About a one-in-five chance of one heartbeat between 40 and 119 bpm, placed like the
            // idle entry.
            i = Math.abs(r.nextInt()) % 5;
            if (i == 0) {
                insertHeartbeat(getApplicationContext(), start + Math.abs(r.nextInt()) % 10 * quarter,
                        Math.abs(r.nextInt()) % 80 + 40, 2);
            }

            // the first 32 slots become sleep records, the rest sport records
            i = 0;
            while (true) {
                i++;
                // A slot lasts 1, 1.25, 1.5 or 1.75 units: with 15-minute units, 15, 18.75, 22.5
                // or 26.25 minutes.
                long mEnd = start + (long) ((1 + (Math.abs(r.nextInt()) % 4) / 4f) * quarter);

                // Generation stops at the first slot that would start or end after the window, so
                // no record crosses endMillis.
                if (start > endMillis || mEnd > endMillis) {
                    break;
                }
                // Slots 1 to 32 become sleep, later ones sport; with about 20 minutes per slot,
                // sleep covers roughly the first ten and a half hours.
                if (i > 32) {
                    // Slot 33 takes CLIMBING, 34 RUN, 35 WALK, and so on; a type that is disabled
                    // or not a sport adds no record, but the time still passes.
                    ActivityType type = activityTypes[i % activityTypes.length];

                    if (type.isEnabled() && type.isSport()) {
                        CloudSportDetail detail = CloudSportDetail.obtain();
                        detail.setTimestamp(start);
                        detail.setTimeEnd(mEnd);
                        detail.setSportType(type.name());
                        // Steps are (i % 3 + 1) times a pseudo-random value from 0 to 999 built
                        // from sin(start) and a random int; distance is steps * 0.75, and calories
                        // are 50 * steps * (0 to 9).
                        int step = (i % activityTypes.length + 1)
                                * (int) ((Math.abs(Math.sin(start) * 100) + Math.abs(r.nextInt())) % 1000);
                        detail.setCalories((float) (50 * step * (Math.abs(r.nextInt()) % 10)));
                        detail.setDistance(step * 0.75f);
                        detail.setDurations((detail.getTimeEnd() - detail.getTimestamp()) / 1000);
                        detail.setSteps((long) step);
                        detail.setUsrId(CloudRequest.getUserId());
                        sportList.add(detail);
                        // Half the time the slot is stretched by one unit after the record has
                        // been stored, which leaves a gap with no record before the next slot.
                        if (r.nextBoolean()) {
                            mEnd += quarter;
                        }

                    }
                } else {
                    // The state byte cycles through i % 3 + 1: slot 1 gives 2, slot 2 gives 3,
                    // slot 3 gives 1. A byte with no available state adds no record.
                    SleepState state = SleepState.fromByte((byte) (i % 3 + 1));
                    if (state != null && state.isAvailable()) {
                        if (state.equals(SleepState.AWAKE)) {
                            // An awake slot is cut to 1 to 19 whole minutes, which also moves the
                            // start of the next slot.
                            mEnd = start + (Math.abs(r.nextInt()) % 19 + 1) * 60000;
                        }

                        CloudSleepDetail sleepDetail = new CloudSleepDetail();
                        sleepDetail.setWatchType(2);
                        sleepDetail.setState(state.getCode());
                        sleepDetail.setTimestamp(start);
                        sleepDetail.setTimeEnd(mEnd);
                        sleepDetail.setUserId(CloudRequest.getUserId());
                        sleepDetail.setDataType(1);

                        sleepList.add(sleepDetail);
                    }
                }
                // Consecutive slots are one second apart.
                start = mEnd + 1000;
            }

            // Empty lists are not written.
            if (sleepList.size() > 0) {
                SleepDataInterface.bulkInsertSleepDetails(getContentResolver(), sleepList);
            }

            if (sportList.size() > 0)
                SportDataInterface.insertSportDetails(getApplicationContext().getContentResolver(), sportList);


            Logger.info(tag, "insert " + startMillis + " test sport data ... " + (System.currentTimeMillis() - s) + " " + i);

            // Re-merges sleep and sport for this window after clearing the window's earlier merge.
            MergeData mergeData = new MergeData(getApplicationContext());
            mergeData.clear(startMillis, endMillis);
            mergeData.syncSleepData(startMillis, endMillis);
            mergeData.syncSportData(startMillis, endMillis);

            // The timeline is merged again only for windows that start less than 889032704 ms
            // before now; older windows skip this step.
            if (System.currentTimeMillis() - startMillis < 889032704L) {
                if (mergeTimelineData == null)
                    mergeTimelineData = new MergeTimelineData(getApplicationContext());

                mergeTimelineData.clear(startMillis, endMillis);
                mergeTimelineData.merge(startMillis, endMillis);
            }

            Logger.debug(tag, "insert " + startMillis + " complete " + (System.currentTimeMillis() - s));
            // Posted through handler, so the toast is shown on the UI thread; the previous
            // completion toast is cancelled first, which keeps only the latest window's message on
            // screen.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (completeToast != null)
                        completeToast.cancel();
                    completeToast = Toast.makeText(getApplicationContext(), DateTimeUtil.formatLogTimestamp(startMillis) + " to " +
                            DateTimeUtil.formatLogTimestamp(endMillis) + " complete", Toast.LENGTH_SHORT);
                    completeToast.show();

                }
            });
        }
    }

    /**
     * Last completion toast from the insert tasks, only read and replaced on the UI thread through
     * handler.
     */
    private Toast completeToast = null;
}
