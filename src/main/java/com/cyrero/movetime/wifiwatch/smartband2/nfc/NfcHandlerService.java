/*
 * Starts from an NFC tag's payload and tag UID passed as intent extras, turns the payload bytes
 * into an address string, stores it through NfcSettingsStore, and then reacts only if
 * WatchSettings reports NFC control enabled. The reaction depends on the device state read once in
 * onCreate and on whether the tag address equals Tracker's saved address. When the phone is locked
 * and the addresses match, it posts an unlock broadcast and, optionally, a delayed launch of
 * MoveActivity. When the phone is unlocked and the addresses differ, it shows an overlay pairing
 * dialog or opens NfcPairConnectGuideActivity. The service stops itself after handling unless the
 * dialog is up, in which case dismissing the dialog stops it.
 */
package com.cyrero.movetime.wifiwatch.smartband2.nfc;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import java.util.List;


public class NfcHandlerService extends Service {

    private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    /**
     * Holds the 1/2/3 code from getDeviceState. It is set only in onCreate, so a later start of
     * the same running instance reuses the first reading.
     */
    private int deviceState = 0;
    /**
     * Rebuilt from the tag payload on every start and compared against Tracker's saved address in
     * isNeedQuickPair.
     */
    private String trackerAddress = "";
    private boolean tagReady;
    private NfcSettingsStore pairHelper;
    private WatchSettings preferences;
    private AlertDialog pairDialog = null;
    /**
     * Set when the pairing dialog is shown and cleared on dismiss. While it is true, doNfcFunction
     * ignores new tags and does not call stopSelf.
     */
    private boolean dialogShowing = false;

    /**
     * Runs on the main thread. It handles 1 for the unlock broadcast and 2 for the app launch.
     * onDestroy does not clear this queue, so a message posted just before stopSelf, such as the
     * 1000 ms launch, is still delivered.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    unlockPhone();
                    break;
                case 2:
                    launchSmartband();
                    break;
            }
        }
    };

    private void parsePayload(byte[] payload) {
        Logger.debug("NfcLog", "---parseNfcTagPayload---payload.length" + payload.length);
        // The address is reset first so that a second start of this instance does not append to
        // the previous tag's address.
        trackerAddress = "";
        for (byte message : payload) {
            // Each byte becomes one character, so an ASCII payload of 0x41 0x42 yields "AB". The
            // payload is treated as text, not hex.
            trackerAddress += String.format("%c", message);
        }
        handleTagAddress(trackerAddress);
    }

    private void handleTagAddress(String addr) {
        pairHelper.setTagBtAddress(addr);
    }

    private void doNfcFunction() {
        Logger.debug("NfcLog", "---doNfcFunction---");
        Logger.debug("NfcLog", "---isDialogShowing = ---" + dialogShowing);
        if (!dialogShowing) {
            if (deviceState == 1) {
                Logger.debug("NfcLog", "fatal error");
            } else if (deviceState == 2) {
                Logger.debug("NfcLog", "devices is power on and locked");
                // Need for quick pair means the tag address differs from the saved tracker
                // address. In the locked state that case produces no action.
                if (isNeedQuickPair()) {
                    Logger.debug("NfcLog", "isNeedDoQuickPair = true");
                    Logger.debug("NfcLog", "getTrackerAddress = " + Tracker.getAddress(this));
                    if (Tracker.getAddress(this).equals("")) {
                    } else {
                    }
                } else {
                    Logger.debug("NfcLog", "isNeedDoQuickPair = false");
                    // The flag is set immediately before the test, so only the unlock setting
                    // decides here. The app launch is only queued when unlock is also enabled.
                    tagReady = true;
                    if (tagReady && pairHelper.isUnlockPhoneEnabled()) {
                        handler.sendEmptyMessage(1);
                        if (pairHelper.isLaunchApkEnabled()) {
                            // The launch waits 1000 ms, which places it after the unlock broadcast
                            // queued just above.
                            handler.sendEmptyMessageDelayed(2, 1000);
                        }
                    }
                }
            } else if (deviceState == 3) {
                Logger.debug("NfcLog", "devices is power on and unlocked");
                // The screen can read as unlocked while a specific lock screen activity is on top.
                // In that case the unlock broadcast is still sent.
                if (isLockscreenTop()) {
                    handler.sendEmptyMessage(1);
                }
                if (isNeedQuickPair()) {
                    Logger.debug("NfcLog", "isNeedDoQuickPair = true");
                    Logger.debug("NfcLog", "getTrackerAddress = " + Tracker.getAddress(this));
                    if (!Tracker.getAddress(this).equals("")) {
                        // A different tracker is already saved, so the user must confirm replacing
                        // it.
                        showPairDialog(this);
                    } else {
                        // No tracker is saved yet, so the guide opens directly. NEW_TASK is
                        // required because a service has no activity task to start into.
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(getApplicationContext(), NfcPairConnectGuideActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if (pairHelper.isLaunchApkEnabled()) {
                        handler.sendEmptyMessageDelayed(2, 1000);
                    }
                }
            }
            // This is re-checked because showPairDialog may have just set the flag. If so, the
            // dismiss listener stops the service instead.
            if (!dialogShowing) {
                stopSelf();
            }
        } else {
            Logger.debug("NfcLog", "DialogIsShowing, don't response any action");
        }
    }

    /**
     * Reads only the top task from getRunningTasks(1) and compares its package with this app's. It
     * returns false when no task is reported.
     */
    private boolean isAppInForeground(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        ComponentName topActivity = tasks.get(0).topActivity;
        return topActivity.getPackageName().equals(mContext.getPackageName());
    }

    /**
     * Matches the top activity against one fixed lock screen class name and returns false when the
     * task list is empty.
     */
    private boolean isLockscreenTop() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
        ComponentName topActivity = runningTaskInfo.topActivity;
        Logger.debug("NfcLog", "Top activity is " + topActivity.getClassName());
        if ("com.jrdcom.lockscreen.JrdLockscreenActivity".equals(topActivity.getClassName())) {
            return true;
        }
        return false;
    }

    private boolean isMoveActivityTop() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
        ComponentName topActivity = runningTaskInfo.topActivity;
        Logger.debug("NfcLog", "Top activity is " + topActivity.getClassName());
        if ( "com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity".equals(topActivity.getClassName())) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the tag's address differs from the saved one. With no tracker saved (""),
     * any non-empty tag address returns true.
     */
    private boolean isNeedQuickPair() {
        Logger.debug("NfcLog", "getTrackerAddress = " + Tracker.getAddress(this));
        Logger.debug("NfcLog", "mBtAddr = " + trackerAddress);
        return !Tracker.getAddress(this).equals(trackerAddress);
    }

    private void showPairDialog(Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.smartband_nfc_pair_title);
        builder.setMessage(R.string.smartband_nfc_pair_confirm);
        builder.setPositiveButton(
                R.string.string_connect_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the saved tracker before the guide opens, so the guide
                        // pairs with the tag address stored earlier by handleTagAddress.
                        Tracker.saveTracker(getApplicationContext(), "", "", 0);
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(getApplicationContext(),
                                NfcPairConnectGuideActivity.class);
                        startActivity(intent);
                        pairDialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pairDialog.dismiss();
                    }
                });
        pairDialog = builder.create();
        // A service context has no activity window, so the dialog needs an overlay window type:
        // TYPE_APPLICATION_OVERLAY on Android O and later, TYPE_SYSTEM_ALERT before.
        pairDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Both buttons dismiss the dialog, and so does onDestroy. Every path therefore ends here,
        // which resets the flag and stops the service.
        pairDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.debug("NfcLog", "---mAlertDialog dismiss()---");
                dialogShowing = false;
                stopSelf();
            }
        });
        pairDialog.show();
        dialogShowing = true;
    }

    private void unlockPhone() {
        Logger.debug("NfcLog", "---unlock phone---");
        sendUnlockBroadcast();
    }

    private void launchSmartband() {
        Logger.debug("NfcLog", "---Launch Smartband2 apk---");
        // Nothing is launched while the app is in the background. When it is in the foreground,
        // MoveActivity is brought forward only if it is not already on top.
        if (isAppInForeground(this)) {
            Logger.debug("NfcLog", "---Application is InForeground---");
            if (!isMoveActivityTop()) {
                Logger.debug("NfcLog", "---current is not DashBoardScreen---");
                Intent intent = new Intent();
                // CLEAR_TOP with SINGLE_TOP reuses an existing MoveActivity and removes the
                // activities above it instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(getApplicationContext(), MoveActivity.class);
                startActivity(intent);
            }
        } else {
            Logger.debug("NfcLog", "---Application is Inbackground---");
        }
    }

    private void sendUnlockBroadcast() {
        Logger.debug("NfcLog", "---sendNfcUnlockPhoneBroadcast---");
        // This is an implicit broadcast with a fixed action. Whatever performs the unlock must be
        // a receiver registered for that action.
        Intent intent = new Intent("com.jrdcom.wavelife.ACTION_NFC_UNLOCK_PHONE");
        this.sendBroadcast(intent);
    }

    // 1: screen off, 2: screen on and locked, 3: screen on and unlocked
    private int getDeviceState(Context context) {
        powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
        // The screen is tested before the keyguard, so a locked phone with its screen off reads as
        // 1, not 2.
        if (!powerManager.isScreenOn()) {
            return 1;
        } else if (keyguardManager.isKeyguardLocked()) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("NfcLog", "----onBind----");
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("NfcLog", "----onCreate----");
        super.onCreate();
        deviceState = getDeviceState(this);
        pairHelper = NfcSettingsStore.getInstance(this);
        preferences = WatchSettings.getInstance(this);
        tagReady = false;
    }

    @Override
    public void onDestroy() {
        Log.i("NfcLog", "----onDestroy----");
        if (pairDialog != null) {
            pairDialog.dismiss();
        }
        dialogShowing = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("NfcLog", "----onStartCommand----");
        // A null intent arrives when the system restarts the service without redelivering an
        // intent. With no tag data, the service just stops.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        Bundle bundle = intent.getExtras();
        byte[] byteArray = bundle.getByteArray("BT_ADDRESS");
        String content = "";
        for (byte b : byteArray) {
            // The hex form is built only for the log line and does not affect the address parsing
            // that follows.
            content += String.format("%02x", b);

        }

        Logger.debug("NfcLog", "----debuginfo ----" + content);
        parsePayload(byteArray);

        // The UID is read and logged only; nothing below uses it.
        byte[] uidByte = bundle.getByteArray("TAG_UID");
        String uid = "";
        for (byte content1 : uidByte) {
            uid += String.format("%02x", content1);

        }
        Log.i("NfcLog", "----debuginfo1 ----" + uid);
        if (preferences.isNfcControl()) {
            Logger.debug("NfcLog", "---NFC functin is enablded");
            doNfcFunction();
        } else {
            Logger.debug("NfcLog", "---NFC functin is enablded");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context through LocaleUtil means string resources, including the
        // dialog texts, are resolved through the wrapped context.
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }
}
