/*
 * Links the band's camera commands to the phone's camera in both directions. In onCreate, handlers
 * are registered for the band commands. OPEN, TAKE_PICTURE and EXIT are passed to a
 * CameraController only while the camera setting is on. A broadcast receiver turns the camera's
 * result broadcasts back into SEND_CAMERA_* commands for the band through
 * MediaPlayerController.sendToDevice. onCreate must run before any handler fires, because every
 * handler uses the controller created there.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.music.MediaPlayerController;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.nio.ByteBuffer;

public class CameraTask extends Task {

	private CameraController cameraController;

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		// The stored context is needed later by onDestroy to unregister cameraReceiver.
		this.context = context;
		// Created before the callbacks are registered, so a command arriving right after
		// registration never finds a null controller.
		cameraController = new CameraController(context);
		
		Log.i("CameraTask", "CameraTask onCreate mCameraManagerClient:" + cameraController);
		BandProtocol.BandCommand.OPEN_CAMERA
				.registerCallback(new OpenCameraHandler());
		BandProtocol.BandCommand.TAKE_PICTURE_CAMERA
				.registerCallback(new TakePictureHandler());
		BandProtocol.BandCommand.EXIT_CAMERA
				.registerCallback(new CameraExitHandler());
		BandProtocol.BandCommand.SEND_CAMERA_INFOR_OPENDONE
				.registerCallback(new OpenDoneHandler() );
		BandProtocol.BandCommand.SEND_CAMERA_INFOR_STOPDONE
				.registerCallback(new StopDoneHandler());
		BandProtocol.BandCommand.SEND_CAMERA_TAKE_SUCCESS
				.registerCallback(new TakeSuccessHandler());
		BandProtocol.BandCommand.SEND_CAMERA_TAKE_FAIL
				.registerCallback(new TakeFailHandler());
		BandProtocol.BandCommand.SEND_CAMERA_OPEN_FAIL
				.registerCallback(new OpenFailHandler());
		
		// Only these result actions reach cameraReceiver. cameraopendone and openfail come from
		// CameraController.openCamera.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jrdcom.remotecontrol.cameraopendone");
		filter.addAction("com.jrdcom.remotecontrol.camerastopdone");
		filter.addAction("com.jrdcom.remotecontrol.takesuccess");
		filter.addAction("com.jrdcom.remotecontrol.takefail");
		filter.addAction("com.jrdcom.remotecontrol.openfail");
		ReceiverUtil.registerAppReceiver(context, cameraReceiver, filter);
	}

	
	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		context.unregisterReceiver(cameraReceiver);
		super.onDestroy();
	}

	@Override
	public void onDisconnect() {
		super.onDisconnect();
		// With the band gone, no EXIT_CAMERA command can arrive, so the exit broadcast is sent
		// here instead.
		cameraController.exitCamera();
	}

	@Override
	public void run() {
		update();
	}
	
	

	/**
	 * Like the other handlers, this returns true whether or not the camera setting allowed the
	 * command through.
	 */
	class OpenCameraHandler implements BandProtocol.DataListener {

		@Override
		public boolean onReceive(long id, int code,
				byte[] data) {
			if (cameraController.isCameraEnabled()) {
				cameraController.openCamera();
			}
			return true;
		}

	}

	class TakePictureHandler implements BandProtocol.DataListener {

		@Override
		public boolean onReceive(long id, int code,
				byte[] data) {
			if (cameraController.isCameraEnabled()) {
				cameraController.takePicture();
			}
			return true;
		}

	}

	/**
	 * After broadcasting the exit, this replies to the band at once with EXIT_CAMERA and then
	 * SEND_CAMERA_INFOR_STOPDONE. It does not wait for a camerastopdone broadcast, which the
	 * receiver ignores.
	 */
	class CameraExitHandler implements BandProtocol.DataListener {

		@Override
		public boolean onReceive(long id, int code,
				byte[] data) {
			if (cameraController.isCameraEnabled()) {
				Log.i("CameraTask", "camera close ");
				cameraController.exitCamera();
				MediaPlayerController.sendToDevice(
						BandProtocol.BandCommand.EXIT_CAMERA,null);
				MediaPlayerController.sendToDevice(
						BandProtocol.BandCommand.SEND_CAMERA_INFOR_STOPDONE,null);
			}
			return true;
		}

	}

	/**
	 * This handler and the four after it are registered for the SEND_CAMERA_* commands that this
	 * task sends itself. They ignore the payload and only return true.
	 */
	class OpenDoneHandler implements BandProtocol.DataListener {

		@Override
		public boolean onReceive(long id, int code,
				byte[] data) {
			return true;
		}

	}

	class StopDoneHandler implements BandProtocol.DataListener {

		@Override
		public boolean onReceive(long id, int code,
				byte[] data) {
			return true;
		}

	}

	class TakeSuccessHandler implements BandProtocol.DataListener {
		@Override
		public boolean onReceive(long id, int code,
				byte[] data) {
			return true;
		}
	}

	class TakeFailHandler implements BandProtocol.DataListener {

		@Override
		public boolean onReceive(long id, int code,
				byte[] data) {
			return true;
		}
	}

	class OpenFailHandler implements BandProtocol.DataListener {
		@Override
		public boolean onReceive(long id, int code,
				byte[] data) {
			return true;
		}
	}
	
	/**
	 * Every action in the filter except camerastopdone is forwarded as a one-way message to the
	 * band. Only openfail carries a payload.
	 */
	private BroadcastReceiver cameraReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("CameraTask", "CameraInforChangedReceiver intent:" + intent);
			if (intent.getAction().equals("com.jrdcom.remotecontrol.cameraopendone")) {
					MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_CAMERA_INFOR_OPENDONE,null);
			} else if (intent.getAction().equals("com.jrdcom.remotecontrol.camerastopdone")) {
				// nothing is sent to the band when the camera stops
			}else if (intent.getAction().equals("com.jrdcom.remotecontrol.takesuccess")){				
					MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_CAMERA_TAKE_SUCCESS,null);		
			}else if (intent.getAction().equals("com.jrdcom.remotecontrol.takefail")){
					MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_CAMERA_TAKE_FAIL,null);	
			} else if (intent.getAction().equals("com.jrdcom.remotecontrol.openfail")){
				// The infor extra is 0 for camera in use and 1 for no camera, as set in
				// openCamera, and it defaults to 0 when absent. For example, infor 1 becomes the
				// one-byte payload {0x01}.
				byte info = (byte)intent.getIntExtra("infor", 0);
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.put(info);
				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_CAMERA_OPEN_FAIL, buffer.array());
			}
		}
	};
}
