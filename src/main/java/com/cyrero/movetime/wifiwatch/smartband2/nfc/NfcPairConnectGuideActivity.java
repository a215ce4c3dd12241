/*
 * Drives a quick Bluetooth LE pairing with the address NfcHandlerService stored from the tag, and
 * shows a spinning image while it waits. Startup registers a receiver for BLE connect status and
 * adapter state, then posts message 2 to start. startQuickPair either asks the user to turn
 * Bluetooth on or, when it is on, starts the BLE command service after 1 s, broadcasts a connect
 * command after 2 s, and arms a 30 s timeout. A connect status of 12 leads to WatchActivity. The
 * adapter turning off or the timeout stops the attempt and offers a retry that posts message 2
 * again. All steps pass through uiHandler, so dialogs and view changes happen on the main thread.
 */
package com.cyrero.movetime.wifiwatch.smartband2.nfc;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class NfcPairConnectGuideActivity extends BaseActivity {
	private NfcAdapter nfcAdapter;
	private ImageView connectingImage;
	private Button pairButton;
	private Animation rotateAnimation;
	private Intent pairIntent;
	private String pairedAddress = "";
	/**
	 * Used only to log elapsed milliseconds in onConnectSuccess and stopConnect.
	 */
	public long connectStartTime = 0;
	private NfcSettingsStore pairHelper;
	/**
	 * Message 0 means connected, 2 means start or retry, and both 1 (adapter off) and 3 (30 s
	 * timeout) end in the same failure dialog.
	 */
	private Handler uiHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    onConnectSuccess();
                    break;
                case 1:
                	onBleTurnedOff();
                    break;
                case 2:
                	startQuickPair();
                    break;
                case 3:
                	onBleTurnedOff();
                    break;
            }
        };
	};

	
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("NfcLog", "onReceive:" + intent);
            String action = intent.getAction();
            if (action.equals(BtStateManager.ACTION_BLE_CONNECT_STATUS)) {
                int status = intent.getIntExtra("extra.connect.status", -1);
                Logger.info("NfcLog", "onReceive status:" + status);
                // Other status values are ignored, so the attempt continues until status 12
                // arrives, the adapter turns off or the timeout fires.
                if (status == 12) {
                    uiHandler.sendEmptyMessage(0);
                }
            }else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {  
                 // The current adapter state is queried instead of being read from the broadcast
                 // extras. An ON state restarts pairing, which is how the enable dialog's choice
                 // resumes the flow.
                 int blueState = BluetoothAdapter.getDefaultAdapter().getState();
                 if (blueState == BluetoothAdapter.STATE_ON) { 
                	 Logger.debug("NfcLog", "onReceive ---ble was enabled and do nfc quicl pair--");
                	 uiHandler.sendEmptyMessage(2);
                 }else if (blueState == BluetoothAdapter.STATE_OFF) { 
					 Logger.debug("NfcLog", "onReceive ---ble was turned off---");
					 uiHandler.sendEmptyMessage(1);
                 }
             }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("NfcLog", "---NfcPairConnectGuideActivity onCreate()---");
		setContentView(R.layout.activity_nfc_pair_guide);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		pairHelper = NfcSettingsStore.getInstance(this);
		if (nfcAdapter == null) {
			Logger.debug("NfcLog", "mAdapter == null");
			// This returns before the receiver is registered, which is why onDestroy unregisters
			// only when nfcAdapter is not null.
			finish();
			return;
		}
		initViews();
		IntentFilter filter = new IntentFilter(
				BtStateManager.ACTION_BLE_SCAN_STATE);
		filter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		ReceiverUtil.registerAppReceiver(this, stateReceiver, filter);
		uiHandler.sendEmptyMessage(2);
	}

	private void initViews() {
		pairButton = (Button) findViewById(R.id.pair_watch_area);
		pairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopConnect();
				// The pending timeout is removed so that the failure dialog cannot appear after
				// the user has already left.
				uiHandler.removeMessages(3);
				
				startActivity(new Intent(NfcPairConnectGuideActivity.this,
						WatchActivity.class));
				NfcPairConnectGuideActivity.this.finish();
			}
		});
		connectingImage = (ImageView) findViewById(R.id.nfc_connecting_image);
		rotateAnimation = AnimationUtils.loadAnimation(this,
				R.anim.nfc_pair_refresh_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		// A linear interpolator keeps the rotation at a constant speed instead of easing in and
		// out.
		rotateAnimation.setInterpolator(lir);
	}

	private void startQuickPair() {
		Logger.debug("NfcLog", "---quickPairWithSmartband---");
		// Any exception in this sequence is logged and swallowed, which leaves the screen with no
		// attempt running.
		try {
			if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
				Logger.debug("NfcLog", "ble is off need to turn on!");
				// The dialog only requests enabling. Pairing resumes when the STATE_ON broadcast
				// posts message 2.
				showEnableBluetoothDialog();
			}else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
				Logger.debug("NfcLog", "ble is on");

	            // The BLE command service is started 1000 ms after this point and the connect
	            // broadcast is sent after 2000 ms, so the service gets a head start.
	            uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CoreService.startBleCmdService(getBaseContext());
                    }
                }, 1000);
				
				connectStartTime = System.currentTimeMillis();
				// This reads the address that NfcHandlerService.handleTagAddress saved from the
				// tag.
				pairedAddress = pairHelper.getTagBtAddress();
				Logger.debug("NfcLog", "mBtAddr = " + pairedAddress);
				                
                pairIntent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
				// Limiting the broadcast to this app's package keeps the connect command inside
				// the app.
				pairIntent.setPackage(resolveAppPackage());
                // Command 4 is sent together with the login name and the target address.
                // stopConnect uses command 1.
                pairIntent.putExtra("extra.connect.command", 4);
                pairIntent.putExtra("extra.connect.command.user.name",Tracker.getLoginName(getApplicationContext()));
                pairIntent.putExtra("extra.connect.command.device.address",pairedAddress);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(pairIntent);
                    }
                }, 2000);

                // connection timeout
                uiHandler.sendEmptyMessageDelayed(3, 30 * 1000);
                if(rotateAnimation != null){
					connectingImage.startAnimation(rotateAnimation);}
            }else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_ON) {
				Logger.debug("NfcLog", "ble is turning on!");
            }else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_OFF) {
            	Logger.debug("NfcLog", "ble is turning off!");
            }else {
				Logger.debug("NfcLog", "ble error status!");
			}
		} catch (Exception e) {			
			Log.w("NfcLog", "", e);
		}
	}
	
	/**
	 * Looks up this app's own PackageInfo, so the result matches getPackageName(). It returns ""
	 * if the lookup throws NameNotFoundException.
	 */
	private String resolveAppPackage() {

        String packageNames = "";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            	packageNames = info.packageName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i("devlog1", "---packageNames = "+packageNames);
        Log.i("devlog1", "---getPackageName = "+getPackageName());
        return packageNames;
    }
	public void onBackClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		stopConnect();
		// The timeout is cancelled so that no failure dialog appears for an activity that is
		// closing.
		uiHandler.removeMessages(3);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Dropping every pending runnable and message keeps the delayed service start, connect
		// broadcast and timeout from firing after the activity is gone.
		uiHandler.removeCallbacksAndMessages(null);
		if (stateReceiver!=null && nfcAdapter != null) {
			unregisterReceiver(stateReceiver);
		}
		super.onDestroy();
	}

	private void showEnableBluetoothDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.str_set_bluetooth_title);
		builder.setMessage(R.string.str_set_bluetooth_content);
		builder.setPositiveButton(R.string.str_set_bluetooth_open,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("NfcLog", "---enable ble---");
						BluetoothAdapter.getDefaultAdapter().enable();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("NfcLog", "---press cancel button---");
						NfcPairConnectGuideActivity.this.finish();
					}
				});
		AlertDialog dialog = builder.create();
		// The dialog is not cancelable, so the user must either enable Bluetooth or cancel, and
		// cancelling finishes the activity.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	private void onBleTurnedOff() {
		stopConnect();
		// The timeout is removed before the dialog appears. A retry then arms a fresh 30 s timeout
		// instead of leaving an old one pending.
		uiHandler.removeMessages(3);
		showConnectFailedDialog();
	}

	private void showConnectFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.string_nfc_connect_could_not_connect);
		builder.setPositiveButton(R.string.smartband_nfc_pair_try_again,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry posts message 2, which re-checks the adapter state and runs the
						// full sequence again.
						uiHandler.sendEmptyMessage(2);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("NfcLog", "---press cancel button---");
						NfcPairConnectGuideActivity.this.finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	private void onConnectSuccess() {
		// The timeout is removed first so that the failure dialog cannot appear once the
		// connection has succeeded.
		uiHandler.removeMessages(3);
		Logger.debug("NfcLog","quick connect success cost time : "+(System.currentTimeMillis() - connectStartTime));
		startActivity(new Intent(this, WatchActivity.class));
		finish();
	}

	private void stopConnect() {
		Logger.debug("NfcLog","stopConnect cost time : "+(System.currentTimeMillis() - connectStartTime));
		if(rotateAnimation != null){
			connectingImage.clearAnimation();}
		// This stop command is broadcast without a package restriction, unlike the connect
		// command.
		Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
		intent.putExtra("extra.connect.command", 1);
		sendBroadcast(intent);
	}
}
