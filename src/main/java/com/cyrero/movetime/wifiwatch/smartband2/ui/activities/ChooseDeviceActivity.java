/*
 * First step of device setup, where the user says whether they own a band. Choosing yes opens the
 * connection guide with startBy=1. If Bluetooth is off, a dialog first offers to turn it on;
 * accepting calls enable() and sets waitingForBluetooth, and the inner receiver opens the guide
 * and finishes this screen once the adapter reports STATE_ON. The receiver is registered in
 * onCreate and unregistered in onDestroy. Choosing no starts the move activity through
 * WifiWatchApp and finishes this screen, and back goes to MoveActivity.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.files.StatusBarUtil;
import com.cyrero.movetime.wifiwatch.navigation.ActivityNavigator;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

public class ChooseDeviceActivity extends BaseActivity {

    private View hasHandringView;
    private Button noHandringButton;
    private BluetoothStateReceiver bluetoothReceiver;
    /**
     * Set only when the user accepts turning Bluetooth on; the receiver acts on STATE_ON only
     * while this is true, so Bluetooth turned on elsewhere does not move this screen on.
     */
    private boolean waitingForBluetooth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_device);
        StatusBarUtil.setStatusBarColor(this, Color.argb(255, 255, 255, 255));


        hasHandringView = findViewById(R.id.has_handring);
        hasHandringView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any adapter state other than STATE_OFF, including turning on or turning off,
                // opens the guide directly.
                if(BluetoothAdapter.getDefaultAdapter().getState()== BluetoothAdapter.STATE_OFF){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChooseDeviceActivity.this);
                    alertDialog.setTitle(R.string.str_choose_device_title);
                    alertDialog.setMessage(R.string.str_choose_device_open_bt);
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // enable() only starts switching on; moving to the guide waits for the
                            // ACTION_STATE_CHANGED broadcast.
                            BluetoothAdapter.getDefaultAdapter().enable();
                            waitingForBluetooth=true;
                        }
                    });
                    alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.create().show();
                }else{
                    startActivity(new Intent(ChooseDeviceActivity.this,
                            AddDeviceGuidActivity_connect.class).putExtra("startBy",1));
                }
            }
        });

        noHandringButton = (Button) findViewById(R.id.has_no_handring);
        noHandringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiWatchApp.startMoveActivity(ChooseDeviceActivity.this);
                finish();
            }
        });

        bluetoothReceiver=new BluetoothStateReceiver(this);
        bluetoothReceiver.registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming clears the flag, so an enable requested before the screen was left does not
        // trigger navigation later.
        waitingForBluetooth=false;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MoveActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MoveActivity and removes the activities
        // above it instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityNavigator.startWithZoomAnimation(this, MoveActivity.class, intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver stays registered for the
        // activity's whole life, not only while it is visible.
        bluetoothReceiver.unregister();
        super.onDestroy();
    }

    class BluetoothStateReceiver extends BroadcastReceiver {
        Context context;

        public BluetoothStateReceiver(Context context) {
            this.context = context;
        }

        /**
         * Registers for a single action through ReceiverUtil; unregister removes the outer
         * bluetoothReceiver field, which is this same instance.
         */
        public void registerAction(String action) {
            IntentFilter intent = new IntentFilter();
            intent.addAction(action);
            ReceiverUtil.registerAppReceiver(context, this, intent);
        }

        public void unregister() {
            context.unregisterReceiver(bluetoothReceiver);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reads the adapter's current state instead of the intent's extras; finishing after
            // starting the guide takes this screen off the back stack.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if(BluetoothAdapter.getDefaultAdapter().getState()
                        == BluetoothAdapter.STATE_ON&&waitingForBluetooth){
                    startActivity(new Intent(ChooseDeviceActivity.this,
                            AddDeviceGuidActivity_connect.class).putExtra("startBy",1));
                    finish();
                }
            }
        }
    }
}
