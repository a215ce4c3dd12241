/*
 * Drives a firmware update on the watch from an Activity and reports it through OtaCallback. start
 * posts a message to a main-looper handler, which broadcasts the OTA start command to the
 * Bluetooth side. Progress and result broadcasts come back through commandReceiver and are passed
 * to the callback on the UI thread. A settings-sync success or a connection-status broadcast makes
 * the handler call onAbort. The started flag, seeded from BtStateManager, records whether a
 * transfer is in progress, and unregister must be called when the Activity goes away.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ota;

import android.os.Build;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.fota.notify.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class OtaController {

	/**
	 * A result of 0 reports this value as the final progress.
	 */
	private final int maxProgress = 100;
	private Activity activity;
	private final OtaCallback callback;
	private final Handler handler;

	private boolean started;
	private int otaCommand;

	public interface OtaCallback {
		void onProgress(int progress);
		void onAbort();
		void onStatus(int status);
	}

	public OtaController(Activity activity, OtaCallback callback) {
		this.activity = activity;
		this.callback = callback;
		// Messages: 0 starts the update, 1 requests the battery level, 2 aborts; any other value
		// is ignored.
		handler = new Handler(this.activity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0: {
						startOta();
						break;
					}
					case 1: {
						requestBatteryLevel();
						break;
					}
					case 2: {
						abortOta();
						break;
					}
					default: {
						break;
					}
				}
			}
		};
		// If a transfer is already running, for example when the screen is reopened, status 1 is
		// reported at once.
		started = BtStateManager.getInstance().isOtaRunning();
		if (started){
			this.callback.onStatus(1);
		}
		IntentFilter intentFilter = new IntentFilter(BtStateManager.ACTION_OTA_PROGRESS);
		intentFilter .addAction(BtStateManager.ACTION_OTA_RESULT);
		intentFilter .addAction(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS);
		intentFilter .addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
		ReceiverUtil.registerAppReceiver(this.activity, commandReceiver, intentFilter);
	}

	/** Starts sending the downloaded firmware to the watch. */
	public void start() {
		handler.sendEmptyMessage(0);
	}

	/**
	 * Clearing activity turns later broadcasts and UI posts into no-ops and stops a second call
	 * from unregistering again.
	 */
	public void unregister() {
		if (activity != null) {
			activity.unregisterReceiver(commandReceiver);
		}
		activity = null;
	}

	private void sendBroadcastIntent(Intent oxIntent) {
		if (activity != null) {
			activity.sendBroadcast(oxIntent);
		}
	}

	protected void abortOta() {
		callback.onAbort();
	}

	private void startOta() {
		// Drops any further queued start messages, so repeated start calls send the command once.
		handler.removeMessages(0);
		Intent oxIntent = new Intent(BtStateManager.ACTION_OTA_COMMAND);
		// command 3 starts the OTA
		oxIntent.putExtra("extra.ota.command", 3);
		Logger.info("handleGoToOta", "sendBroadcast ACTION_OTA_COMMAND - EXTRA_OTA_COMMAND - OTA_START");
		sendBroadcastIntent(oxIntent);
	}

	private void requestBatteryLevel() {
		// No battery request is sent while an update is running.
		if (started) {
			return;
		}

		Intent oxIntent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
		oxIntent.putExtra("extra.sync.event.id", BandProtocol.BandCommand.GET_BATTERY_LEVEL.subCommand);
		sendBroadcastIntent(oxIntent);
	}

	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("OtaCmd", "BroadcastReceiver:" + intent);
			if(BtStateManager.ACTION_OTA_PROGRESS.equals(action)){
				// The value under the command extra is forwarded as the progress figure.
				final int command =	intent.getIntExtra("extra.ota.command", 0);
				intent.getFloatExtra("extra.ota.speed", 0);
				if(activity != null)
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The first progress event marks the transfer as started and reports
						// status 1 once.
						if (!started) {
							started = true;
							callback.onStatus(1);
						}
						otaCommand = command;
						callback.onProgress(otaCommand);
					}
				});
			}else if(BtStateManager.ACTION_OTA_RESULT.equals(action)){
				final int command =	intent.getIntExtra("extra.ota.command", 0);
				if(activity != null)
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Any result ends the transfer, so battery requests are allowed again.
						started = false;
						// result 0 means the upgrade finished
						if (command == 0) {
							otaCommand = maxProgress;
							callback.onProgress(otaCommand);
						} else if (4 != command) {
							int status = command;
						}
						// The raw result code is passed on, including 0 after the progress was set
						// to 100.
						callback.onStatus(command);
					}
				});
			}else if(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS.equals(action)){
				handler.sendEmptyMessage(2);
			}else if (BtStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
				handler.sendEmptyMessage(2);
			}

		}
	};

}
