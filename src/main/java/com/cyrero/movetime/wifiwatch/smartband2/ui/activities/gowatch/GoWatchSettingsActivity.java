/*
 * Builds the watch settings screen: switches and rows that store reminder, NFC, flip-to-mute and
 * block-time choices in local preferences and push them to the watch through sync broadcasts or to
 * the cloud, plus firmware checking, over-the-air update progress, location refresh, factory reset
 * and forgetting the paired watch. onCreate registers a receiver that closes the screen when
 * Bluetooth turns off or the watch disconnects or unpairs, then wires every view. onResume reloads
 * all switch states while a flag mutes their listeners. A firmware check runs on an AsyncTask, and
 * its result, together with OtaController status callbacks, decides which firmware row and dialog
 * are shown. Forgetting a watch first asks the server to delete today's records, and only the
 * server's answer, delivered as a Handler message, triggers local cleanup and the disconnect
 * broadcast.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.blocking.BlockActivity;
import com.cyrero.movetime.wifiwatch.smartband2.blocking.BlockTimeStore;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudPersonalConfigManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudProfileRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.DashboardDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep.SleepDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.CloudSportDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.SportDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.CloudTimelineData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.timeline.TimelineDataOperation;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.WorkoutDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.ota.OtaController;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.FlipToMuteActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.NfcSettingsActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchUpdateInfoActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.AppProcessUtils;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.cyrero.movetime.wifiwatch.ui.views.ConfirmDialog;
import com.cyrero.smartings.data.entity.TodayActionTypeEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.model.TodayInfoModel;
import com.cyrero.smartings.data.uiEntity.TodayInfo;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.android.fota.FotaManager;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GoWatchSettingsActivity extends BaseActivity {
    private static final String TAG = "WatchSettingDebug";
    /**
     * Value of the parent_tag launch extra that makes onResume scroll the list to its bottom 100
     * ms after resuming.
     */
    private static final String VERSION_UTIL_KEY = "VersionUtil";
    private WatchSettings watchPrefs;
    private CloudSyncPreference sportPrefs;
    private SettingsSyncManager syncManager;
    private ImageView backButton;
    private ScrollView scrollView;
    private Button versionUpdateButton;
    private ImageView updateRotateImage;
    private Animation updateRotateAnimation;
    private Switch calendarReminderSwitch;
    private Switch antilostReminderSwitch;
    private Switch inactivityReminderSwitch;
    private Switch flipToMuteSwitch;
    private LinearLayout inactivityReminderArea;
    private LinearLayout antilostReminderArea;
    private LinearLayout nfcReminderArea;
    private Switch blockTimeSwitch;
    private Switch nfcReminderSwitch;
    private LinearLayout flipToMuteTextLayout;
    private RelativeLayout factoryResetLayout;
    private RelativeLayout watchUnpairedLayout;
    private RelativeLayout firmwareLayout;
    private LinearLayout otaFirmwareLayout;
    private RelativeLayout otaProgressLayout;
    private TextView firmwareText;
    private TextView firmwareOtaText;
    private ProgressBar otaProgressBar;
    private TextView progressText;
    /**
     * Set in onPreExecute and cleared in onPostExecute of the firmware check, so a tap while a
     * check is running starts no second task.
     */
    private boolean checkingFirmware;
    private Activity activity;

    /**
     * While true, every switch listener returns without storing or syncing, except that the
     * inactivity switch still sends its broadcast, so onResume can call setChecked without echoing
     * the loaded values back to the watch or the cloud.
     */
    private boolean ignoreSwitchEvents = false;
    private DisplayMetrics displayMetrics;
    private BleCmdManager bleClient;
    private BlockTimeStore blockTimeManager;
    /**
     * Display format for the block-time range, HH:mm or hh:mm a according to the phone's 24-hour
     * setting; it is assigned only inside parseBlockTime and defaultBlockTime, so every format
     * call must come after one of them has run.
     */
    private SimpleDateFormat timeFormat;
    private ImageView nfcDivideLine;
    /**
     * Non-null exactly while a server deletion is pending; the Handler acts on result messages
     * 1003 and 1004 only while it is set, and onDestroy nulls it so a late answer is dropped.
     */
    private ProgressDialog deleteProgressDialog;
    /**
     * Latest firmware version reported by FotaManager; written on the AsyncTask's background
     * thread and read later on the UI thread by onPostExecute and by the update-button handler it
     * installs.
     */
    private String fotaVersion;
    private AlertDialog factoryResetDialog = null;
    private OtaController otaUpgradeManager;
    private TextView languageInfo;
    private NfcAdapter nfcAdapter;
    private Toast toast;
    /**
     * Set by OtaController statuses 0 to 3 and cleared by status 4; while it is set, a finished
     * firmware check leaves the firmware rows alone and refreshOtaProgress may show the
     * wait-for-connection text.
     */
    private boolean otaUpgrading = false;
    private TextView locationCityText;
    private ImageView locationRefreshIcon;
    private Animation locationRefreshAnimation;
    private AlertDialog openNetworkDialog;
    private boolean firstResume = true;
    private final int requestCode = 1003;
    /**
     * Created during construction, so it runs on the main thread. Messages 1003 and 1004 carry the
     * server deletion result from requestDeviceDeletion, 0 closes the screen and comes from the
     * state receiver, and 1 comes from the location refresh icon.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1003:
                    if (deleteProgressDialog != null) {
                        deleteProgressDialog.dismiss();
                        deleteProgressDialog = null;
                        // BleCmdService is started when it is not among the app's running
                        // services, before local data is cleared and deleteDevice broadcasts the
                        // disconnect command.
                        if (!AppProcessUtils.getRunningServiceClassNames(GoWatchSettingsActivity.this).contains(BleCmdService.class.getName())) {
                            Intent bleIntent = new Intent(GoWatchSettingsActivity.this, BleCmdService.class);
                            startService(bleIntent);
                        }
                        // Local cleanup runs before deleteDevice because deleteDevice schedules
                        // finish() 500 ms later.
                        clearLocalDeviceData();
                        deleteDevice();
                    }
                    break;
                case 1004:
                    if (deleteProgressDialog != null) {
                        deleteProgressDialog.dismiss();
                        deleteProgressDialog = null;
                        Toast.makeText(GoWatchSettingsActivity.this, R.string.delete_device_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 0:
                    finish();
                    break;
                // Location refresh: without a mobile or Wi-Fi connection the network settings
                // dialog is shown instead of starting the location settings check.
                case 1:
                    if (!isNetworkAvailable()) {
                        showNetworkSettingsDialog();
                    } else {
                        startLocationUpdates(GoWatchSettingsActivity.this);
                    }
                    break;
            }
        }
    };

    /**
     * Registered in onCreate for three actions: Bluetooth adapter state, location update results
     * and BLE connection status changes; onDestroy unregisters it.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver:" + intent);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int bluetoothState = BluetoothAdapter.getDefaultAdapter().getState();
                // The two tests together reduce to STATE_OFF, so intermediate states such as
                // STATE_TURNING_OFF do not close the screen; it closes once the adapter reports
                // fully off.
                if (bluetoothState != BluetoothAdapter.STATE_ON && bluetoothState == BluetoothAdapter.STATE_OFF) {
                    Logger.debug(TAG, "auto exit watch settings cause ble off");
                    messageHandler.sendEmptyMessage(0);
                }
            } else if (action.equals("com.jrdcom.gowatch.ACTION_LOCATION_UPDATE")) {
                // Stops the refresh spin started in startLocationUpdates or onActivityResult. An
                // empty location_city extra is treated as no new city, so the stored city is shown
                // instead.
                if (locationRefreshAnimation != null) {
                    locationRefreshIcon.clearAnimation();
                }
                if ("".equals(intent.getStringExtra("location_city"))) {
                    locationCityText.setText(WatchSettings.getInstance(activity).getLocationCity());
                } else {
                    locationCityText.setText(intent.getStringExtra("location_city"));
                }
            } else if (BtStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                // The screen stays open only while a watch address is stored and the BLE state is
                // 12, the value this branch logs as connected; unpairing or any other state sends
                // message 0 to finish.
                if (Tracker.hasAddress(getApplicationContext())) {
                    Logger.debug(TAG, "----Watch paired---- " + Tracker.getName(getApplicationContext()));
                    if (BtStateManager.getInstance().getBleState() == 12) {
                        Logger.debug(TAG, "----Ble CONNECT_STATE_CONNECTED----");
                    } else {
                        messageHandler.sendEmptyMessage(0);
                    }
                } else {
                    Logger.debug(TAG, "----Watch unpaired----");
                    messageHandler.sendEmptyMessage(0);//exit the watch setting when watch unpaired
                }
            }
        }
    };
    /**
     * Taken from the parent_tag launch extra in onCreate and compared with VERSION_UTIL_KEY in
     * onResume.
     */
    private String parentTag;
    /**
     * 0 for the automatic check started from initFirmwareViews, 1 once the user taps the firmware
     * row; a check's result shows the new-version dialog or the no-new-version toast only when
     * this is 1.
     */
    private int firmwareCheckSource = 0;
    /**
     * Created once by showNewFirmwareDialog and reused afterwards; the update-button handlers also
     * dismiss it after acting.
     */
    private ConfirmDialog firmwareUpdateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "----onCreate----");
        super.onCreate(savedInstanceState);
        blockTimeManager = BlockTimeStore.getInstance(this);
        firmwareCheckSource = 0;
        setContentView(R.layout.activity_go_watch_settings);
        parentTag = getIntent().getStringExtra("parent_tag");
        watchPrefs = WatchSettings.getInstance(this);
        sportPrefs = CloudSyncPreference.getInstance(this);
        syncManager = SettingsSyncManager.getInstance(this);
        activity = this;
        // Listens for adapter state, location results and BLE connection status for the lifetime
        // of the screen.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.jrdcom.gowatch.ACTION_LOCATION_UPDATE");
        intentFilter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        ReceiverUtil.registerAppReceiver(this, stateReceiver, intentFilter);
        displayMetrics = new DisplayMetrics();
        // Screen width in pixels and density are used later to size firmwareOtaText in dp-based
        // steps.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Any running firmware package download is stopped on entry; onDestroy stops it again on
        // exit.
        FotaManager.getInstance(activity).stopDownload();
        // initViews must run here, before onResume, which sets the switches and text views it
        // finds.
        initViews();
    }


    private void initViews() {
        backButton = (ImageView) findViewById(R.id.watch_settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoWatchSettingsActivity.this.finish();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        calendarReminderSwitch = (Switch) findViewById(R.id.calender_reminder_switch);
        calendarReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ignoreSwitchEvents) {
                    return;
                }
                isChecked = calendarReminderSwitch.isChecked();
                // The switch's own state is stored, then SettingsSyncManager pushes the calendar
                // reminder to the watch; nothing is sent to the cloud here.
                watchPrefs.setCalendarReminder(isChecked);
                syncManager.syncCalendarReminder();
            }
        });

        antilostReminderArea = (LinearLayout) findViewById(R.id.antilost_reminder_area);
        antilostReminderSwitch = (Switch) findViewById(R.id.antilost_reminder_switch);
        antilostReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ignoreSwitchEvents) {
                    return;
                }
                isChecked = antilostReminderSwitch.isChecked();
                // The anti-loss setting is one int whose lowest byte is the on/off flag; laying
                // the int out little-endian puts that byte at index 0, and only it is replaced.
                // For example, a stored 0x00001E00 becomes 0x00001E01 when switched on and returns
                // to 0x00001E00 when switched off, keeping the upper three bytes.
                int switchValue = isChecked ? 1 : 0;
                int antilostValue = watchPrefs.getAntiLossValue();
                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                IntBuffer intBuffer = byteBuffer.asIntBuffer();
                // Writing through the IntBuffer view leaves the byte buffer's position at 0, so
                // the absolute put and the later read both work on the same four bytes.
                intBuffer.put(antilostValue);
                byteBuffer.put(0, (byte) switchValue);
                int newAntilostValue = byteBuffer.asIntBuffer().get();
                watchPrefs.setAntiLossValue(newAntilostValue);
                syncManager.syncAntiLossReminder();
            }
        });

        inactivityReminderArea = (LinearLayout) findViewById(R.id.inactivity_reminder_area);
        inactivityReminderArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoWatchSettingsActivity.this, WatchInactivityReminderActivity.class);
                GoWatchSettingsActivity.this.startActivity(intent);
            }
        });
        inactivityReminderSwitch = (Switch) findViewById(R.id.inactivity_reminder_switch);
        inactivityReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same low-byte packing as the anti-loss switch; byteBuffer.getInt() reads at
                // position 0 in the buffer's little-endian order, which gives the same result as
                // reading through an int view.
                if (!ignoreSwitchEvents) {
                    isChecked = inactivityReminderSwitch.isChecked();
                    int switchValue = isChecked ? 1 : 0;
                    int inactivityValue = watchPrefs.getInactivityReminderValue();
                    ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    IntBuffer intBuffer = byteBuffer.asIntBuffer();
                    intBuffer.put(inactivityValue);
                    byteBuffer.put(0, (byte) switchValue);
                    int newInactivityValue = byteBuffer.getInt();
                    watchPrefs.setInactivityReminderValue(newInactivityValue);
                    syncManager.syncInactivityReminder();
                }

                // Sent on every change, including the changes onResume makes while
                // ignoreSwitchEvents is set.
                Intent inactiveIntent = new Intent(IntentActions.ALLOW_SYNC_DATA_ACTION);
                activity.sendBroadcast(inactiveIntent);
            }
        });

        displayLayout = (RelativeLayout) findViewById(R.id.display_layout);

        blockTimeLayout = (LinearLayout) findViewById(R.id.block_time_layout);
        // Tapping the row opens the block-time editor; onResume re-reads the stored times and
        // refreshes the shown range when the user comes back.
        blockTimeLayout.setOnClickListener(view -> startActivity(new Intent(this, BlockActivity.class)));

        blockTimeInfo = (TextView) findViewById(R.id.block_time_info);

        List<String> list = new ArrayList<>();
        list.add(activity.getResources().getString(R.string.str_temperature_unit_celsius));
        list.add(activity.getResources().getString(R.string.str_temperature_unit_fahrenheit));
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list);
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        nfcReminderArea = (LinearLayout) findViewById(R.id.nfc_reminder_area);
        nfcReminderArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "tape the nfc layout!");
                Intent intent = new Intent(GoWatchSettingsActivity.this, NfcSettingsActivity.class);
                GoWatchSettingsActivity.this.startActivity(intent);
            }
        });

        nfcDivideLine = (ImageView) findViewById(R.id.nfc_divide_line);
        nfcReminderSwitch = (Switch) findViewById(R.id.nfc_reminder_switch);
        nfcReminderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (ignoreSwitchEvents) {
                return;
            }
            isChecked = nfcReminderSwitch.isChecked();
            watchPrefs.setNfcControl(isChecked);
            // Only the local NFC flag is stored; it reaches the cloud as part of the personal
            // configuration, and only when an account is logged in and cloud sync is enabled.
            if (AccountModel.getInstance().isLoggedIn() && UserPreferences.getInstance(this).isCloudSyncEnabled()) {
                CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(this);
            }
        });


        blockTimeSwitch = (Switch) findViewById(R.id.block_time_switch_setting);
        blockTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // This listener returns early while ignoreSwitchEvents is set. Turning on always clears repeat.
            // Missing or unparsable start and end times are replaced with 23:00 and 07:00 and
            // saved, with index 0 for the start and 1 for the end. Both branches broadcast
            // Sync_block_time.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ignoreSwitchEvents) {
                    return;
                }
                Intent intent = new Intent();
                // The store is normally assigned in onCreate; it is fetched again here if the
                // field is missing.
                if (blockTimeManager == null) {
                    blockTimeManager = BlockTimeStore.getInstance(GoWatchSettingsActivity.this);
                }
                if (isChecked) {
                    blockTimeManager.setEnabled(true);
                    blockTimeManager.setRepeat(false);
                    blockTimeInfo.setVisibility(View.VISIBLE);
                    String startTime = blockTimeManager.getStartTime();
                    String endTime = blockTimeManager.getEndTime();
                    // parseBlockTime also assigns timeFormat, which the setText below needs.
                    Date startDate = parseBlockTime(startTime);
                    Date endDate = parseBlockTime(endTime);
                    if (startDate == null) {
                        startDate = defaultBlockTime(0);
                        blockTimeManager.saveTime("23:00", 0);
                    }
                    if (endDate == null) {
                        endDate = defaultBlockTime(1);
                        blockTimeManager.saveTime("07:00", 1);
                    }
                    // With 23:00 and 07:00 on a 12-hour phone, this shows 11:00 PM - 07:00 AM in
                    // an English locale; on a 24-hour phone it shows 23:00 - 07:00.
                    blockTimeInfo.setText(timeFormat.format(startDate) + " - " + timeFormat.format(endDate));
                    intent.setAction("Sync_block_time");
                    sendBroadcast(intent);
                } else {
                    blockTimeManager.setEnabled(false);
                    blockTimeManager.setRepeat(false);
                    blockTimeInfo.setVisibility(View.GONE);
                    intent.setAction("Sync_block_time");
                    sendBroadcast(intent);
                }
                // Runs after either branch, so both enabling and disabling reach the cloud when an
                // account is logged in and cloud sync is on.
                if (AccountModel.getInstance().isLoggedIn() && UserPreferences.getInstance(GoWatchSettingsActivity.this).isCloudSyncEnabled()) {
                    CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(GoWatchSettingsActivity.this);
                }
            }
        });

        languageInfo = (TextView) findViewById(R.id.language_info);

        flipToMuteSwitch = (Switch) findViewById(R.id.flip_to_mute_switch);
        // Unlike the other switches, this listener uses the isChecked parameter directly. Turning
        // off clears both per-event mute flags; turning on restores each one from its remembered
        // checkbox state. The watch is then told to resync through a settings-profile broadcast
        // that carries the flip-to-mute sub-command.
        flipToMuteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (ignoreSwitchEvents) {
                return;
            }
            watchPrefs.setMuteOnWatchSwitcher(isChecked);
            if (!isChecked) {
                watchPrefs.setIncomingMuteOnWatchSwitch(false);
                watchPrefs.setCalendarMuteOnWatchSwitch(false);
            } else if (isChecked) {
                boolean incomingCall = watchPrefs.isIncomingMuteCheckBoxState();
                watchPrefs.setIncomingMuteOnWatchSwitch(incomingCall);
                boolean calendar = watchPrefs.isCalendarEventsMuteCheckBoxState();
                watchPrefs.setCalendarMuteOnWatchSwitch(calendar);
            }
            Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
            intent.putExtra("extra.sync.event.id", BandCommand.SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER.subCommand);
            sendBroadcast(intent);
        });
        flipToMuteTextLayout = (LinearLayout) findViewById(R.id.flip_to_mute_text_layout);
        flipToMuteTextLayout.setOnClickListener(view -> startActivity(new Intent(this, FlipToMuteActivity.class)));
        factoryResetLayout = (RelativeLayout) findViewById(R.id.factory_reset_layout);
        factoryResetLayout.setOnClickListener(view -> factoryReset());
        watchUnpairedLayout = (RelativeLayout) findViewById(R.id.watch_unpaired_layout);
        watchUnpairedLayout.setOnClickListener(view -> forgetWatch());
        locationCityText = (TextView) findViewById(R.id.location_city_text);
        // Starts from the stored city; new cities arrive through the receiver's location update
        // branch.
        locationCityText.setText(WatchSettings.getInstance(activity).getLocationCity());

        locationRefreshIcon = (ImageView) findViewById(R.id.locatin_refresh_icon);
        // The rotation runs while a location request is pending: it is started in
        // startLocationUpdates or onActivityResult and cleared by the location update broadcast or
        // by onDestroy.
        locationRefreshAnimation = AnimationUtils.loadAnimation(this, R.anim.nfc_pair_refresh_rotate);
        LinearInterpolator interpolator = new LinearInterpolator();  //匀速
        locationRefreshAnimation.setInterpolator(interpolator);
        // The tap goes through message 1, so the network check runs in the Handler before any
        // location request.
        locationRefreshIcon.setOnClickListener(view -> messageHandler.sendEmptyMessage(1));
        // Firmware views are set up last; this also starts the automatic firmware check.
        initFirmwareViews();
    }

    /**
     * Returns the fallback block time for an index: 0 gives 23:00, 1 gives 07:00, and any other
     * index returns null. As a side effect, like parseBlockTime, it sets timeFormat from the
     * phone's 24-hour setting, which the block-time listener relies on when it formats the range.
     */
    private Date defaultBlockTime(int i) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

        if (use24HourFormat()) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a");
        }
        Date date = null;
        try {
            if (i == 0) {
                date = simpleDateFormat.parse("23:00");
            } else if (1 == i) {
                date = simpleDateFormat.parse("07:00");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Releases everything the screen holds: the OTA controller registration, the state receiver,
     * the location animation, any FOTA download, a visible toast and the deletion progress dialog.
     */
    @Override
    public void onDestroy() {
        if (otaUpgradeManager != null) {
            otaUpgradeManager.unregister();
        }
        unregisterReceiver(stateReceiver);

        if (locationRefreshAnimation != null) {
            locationRefreshIcon.clearAnimation();
        }
        Logger.debug(TAG, "WatchSettingsActivity onDestroy");
        FotaManager.getInstance(activity).stopDownload();

        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // Nulling the dialog makes the Handler ignore a late 1003 or 1004 result, so no cleanup or
        // disconnect runs after the screen is gone.
        if (deleteProgressDialog != null) {
            if (deleteProgressDialog.isShowing()) {
                deleteProgressDialog.dismiss();
            }
            deleteProgressDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Reloads every switch and text from preferences each time the screen is shown, so changes
     * made in the sub-screens it opens appear on return.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "----onResume()----");

        super.onResume();

        firstResume = false;
        ignoreSwitchEvents = true;// updating views, ignore switch events

        // anti lost
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        int value = watchPrefs.getAntiLossValue();
        intBuffer.put(value);
        // The switch shows on only when the low byte equals 1; for example, 0x00001E01 shows on,
        // while 0x00001E00, or any int whose low byte is 2, shows off.
        byte rawVal = byteBuffer.get(0);
        antilostReminderSwitch.setChecked(rawVal == 1);

        // inactive reminder
        byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        intBuffer = byteBuffer.asIntBuffer();
        value = watchPrefs.getInactivityReminderValue();
        intBuffer.put(value);
        rawVal = byteBuffer.get(0);
        inactivityReminderSwitch.setChecked(rawVal == 1);

        //calendar reminder
        boolean calendarReminderChecked = watchPrefs.isCalendarReminder();
        calendarReminderSwitch.setChecked(calendarReminderChecked);

        //nfc control
        boolean nfcChecked = watchPrefs.isNfcControl();
        nfcReminderSwitch.setChecked(nfcChecked);
        boolean muteOnWatch = watchPrefs.isMuteOnWatchSwitcher();
        flipToMuteSwitch.setChecked(muteOnWatch);
        //language info
        if (watchPrefs.getWatchLanguage().toString().equals(getResources().getString(R.string.language_typeface_lohit))) {
            // The watch language string selects the font: two specific language names need fonts
            // bundled in assets, and every other value uses sans-serif.
            Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), "fonts/Lohit-Tamil.ttf");
            languageInfo.setTypeface(typeFace);
        } else if (watchPrefs.getWatchLanguage().toString().equals(getResources().getString(R.string.language_typeface_padauk))) {
            Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), "fonts/Padauk.ttf");
            languageInfo.setTypeface(typeFace, Typeface.NORMAL);
        } else {
            Typeface typeFace = Typeface.create("sans-serif", 0);
            languageInfo.setTypeface(typeFace);
        }
        // A third configured name is displayed through LocaleUtil.getKhmerName() instead of the
        // stored string.
        if (watchPrefs.getWatchLanguage().toString().equals(getResources().getString(R.string.language_typeface_support))) {
            languageInfo.setText(LocaleUtil.getKhmerName());
        } else {
            languageInfo.setText(watchPrefs.getWatchLanguage());
        }
        // hide the NFC settings when the phone has no NFC adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A null default adapter means the phone has no NFC, so both the NFC row and its divider
        // are removed from the layout.
        if (nfcAdapter == null) {
            nfcReminderArea.setVisibility(View.GONE);
            nfcDivideLine.setVisibility(View.GONE);
        }

        boolean blockTimeEnabled = blockTimeManager.getEnabled();
        blockTimeSwitch.setChecked(blockTimeEnabled);
        // The flag is cleared only after the block-time switch is set, so its listener returns early.
        ignoreSwitchEvents = false;
        // The range is shown only when both stored times parse; unlike the switch listener, this
        // path writes no default times, and the range line stays hidden instead.
        if (blockTimeManager.getEnabled()) {
            String startTime = blockTimeManager.getStartTime();
            String endTime = blockTimeManager.getEndTime();
            // These calls also reassign timeFormat, which the setText below uses.
            Date startDate = parseBlockTime(startTime);
            Date endDate = parseBlockTime(endTime);
            if (startDate != null && endDate != null) {
                blockTimeInfo.setVisibility(View.VISIBLE);
                blockTimeInfo.setText(timeFormat.format(startDate) + " - " + timeFormat.format(endDate));
            } else {
                blockTimeInfo.setVisibility(View.GONE);
            }
        } else {
            blockTimeInfo.setVisibility(View.GONE);
        }
        // When the screen was opened with parent_tag equal to VERSION_UTIL_KEY, the scroll is
        // posted with a 100 ms delay instead of being called directly.
        if (VERSION_UTIL_KEY.equals(parentTag)) {
            Logger.debug(TAG, "need scroll to bottom");
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 100);
        }
    }

    /**
     * Shown when an action needs a connected watch. funName is a string resource naming the
     * action; it is lower-cased and placed into the connect message. The positive button opens
     * WatchActivity, and the negative one only closes the dialog.
     */
    private void showConnectPromptDialog(Context context, int funName) {
        String watchAction = context.getResources().getString(funName).toString().toLowerCase();
        new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.smartband_setting_wallpaper_connect_title))
                .setMessage(context.getResources().getString(R.string.smartband_setting_wallpaper_connect_context, watchAction))
                .setPositiveButton(R.string.smartband_setting_wallpaper_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(GoWatchSettingsActivity.this, WatchActivity.class);
                        GoWatchSettingsActivity.this.startActivity(intent);
                    }
                }).setNegativeButton(R.string.smartband_setting_wallpaper_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * The reset is offered only while the BLE state is 12; otherwise the connect prompt names the
     * factory reset. A stored battery level of 0 blocks it with a low-battery notice. On
     * confirmation the reset command is sent with no payload, and its success and failure
     * callbacks do nothing, so this screen shows no result.
     */
    private void factoryReset() {
        if (BtStateManager.getInstance().getBleState() == 12) {
            if (watchPrefs.getBatteryLevel() == 0) {
                AlertDialog.Builder upgradeDialog = new AlertDialog.Builder(this);
                upgradeDialog.setTitle("").setMessage(R.string.str_low_battery_dialog_title);
                upgradeDialog.setPositiveButton(R.string.ok, null);
                upgradeDialog.create().show();
            } else {
                factoryResetDialog = new AlertDialog.Builder(this).setTitle(R.string.smartband_settings_factory_reset)
                        .setMessage(R.string.smartband_factory_reset_confirm).setPositiveButton(R.string.settings_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bleClient = BleCmdManager.getInstance();
                                CommandManager.getInstance().sendCommand(BandCommand.SYNC_SETTINGS_FACTORY_RESET, null, new CommandManager.CommandCallback() {
                                    @Override
                                    public void onSuccess(long rid) {
                                    }

                                    @Override
                                    public void onFailure(long rid, int errCode) {
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.settings_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                factoryResetDialog.show();
            }
        } else {
            showConnectPromptDialog(this, R.string.smartband_settings_factory_reset);
        }
    }


    /**
     * Asks for confirmation first; only the positive button continues to requestDeviceDeletion,
     * which also needs a network connection.
     */
    private void forgetWatch() {

        Logger.debug(TAG, "startDeleteDevice AlertDialog show()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_title_forget_current_watch).setMessage(R.string.setting_contect_forget_current_watch);
        builder.setPositiveButton(R.string.settings_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestDeviceDeletion();
            }
        });
        builder.setNegativeButton(R.string.settings_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Final step of forgetting a watch, run from Handler message 1003 after local data has been
     * cleared. The stored OTA service version is emptied, a broadcast with action
     * ACTION_BLE_CONNECT_COMMAND and command value 6 is sent, and the screen closes 500 ms later
     * through the same Handler.
     */
    private void deleteDevice() {
        WatchSettings.getInstance(this).setOtaServiceVersion("");
        Intent unregister = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        unregister.putExtra("extra.connect.command", 6);
        sendBroadcast(unregister);
        Logger.debug(TAG, "deleteDevice done");
        messageHandler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 500);
    }

    /**
     * Compares the watch's current firmware with the version FotaManager reports. execute() runs
     * onPreExecute at once on the calling UI thread, so checkingFirmware is set before this method
     * returns. Without a network, or when the reported version is not newer, needDownload is set
     * to false. The result drives the firmware rows only if no OTA is running and the screen is
     * still alive.
     */
    @SuppressLint("StaticFieldLeak")
    private void checkFirmwareUpdate() {
        if (checkingFirmware) return;
        new AsyncTask<Void, Void, Boolean>() {
            String otaVersion;
            String currentVersion;
            String downloadedVersion;
            boolean hasUpdate = false;

            @Override
            protected void onPreExecute() {
                // currentVersion is the segment VersionUtil extracts from the stored ROM main code
                // version; the firmware row shows it before the check finishes.
                currentVersion = VersionUtil.getVersionSegment(WatchSettings.getInstance(activity).getRomMainCodeVersion());
                downloadedVersion = VersionUtil.getDownloadedVersion(activity);
                otaVersion = VersionUtil.getOtaDownloadedVersion();

                String confirmMessage = String.format(activity.getString(R.string.dfu_upgrade_firmware), currentVersion);
                firmwareText.setText(confirmMessage);
                checkingFirmware = true;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                if (NetworkUtil.isNetworkAvailable(activity)) {
                    fotaVersion = FotaManager.getInstance(getApplicationContext()).getFotaVersion();
                    WatchSettings settings = WatchSettings.getInstance(activity);
                    // A null reply is stored as an empty string, so after a check with a network
                    // the stored service version is not null.
                    if (fotaVersion == null) {
                        fotaVersion = "";
                    }
                    settings.setOtaServiceVersion(fotaVersion);

                    // Only a strictly newer reported version, with compareVersion above 0, marks a
                    // download as needed.
                    if (VersionUtil.compareVersion(fotaVersion, currentVersion) > 0) {
                        VersionUtil.setNeedDownload(true);
                        return true;
                    }
                }
                VersionUtil.setNeedDownload(false);
                return false;
            }

            @Override
            protected void onPostExecute(Boolean needDownload) {
                checkingFirmware = false;

                // During an OTA the status callbacks control the firmware rows, so a late check
                // result must not overwrite them.
                if (otaUpgrading) {
                    return;
                }

                Logger.debug(TAG, "onPostExecute  Show Button");
                // The task can finish after the user has left the screen; in that case no view is
                // touched.
                if (isDestroyed() || isFinishing()) {
                    Logger.debug(TAG, "Activity Destroyed or isFinishing");
                    return;
                }
                // The decision is read from VersionUtil's stored flag, which doInBackground set
                // just before.
                if (VersionUtil.needDownload()) {
                    // An automatic check with source 0 that finds an update changes nothing here;
                    // initFirmwareViews already prompts when a stored version is newer.
                    if (firmwareCheckSource == 1) {
                        String nextVersion = "(v" + fotaVersion + ")";
                        String updateMessage = String.format(activity.getString(R.string.dfu_upgrade_new_firmware), nextVersion);
                        // The width leaves 134 dp beside the text for the visible update button;
                        // on a 1080-pixel-wide screen at density 3 that gives 1080 - 402 = 678
                        // pixels.
                        firmwareOtaText.setWidth(displayMetrics.widthPixels - (int) (134 * displayMetrics.density));
                        firmwareOtaText.setText(updateMessage);
                        // The button first tries to start the transfer of an already downloaded
                        // package; if none is ready, it opens WatchUpdateInfoActivity with the new
                        // version.
                        versionUpdateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (startOtaIfReady()) return;
                                Intent intent = new Intent(GoWatchSettingsActivity.this, WatchUpdateInfoActivity.class);
                                intent.putExtra("key_setting_rom_fota_version", fotaVersion);
                                startActivity(intent);
                                if (firmwareUpdateDialog != null) {
                                    firmwareUpdateDialog.dismiss();
                                }
                            }
                        });
                        otaFirmwareLayout.setVisibility(View.VISIBLE);
                        firmwareLayout.setVisibility(View.GONE);
                        showNewFirmwareDialog(fotaVersion);
                    }
                } else {
                    // With no newer version the plain firmware row is shown again for either
                    // source, but the no-new-version toast appears only after a user tap.
                    otaFirmwareLayout.setVisibility(View.GONE);
                    firmwareLayout.setVisibility(View.VISIBLE);
                    if (firmwareCheckSource == 1) {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                        toast = Toast.makeText(GoWatchSettingsActivity.this, R.string.string_no_new_version_ext, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        }.execute();
    }

    /**
     * The update action once the downloaded package is ready: its transfer to the watch starts
     * (OtaController message 0) and the new-firmware dialog closes. False while no package is
     * ready, when the action opens the update information instead.
     */
    private boolean startOtaIfReady() {
        if (!VersionUtil.isOtaFileReady(activity)) {
            return false;
        }
        otaUpgradeManager.start();
        if (firmwareUpdateDialog != null) {
            firmwareUpdateDialog.dismiss();
        }
        return true;
    }

    /**
     * Builds the dialog only once, so its message and the version its update button passes to
     * WatchUpdateInfoActivity are fixed by the first call; later calls only show that same dialog
     * again if it is hidden. It is made non-cancelable, and its later-button only dismisses it.
     */
    private void showNewFirmwareDialog(String nextVersion){
        if (firmwareUpdateDialog == null) {
            firmwareUpdateDialog = new ConfirmDialog(this);
            firmwareUpdateDialog.setTitle(R.string.new_firmware_version_title)
                    .setMessage("V" + nextVersion + " " + getResources().getString(R.string.new_firmware_version_content))
                    .setNegativeButton(R.string.smartband_setting_wallpaper_later, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            firmwareUpdateDialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.str_apk_update, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (startOtaIfReady()) return;
                            Intent intent = new Intent(GoWatchSettingsActivity.this, WatchUpdateInfoActivity.class);
                            intent.putExtra("key_setting_rom_fota_version", nextVersion);
                            startActivity(intent);
                            if (firmwareUpdateDialog != null) {
                                firmwareUpdateDialog.dismiss();
                            }
                        }
                    });
            firmwareUpdateDialog.setCancelable(false);
        }
            if (!firmwareUpdateDialog.isShowing()) {
                firmwareUpdateDialog.show();
            }
    }
    /**
     * Receives OtaController status, progress and abort callbacks. All view work is posted with
     * runOnUiThread, so callbacks from any thread are handled on the main thread. Statuses 0 to 3
     * mark an update as running and 4 clears it. After each status, onAbort queues
     * refreshOtaProgress behind the status runnable, so the refresh sees the updated views.
     */
    private OtaController.OtaCallback otaListener = new OtaController.OtaCallback() {
        @Override
        public void onStatus(int status) {
            switch (status) {
                // Status 0: the bar is filled to its maximum and the upload-complete texts, with
                // VersionUtil's update version, are shown at the 32 dp width.
                case 0:
                    otaUpgrading = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            otaProgressBar.setClickable(false);
                            otaProgressBar.setProgress(otaProgressBar.getMax());

                            String confirmMessage = String.format(activity.getString(R.string.ota_upgrade_upload_complete1), VersionUtil.getUpdateVersion());
                            firmwareOtaText.setWidth(displayMetrics.widthPixels - (int) (32 * displayMetrics.density));
                            firmwareOtaText.setText(confirmMessage);
                            progressText.setText(R.string.ota_upgrade_upload_complete2);
                        }
                    });
                    break;
                case 1:
                // Statuses 1 and 3 share the in-progress view: the update button and its spinner
                // are hidden, the spinner animation is dropped, and the progress row becomes
                // visible; the bar gets an empty click listener, so taps on it do nothing.
                case 3: {
                    otaUpgrading = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            versionUpdateButton.setVisibility(View.INVISIBLE);
                            if (updateRotateImage != null) {
                                updateRotateImage.clearAnimation();
                                updateRotateImage.setVisibility(View.INVISIBLE);
                            }

                            if (updateRotateAnimation != null) {
                                updateRotateAnimation.cancel();
                                updateRotateAnimation = null;
                            }
                            versionUpdateButton.setClickable(true);
                            String confirmMessage = String.format(activity.getString(R.string.ota_upgrade_doing), VersionUtil.getUpdateVersion());
                            firmwareOtaText.setWidth(displayMetrics.widthPixels - (int) (32 * displayMetrics.density));
                            firmwareOtaText.setText(confirmMessage);
                            progressText.setText(R.string.ota_upgrade_make_sure);

                            otaProgressBar.setClickable(true);
                            otaProgressBar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });

                            otaFirmwareLayout.setVisibility(View.VISIBLE);
                            firmwareLayout.setVisibility(View.GONE);
                            otaProgressLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
                // Status 2: with the BLE state 12, the update button returns with the failure text
                // at the 134 dp width; otherwise the button stays hidden and the text asks the
                // user to wait for a connection at the 32 dp width.
                case 2:
                    otaUpgrading = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (BtStateManager.getInstance().getBleState() == 12) {
                                versionUpdateButton.setVisibility(View.VISIBLE);
                                versionUpdateButton.setText(R.string.str_apk_update);
                                firmwareOtaText.setWidth(displayMetrics.widthPixels - (int) (134 * displayMetrics.density));
                                firmwareOtaText.setText(R.string.dfu_upgrade_failed);
                            } else {
                                versionUpdateButton.setVisibility(View.INVISIBLE);
                                firmwareOtaText.setWidth(displayMetrics.widthPixels - (int) (32 * displayMetrics.density));
                                firmwareOtaText.setText(R.string.ota_upgrade_wait_connect);
                            }

                            progressText.setText(R.string.ota_upgrade_make_sure);
                            otaProgressBar.setClickable(false);
                        }
                    });
                    break;
                // Status 4 clears the running state; the bar becomes the continue control, and a
                // tap on it broadcasts an OTA command with value 3.
                case 4:
                    otaUpgrading = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            versionUpdateButton.setVisibility(View.INVISIBLE);
                            progressText.setText(R.string.string_dfu_upgrade_continue);

                            otaProgressBar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(BtStateManager.ACTION_OTA_COMMAND);
                                    intent.putExtra("extra.ota.command", 3);
                                    activity.sendBroadcast(intent);
                                }
                            });
                        }
                    });
                    break;
                default:
                    break;
            }
            // Runs for every status, including unknown values that fall through to default.
            onAbort();
        }

        @Override
        public void onAbort() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshOtaProgress();
                }
            });
        }

        // Progress values are applied to the bar as given; status 0 later fills the bar to its
        // maximum.
        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    otaProgressBar.setProgress(progress);
                }
            });

        }
    };


    /**
     * Shows the wait-for-connection text only while an update is running, the bar is below its
     * maximum and the BLE state is not 12; in every other case it changes nothing. A
     * NullPointerException inside is caught and ignored, leaving the views as they were.
     */
    private void refreshOtaProgress() {
        try {
            if (otaUpgrading) {
                if (otaProgressBar.getProgress() < otaProgressBar.getMax()) {
                    if (BtStateManager.getInstance().getBleState() != 12) {
                        versionUpdateButton.setVisibility(View.INVISIBLE);

                        firmwareOtaText.setWidth(displayMetrics.widthPixels - (int) (32 * displayMetrics.density));
                        firmwareOtaText.setText(R.string.ota_upgrade_wait_connect);
                    }
                }
            }
        } catch (NullPointerException e) {

        }
    }

    private RelativeLayout displayLayout;
    private LinearLayout blockTimeLayout;
    private TextView blockTimeInfo;

    /**
     * Finds the firmware views, starts the automatic check with source 0, reads whether an OTA is
     * already running, creates the OtaController with otaListener, and shows the update prompt at
     * once when the stored service version is newer. firmwareText must be found before
     * checkFirmwareUpdate, because its onPreExecute writes to it synchronously.
     */
    private void initFirmwareViews() {
        firmwareLayout = (RelativeLayout) findViewById(R.id.watch_firmware_layout);
        firmwareText = (TextView) findViewById(R.id.firmware_text);
        otaFirmwareLayout = (LinearLayout) findViewById(R.id.watch_ota_firmware_layout);
        // tapping the firmware row checks for a new version
        firmwareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    toast = Toast.makeText(GoWatchSettingsActivity.this, R.string.download_network_not_available, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    toast = Toast.makeText(GoWatchSettingsActivity.this, R.string.str_snapshot_waitting, Toast.LENGTH_SHORT);
                    toast.show();
                    // Marks the check as user-started, so its result shows either the dialog or
                    // the toast.
                    firmwareCheckSource = 1;
                    checkFirmwareUpdate();
                }
            }
        });

        firmwareOtaText = (TextView) findViewById(R.id.firmware_ota_text);
        Locale locale = LocaleUtil.getDefaultLocale();
        String language = locale.getLanguage().toLowerCase();
        // For Arabic the OTA text is aligned left.
        if (language.equals("ar")) {
            firmwareOtaText.setGravity(Gravity.LEFT);
        }
        versionUpdateButton = (Button) findViewById(R.id.version_update_key);
        updateRotateImage = (ImageView) findViewById(R.id.version_update_roate_image);

        otaProgressLayout = (RelativeLayout) findViewById(R.id.watch_ota_progressbar_layout);
        progressText = (TextView) findViewById(R.id.progress_text);
        otaProgressBar = (ProgressBar) findViewById(R.id.ota_progressbar);
        checkFirmwareUpdate();
        // The running state is read after the check has started; its onPostExecute can only run
        // after onCreate returns on the UI thread, so it already sees this value.
        otaUpgrading = BtStateManager.getInstance().isOtaRunning();

        // startOtaIfReady calls start() on this controller, so it must exist before any update
        // button can be tapped.
        otaUpgradeManager = new OtaController(this, otaListener);

        // show the upgrade prompt when a newer firmware version is already known
        WatchSettings tSettings = WatchSettings.getInstance(this);
        String currentVersion = VersionUtil.getVersionSegment(tSettings.getRomMainCodeVersion());
        final String latestVersion = tSettings.getOtaServiceVersion();
        // Uses the version stored by an earlier check, so the prompt appears without waiting for
        // the network; a stored version of 2.1 is shown as (v2.1) in the update message and as
        // V2.1 in the dialog.
        if (VersionUtil.compareVersion(latestVersion, currentVersion) > 0) {
            String nextVersion = "(v" + latestVersion + ")";
            String updateMessage = String.format(activity.getString(R.string.dfu_upgrade_new_firmware), nextVersion);
            firmwareOtaText.setWidth(displayMetrics.widthPixels - (int) (134 * displayMetrics.density));
            firmwareOtaText.setText(updateMessage);
            versionUpdateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (startOtaIfReady()) return;
                    Intent intent = new Intent(GoWatchSettingsActivity.this, WatchUpdateInfoActivity.class);
                    intent.putExtra("key_setting_rom_fota_version", latestVersion);
                    startActivity(intent);
                    if (firmwareUpdateDialog != null) {
                        firmwareUpdateDialog.dismiss();
                    }
                }
            });
            otaFirmwareLayout.setVisibility(View.VISIBLE);
            firmwareLayout.setVisibility(View.GONE);
            showNewFirmwareDialog(latestVersion);
        }
    }

    /**
     * Parses a stored HH:mm block time and returns null for null or unparsable input, which
     * callers treat as missing. It also reassigns timeFormat from the phone's 24-hour setting, the
     * side effect every range display depends on; a stored 07:00 is later shown as 07:00 AM on a
     * 12-hour phone in an English locale.
     */
    private Date parseBlockTime(String time) {
        if (time == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if (use24HourFormat()) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a");
        }
        Date date = null;
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Reads the system setting on every call, so a change made while the screen is open applies at
     * the next parse.
     */
    private boolean use24HourFormat() {
        return DateFormat.is24HourFormat(this);
    }

    /**
     * Cached dialog of showNetworkError; its buttons clear the field.
     */
    AlertDialog networkErrorDialog;

    /**
     * At most one such dialog exists at a time. The field is cleared by its two buttons or a cancel, and
     * while the field is set, further calls do nothing.
     */
    private void showNetworkSettingsDialog() {
        if (openNetworkDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.string_dialog_open_network_title);
            dialog.setMessage(R.string.string_dialog_open_network_message).setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent openNetworkIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    openNetworkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(openNetworkIntent);
                    openNetworkDialog = null;
                }
            }).setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openNetworkDialog = null;
                }
            });
            dialog.setOnCancelListener(d -> openNetworkDialog = null);
            openNetworkDialog = dialog.create();
            openNetworkDialog.setCanceledOnTouchOutside(false);
            openNetworkDialog.show();
        }
    }

    /**
     * Counts only mobile and Wi-Fi connections and returns true when either is connected; the
     * remaining branches only log. The location refresh uses this check, while deletion and
     * firmware checks use NetworkUtil instead.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((mobileInfo != null && mobileInfo.isConnected()) || (wifiInfo != null && wifiInfo.isConnected())) {
            if (mobileInfo != null && wifiInfo != null) {
                Logger.debug(TAG, "mobileInfo.isConnected() = " + mobileInfo.isConnected()
                        + " wifiInfo.isConnected() = " + wifiInfo.isConnected());
            } else {
                Logger.debug(TAG, "mobileInfo = " + mobileInfo + " wifiInfo = " + wifiInfo);
            }
            return true;
        } else {
            Logger.warn(TAG, "NetworkInfo is not active ");
            if (mobileInfo != null && wifiInfo != null) {
                Logger.debug(TAG, "mobileInfo.isConnected() = " + mobileInfo.isConnected()
                        + " wifiInfo.isConnected() = " + wifiInfo.isConnected());
            } else {
                Logger.debug(TAG, "mobileInfo = " + mobileInfo + " wifiInfo = " + wifiInfo);
            }
            return false;
        }
    }

    /**
     * Asks the server to delete today's records before the watch is forgotten; without a network
     * only the network error dialog appears. Otherwise a need-bind broadcast is sent, a progress
     * dialog opens, and seven filters go out: raw health, health summary and workout for the whole
     * day with no action types, RUN and WALK activity, a RUN, WALK and WORKOUT timeline, and sleep
     * activity plus a SLEEP timeline starting at getLastTimelineEnd.
     */
    private void requestDeviceDeletion() {
        if (NetworkUtil.isNetworkAvailable(getBaseContext())) {
            sendBroadcast(new Intent(BtStateManager.ACTION_BLE_NEED_BIND));
            deleteProgressDialog = ProgressDialog.show(activity, null,
                    getResources().getString(R.string.str_snapshot_waitting));
            long startTime = DateTimeUtil.getTodayStartMillis();
            // The day window is today's start plus 24 * 3600 * 1000 = 86,400,000 ms; the product
            // is computed in int and fits, since it is below 2,147,483,647.
            long endTime = DateTimeUtil.getTodayStartMillis() + 24 * 3600 * 1000;
            long lastSleepTime = getLastTimelineEnd();
            List<TodayActionTypeEntity> filters = new ArrayList<TodayActionTypeEntity>();
            String[] action_type_empty = {};
            // Health Raw
            TodayActionTypeEntity bracelet = new TodayActionTypeEntity();
            bracelet.setStart_time(startTime);
            bracelet.setEnd_time(endTime);
            bracelet.setAction_type(action_type_empty);
            bracelet.setDbname(TodayActionTypeEntity.DbName.HEALTH.getDbName());
            filters.add(bracelet);
            // Health Summary
            TodayActionTypeEntity healthSummary = new TodayActionTypeEntity();
            healthSummary.setStart_time(startTime);
            healthSummary.setEnd_time(endTime);
            healthSummary.setAction_type(action_type_empty);
            healthSummary.setDbname(TodayActionTypeEntity.DbName.HEALTHSUMMARY.getDbName());
            filters.add(healthSummary);
            //workout
            TodayActionTypeEntity workout = new TodayActionTypeEntity();
            workout.setStart_time(startTime);
            workout.setEnd_time(endTime);
            workout.setAction_type(action_type_empty);
            workout.setDbname(TodayActionTypeEntity.DbName.WORKOUT.getDbName());
            filters.add(workout);
            // ACTIVITY
            TodayActionTypeEntity acitvity = new TodayActionTypeEntity();
            acitvity.setStart_time(startTime);
            acitvity.setEnd_time(endTime);
            String[] action_type1 = {ActivityType.RUN.name(), ActivityType.WALK.name()};
            acitvity.setAction_type(action_type1);
            acitvity.setDbname(TodayActionTypeEntity.DbName.ACTIVITY.getDbName());
            filters.add(acitvity);
            // sleep_ACTIVITY
            TodayActionTypeEntity sleepAcitvity = new TodayActionTypeEntity();
            // Sleep filters start at the sleep boundary, which lies before today's start when the
            // boundary is yesterday's noon, so last night's sleep can be included.
            sleepAcitvity.setStart_time(lastSleepTime);
            sleepAcitvity.setEnd_time(endTime);
            String[] action_type_sleep = {SleepState.AWAKE.name(), SleepState.DEEP.name(), SleepState.LIGHT.name()};
            sleepAcitvity.setAction_type(action_type_sleep);
            sleepAcitvity.setDbname(TodayActionTypeEntity.DbName.ACTIVITY.getDbName());
            filters.add(sleepAcitvity);
            // TIMELINE
            TodayActionTypeEntity timeline = new TodayActionTypeEntity();
            timeline.setStart_time(startTime);
            timeline.setEnd_time(endTime);
            String[] action_type2 = {ActivityType.RUN.name(), ActivityType.WALK.name(), "WORKOUT"};
            timeline.setAction_type(action_type2);
            timeline.setDbname(TodayActionTypeEntity.DbName.TIMELINE.getDbName());
            filters.add(timeline);
            // TIMELINE
            TodayActionTypeEntity sleepTimeline = new TodayActionTypeEntity();
            sleepTimeline.setStart_time(lastSleepTime);
            sleepTimeline.setEnd_time(endTime);
            String[] action_type3 = {"SLEEP"};
            sleepTimeline.setAction_type(action_type3);
            sleepTimeline.setDbname(TodayActionTypeEntity.DbName.TIMELINE.getDbName());
            filters.add(sleepTimeline);
            final TodayInfo today = new TodayInfo();
            today.setFiltrate(filters);
            TodayInfoModel.getInstance().deleteTodayInfo(today, new DefaultSubscriber<NetStatus>() {

                @Override
                public void onNext(NetStatus netStatus) {
                    // An error_id of 0 means success and sends message 1003; any other id, or
                    // onError, sends 1004. The Handler then runs the dialog and cleanup work on
                    // the main thread.
                    if (netStatus.getError_id() == 0) {
                        messageHandler.sendEmptyMessage(1003);
                    } else {
                        messageHandler.sendEmptyMessage(1004);
                        Log.e(TAG, "onNextError: " + netStatus.getError_msg() + " " + netStatus.getError_id());
                    }
                }

                @Override
                public void onCompleted() {
                    super.onCompleted();

                }

                @Override
                public void onError(Throwable e) {
                    messageHandler.sendEmptyMessage(1004);
                    Log.e(TAG, "onError: " + e.getMessage());
                }
            });
        } else {
            showNetworkError();
        }
    }

    /**
     * Removes local traces of the forgotten watch. The selected device's Bluetooth address is
     * emptied and sent to the server, real-time totals are zeroed, and the last sport sync time is
     * set to now. Sport, health, workout, health summary, non-sleep timeline and exercise
     * dashboard rows are deleted from today's start to now. Sleep timeline, sleep dashboard and
     * sleep detail rows are deleted from getLastTimelineEnd to now, and finally a zero walk record
     * is added.
     */
    private void clearLocalDeviceData() {
        DeviceModel.getInstance().getSelectedDevice().setBluetooth_address("");
        CloudProfileRequest.updateUserDevice(this, DeviceModel.getInstance().getSelectedDevice());
        long startTime = DateTimeUtil.getTodayStartMillis();
        long endTime = System.currentTimeMillis();
        WatchSettings settings = WatchSettings.getInstance(getBaseContext());
        CloudSyncPreference preference = CloudSyncPreference.getInstance(getBaseContext());
        preference.setRealTimeCalories(0f);
        preference.setRealTimeDistance(0f);
        preference.setRealTimeDuration(0l);
        preference.setRealTimeRunSteps(0l);
        preference.setRealTimeWalkSteps(0l);
        settings.setLastSportSyncTime(System.currentTimeMillis());
        SportDataInterface.clearSportDetail(getContentResolver(), startTime, endTime);// 从数据库中删除今天运动数据记录
        CloudHealthDao.clearHealthDetail(getContentResolver(), startTime, endTime);
        WorkoutDataOperations.clearWorkoutData(getContentResolver(), startTime, endTime);
        CloudHealthDao.clearHealthSummaryDetail(getContentResolver(), startTime, endTime);
        Logger.info(Logger.getTag(), "GoWatchActivity: " + System.currentTimeMillis());
        TimelineDataOperation.deleteNonSleepTimelineData(getContentResolver(), startTime, endTime);
        // Dashboard operations take seconds, so both millisecond bounds are divided by 1000; a
        // span of 86,400,000 ms becomes 86,400 s.
        DashboardDataOperations.deleteExerciseDashboardDatas(getContentResolver(), startTime / 1000, endTime / 1000);
        // Computed again at cleanup time rather than reused from requestDeviceDeletion, so it
        // reflects the moment of the cleanup.
        long lastEndTime = getLastTimelineEnd();
        TimelineDataOperation.deleteSleepTimelineData(getContentResolver(), lastEndTime, endTime);
        DashboardDataOperations.deleteSleepDashboardDatas(getContentResolver(), lastEndTime / 1000, endTime / 1000);
        SleepDataInterface.clearSleepDetailsInRange(getContentResolver(), lastEndTime, endTime);
        insertWalkRecord();
    }

    /**
     * Reads the most recent sport detail and, if one exists, inserts a zero-valued WALK record
     * that spans one millisecond either side of its end time; for an end time of 5000 the new
     * record runs from 4999 to 5001. With no earlier record nothing is inserted. A result of 0 or
     * less triggers one retry, whose result is not checked.
     */
    private void insertWalkRecord() {
        List<CloudSportDetail> sports = SportDataInterface.getRecentSportDetails(activity.getContentResolver(),
                false, 1);
        if (sports.size() > 0) {
            CloudSportDetail sd = CloudSportDetail.obtain();
            long endTime = sports.get(0).getTimeEnd();
            sd.setTimestamp(endTime - 1);
            sd.setTimeEnd(endTime + 1);
            sd.setXinfo2(0L);
            sd.setUsrId(CloudRequest.getUserId());
            sd.setSportType(ActivityType.WALK.name());
            sd.setDataType(1);
            sd.setFlags(0L);
            sd.setSpeedAverage(0.0F);
            sd.setDurations(0L);
            sd.setDistance(0f);
            long res = SportDataInterface.insertSportDetail(activity.getContentResolver(),
                    sd,
                    true);
            if (res <= 0) {// 如果插入失败 则再次尝试
                SportDataInterface.insertSportDetail(activity.getContentResolver(),
                        sd,
                        true);
            }
        }
    }


    /**
     * Builds the dialog once and shows it on every call. Its buttons clear the cached field, so
     * the next call builds a new dialog, while a cancel with the back key leaves the field set,
     * and the same dialog is shown again next time.
     */
    private void showNetworkError() {
        if (networkErrorDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.string_dialog_open_network_title);
            dialog.setMessage(R.string.version_check_network_err).setPositiveButton(R.string.settings,
                    (dialog1, which) -> {
                        Intent openNetworkIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        openNetworkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(openNetworkIntent);
                        networkErrorDialog = null;
                    }).setNegativeButton(R.string.smartband_setting_wallpaper_dialog_filed_cancle,
                    (dialog12, which) -> networkErrorDialog = null);
            networkErrorDialog = dialog.create();
            networkErrorDialog.setCanceledOnTouchOutside(false);
        }
        networkErrorDialog.show();
    }

    /**
     * Finds the lower bound for sleep deletion. Before noon the boundary starts at noon yesterday,
     * and from noon on at noon today. Any sleep timeline entry from the 24 hours before the
     * boundary that spans it moves the boundary to that entry's end plus 1 ms. For example, at
     * 09:00 the boundary is yesterday 12:00, and an entry from 11:30 to 12:30 yesterday moves it
     * to 12:30 plus 1 ms.
     */
    private long getLastTimelineEnd() {
        long startTime = DateTimeUtil.getTodayStartMillis();
        long endTime = System.currentTimeMillis();
        long lastSleepTime = startTime;
        // The two branches cover every time of day, split at 12 * 3600 * 1000 = 43,200,000 ms
        // after today's start.
        if (endTime < (DateTimeUtil.getTodayStartMillis() + 12 * 3600 * 1000)) {
            lastSleepTime = startTime - 12 * 3600 * 1000;
            List<CloudTimelineData> sleep = TimelineDataOperation.querySleepByTime(getContentResolver(),
                    lastSleepTime - 24 * 3600 * 1000, lastSleepTime);
            // Each entry is tested against the boundary as it moves, so list order decides whether
            // a later entry that spans the moved boundary extends it again.
            for (CloudTimelineData ds : sleep) {
                if (ds.getStartTime() < lastSleepTime && ds.getTimeEnd() > lastSleepTime) {
                    lastSleepTime = ds.getTimeEnd() + 1;
                }
            }
        } else if (endTime >= (DateTimeUtil.getTodayStartMillis() + 12 * 3600 * 1000)) {
            lastSleepTime = startTime + 12 * 3600 * 1000;
            List<CloudTimelineData> sleep = TimelineDataOperation.querySleepByTime(getContentResolver(),
                    lastSleepTime - 24 * 3600 * 1000, lastSleepTime);
            for (CloudTimelineData ds : sleep) {
                if (ds.getStartTime() < lastSleepTime && ds.getTimeEnd() > lastSleepTime) {
                    lastSleepTime = ds.getTimeEnd() + 1;
                }
            }
        }
        return lastSleepTime;

    }


    /**
     * Checks that high-accuracy location is enabled before asking for a location. A resolvable
     * failure opens the system resolution dialog with request code 121, which onActivityResult
     * handles; other failures do nothing. When the settings are fine, the refresh icon spins and a
     * start-location broadcast is sent, and the city arrives later through the receiver's location
     * update branch, which stops the spin. context must be an Activity for the resolution cast.
     */
    public void startLocationUpdates(Context context) {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest request = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)
                .build();

        Task<LocationSettingsResponse> locationSettingsResponseTask =
                LocationServices.getSettingsClient(context).checkLocationSettings(request);

        // 定位服务未开启，自动弹出提示框让用户开启定位
        locationSettingsResponseTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        // Show the dialog by calling startResolutionForResult(), and check the
                        // result in onActivityResult().
                        ((ResolvableApiException) e).startResolutionForResult((Activity) context, 121);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });

        locationSettingsResponseTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // 位置开关已开启，获取当前位置信息
                if (locationRefreshAnimation != null) {
                    Log.i(TAG, "img start anim");
                    locationRefreshIcon.startAnimation(locationRefreshAnimation);
                }
                Intent intent = new Intent("com.jrdcom.gowatch.ACTION_START_LOCATION_UPDATE");
                activity.sendBroadcast(intent);
            }
        });
    }

    /**
     * Only request code 121 from the location resolution is handled. On RESULT_OK it repeats the
     * success path of startLocationUpdates, and a refusal leaves the icon still and sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 121) {
            if (resultCode == RESULT_OK) {
                if (locationRefreshAnimation != null) {
                    Log.i(TAG, "img start anim");
                    locationRefreshIcon.startAnimation(locationRefreshAnimation);
                }
                Intent intent = new Intent("com.jrdcom.gowatch.ACTION_START_LOCATION_UPDATE");
                activity.sendBroadcast(intent);
            }
        }
    }
}
