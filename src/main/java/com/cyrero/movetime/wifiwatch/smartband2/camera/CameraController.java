/*
 * Checks whether the phone's camera can be used and reports the result as broadcasts, launching
 * the RemoteCamera screen only on success. Taking a picture and exiting are simply passed on as
 * broadcasts. All methods use the Context given at construction, which must therefore be usable
 * for sending broadcasts and starting activities.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera;

import android.content.Context;
import android.content.Intent;

import com.cyrero.movetime.wifiwatch.smartband2.camera.app.CameraHelper;
import com.cyrero.movetime.wifiwatch.smartband2.camera.app.RemoteCamera;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.AppProcessUtils;

public class CameraController {
	
	Context context;

	public CameraController(Context context) {
		this.context = context;
	}
	
	 /**
	  * Reads the camera reminder switch from WatchSettings; CameraTask uses it to decide whether
	  * band commands reach this class at all.
	  */
	 public  boolean isCameraEnabled()
	{
		return WatchSettings.getInstance(context)
				.isCameraReminder();
		
	}

	 
	 public void openCamera(){
		 
		// The in-use check comes first, so a camera that is both busy and absent reports infor 0
		// rather than 1.
		if(CameraHelper.isCameraInUse(context)){
			Intent intent = new  Intent("com.jrdcom.remotecontrol.openfail");
			intent.putExtra("infor", 0);
			context.sendBroadcast(intent);
		} else if(!CameraHelper.hasCamera(context)) {
			Intent intent = new  Intent("com.jrdcom.remotecontrol.openfail");
			intent.putExtra("infor", 1);
			context.sendBroadcast(intent);
		}else{
			// The open-done broadcast goes out even when RemoteCamera is already showing, so the
			// band is told the camera is ready in both cases.
			Intent intent_open_done = new  Intent("com.jrdcom.remotecontrol.cameraopendone");
			context.sendBroadcast(intent_open_done);
			// Starting the activity is skipped when RemoteCamera is already the top activity.
			if(!AppProcessUtils.isTopActivity(context, RemoteCamera.class.getName())){
				Intent mIntent = new Intent(RemoteCamera.remoteCameraAction);	
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// started from a non-activity context
				context.startActivity(mIntent);
			}
		}
	}

	 public void takePicture(){
		 Intent intent_take_picture = new  Intent("com.jrdcom.remotecontrol.cameratakepicture");
		 context.sendBroadcast(intent_take_picture);
	 }
	 
	 public  void exitCamera(){	
		 Intent intent = new  Intent("com.jrdcom.remotecontrol.cameraexit");  
		 context.sendBroadcast(intent); 
	 }

}
