/*
 * Pairs the phone with a watch from an NFC tag. While this screen is in front, foreground dispatch
 * routes every scanned tag to onNewIntent. onNewIntent turns the first record's payload into an
 * address string, saves it in NfcSettingsStore and queues a pair attempt. The handler runs each
 * step of an attempt in turn: message 2 starts an attempt, 0 finishes on success, and 1 (Bluetooth
 * went off) and 3 (the 30-second timeout) stop the attempt and offer a retry.
 * quickPairWithSmartband reads the address back from the store and broadcasts a connect command.
 * connectReceiver feeds connection status and Bluetooth state changes back into the same handler,
 * and the connecting flag keeps a second scan from starting a parallel attempt.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.nfc.NfcSettingsStore;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.io.IOException;

public class NfcConnetActivity extends BaseActivity {

    private NfcAdapter nfcAdapter;

    /**
     * Relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag delivered through
     * foreground dispatch reaches onNewIntent on the running instance rather than a new one.
     * FLAG_MUTABLE lets the NFC service add the tag extras to the intent.
     */
    private PendingIntent pendingIntent;

    private ImageView backButton;

    private Button pairWatchButton;
    private ImageView connectingImage;

    private Animation rotateAnimation;

    private NfcSettingsStore nfcManager;

    /**
     * Holds the address decoded from the last tag. quickPairWithSmartband overwrites it with the
     * stored value before sending, so the address in the command comes from the store, also on a
     * retry.
     */
    private String btAddress = "";

    /**
     * connecting is set by quickPairWithSmartband and blocks tag reads in onNewIntent. Only
     * onCreate, onDestroy, the two dialogs' Cancel buttons and an attempt made while Bluetooth
     * is turning off clear it.
     */
    public long connectStartTime = 0;
    public boolean connecting = false;
    /**
     * Set when the user agrees to enable Bluetooth, or when Bluetooth is already turning on, so
     * that the pair attempt continues once
     * STATE_ON arrives.
     */
    public boolean quickPairPending = false;
    /**
     * Codes: 0 success, 1 Bluetooth turned off during an attempt, 2 start or retry an attempt, 3
     * no success within 30 s of sending the command. Receiver callbacks, dialog buttons and the
     * timeout all go through this handler, so they run one at a time on the thread that created
     * the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    onConnectSuccess();
                    break;
                case 1:
                    onConnectFailed();
                    break;
                case 2:
                    quickPairWithSmartband();
                    break;
                case 3:
                    onConnectFailed();
                    break;
            }
        }
    };
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("NfcLog", "onReceive:" + intent);
            String action = intent.getAction();
            // Only status 12 leads to the success path. Any other value, including the -1 default
            // for a missing extra, is ignored, so a failed attempt ends through the timeout or the
            // Bluetooth-off branch.
            if (action.equals(BtStateManager.ACTION_BLE_CONNECT_STATUS)) {
                final int status = intent.getIntExtra("extra.connect.status", -1);
                Logger.debug("NfcLog", "onReceive status:" + status);
                if (status == 12) {
                    NfcConnetActivity.this.handler.sendEmptyMessage(0);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The state is read from the adapter at the time this runs, not from the
                // broadcast's extra.
                int state = BluetoothAdapter.getDefaultAdapter().getState();

                if (state == BluetoothAdapter.STATE_ON) {
                    // Resumes the attempt held back until Bluetooth is on. The flag is
                    // cleared so later STATE_ON events do not start another attempt.
                    if (quickPairPending) {
                        Logger.info("NfcLog",
                                "onReceive ---ble was enabled and do nfc quicl pair--");
                        handler.sendEmptyMessage(2);
                        quickPairPending = false;
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    Logger.info("NfcLog", "onReceive ---ble was turned off---");
                    // Turning Bluetooth off fails only an attempt that is in progress. When no
                    // attempt is running, the event is ignored.
                    if (connecting) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_pair);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        nfcManager = NfcSettingsStore.getInstance(this);
        connecting = false;
        quickPairPending = false;

        if (nfcAdapter == null) {
            Logger.info("NfcLog", "mAdapter == null");
            finish();
        }
        pendingIntent = PendingIntent
                .getActivity(this, 0, new Intent(this, this.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        initViews();

        // Registered here and unregistered in onDestroy, so status updates keep arriving while the
        // activity is paused behind a dialog or the Bluetooth prompt.
        IntentFilter filter = new IntentFilter(BtStateManager.ACTION_BLE_SCAN_STATE);
        filter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ReceiverUtil.registerAppReceiver(this, connectReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        Log.i("NfcLog", "onDestroy()");
        unregisterReceiver(connectReceiver);
        // Dropping all queued messages keeps a pending timeout or retry from calling into a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);

        connecting = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("NfcLog", "onPause()");
        // Dispatch is turned off whenever the activity leaves the foreground and turned on again
        // in onResume.
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("NfcLog", "onResume()");
        // With null filters and tech lists, every tag goes to this activity while it is in front, as
        // ACTION_TAG_DISCOVERED.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);

        // When NFC is switched off, any attempt is stopped, its timeout dropped, and the user is
        // sent to WatchActivity instead.
        if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
            stopConnect();
            handler.removeMessages(3);
            startActivity(new Intent(this, WatchActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the stop command and drops the timeout, so no failure dialog appears after the
        // user leaves.
        stopConnect();
        handler.removeMessages(3);
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.info("NfcLog", "---new intent---");
        Logger.info("NfcLog", "isConnecting = " + connecting);
        // A tag scanned during an attempt is dropped. A tag without an NDEF message makes
        // readNfcTag throw, which is only logged, and no attempt is queued.
        if (!connecting) {
            try {
                readNfcTag(intent);
                // The attempt is queued rather than called directly, so it starts after
                // onNewIntent returns.
                handler.sendEmptyMessage(2);
            } catch (IOException e) {
                Logger.info("NfcLog", e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Not cancelable, so the user must pick a button. Cancel only clears connecting, because no
     * command has been sent yet.
     */
    private void showEnableBluetoothDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_bluetooth_title);
        builder.setMessage(R.string.str_set_bluetooth_content);
        builder.setPositiveButton(R.string.str_set_bluetooth_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.info("NfcLog", "---enable ble---");
                // enable() returns before the adapter is on, which is why the attempt waits for
                // STATE_ON in connectReceiver instead of going on here.
                BluetoothAdapter.getDefaultAdapter().enable();
                quickPairPending = true;
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.info("NfcLog", "---press cancel button---");
                        connecting = false;
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shared by the Bluetooth-off (1) and timeout (3) cases. connecting stays true while the
     * dialog is up, so tag scans stay blocked until Retry or Cancel.
     */
    private void onConnectFailed() {
        stopConnect();
        handler.removeMessages(3);
        showConnectFailedDialog();
    }

    private void showConnectFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_nfc_connect_could_not_connect);
        builder.setPositiveButton(R.string.smartband_nfc_pair_try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry runs the whole attempt again through message 2 with the address already in
                // the store, so no new scan is needed.
                handler.sendEmptyMessage(2);
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.info("NfcLog", "---press cancel button---");
                        connecting = false;
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Uses only the first record of the first NDEF message. Its payload is stored as the address,
     * and its type is decoded as UTF-8 only for the log.
     */
    private void readNfcTag(Intent intent) throws IOException {
        Logger.info("NfcLog", "---readNfcTagInfo---");
        String action = intent.getAction();
        // Foreground dispatch without filters delivers every tag as ACTION_TAG_DISCOVERED.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Logger.info("NfcLog", "This is a NDEF TAG");
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            // An empty extra counts as a read failure. onNewIntent catches the exception, so no
            // pair attempt is queued.
            if (rawMsgs == null || rawMsgs.length == 0) {
                throw new IOException("tag has no NDEF message");
            }
            Logger.info("NfcLog", "rawMsgs.length = " + rawMsgs.length);

            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];

                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }

            NdefRecord[] records = msgs[0].getRecords();
            byte bt[] = records[0].getPayload();
            // hex dump of the payload, for logging
            String payloadValue = "";
            // Example: the payload bytes 0x0a, 0xff log as "0aff". For a Byte argument %02x adds
            // 256 to negative values, so each byte gives exactly two digits.
            int size = bt.length;
            for (int i = 0; i < size; i++) {
                payloadValue += String.format("%02x", bt[i]);
            }
            Logger.info("NfcLog", "payload value :" + payloadValue);
            parseNfcPayload(bt);
            // read the record type
            byte typeBytes[] = records[0].getType();
            // The charset-name overload declares UnsupportedEncodingException, which is an
            // IOException, so the method's throws clause covers it.
            String btType = new String(typeBytes, "UTF-8");
            Logger.info("NfcLog", "byte value :" + btType);
        }
    }

    /**
     * Turns each payload byte into one char with %c, without charset decoding. For example, the
     * bytes 0x41 0x42 give "AB". If formatting a byte throws, the loop stops and the characters
     * built so far are still stored.
     */
    private void parseNfcPayload(byte[] payload) {
        Logger.info("NfcLog", "---parseNfcTagPayload---payload.length" + payload.length);
        // Cleared first so an earlier tag's address cannot prefix the new one.
        btAddress = "";
        try {
            for (byte b : payload) {
                btAddress += String.format("%c", b);
            }
        } catch (Exception e) {
            Logger.info("NfcLog", "parseNfcTagPayload" + e.toString());
            e.printStackTrace();
        }
        sendAddressToManager(btAddress);
    }

    private void sendAddressToManager(String btAddr) {
        nfcManager.setTagBtAddress(btAddr);
    }

    /**
     * Starts a pair attempt. With Bluetooth off, it asks the user to enable it and waits for
     * STATE_ON. With Bluetooth on, it sends command 4 with the login name and the stored address.
     * While Bluetooth is turning on, the attempt waits for STATE_ON; while it is turning off,
     * connecting is cleared so a later scan is accepted.
     */
    private void quickPairWithSmartband() {
        Logger.info("NfcLog", "---quickPairWithSmartband---");
        // Set before the state is checked, so a tag scanned while the enable dialog is showing is
        // ignored.
        connecting = true;
        try {
            if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                Logger.info("NfcLog", "ble is off need to turn on!");
                showEnableBluetoothDialog();
            } else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                Logger.info("NfcLog", "ble is on");
                // Start time for the cost-time logs in onConnectSuccess and stopConnect.
                connectStartTime = System.currentTimeMillis();
                btAddress = nfcManager.getTagBtAddress();
                Logger.info("NfcLog", "mBtAddr = " + btAddress);

                Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
                // Limited to the package name returned by getSmartbandPackage, so only receivers
                // in that package get the start command.
                intent.setPackage(getSmartbandPackage());
                intent.putExtra("extra.connect.command", 4);
                intent.putExtra("extra.connect.command.user.name", Tracker.getLoginName(getApplicationContext()));
                intent.putExtra("extra.connect.command.device.address", btAddress);
                sendBroadcast(intent);
                // Posted after the broadcast. The success, failure, back, pair-button and NFC-off
                // paths each remove it.
                handler.sendEmptyMessageDelayed(3, 30000);

                if (rotateAnimation != null) {
                    connectingImage.startAnimation(rotateAnimation);
                }
            } else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_ON) {
                Logger.info("NfcLog", "ble is turning on!");
                quickPairPending = true;
            } else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                Logger.info("NfcLog", "ble is turning off!");
                connecting = false;
            } else {
                Logger.info("NfcLog", "ble error status!");
            }
        } catch (Exception e) {
            Log.w("NfcLog", "", e);
        }
    }

    /**
     * Looks up this app's own package info and returns its packageName, which matches
     * getPackageName(). If the lookup throws NameNotFoundException, it returns an empty string.
     */
    private String getSmartbandPackage() {
        String packageNames = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageNames = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i("PkgLog", "---packageNames = " + packageNames);
        Log.i("PkgLog", "---getPackageName = " + getPackageName());
        return packageNames;
    }

    private void initViews() {

        backButton = (ImageView) findViewById(R.id.nfc_connect_watch_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pairWatchButton = (Button) findViewById(R.id.pair_watch_area);
        pairWatchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops any attempt and drops its timeout before leaving for WatchActivity, so
                // neither reaches a finished activity.
                stopConnect();
                handler.removeMessages(3);
                startActivity(new Intent(NfcConnetActivity.this, WatchActivity.class));
                finish();
            }
        });

        connectingImage = (ImageView) findViewById(R.id.nfc_connecting_image);

        // Loaded once here. The linear interpolator keeps the rotation at a constant speed instead
        // of easing at each turn.
        rotateAnimation = AnimationUtils.loadAnimation(NfcConnetActivity.this, R.anim.nfc_pair_refresh_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);

    }

    private void onConnectSuccess() {
        // The timeout is removed first so a late message 3 cannot show the failure dialog.
        // UseWatchActivity opens only when the GIF setting is on, and the screen closes either
        // way.
        handler.removeMessages(3);
        Logger.info("NfcLog", "quick connect success cost time : " + (System.currentTimeMillis() - connectStartTime));

        UserPreferences.getInstance(this);
        if (WatchSettings.getInstance(this).isGifEnabled()) {
            startActivity(new Intent(this, UseWatchActivity.class));
        }
        finish();
    }

    /**
     * Stops the spinner and broadcasts command 1 with no package set. It does not clear
     * connecting, and callers remove message 3 themselves.
     */
    private void stopConnect() {
        Logger.info("NfcLog", "stopConnect cost time : " + (System.currentTimeMillis() - connectStartTime));
        if (null != rotateAnimation) {
            connectingImage.clearAnimation();
        }

        Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        intent.putExtra("extra.connect.command", 1);
        sendBroadcast(intent);
    }
}
