/*
 * Screen shown while waiting for the watch to connect after binding starts; it moves on to the
 * next screen on success or back to the connect screen on failure. onCreate registers a receiver
 * for connection-status and bind-result broadcasts and arms a 30 second timeout, and whichever of
 * the success status, a failure status or the timeout comes first decides the outcome. Success
 * opens either the how-to-use guide or the main watch screen, while failure shows a toast and
 * reopens the connect screen. Leaving with Back unregisters the receiver and broadcasts a connect
 * command with value 1.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleDeviceChecker;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.HowUseWatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class AddDeviceGuidActivity_bind extends BaseActivity {

    private static final String                   tag = "AddDeviceGuidTag[bind]";
    /**
     * Holds Java's default 0 unless assigned; it is both the fallback for the bind extra and the
     * value that marks a flow as not coming from scan.
     */
    public static int                             defaultExtra;
    /**
     * Evaluated once at class initialisation, so with defaultExtra still 0 it becomes 1 and does
     * not follow later changes to defaultExtra.
     */
    public static int                             nextId = defaultExtra + 1;
    /**
     * What the connect screen's scan puts under the bind extra; any value other than defaultExtra
     * marks the flow as coming from scan.
     */
    public static final int                       BIND_TYPE_GUIDE = 1;
    private Handler                               handler;
    private Runnable                              timeoutTask;
    private String                                deviceName = "";
    private View needBindView;
    private ImageView stepImage;
    private StatusReceiver receiver;
    /**
     * True when the start intent carried a bind extra different from defaultExtra; it hides the
     * need-bind view.
     */
    private boolean isFromScan = false;
    private int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_guid_activity_bind);
        if (getIntent() != null) {
            // A missing extra reads back as defaultExtra, so only an explicit different value,
            // such as BIND_TYPE_GUIDE (1), sets isFromScan.
            if (defaultExtra == getIntent().getIntExtra("extra.jrdcom.wearable.activity.device.add.device.guide.bind", defaultExtra)) {
                isFromScan = false;
            } else {
                isFromScan = true;
            }
            deviceName = getIntent().getStringExtra("device_name");
        }
        handler = new Handler();
        initViews();
        receiver = new StatusReceiver(this);
        receiver.registerAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        receiver.registerAction(BtStateManager.ACTION_BLE_BIND_RESULT);
        // Give up if the watch is not connected within 30 seconds
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                handleFail();
            }
        };
        // The same Runnable instance is kept in a field so onDestroy can remove it.
        handler.postDelayed(timeoutTask, 30000L);
        TextView tipView = (TextView) findViewById(R.id.connect_tip_text_view);
        BluetoothAdapter localBTAdapter = BluetoothAdapter.getDefaultAdapter();
        // The tip names this phone's Bluetooth adapter by formatting it into the connecting
        // string.
        String adapterName = localBTAdapter.getName();
        String text = String.format(getString(R.string.connecting), adapterName);
        tipView.setText(text);
    }

    @Override
    public void onBackPressed() {
        Logger.log(tag, "onBackPressed");
        // The receiver is nulled after unregistering so onDestroy does not unregister it a second
        // time, which Android rejects with an IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        Intent btnIntent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        btnIntent.putExtra("extra.connect.command", 1);
        sendBroadcast(btnIntent);
        super.onBackPressed();
    }

    private void initViews(){
        needBindView = findViewById(R.id.add_device_bind_need_bind_from_scan);
        stepImage = (ImageView) findViewById(R.id.pairing_step1);
        Logger.log(tag, "mDeviceName:" + deviceName);
        // Both recognised name kinds set the same step image; any other name keeps the layout's
        // image.
        if (BleDeviceChecker.isWatchName(deviceName)) {
            stepImage.setImageResource(R.drawable.pairing1_step);
        }else if (BleDeviceChecker.isGoWatchName(deviceName)) {
            stepImage.setImageResource(R.drawable.pairing1_step);
        }
        if (isFromScan) {
            needBindView.setVisibility(View.GONE);
        } else {
            needBindView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Removing the timeout stops handleFail from running after the activity is gone.
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    /**
     * Opens the gif guide when gifs are enabled or the guide is still pending for this watch type,
     * then clears the per-type flag so it shows once per type; otherwise opens the main watch
     * screen. CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward instead
     * of stacking a new one.
     */
    private void handleConnected(){
        Logger.log(tag, "handleConnected");
        int watchType = Tracker.getWatchType(this);
        if ((WatchSettings.getInstance(this).isGifEnabled()) || (WatchSettings.getInstance(this).isGifGuide(watchType))) {
            Intent nextIntent = new Intent(AddDeviceGuidActivity_bind.this, HowUseWatchActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(nextIntent);
            WatchSettings.getInstance(this).setGifGuide(watchType, false);
        } else {
            Intent nextIntent = new Intent(this, WatchActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(nextIntent);
        }
        finish();
    }

    /**
     * Can run from the timeout Runnable or from the receiver; the toast is posted to the UI thread
     * and uses the application context so it still shows after finish().
     */
    private void handleFail(){
        Logger.log(tag, "handleFail");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplication(), R.string.string_nfc_connect_could_not_connect, Toast.LENGTH_LONG).show();
            }
        });
        Intent i = new Intent(this, AddDeviceGuidActivity_connect.class);
        startActivity(i);
        finish();
    }

    /**
     * Registers itself through ReceiverUtil with the activity as context, using one filter per
     * action.
     */
    class StatusReceiver extends BroadcastReceiver {

        Context context;

        public StatusReceiver(Context context) {
            this.context = context;
        }

        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            ReceiverUtil.registerAppReceiver(context, this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(tag, "onReceive:" + intent);
            String action = intent.getAction();
            // Connect status -1 (extra missing) or 1 is a failure and 12 is success; other
            // statuses are ignored and leave the timeout running. For a bind result only 1 counts,
            // as a failure.
            if (action.equals(BtStateManager.ACTION_BLE_CONNECT_STATUS)) {
                int status = intent.getIntExtra("extra.connect.status", -1);
                Logger.log(tag, "status:" + status);
                if (status == -1 || status == 1) {
                    handleFail();
                } else if (status == 12) {
                    handleConnected();
                }
            } else if (action.equals(BtStateManager.ACTION_BLE_BIND_RESULT)) {
                int result = intent.getIntExtra("extra.bind.result", -1);
                if (result == 1) {
                    handleFail();
                }
            }
        }
    }

}
