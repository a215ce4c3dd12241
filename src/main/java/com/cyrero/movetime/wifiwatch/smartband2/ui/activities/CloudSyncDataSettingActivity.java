/*
 * A settings screen for cloud sync of band data. Two switches store a master flag and a Wi-Fi-only
 * flag in CloudSyncPreference, and a sync-now button runs a manual upload. When the band is
 * connected, startSync broadcasts a request for band data, and SYNC_DATA_COMPLETE_ACTION comes
 * back through syncReceiver as an END_COMPLETE message. SyncMessageHandler then takes a snapshot
 * of the upload timestamps and starts CloudSyncDataUtil with itself as the callback. Progress
 * messages add to the item counters until END resets the screen and records the sync time. The
 * handler, counters, syncState, timeStamp and the static syncRunning flag hold the shared state,
 * and every step runs on the handler.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudPersonalConfigManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudSyncDataUtil;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudUtil;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.RoundProgressBar;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.SportDataTimeStampModel;
import com.cyrero.smartings.data.uiEntity.SportDataTimeStamp;

public class CloudSyncDataSettingActivity extends BaseActivity {

    private static final String TAG = "CloudSyncSettingTag";

    // Handler message codes
    private static final int MSG_CHECKOUT_SYNC_DATA_RESET = 61456;
    /**
     * Each waiting step re-arms this code with a 20 s delay. If it fires, the handler resets the
     * sync state and shows the failed dialog, so the next step must cancel it before re-arming.
     */
    private static final int MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI_TIMEOUT = 61457;
    /**
     * Posted 15 s after a partial progress report. The handler uploads the next batch if
     * dataSyncer still has data, and otherwise posts END with arg1 set to 1.
     */
    private static final int MSG_CHECKOUT_SYNC_DATA_SYNCING = 61458;
    /**
     * arg1 of 0 shows the no-data toast, and arg1 of 1 skips it. Either way the handler resets the
     * screen and stores the current time as the last sync time.
     */
    private static final int MSG_CHECKOUT_SYNC_DATA_END = 61680;
    /**
     * Sent by the receiver on the band-data complete broadcast, or straight from startSync when
     * the band is not connected.
     */
    private static final int MSG_CHECKOUT_SYNC_DATA_END_COMPLETE = 61697;
    /**
     * A progress report: arg2 is the number of items just uploaded, and the Bundle may carry
     * per-category upload timestamps.
     */
    private static final int MSG_CHECKOUT_SYNC_DATA_SYNCING_DATA_INFO = 63744;
    /**
     * Lets the Wi-Fi warning and failed dialogs run startSync through the handler instead of from
     * the button path, which skips the Wi-Fi check.
     */
    private static final int MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI = 65529;

    /**
     * Created in onCreate, so its messages run on the main thread, and every queued delay or
     * timeout lives here.
     */
    private Handler handler;

    private ImageButton backButton;
    private Switch masterSwitch;
    private Switch wifiOnlySwitch;

    private TextView syncTimeText;
    private Button syncNowButton;
    private RoundProgressBar progressBar;

    private Context context;
    private AlertDialog loginDialog;
    private AlertDialog wifiWarningDialog;
    private AlertDialog failedDialog;
    private LinearLayout manualLayout;
    private LinearLayout syncTimeLayout;

    private TextView frequencyText;

    // initialize to false
    private boolean setCheckedProgrammatically = false;
    // initialize to false
    private boolean autoLinkChanged = false;
    /**
     * Set when the user taps the master switch. Together with autoLinkChanged it decides whether
     * turning the master switch on also turns Wi-Fi-only on.
     */
    private boolean clickChanged = false;
    /**
     * Used as the progress bar maximum and compared with sentSyncItems to decide when the upload
     * is finished.
     */
    private int totalSyncItems = 0;
    /**
     * Running sum of the arg2 counts from progress reports. It is reset to 0 by resetSyncState and
     * on completion.
     */
    private int sentSyncItems = 0;
    /**
     * Set only while onResume restores the switches, so their callbacks update the UI without
     * writing preferences or pushing the personal config.
     */
    private boolean suppressListeners = false;
    private CloudSyncDataUtil dataSyncer;
    /**
     * Static, so it is shared by all instances and readable through isSyncRunning. It is true from
     * the syncing branch of startSync until resetSyncState.
     */
    private static boolean syncRunning = false;
    /**
     * Holds 0 when idle, stateSyncing after startSync begins, and stateDone once END_COMPLETE has
     * started the upload. Only stateSyncing lets END_COMPLETE start an upload.
     */
    private int syncState = 0;
    private final int stateSyncing = 1;
    private final int stateDone = 2;
    /**
     * Built on END_COMPLETE from the current upload timestamps and updated by each progress
     * report. It is saved on completion or reset, then cleared.
     */
    private SportDataTimeStamp timeStamp;

    final AccountModel accountModel = AccountModel.getInstance();

    /**
     * Broadcast that makes this screen reload and show the last sync time stored in preferences.
     */
    public static final String syncTimeAction = IntentActions.ACTION_PREFIX
            + "ACTION_UPDATE_SYNCLASTTIME";

    /**
     * Handles both registered actions. The complete action is ignored until a manual sync on this
     * instance has created dataSyncer.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (syncTimeAction.equals(action)) {
                Logger.info(TAG, "action = " + action);
                if (syncTimeText != null) {
                    syncTimeLayout.setVisibility(View.VISIBLE);
                    syncTimeText.setText(formatSyncTime(loadLastSyncTime(CloudSyncDataSettingActivity.this.context)));
                }
            } else if (IntentActions.SYNC_DATA_COMPLETE_ACTION.equals(action)) {
                Logger.info(TAG, "action = " + action);
                if (handler != null && dataSyncer != null) {
                    handler.sendEmptyMessage(MSG_CHECKOUT_SYNC_DATA_END_COMPLETE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_sync_data_tcloud_setting);

        context = this;
        // The handler must exist before any listener or dialog can post to it.
        handler = new SyncMessageHandler();
        syncState = 0;

        frequencyText = (TextView) findViewById(R.id.sync_data_frequency);
        // Fills the frequency label by formatting the resource string with the value 15.
        frequencyText.setText(getResources().getString(R.string.string_synchronization_every, 15));

        backButton = (ImageButton) findViewById(R.id.sync_data_setting_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudSyncDataSettingActivity.this.finish();
            }
        });

        masterSwitch = (Switch) findViewById(R.id.master_control_switch);
        masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "setOnCheckedChangeListener mIsSetCheckChanged = "
                        + setCheckedProgrammatically);
                // A user tap reaches here with the flag still false and is recorded as
                // clickChanged. Clearing the flag afterwards means only one callback counts as
                // programmatic.
                if (setCheckedProgrammatically == false) {
                    clickChanged = true;
                }
                setCheckedProgrammatically = false;

                updateMasterSwitch(context, isChecked);
            }

        });

        wifiOnlySwitch = (Switch) findViewById(R.id.sync_data_wifi_only_switch);
        wifiOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateWifiOnly(context, isChecked);
            }

        });

        manualLayout = (LinearLayout) findViewById(R.id.sync_data_manual_layout);
        syncTimeLayout = (LinearLayout) findViewById(R.id.sync_time_label);
        syncTimeText = (TextView) findViewById(R.id.sync_time);
        syncNowButton = (Button) findViewById(R.id.sync_now);
        syncNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in this order: login, then any network, then Wi-Fi. On mobile
                // data the warning dialog's confirm button still reaches startSync through
                // MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI.
                if (accountModel.isLoggedIn()) {
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        if (NetworkUtil.isWifiConnected(context)) {
                            startSync(context);
                        } else {
                            showWifiWarningDialog(context);
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.str_network_no_connection), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showLoginDialog(context);
                }
            }
        });

        progressBar = (RoundProgressBar) findViewById(R.id.round_progress_bar);
        // The progress bar and manualLayout swap visibility: the bar shows only while a sync runs.
        progressBar.setVisibility(View.INVISIBLE);

        // A stored time of 0 or less is treated as never synced, so the label stays hidden.
        long syncTime = loadLastSyncTime(context);
        if (syncTime > 0) {
            syncTimeLayout.setVisibility(View.VISIBLE);
            syncTimeText.setText(formatSyncTime(syncTime));
        } else {
            syncTimeLayout.setVisibility(View.INVISIBLE);
            syncTimeText.setText("");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(syncTimeAction);
        filter.addAction(IntentActions.SYNC_DATA_COMPLETE_ACTION);

        ReceiverUtil.registerAppReceiver(this, syncReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // The dialogs are cancelled and context is cleared. The show methods, startSync and
        // updateSyncProgress all return early on a null context.
        unregisterReceiver(syncReceiver);
        if (failedDialog != null) {
            failedDialog.cancel();
        }

        if (wifiWarningDialog != null) {
            wifiWarningDialog.cancel();
        }

        if (loginDialog != null) {
            loginDialog.cancel();
        }

        loginDialog = null;
        failedDialog = null;
        wifiWarningDialog = null;
        context = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        // With this set, the setChecked calls below change only the UI, not preferences.
        suppressListeners = true;

        CloudSyncPreference preference = CloudSyncPreference.getInstance(this);

        boolean enableAutoLink = preference.isWifiMasterControl();
        // The Wi-Fi-only switch is restored before the master switch, because the master callback
        // may read or overwrite it.
        wifiOnlySwitch.setChecked(enableAutoLink);

        boolean enableMasterControl = preference.isMasterControl();
        if (enableMasterControl) {
            // Setting the flag before setChecked(true) marks the coming callback as programmatic.
            // clickChanged stays false, and updateMasterSwitch restores the stored Wi-Fi-only
            // value. If the switch already holds that value, no callback runs and the flag stays
            // set until the next change.
            setCheckedProgrammatically = true;
        } else {
            wifiOnlySwitch.setVisibility(View.INVISIBLE);
        }

        masterSwitch.setChecked(enableMasterControl);

        suppressListeners = false;

        super.onResume();
    }

    /**
     * Turning the switch off hides Wi-Fi-only and unchecks it, which stores false through
     * updateWifiOnly unless suppressed. autoLinkChanged remembers it was on. For example, with
     * Wi-Fi-only stored true, turning master off stores false. Turning master on again sees the
     * flag set and checks Wi-Fi-only, which stores true again.
     */
    private void updateMasterSwitch(Context context, boolean isChecked) {
        CloudSyncPreference preference = CloudSyncPreference.getInstance(context);

        if (isChecked) {
            wifiOnlySwitch.setVisibility(View.VISIBLE);

            Log.d(TAG, "mIsAutoLinkChanged = " + autoLinkChanged + ", mIsClickChanged = "
                    + clickChanged);
            if (autoLinkChanged || clickChanged) {
                wifiOnlySwitch.setChecked(isChecked);
                clickChanged = false;
                autoLinkChanged = false;
            } else {
                boolean autoLink = preference.isWifiMasterControl();
                wifiOnlySwitch.setChecked(autoLink);
            }
        } else {
            wifiOnlySwitch.setVisibility(View.INVISIBLE);
            if (preference.isWifiMasterControl()) {
                autoLinkChanged = true;
            }
            wifiOnlySwitch.setChecked(isChecked);
        }

        if (!suppressListeners) {
            // The flag is stored first. The full personal config is pushed to the cloud only for a
            // logged-in user with personal config sync enabled.
            CloudSyncPreference.getInstance(context).setMasterControl(isChecked);
            if (AccountModel.getInstance().isLoggedIn()
                    && UserPreferences.getInstance(this).isPersonalConfigSyncEnabled()) {
                CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(this);
            }
        }
    }

    private void updateWifiOnly(Context context, boolean isChecked) {
        if (!suppressListeners) {
            CloudSyncPreference.getInstance(context).setWifiMasterControl(isChecked);
            if (AccountModel.getInstance().isLoggedIn()
                    && UserPreferences.getInstance(this).isPersonalConfigSyncEnabled()) {
                CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(this);
            }
        }
    }

    private void saveLastSyncTime(Context context, long time) {
        CloudSyncPreference.getInstance(context).setLastSyncTime(time);
    }

    /**
     * Returns the stored time in milliseconds, which formatSyncTime turns into display text.
     */
    private long loadLastSyncTime(Context context) {
        return CloudSyncPreference.getInstance(context).getLastSyncTime();
    }

    /**
     * The dialog is built once and reused. It shows only while this activity is on top of the
     * task, and its negative button just dismisses it.
     */
    private void showLoginDialog(final Context context)
    {
        if (context == null || !isTopActivity(context)) {
            return;
        }

        if (loginDialog == null) {
            loginDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.str_login_for_sync)
                    .setPositiveButton(R.string.menu_str_login, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openLoginScreen(context);
                        }
                    }).setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
        }

        if (loginDialog != null) {
            loginDialog.show();
        }
    }

    private void showWifiWarningDialog(final Context context) {
        if (context == null || !isTopActivity(context)) {
            return;
        }

        if (wifiWarningDialog == null) {
            wifiWarningDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.str_sync_without_wifi)
                    .setMessage(R.string.str_sync_data_without_wifi_notice)
                    .setPositiveButton(R.string.str_button_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.sendEmptyMessage(MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI);
                        }
                    }).setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
        }

        // The isShowing check keeps repeated taps from showing the dialog twice.
        if (wifiWarningDialog != null && !wifiWarningDialog.isShowing()) {
            wifiWarningDialog.show();
        }
    }

    private void showSyncFailedDialog(final Context context) {
        if (context == null || !isTopActivity(context)) {
            return;
        }

        if (failedDialog == null) {
            failedDialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.str_sync_data_failed_notice)
                    .setPositiveButton(R.string.str_try_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Try again goes through the handler to startSync, skipping the Wi-Fi
                            // check just as the warning dialog does.
                            handler.sendEmptyMessage(MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI);
                        }
                    }).setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
        }

        if (failedDialog != null && !failedDialog.isShowing()) {
            failedDialog.show();
        }
    }

    /**
     * Compares the class name of the top activity in the most recent task with the class of the
     * given context. Called with any other context class it returns false. Every method that shows
     * UI or drives the sync uses it as a guard.
     */
    static public boolean isTopActivity(Context context) {
        Log.d(TAG, "isClsRunning");
        if (context != null) {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;
            Log.d(TAG, "isClsRunning " + topActivity.getClassName());
            if (topActivity != null && topActivity.getClassName().equals(context.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new CloudSyncDataUtil is made for each run, and the pending item count is read before
     * deciding how to proceed. Any timeout left from an earlier run is cancelled first.
     */
    private void startSync(Context context) {
        if (context == null || !isTopActivity(context)) {
            return;
        }

        Logger.info(TAG, "controlSyncData");
        if (dataSyncer != null) {
            dataSyncer = null;
        }

        dataSyncer = new CloudSyncDataUtil();
        totalSyncItems = dataSyncer.getTotalSyncDataItems(CloudSyncDataSettingActivity.this.context, false);
        handler.removeMessages(MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI_TIMEOUT);

        // BLE state 12 means the band is connected
        boolean deviceConnected = BtStateManager.getInstance().getBleState() == 12;
        Logger.info(TAG, "bleState = " + deviceConnected + " CloudService.getCloudAutoSyncDataFlag() = " + CloudService.isAutoSyncRunning() + "   mTotalSyncDataItems==" + totalSyncItems);

        // For example, with the band disconnected and 0 items, the bar fills and END arrives after
        // 1 s with arg1 of 0, so the no-data toast shows. While auto sync runs with items pending,
        // only the auto-sync toast shows. While auto sync runs with 0 items, the bar fills as in
        // the first case.
        if ((!deviceConnected && totalSyncItems <= 0) || CloudService.isAutoSyncRunning())
        {
            if (totalSyncItems > 0 && CloudService.isAutoSyncRunning())
            {
                Toast.makeText(CloudSyncDataSettingActivity.this.context, CloudSyncDataSettingActivity.this.context.getString(R.string.str_auto_sync_run), Toast.LENGTH_SHORT).show();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                manualLayout.setVisibility(View.INVISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(100);
                handler.sendEmptyMessageDelayed(MSG_CHECKOUT_SYNC_DATA_END, 1000);
            }
        } else {
            // Reached when the band is connected, or disconnected with items pending.
            // sentSyncItems is normally 0 here after the last reset.
            syncRunning = true;
            progressBar.setVisibility(View.VISIBLE);
            manualLayout.setVisibility(View.INVISIBLE);
            progressBar.setMax(totalSyncItems);
            progressBar.setProgress(sentSyncItems);
            syncState = stateSyncing;

            // Without the band there is nothing to fetch, so the upload starts at once. With the
            // band, the data request is broadcast and the complete broadcast must arrive within 20
            // s.
            if (!deviceConnected) {
                handler.sendEmptyMessage(MSG_CHECKOUT_SYNC_DATA_END_COMPLETE);
            } else {
                Intent intent = new Intent(IntentActions.GET_DATA_AT_ONCE_ACTION);
                sendBroadcast(intent);
                handler.sendEmptyMessageDelayed(MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI_TIMEOUT,
                        20000L);
            }
        }
    }

    /**
     * Runs after each progress report. Pending timeout, SYNCING and END messages are cancelled
     * first, so at most one of each is queued. For example, with a total of 40 and reports of 25
     * then 15, the sum reaches 40 and END with arg1 of 1 follows 1 s later. After only 25, SYNCING
     * is re-armed at 15 s and the timeout at 20 s.
     */
    private void updateSyncProgress(Context context) {
        if (context == null || !isTopActivity(context)) {
            return;
        }

        handler.removeMessages(MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI_TIMEOUT);
        handler.removeMessages(MSG_CHECKOUT_SYNC_DATA_SYNCING);
        handler.removeMessages(MSG_CHECKOUT_SYNC_DATA_END);

        Logger.info(TAG, "mTotalSyncDataItems>>>>>>>>>>>>>>>>>>" + totalSyncItems + "\nmCurrentSendItems  >>>>>>>>>>>>>>>>>>" + sentSyncItems);
        progressBar.setProgress(sentSyncItems);
        if (sentSyncItems >= totalSyncItems) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECKOUT_SYNC_DATA_END, 1, 0), 1000);
            totalSyncItems = 0;
            sentSyncItems = 0;
            // syncState goes back to idle here, so a later END_COMPLETE resets the screen instead
            // of starting a new upload.
            syncState = 0;

            if (timeStamp != null) {
                SportDataTimeStampModel.getInstance()
                        .saveSportDataTimeStamp(timeStamp, new DefaultSubscriber<NetStatus>());
            }
        } else {
            handler.sendEmptyMessageDelayed(MSG_CHECKOUT_SYNC_DATA_SYNCING, 15000);
            handler.sendEmptyMessageDelayed(MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI_TIMEOUT,
                    20000L);
        }
    }

    /**
     * Any gathered timestamps are saved, and a cloud timestamp sync is scheduled 2 s later on the
     * handler. The method then clears timeStamp, cancels the timeout and reset messages, restores
     * the button layout and zeroes the counters and the static running flag. syncState is left as
     * it is.
     */
    private void resetSyncState() {
        if (timeStamp != null) {
            SportDataTimeStampModel.getInstance()
                    .saveSportDataTimeStamp(timeStamp, new DefaultSubscriber<NetStatus>());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CloudUtil.syncCloudTimestamps(null);
                }
            }, 2000);
        }
        timeStamp = null;
        handler.removeMessages(MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI_TIMEOUT);
        handler.removeMessages(MSG_CHECKOUT_SYNC_DATA_RESET);
        progressBar.setVisibility(View.INVISIBLE);
        manualLayout.setVisibility(View.VISIBLE);

        syncRunning = false;
        totalSyncItems = 0;
        sentSyncItems = 0;
    }

    /**
     * Static, so callers can check whether a manual sync is in progress without holding this
     * activity.
     */
    public static boolean isSyncRunning() {
        return syncRunning;
    }

    /**
     * The cloud can be reached only over a network connection; the screens that log out or upload
     * ask this first.
     */
    public static boolean isCloudAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    /**
     * Every step of the sync flow runs here on the main thread. Any exception is caught and
     * logged, so a failing step leaves the current state and queued messages as they are.
     */
    class SyncMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage what: " + msg.what);
            try {

                switch (msg.what) {
                    case MSG_CHECKOUT_SYNC_DATA_RESET:
                        resetSyncState();
                        break;
                    case MSG_CHECKOUT_SYNC_DATA_SYNCING:
                        // Drops extra SYNCING messages so only one batch upload starts per
                        // trigger.
                        removeMessages(MSG_CHECKOUT_SYNC_DATA_SYNCING);
                        if (dataSyncer.isHaveDataToSyncToCloud()) {
                            // The syncer receives this handler, which lets it post progress
                            // reports back into this switch.
                            dataSyncer.syncDataToCloud(this, context);
                        } else {
                            sendMessage(obtainMessage(MSG_CHECKOUT_SYNC_DATA_END, 1, 0));
                        }
                        break;
                    case MSG_CHECKOUT_SYNC_DATA_END:
                        if (msg.arg1 == 0 && CloudSyncDataSettingActivity.this.context != null) {
                            Toast.makeText(CloudSyncDataSettingActivity.this.context, CloudSyncDataSettingActivity.this.context.getString(R.string.str_no_data_to_sync), Toast.LENGTH_SHORT).show();
                        }
                        progressBar.setProgress(100);
                        resetSyncState();
                        long syncTime = System.currentTimeMillis();
                        // The recorded time is when END is handled, not when the last item was
                        // uploaded.
                        saveLastSyncTime(CloudSyncDataSettingActivity.this, syncTime);
                        syncTimeLayout.setVisibility(View.VISIBLE);
                        syncTimeText.setText(formatSyncTime(syncTime));
                        break;

                    case MSG_CHECKOUT_SYNC_DATA_END_COMPLETE:
                        // Only the first complete broadcast after startSync starts the upload,
                        // because the state then moves to stateDone.
                        if (syncState == stateSyncing) {
                            timeStamp = new SportDataTimeStamp();
                            // The current upload timestamps from CloudRequest serve as a baseline
                            // that the progress reports then move forward.
                            timeStamp.setActivity_latest_upload_timestamp(CloudRequest.getActivityUploadTimestamp());
                            timeStamp.setHealth_latest_upload_timestamp(CloudRequest.getHealthUploadTimestamp());
                            timeStamp.setTimeline_data_latest_upload_timestamp(CloudRequest
                                    .getTimelineUploadTimestamp());
                            timeStamp.setWorkout_data_latest_upload_timestamp(CloudRequest.getWorkoutUploadTimestamp());
                            timeStamp.setHealthsummary_data_latest_upload_timestamp(CloudRequest.getHealthSummaryUploadTimestamp());
                            handler.removeMessages(MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI_TIMEOUT);
                            // The items are counted again because the band may have delivered new
                            // records since startSync counted them.
                            totalSyncItems = dataSyncer.getTotalSyncDataItems(CloudSyncDataSettingActivity.this.context, false);
                            if (totalSyncItems > 0) {
                                progressBar.setMax(totalSyncItems);
                                handler.sendEmptyMessageDelayed(MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI_TIMEOUT,
                                        20000L);
                                dataSyncer.syncDataToCloud(handler, CloudSyncDataSettingActivity.this.context);
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                manualLayout.setVisibility(View.INVISIBLE);
                                progressBar.setMax(100);
                                progressBar.setProgress(100);
                                // No items left, so END with arg1 of 0 shows the no-data toast.
                                handler.sendEmptyMessageDelayed(MSG_CHECKOUT_SYNC_DATA_END, 1000);
                            }

                            syncState = stateDone;
                        } else {
                            // The broadcast arrived while no manual upload was waiting for it, so
                            // the bar fills and the screen resets.
                            progressBar.setProgress(100);
                            resetSyncState();
                            Logger.info(TAG, "mSyncState = " + syncState);
                        }
                        break;

                    case MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI:
                        startSync(context);
                        break;

                    case MSG_CHECKOUT_SYNC_DATA_WITHOUT_WIFI_TIMEOUT:
                        resetSyncState();
                        showSyncFailedDialog(context);
                        break;
                    case MSG_CHECKOUT_SYNC_DATA_SYNCING_DATA_INFO:
                        // Reports with an arg2 of 0 or less change nothing. Only the first
                        // non-zero key in the order health, healthSummary, achievement, dashboard,
                        // timeline, workout is applied. For example, health of 0 and a non-zero
                        // timeline sets only the timeline timestamp.
                        if (msg.arg2 > 0) {

                            if (timeStamp != null) {
                                Bundle bundle = msg.getData();
                                if (bundle != null) {
                                    long health = bundle.getLong("health", 0);
                                    long healthSummary = bundle.getLong("healthSummary", 0);
                                    long achievement = bundle.getLong("achievement", 0);
                                    long dashboard = bundle.getLong("dashboard", 0);
                                    long timeline = bundle.getLong("timeline", 0);
                                    long workout = bundle.getLong("workout", 0);

                                    if (health != 0) {
                                        timeStamp.setHealth_latest_upload_timestamp(health);
                                    } else if (healthSummary != 0) {
                                        timeStamp.setHealthsummary_data_latest_upload_timestamp(healthSummary);
                                    } else if (achievement != 0) {
                                        // achievement uploads leave the stored timestamps unchanged
                                    } else if (dashboard != 0) {
                                        timeStamp.setActivity_latest_upload_timestamp(dashboard);
                                    } else if (timeline != 0) {
                                        timeStamp.setTimeline_data_latest_upload_timestamp(timeline);
                                    } else if (workout != 0) {
                                        timeStamp.setWorkout_data_latest_upload_timestamp(workout);
                                    }
                                }
                            }

                            // The count is added whether or not a timestamp bundle was present.
                            sentSyncItems = sentSyncItems + msg.arg2;

                            updateSyncProgress(context);
                        }
                        break;
                    default:
                        break;

                }
                super.handleMessage(msg);
            } catch (Exception e) {
                Logger.error(TAG, "handleMessage Exception ", e);
            }
        }
    }

    private void openLoginScreen(Context context) {
        // Opens the login screen through an implicit intent action, without a transition
        // animation.
        Intent it = new Intent("com.cyrero.movetime.common.models.account.LOGIN");
        it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(it);
    }

    private String formatSyncTime(long time) {
        // Formats epoch milliseconds as a localized date and time for the label.
        return DateTimeUtil.formatDateTimeLocalized(this, time);
    }
}
