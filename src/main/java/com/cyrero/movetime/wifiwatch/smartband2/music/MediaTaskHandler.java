/*
 * Bridges phone media playback and a connected band, in both directions. A broadcast receiver
 * turns media-change intents into encoded info through MediaPlayerController, drops repeats by
 * comparing with lastInfo, caches the bytes under key 1 and sends them to the band. Band commands
 * registered in onCreate drive play, pause, stop, next, previous and volume, and the open command
 * starts or stops the controller's state monitor through the handler. Connect clears lastInfo and
 * resends the cached info after a delay, while disconnect and destroy stop the monitor.
 */
package com.cyrero.movetime.wifiwatch.smartband2.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.DataListener;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MediaTaskHandler  extends Task {
	private TelephonyManager telephonyManager;
	private MediaPlayerController mediaPlayer;

	// last media info sent to the device, used to skip duplicates
	private byte[] lastInfo;

	private static final String TAG = "MediaTask";

	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Returns early while the inherited state field is 0, before any logging or extras
			// checks run.
			if (state == 0) {
				return;
			}
			Logger.log(TAG, "MediaInforChangedReceiver intent:" + intent);
			if (intent.getExtras() == null) {
				return;
			}
			if (mediaPlayer == null || !mediaPlayer.isEnabled()) {
				return;
			}
			Log.i(TAG,
					"onReceive: " + intent.getAction() + ","
							+ intent.getStringExtra("title") + ","
							+ intent.getStringExtra("artist") + ","
							+ intent.getStringExtra("pkg"));

			// The lock is the class object, so the duplicate check, the lastInfo update and the
			// cache write run as one step even across instances.
			synchronized (MediaTaskHandler.class) {
				mediaPlayer.handleIntent(intent);
				mediaPlayer.onMetaChanged(intent);
				byte[] mediaInfo = mediaPlayer.encodeMediaInfo(intent);
				// Encoded info whose first two bytes are both zero is neither stored in lastInfo,
				// cached nor sent; onConnected applies the same test to the cached copy.
				if (mediaInfo[0] == 0 && mediaInfo[1] == 0) {
					return;
				}

				// If two broadcasts encode to the same bytes, the second one matches lastInfo by
				// content and returns here, so the band sees the info only once.
				if (lastInfo == null) {
					lastInfo = mediaInfo;
				} else if (Arrays.equals(lastInfo, mediaInfo)) {
					return;
				} else {
					lastInfo = mediaInfo;
				}

				// Cached under key 1 so that onConnected can resend the latest info to a band that
				// connects later.
				mediaPlayer.putCachedData(1, mediaInfo);
				MediaPlayerController.sendToDevice(BandCommand.SEND_MEDIA_PLAYER_INFOR, mediaInfo);
			}
		}
	};

	
	@Override
	public void onCreate(final Context context){
		super.onCreate(context);
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mediaPlayer = new MediaPlayerController(context);

		// Each band command is routed to its own listener; the info, play-state and error
		// listeners only acknowledge what they receive.
		BandCommand.OPEM_MEDIA_PLAYER.registerCallback(new OpenCallback());
		BandCommand.PLAY_MEDIA_PLAYER.registerCallback(new PlayCallback());
		BandCommand.PAUSE_MEDIA_PLAYER.registerCallback(new PauseCallback());
		BandCommand.STOP_MEDIA_PLAYER.registerCallback(new StopCallback());
		BandCommand.NEXT_MEDIA_PLAYER.registerCallback(new NextCallback());
		BandCommand.PREVIOUS_MEDIA_PLAYER.registerCallback(new PreviousCallback());
		BandCommand.VOLUME_UP_MEDIA_PLAYER.registerCallback(new VolumeUpCallback());
		BandCommand.VOLUME_DOWN_MEDIA_PLAYER.registerCallback(new VolumeDownCallback());
		BandCommand.SEND_MEDIA_PLAYER_INFOR.registerCallback(new MediaInforCallback());
		BandCommand.SEND_MEDIA_PLAYER_PLAYSTATE.registerCallback(new PlayStateCallback());
		BandCommand.SEND_MEDIA_VOLUME_INFOR.registerCallback(new VolumeSetCallback());
		BandCommand.SEND_MEDIA_PLAYER_ERROR.registerCallback(new MediaErrorCallback());

		// The filter comes from the controller, so which broadcasts reach mediaReceiver is decided
		// there.
		IntentFilter mediaFilter = mediaPlayer.createMediaIntentFilter();
		// Third-party players send these broadcasts, so the receiver is exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mediaReceiver, mediaFilter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(mediaReceiver, mediaFilter);
		}

	}

	@Override
	public void onDestroy(){
		// The receiver is removed first so no new broadcast arrives while the stop message (what
		// 2) is queued for the handler.
		context.unregisterReceiver(mediaReceiver);
		this.handler.sendEmptyMessage(2);
		super.onDestroy();
	}

	/**
	 * Built with the no-argument constructor inside a field initializer, so it runs messages on
	 * the looper of the thread that creates this task; what 1 starts the controller's state
	 * monitor and what 2 stops it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.i(TAG, "startMediaPlayerRunningStateThread-----------");
				mediaPlayer.startStateMonitor(MediaTaskHandler.this);
				break;
			case 2:
				Log.i(TAG, "stopMediaPlayerRunningStateThread----------");
				mediaPlayer.stopStateMonitor();
				break;
			}
		}
	};
	@Override
	public void run(){
		// Each run of the task only calls the inherited update().
		update();
	}

	@Override
	public void onConnected(){
		super.onConnected();
		// Cleared so that the first broadcast after a new connection is not dropped as a duplicate
		// of what an earlier connection received.
		lastInfo = null;
		// Waits 1000 ms, then resends the cached info if the controller is still enabled, using
		// the same two-zero-byte filter as the receiver.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer == null || !mediaPlayer.isEnabled()) {
					return;
				}
				byte[] mediaData = mediaPlayer.getCachedData(1);
				if (mediaData != null
						&& (mediaData[0] != 0 || mediaData[1] != 0)) {
					MediaPlayerController.sendToDevice(
							BandCommand.SEND_MEDIA_PLAYER_INFOR, mediaData);
				}
			}
		}, 1000);
	}

	@Override
	public void onDisconnect(){
		super.onDisconnect();
		// Stops the state monitor on the handler's thread; lastInfo is cleared so a later
		// connection starts its duplicate check fresh.
		handler.sendEmptyMessage(2);
		lastInfo = null;
	}

	class OpenCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			// While a call is off-hook it sends an error packet holding the single byte 0, but
			// still goes on to handle the open request.
			int state = telephonyManager.getCallState();
			Logger.log(TAG, "getCallState():" + telephonyManager.getCallState());
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.put((byte) 0);
				int mediaPlayerError = 0;
				Log.i(TAG, "mediaPlayerError:" + mediaPlayerError);

				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_ERROR, buffer.array());
			}

			
			// Expects data to hold at least one byte: a first byte of 1 starts the state monitor,
			// and any other value stops it.
			if (data[0] == (byte) 1) {
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(2);
			}

			return true;
		}

	}

	class PlayCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			Logger.log(TAG, "PlayMedia Current Playstate:" + mediaPlayer.isPlaying());
			// If something is already playing, the current play state 1 is reported back before
			// the call-state check and the play request.
			if(mediaPlayer.isPlaying()){
				ByteBuffer buffer=ByteBuffer.allocate(1);
				buffer.put((byte)0x01);
				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_PLAYSTATE, buffer.array());
			}
			int state = telephonyManager.getCallState();
			Logger.log(TAG, "getCallState():" + telephonyManager.getCallState());
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.put((byte) 0);
				int mediaPlayerError = 0;
				Log.i(TAG, "mediaPlayerError:" + mediaPlayerError);

				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_ERROR, buffer.array());
			}
			// Play is forwarded only while the controller is enabled; the reports above are sent
			// either way.
			if(mediaPlayer.isEnabled()){
				mediaPlayer.play();
				Logger.log(TAG, " PlayMediaPlayerKeyCallback----------------->end ");
			}
			return true;
		}
		
	}

	class PauseCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			Logger.log(TAG, "PauseMedia Current Playstate:" + mediaPlayer.isPlaying());
			// If nothing is playing, play state 0 is reported back before the pause request.
			if(!mediaPlayer.isPlaying()){
				ByteBuffer buffer=ByteBuffer.allocate(1);
				buffer.put((byte)0x00);
				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_PLAYSTATE, buffer.array());
			}
			int state = telephonyManager.getCallState();
			Logger.log(TAG, "getCallState():" + telephonyManager.getCallState());
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.put((byte) 0);
				int mediaPlayerError = 0;
				Log.i(TAG, "mediaPlayerError:" + mediaPlayerError);

				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_ERROR, buffer.array());
			}
			if(mediaPlayer.isEnabled()){
				mediaPlayer.pause();
				Logger.log(TAG, " PauseMediaPlayerKeyCallback----------------->end ");
			}
			return true;
		}
		
	}

	class StopCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			// Unlike play and pause, stop sends no play-state report, only the off-hook error
			// packet when a call is active.
			int state = telephonyManager.getCallState();
			Logger.log(TAG, " StopMediaPlayerKeyCallback----------------->begin ");
			Logger.log(TAG, "getCallState():" + telephonyManager.getCallState());
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.put((byte) 0);
				int mediaPlayerError = 0;
				Log.i(TAG, "mediaPlayerError:" + mediaPlayerError);

				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_ERROR, buffer.array());
			}
			if(mediaPlayer.isEnabled()){
				mediaPlayer.stop();
				Logger.log(TAG, " StopMediaPlayerKeyCallback----------------->end ");
			}
			return true;
		}
		
	}
	
	class NextCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			Logger.log(TAG, "NextMedia Current Playstate:" + mediaPlayer.isPlaying());
			// A null or empty data array counts as false here; for example, data {1} while nothing
			// is playing returns at once and sends nothing.
			boolean isStopState = (data != null && data.length > 0 && data[0] == 1);
			if(isStopState && !mediaPlayer.isPlaying()){//stop then Next ,do nothing
					return true;
			}
			// After the stop check, the order matches PlayCallback: play-state report, call-state
			// error, then next if enabled.
			if(mediaPlayer.isPlaying()){
				ByteBuffer buffer=ByteBuffer.allocate(1);
				buffer.put((byte)0x01);
				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_PLAYSTATE, buffer.array());
			}
			int state = telephonyManager.getCallState();
			Logger.log(TAG, "getCallState():" + telephonyManager.getCallState());
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.put((byte) 0);
				int mediaPlayerError = 0;
				Log.i(TAG, "mediaPlayerError:" + mediaPlayerError);

				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_ERROR, buffer.array());
			}
			if(mediaPlayer.isEnabled()){
				mediaPlayer.next();
				Logger.log(TAG, " NextMediaPlayerKeyCallback----------------->end ");
			}
			return true;
		}
		
	}

	class PreviousCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			Logger.log(TAG, " PreviousMediaPlayerKeyCallback----------------->begin ");
			Logger.log(TAG, "PreviousMedia Current Playstate:" + mediaPlayer.isPlaying());
			// Same early exit as NextCallback: a first byte of 1 while nothing plays ends the
			// request with no packets and no track change.
			boolean isStopState = (data != null && data.length > 0 && data[0] == 1);
			if(isStopState && !mediaPlayer.isPlaying()){//stop then previous ,do nothing
					return true;
			}
			if(mediaPlayer.isPlaying()){
				ByteBuffer buffer=ByteBuffer.allocate(1);
				buffer.put((byte)0x01);
				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_PLAYSTATE, buffer.array());
			}
			int state = telephonyManager.getCallState();
			Logger.log(TAG, "getCallState():" + telephonyManager.getCallState());
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.put((byte) 0);
				int mediaPlayerError = 0;
				Log.i(TAG, "mediaPlayerError:" + mediaPlayerError);

				MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_ERROR, buffer.array());
			}
			if(mediaPlayer.isEnabled()){
				mediaPlayer.previous();
				Logger.log(TAG, " PreviousMediaPlayerKeyCallback----------------->end ");
			}
			return true;
		}
		
	}
	class VolumeUpCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			Logger.log(TAG, " VolumeUP/DOWN MediaPlayerKeyCallback----------------->begin ");
			if(mediaPlayer.isEnabled()){
				// Volume up passes the raw command bytes to setStreamVolumeFromData, while volume
				// down uses applyStreamVolume; the byte format is decided by the controller.
				mediaPlayer
				.setStreamVolumeFromData(data);
				Logger.log(TAG, " VolumeUP/DOWN MediaPlayerKeyCallback----------------->end ");
			}
			return true;
		}
	}
	class VolumeDownCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			Logger.log(TAG, " VolumeUP/DOWN MediaPlayerKeyCallback----------------->begin ");
			if(mediaPlayer.isEnabled()){
				// Called only while the controller is enabled; otherwise the command is
				// acknowledged without changing the volume.
				mediaPlayer.applyStreamVolume(data);
				Logger.log(TAG, " VolumeUP/DOWN MediaPlayerKeyCallback----------------->end ");
			}
			return true;
		}
	}
	class MediaInforCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			// Acknowledges info packets without acting on them, since this class only sends them.
			return true;
		}
		
	}
	class PlayStateCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			
			// Play-state packets are acknowledged without any action.
			return true;
		}
		
	}
	class VolumeSetCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			if(mediaPlayer.isEnabled()){
			// A volume value sent from the band is passed to setStreamVolume only while the
			// controller is enabled.
			mediaPlayer.setStreamVolume(data);
			}
			return true;
		}
		
	}
	class MediaErrorCallback implements DataListener {

		@Override
		public boolean onReceive(long timestamp, int error, byte[] data) {
			// Error packets from the band are acknowledged and otherwise ignored.
			return true;
		}
		
	}
}
