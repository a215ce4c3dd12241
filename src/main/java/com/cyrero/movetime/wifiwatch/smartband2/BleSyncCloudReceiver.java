/*
 * Listens for phone Bluetooth adapter broadcasts, band connection broadcasts and cloud-sync
 * events. Adapter and connection broadcasts only update the static bluetoothState flag, which
 * other code can read without an instance. A cloud-data broadcast carries an event name: login
 * starts an account sync, while the send and remove notification events hand the received
 * notification bytes to a ReceiveNotificationTask. Every task goes through executeTask, so the
 * work runs in the background and onReceive returns at once.
 */
package com.cyrero.movetime.wifiwatch.smartband2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.sync.AccountSyncTask;
import com.cyrero.movetime.wifiwatch.smartband2.sync.BaseSyncTask;
import com.cyrero.movetime.wifiwatch.smartband2.sync.ReceiveNotificationTask;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class BleSyncCloudReceiver extends BroadcastReceiver{
	public static String actionBluetoothConnectState = "com.cyrero.movetime.wifiwatch.watch.action.BLUETOOTH_CONNECT_STATE_CHANGE";
	public static String actionCloudBleDataChange = "com.cyrero.movetime.wifiwatch.watch.action.ACTION_CLOUD_BLE_DATA_CHANGE";
	public static String extraEventName = "EVENT_NAME";
	public static String extraConnectState = "LBE_CONNECT_STATE";
	public static String extraDeviceAddress = "LBE_BLUETOOEH_DEVICE_ADDRESS";
	public static String extraDeviceName = "LBE_BLUETOOEH_DEVICE_NAME";
	
	public static String eventLoginSuccess = "LOGIN_SUCCESS";
	public static String eventSendNotification = "SEND_NOTIFICATION_TO_CLOUD";
	public static String eventRemoveNotification = "SEND_REMOVE_NOTIFICATION_TO_CLOUD";


    /**
     * Holds the bytes from the latest notification broadcast and is overwritten before each send
     * or remove task is built.
     */
    private byte notificationInfo[];
	
	// Last known state: 2 = connected, 0 = disconnected
	public static int bluetoothState = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

		Log.i("BleSyncCloudReceiver", "onReceive action :" +action);
		
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        	// A missing extra yields -1, which matches neither branch, so the turning-on and
        	// turning-off states leave bluetoothState unchanged.
        	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
            if(state == BluetoothAdapter.STATE_ON){
            	bluetoothState = 2;
            }else if(state == BluetoothAdapter.STATE_OFF){
            	bluetoothState = 0;
            }
        }else if(actionBluetoothConnectState.equals(action)){
        	int state = intent.getIntExtra(extraConnectState, 0);
        	Log.i("BleSyncCloudReceiver", "ACTION_BLUETOOTH_CONNECT_STATE_CHANGE state :" + state + " name :" + intent.getStringExtra(extraDeviceName) + " address :" + intent.getStringExtra(extraDeviceAddress));
        	// A missing extra defaults to 0 and marks the band disconnected, while any value other
        	// than 2 or 0 leaves the flag unchanged.
        	if(state == 2){
        		bluetoothState = 2;
            }else if(state == 0){
            	bluetoothState = 0;
            }
        }else if(actionCloudBleDataChange.equals(action)){

            String eventName = intent.getStringExtra(BleSyncCloudReceiver.extraEventName);
            if(eventName.equals(eventLoginSuccess))
            {
                executeTask(new AccountSyncTask(context));
            }
            else if(eventName.equals(eventSendNotification))
            {
                notificationInfo = intent.getByteArrayExtra("NotificationInfo");
                int notificationId = intent.getIntExtra("notificationId",-1);
                Logger.info("BleSyncCloudReceiver","****** do receiveNotificationTask ******** , notificationId:"+notificationId);
                executeTask(new ReceiveNotificationTask(context, notificationInfo,notificationId));
            }else if(eventName.equals(eventRemoveNotification))
            {
                notificationInfo = intent.getByteArrayExtra("NotificationInfo");
                Logger.info("BleSyncCloudReceiver","****** do removeNotificationTask ********");
                // Removal uses a different ReceiveNotificationTask constructor, which takes the
                // event name instead of a notification id.
                executeTask(new ReceiveNotificationTask(context, notificationInfo,eventRemoveNotification));
            }

		}
	}



    @SuppressLint("NewApi")
    private void executeTask(BaseSyncTask task){
        // An AsyncTask can run only once, so a running or finished task is skipped; a newly
        // constructed task is always PENDING.
        if(task != null && task.getStatus() == AsyncTask.Status.PENDING){
            // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
            // executor lets sync and notification tasks run in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }
	
}
