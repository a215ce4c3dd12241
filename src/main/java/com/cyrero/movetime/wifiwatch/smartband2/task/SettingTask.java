/*
 * Keeps the band's settings, clock, user profile and firmware-version state in step with the
 * phone. onCreate registers a reply listener on each command in syncKeys, which broadcasts success
 * for that sync event id. It also registers dedicated listeners for time, profile, version,
 * battery, watch-face and date-format replies, plus a broadcast receiver and a content observer
 * for phone-side changes. run() pushes every syncKeys command with a payload from getValue(),
 * while single-key syncs arrive as ACTION_BLE_SYNC_SETTINGS_PROFILE broadcasts. Version replies
 * flow through applyVersionInfo into the apply* methods, which share mainCodeVersion and the
 * VersionUtil flags, so their call order matters.
 */
package com.cyrero.movetime.wifiwatch.smartband2.task;

import android.os.Build;
import static com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.DataListener;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudPersonalConfigManager;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.CloudSportDetail;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.sport.SportDataInterface;
import com.cyrero.movetime.wifiwatch.smartband2.model.Gender;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.CloudSyncPreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.VisitorProfilePreference;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper5.WallpaperUtil;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.util.TextUtil;
import com.android.fota.FotaManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class SettingTask extends Task {
	private final BleCmdManager bleManager = BleCmdManager.getInstance();
	
	
	/**
	 * Commands pushed by run() and matched by sync event id in the receiver; each entry's
	 * subCommand doubles as that id. SET_TIME is absent here, so the receiver handles it
	 * separately after the loop.
	 */
	private final BandCommand[] syncKeys = {
			GET_MAINCODE_VERSION,
			SYNC_SETTINGS_ANTI_LOSS_REMINDER,
			SYNC_SETTINGS_SEDENTARY_REMINDER,
			SYNC_SETTINGS_ACTIVATE_ON_WRIST_RAISE,
			SYNC_SETTINGS_CALENDAR_REMINDER,
			GET_BATTERY_LEVEL, SET_PROFILE,
			SET_TARGET,GET_WATCH_DATA,SYNC_SETTINGS_DAILY_GOAL_REMINDER,
			SYNC_SETTINGS_ALARM_REMINDER, SYNC_SETTINGS_BLACK_LIGHT,
			SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER, SYNC_SETTINGS_SHAKE_TO_MUTE_INCOMING_CALL,
			SYNC_SETTINGS_MUSIC_CONTROL, SYNC_SETTINGS_CAMERA_CONTROL, SYNC_SETTINGS_VIDEO_CONTROL
	};

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		// Each listener captures its own command's subCommand, so a reply broadcasts success for
		// the key that produced it and never for a shared id.
		for (final BandCommand keyEnum : syncKeys) {
			int key = keyEnum.subCommand;
			final int syncEventId = key;
			Logger.info("SettingTask", "ready to register keyEnum.name = "+keyEnum.name());
			DataListener callback = new DataListener() {

				@Override
				public boolean onReceive(long sn, int cmd, byte[] buf) {
					broadcastResult(syncEventId, true);
					// Returning false here while the dedicated callbacks return true; what the
					// return value means is decided by BandProtocol's dispatch.
					return false;
				}
			};

			keyEnum.registerCallback(callback);
		}

		// SET_PROFILE, GET_MAINCODE_VERSION, GET_BATTERY_LEVEL and GET_WATCH_DATA already received
		// a generic listener in the loop above; how registerCallback combines two listeners is up
		// to BandCommand.
		SET_TIME.registerCallback(new SyncTimeCallback());
		SET_PROFILE.registerCallback(new SetProfileCallback());
		GET_MAINCODE_VERSION.registerCallback(new VersionCallback());
		GET_BATTERY_LEVEL.registerCallback(new BatteryLevelCallback());
		GET_WATCH_DATA.registerCallback(new GetWatchDataCallback());
		SET_WATCH_DATA.registerCallback(new SetWatchDataCallback());
		SEND_WATCH_FACE_DATA.registerCallback(new SendWatchFaceCallback());
		SEND_ALL_WATCH_FACE_DATA.registerCallback(new SendAllWatchFaceCallback());
		SYNC_SETTINGS_DATE_FORMAT.registerCallback(new DateFormatCallback());


		IntentFilter filter = new IntentFilter(
				Intent.ACTION_CONFIGURATION_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(IntentActions.PROFILE_CHANGE_ACTION);
		filter.addAction(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		filter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
		filter.addAction(BtStateManager.ACTION_WATCH_ROM_CHANGE);
		ReceiverUtil.registerAppReceiver(context, settingReceiver, filter);
		
		// The Handler is created on the thread running onCreate, so onChange is delivered on that
		// thread's looper.
		dateFormatObserver = new DateFormatObserver(new Handler());
		dateFormatObserver.registerObserver();
	}

	@Override
	public void onDestroy() {
		// Teardown mirrors onCreate: the receiver and the observer registered there are released
		// before the base class is destroyed.
		context.unregisterReceiver(settingReceiver);
		context.getContentResolver().unregisterContentObserver(dateFormatObserver);
		super.onDestroy();
	}

	private DateFormatObserver dateFormatObserver;

	/**
	 * Uptime of the last SET_TIME send, used to space time syncs; it starts at 0, so the first
	 * request passes the gap check once uptime exceeds the threshold.
	 */
	private long lastSyncTime ;
	private BroadcastReceiver settingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.verbose("SettingTask", "====> intent: " + intent);
			String action = intent.getAction();
			if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
				// nothing to sync on a configuration change
			} else if (BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE.equals(action)) {
				// The cloud upload needs all three conditions: a logged-in account, a pending
				// cloud sync and auto sync enabled. The band sync below runs whatever their
				// outcome.
				if(AccountModel.getInstance().isLoggedIn() && UserPreferences.getInstance(context).isCloudSyncPending() && (true == CloudSyncPreference.getInstance(context).isCloudAutoSyncEnabled()))
				{
					Logger.info("SettingTask","settng task sync to cloud");
					CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(context);
				}
				// An intent without the extra yields 0; unless some command's subCommand is 0,
				// nothing in the loop matches and only the SET_TIME check below can act.
				int syncEventId = intent.getIntExtra("extra.sync.event.id", 0);
				
				Logger.info("SettingTask", "key = "+syncEventId);
				for (final BandCommand keyEnum : syncKeys)
				{
					if(syncEventId == keyEnum.subCommand)
					{
						Logger.info("SettingTask", "ready to send keyEnum.name = "+keyEnum.name());
						// The payload is built with isFromSync true, which is the only path that
						// lets SYNC_SETTINGS_SEQUENCE carry the menu bytes.
						CommandManager.getInstance().sendCommand(
								keyEnum, getValue(keyEnum, true),
								new CommandManager.CommandCallback() {
									
									@Override
									public void onSuccess(long sn) {
										Logger.info("SettingTask", "onSuccess key = "+syncEventId);
									}
									
									@Override
									public void onFailure(long sn, int errorCode) {
										Logger.info("SettingTask", "onFailure key = "+syncEventId);
										// Only failures are broadcast here. Success is broadcast
										// when the band's reply reaches the listener registered in
										// onCreate.
										broadcastResult(syncEventId, false);
									}
								});
						
						// The first match stops the scan, so one broadcast sends at most one
						// command even if two commands share a subCommand.
						break;
					}
					
				}
				
				if(syncEventId == SET_TIME.subCommand)
				{	
					// The 1000 ms gap drops a repeated request that comes right after a sync. The
					// epoch check skips syncing while the phone clock reads earlier than the base
					// returned by DateTimeUtil.
					if(Math.abs(SystemClock.uptimeMillis()-lastSyncTime)>1000 && System.currentTimeMillis()>DateTimeUtil.getEpochBaseMillis()){
						CommandManager.getInstance().sendCommandNoCallback(SET_TIME, DateTimeUtil.buildClockSyncPayload());
						lastSyncTime = SystemClock.uptimeMillis();
					}	
				}
				
			} else if (Intent.ACTION_TIME_CHANGED.equals(action)
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
					// Phone time or time-zone changes sync at once when the last send was more
					// than 3000 ms ago. For example, with lastSyncTime at 10000 and uptime at
					// 14000, the band is synced and lastSyncTime becomes 14000.
					if(Math.abs(SystemClock.uptimeMillis()-lastSyncTime)>3000){
						if(System.currentTimeMillis()>DateTimeUtil.getEpochBaseMillis()){
							CommandManager.getInstance().sendCommandNoCallback(SET_TIME, DateTimeUtil.buildClockSyncPayload());
							lastSyncTime = SystemClock.uptimeMillis();
						}	
					}else{
						// debounce bursts of time changes: sync once they settle
						lastSyncTime = SystemClock.uptimeMillis();
						removeCallback(syncTimeTask);
						postCallback(syncTimeTask, 3000);
					}
			}else if (IntentActions.PROFILE_CHANGE_ACTION.equals(action)) {
				// Profile edits go to the band directly, with no result broadcast.
				CommandManager.getInstance().sendCommandNoCallback(
						SET_PROFILE, buildProfile());
			}else if (action.equals(BtStateManager.ACTION_BLE_CONNECT_STATUS)) {
				// The status extra defaults to -1 when missing; for status 12 the reason is logged
				// with a default of 16. This branch only logs.
				int ble_status = intent.getIntExtra(
						"extra.connect.status", -1);
				Logger.debug("SettingTask", "ble_status: " + ble_status);

				if (12 == ble_status) {
					Logger.debug(
							"SettingTask",
							"reason: "
									+ intent.getIntExtra(
											"extra.connect.reason",
											16));
				}
			} else if (action.equals(BtStateManager.ACTION_WATCH_ROM_CHANGE)) {
			}
		}
	};
	
	/**
	 * Delayed half of the time-change debounce; it applies the same epoch guard and records the
	 * send time so later changes measure their gap from it.
	 */
	private Runnable syncTimeTask = new Runnable() {
		
		@Override
		public void run() {
			if(System.currentTimeMillis()>DateTimeUtil.getEpochBaseMillis()){
				CommandManager.getInstance().sendCommandNoCallback(SET_TIME, DateTimeUtil.buildClockSyncPayload());
				lastSyncTime = SystemClock.uptimeMillis();
			}	
		}
	};

	@Override
	public void onConnected() {
		super.onConnected();
		// Clears the ROM-check flag on every connection; applyMainCodeVersion sets it again once a
		// version reply is processed.
		VersionUtil.setFlagCheckRomOk(false);
		syncDateFormat();
	}

	@Override
	public void onDisconnect() {
		// Resets the cached battery state and the update flags, so stale values from the last band
		// don't survive a disconnect.
		VersionUtil.setFlagCheckRomOk(false);
		VersionUtil.setCanUpdate(false);
		WatchSettings mWatchSettings = WatchSettings.getInstance(context);
		mWatchSettings.setBatteryCharging(false);
		mWatchSettings.setBatteryLevel(0);
		FotaManager.getInstance(context).resetVersionTime();
		super.onDisconnect();
	}

	/**
	 * Handles the band's sync-time request and triggers a time sync
	 * when the band's flag asks for it.
	 */
	private class SyncTimeCallback implements DataListener {
		@Override
		public boolean onReceive(long sn, int cmd, byte[] buf) {
			Logger.info("SettingTask", "WatchQequestSyncTime ");
			boolean isNeedSyncTime = false;
			
			// A null or empty reply leaves isNeedSyncTime false and the method just returns.
			if (buf != null && buf.length>0) {
				byte syncFlag = buf[0];
				Logger.info("SettingTask", "WatchQequestSyncTime syncFlag:"+syncFlag+" NEED_SYNC_TIME_FLAG:-16");
				// buf[0] is widened with sign extension, so only the byte 0xF0 (value -16) equals
				// the int 0xFFFFFFF0 and requests a sync.
				if(0xFFFFFFF0 == syncFlag)
				{
					isNeedSyncTime = true;
				}
			}
			Logger.info("SettingTask", "WatchQequestSyncTime isNeedSyncTime:"+isNeedSyncTime);

			if (isNeedSyncTime) {
				// Before resyncing, a zero-valued walk record is stored at the current time. The
				// sync is then requested by broadcasting to this task's own receiver, which
				// applies the 1000 ms guard.
				insertWalkRecord(0);
				Intent syncTimeIntent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
				syncTimeIntent.putExtra("extra.sync.event.id",
						SET_TIME.subCommand);
				context.sendBroadcast(syncTimeIntent);
			}
			return true;
		}
	}
	
	private class SetProfileCallback implements DataListener {
		@Override
		public boolean onReceive(long sn, int cmd, byte[] buf) {
			// A profile reply from the band tells the rest of the app, through
			// ALLOW_SYNC_DATA_ACTION, that data sync may proceed.
			Intent intent = new Intent(IntentActions.ALLOW_SYNC_DATA_ACTION);
			context.sendBroadcast(intent);
			return true;
		}
	}

	private void broadcastResult(int syncEventId, boolean success) {
		// Reply listeners may still fire while context is null; they then broadcast nothing.
		if (context == null) {
			return;
		}
		Intent intent = null;
		if(success)
		{
			intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS);
		}
		else
		{
			intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_FAIL);
		}
		intent.putExtra("extra.sync.event.id", syncEventId);
		context.sendBroadcast(intent);
		Logger.debug("SettingTask", "broadcastSuccess " + syncEventId + " ,"+ intent.toString());
	}

	/**
	 * Builds the payload for one command from the stored settings. Commands without a case, and
	 * watch-type-dependent cases when the type is neither 1 nor 2, return null.
	 */
	public byte[] getValue(BandCommand keyEnum, boolean isFromSync) {
		byte[] buf = null;
		CloudRequest.loadUserId(context, false);
		WatchSettings watchSettings = WatchSettings.getInstance(context);
		GoalsPreferences goalsPre = GoalsPreferences.getInstance(context);
		Logger.debug("SettingTask", "=====> getValue: " + keyEnum.name());
		switch (keyEnum) {
		case SYNC_SETTINGS_ALARM_REMINDER:
			buf = new byte[1];
			buf[0] = (byte) (watchSettings.isAlarmEnabled() ? 1 : 0);
			break;
		case SYNC_SETTINGS_ANTI_LOSS_REMINDER:
			// Type 1 bands take a one-byte on/off flag. Type 2 bands take the low two bytes of the
			// anti-loss value in little-endian order, so 300 becomes 0x2C 0x01.
			if(BtStateManager.getInstance().getWatchType()==1)
			{
				buf = new byte[1];
				buf[0] = (byte) (watchSettings.isAntiLossReminder() ? 1 : 0);				
			}
			else if(BtStateManager.getInstance().getWatchType()==2)
			{
				buf = new byte[2];
				ByteBuffer memoryBuf = ByteBuffer.allocate(4);
				memoryBuf.order(ByteOrder.LITTLE_ENDIAN);
				memoryBuf.putInt(watchSettings.getAntiLossValue());
				buf[0] = memoryBuf.get(0);
				buf[1] = memoryBuf.get(1);				
			}
			break;
		case SYNC_SETTINGS_SEDENTARY_REMINDER:
			if(BtStateManager.getInstance().getWatchType()==1)
			{
				buf = new byte[1];
				buf[0] = (byte) (watchSettings.isSedentaryReminder() ? 1 : 0);				
			}
			else if(BtStateManager.getInstance().getWatchType()==2)
			{
				// Type 2 layout: bytes 0-1 hold the low 16 bits of the reminder value and bytes
				// 2-5 the full reminder time, both little-endian. A value of 1 with time 3600
				// gives 01 00 10 0E 00 00.
				buf = new byte[6];		
				ByteBuffer memoryBuf0 = ByteBuffer.allocate(4);
				memoryBuf0.order(ByteOrder.LITTLE_ENDIAN);
				memoryBuf0.putInt(watchSettings.getInactivityReminderValue());				
				buf[0] = memoryBuf0.get(0);
				buf[1] = memoryBuf0.get(1);
				ByteBuffer memoryBuf1 = ByteBuffer.allocate(4);
				memoryBuf1.order(ByteOrder.LITTLE_ENDIAN);
				memoryBuf1.putInt(watchSettings.getInactivityReminderTime());				
				buf[2] = memoryBuf1.get(0);
				buf[3] = memoryBuf1.get(1);
				buf[4] = memoryBuf1.get(2);
				buf[5] = memoryBuf1.get(3);
			}
			break;
		case SYNC_SETTINGS_ACTIVATE_ON_WRIST_RAISE:
			// Only type 2 bands get the low two bytes of the sensitivity level; other types send a
			// null payload.
			if(BtStateManager.getInstance().getWatchType()==2)
			{
			    buf = new byte[2];
				ByteBuffer memoryBuf = ByteBuffer.allocate(4);
				memoryBuf.order(ByteOrder.LITTLE_ENDIAN);
				memoryBuf.putInt(watchSettings.getActivateSwitchSensitivityLevel());
				buf[0] = memoryBuf.get(0);
				buf[1] = memoryBuf.get(1);
			}
			break;
		case SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER:
			if(BtStateManager.getInstance().getWatchType()==2)
			{			   
				buf = new byte[4];
		        buf[0] = (byte) (watchSettings.isMuteOnWatchSwitcher() ? 1:0);
				// Bytes 1 and 2 are inverted against their switches: an enabled incoming or
				// calendar mute sends 0. Byte 0 is not inverted, and byte 3 is always 0.
				buf[1] = (byte) (watchSettings.isIncomingMuteOnWatchSwitch() ? 0:1);
				buf[2] = (byte) (watchSettings.isCalendarMuteOnWatchSwitch() ? 0:1);
				buf[3] = 0;
				Logger.info("SettingTask", "flip to mute:value[0] = "+buf[0]+" ,value[1] = " + buf[1] + ",value[2] = "+buf[2]);
			}
			break;
		case SYNC_SETTINGS_SOS_REMINDER:
			buf = new byte[1];
			buf[0] = (byte) (watchSettings.isSosReminder() ? 1 : 0);
			break;
		case SYNC_SETTINGS_CALENDAR_REMINDER:
			buf = new byte[1];
			buf[0] = (byte) (watchSettings.isCalendarReminder() ? 1 : 0);
			break;
		case SYNC_SETTINGS_MUSIC_CONTROL:
			buf = new byte[1];
			buf[0] = (byte) (watchSettings.isMusicReminder() ? 1 : 0);
			break;
		case SYNC_SETTINGS_CAMERA_CONTROL:
			buf = new byte[1];
			buf[0] = (byte) (watchSettings.isCameraReminder() ? 1 : 0);
			break;
		case SYNC_SETTINGS_VIDEO_CONTROL:
			buf = new byte[1];
			buf[0] = (byte) (watchSettings.isVideoReminder() ? 1 : 0);
			break;
		case SYNC_SETTINGS_SLEEP_MODE:
			buf = new byte[1];
			buf[0] = 1;
			break;
		case SYNC_SETTINGS_THEME:
			buf = new byte[1];
			// Masking with 0xff keeps only the low byte, so a theme value of 257 is sent as 1.
			buf[0] = (byte) (watchSettings.getTheme() & 0xff);
			break;
		case SYNC_SETTINGS_LIGHT:
			buf = new byte[1];
			buf[0] = (byte) (watchSettings.getLightLevel() & 0xff);
			break;
		case SET_TIME:
			buf = DateTimeUtil.buildClockSyncPayload();
			break;
		case SET_PROFILE:
			buf = buildProfile();
			break;
		case SYNC_SETTINGS_SEQUENCE:
			// The menu order goes out only when isFromSync is true; a call from run() leaves this
			// payload null.
			if (isFromSync) {
				buf = watchSettings.getMenuBytes();
			}
			break;
		case SET_TARGET:
			buf = goalsPre.toByteArray();
			break;
		case SYNC_SETTINGS_BLACK_LIGHT:
			// The two watch types read their timeout from different settings, and each is cut to
			// its low byte.
			if(BtStateManager.getInstance().getWatchType()==1)
			{
				buf = new byte[1];
				buf[0] = (byte) (watchSettings
						.getWatchScreenTimeout() & 0xff);				
			}
			else if(BtStateManager.getInstance().getWatchType()==2)
			{
				buf = new byte[1];
				buf[0] = (byte) (watchSettings
						.getScreenTimeOut() & 0xff);				
			}
			break;
		
		case SYNC_SETTINGS_HOME_TIME_ZONE:
			buf = buildHomeTimeZone();
			break;
		case SYNC_SETTINGS_TEMPERATURE_UNIT:
			buf = new byte[1];
			// The cast keeps only the low byte of the temperature setting.
			buf[0] = (byte) (watchSettings
					.getTemperature());
			Logger.info("enumtest", "value[0] = " + buf[0]);
			break;
		case SYNC_SETTINGS_SHAKE_TO_MUTE_INCOMING_CALL:
			buf = new byte[1];
			buf[0] = (byte) (watchSettings.isShakeToMuteSwitcher() ? 1:0);
			Logger.info("shaketest", "value[0] = " + buf[0]);
			break;
		case SYNC_SETTINGS_DAILY_GOAL_REMINDER:
			buf = new byte[1];
			buf[0] = (byte) (watchSettings.isDailyGoalReminder() ? 1:0);
			Logger.info("dailyremindertest", "value[0] = " + buf[0]);
			break;

		}
		Logger.infoBytes("SettingTask "+keyEnum.name(), buf);
		return buf;
	}

	@Override
	public void run() {

		// update() from Task runs before any payload is built.
		update();

		BleCmdManager.getInstance();

		for (final BandCommand keyEnum : syncKeys) {
			Logger.info("SettingTask", "ready to send keyEnum.name = "+keyEnum.name());
			// Each send is wrapped separately, so an exception while building or sending one key
			// is logged and the rest of syncKeys still goes out.
			try {
				CommandManager.getInstance().sendCommandNoCallback(keyEnum, getValue(keyEnum, false));
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("SettingTask", keyEnum+": "+ e.toString());
			}
		}
		
		
	}

	class VersionCallback implements DataListener {
		@Override
		public boolean onReceive(long sn, int cmd, byte[] buf) {
			
			// A null reply becomes an empty string, which splits into one field and is then
			// ignored by applyVersionInfo.
			String versionInfo = buf != null ? (new String(buf)).trim() : "";
			
			applyVersionInfo(versionInfo);
			
			Logger.debug("SettingTask", "Get All Version ===>" + versionInfo);

			return true;
		}
	}
	
	class DateFormatCallback implements DataListener {
		@Override
		public boolean onReceive(long sn, int cmd, byte[] buf) {
			// Any first byte other than 1 resends the date format, so the exchange repeats until
			// the band answers 1.
			if(1 == buf[0]) {
				Logger.info("SettingTask", "yxy CHECK_FLAG is success");
			} else {
			    Logger.info("SettingTask", "yxy CHECK_FLAG is failed, try again");
			    syncDateFormat();
			}
			return true;
		}
	}
	
	class GetWatchDataCallback implements DataListener {
		@Override
		public boolean onReceive(long sn, int cmd, byte[] buf) {
			WatchSettings mWatchSettings = WatchSettings.getInstance(context);
			// The first two reply bytes are the watch-face key and type key; both listeners store
			// them and broadcast the same watch-changed action.
			mWatchSettings.setWatchFaceKey(buf[0]);
			mWatchSettings.setWatchFaceTypeKey(buf[1]);
			Log.i("SettingTask", "GetWatchDataCallback buf[0]:" + buf[0]
					+ "buf[1]:" + buf[1]);
			Intent intent = new Intent("action.wearable.smartband2.watch.changed");
			context.sendBroadcast(intent);
			return true;
		}
	}
	
	class SetWatchDataCallback implements DataListener {
		@Override
		public boolean onReceive(long sn, int cmd, byte[] buf) {
			WatchSettings mWatchSettings = WatchSettings.getInstance(context);
			mWatchSettings.setWatchFaceKey(buf[0]);
			mWatchSettings.setWatchFaceTypeKey(buf[1]);
			Log.i("SettingTask", "SetWatchDataCallback buf[0]:" + buf[0]
					+ "buf[1]:" + buf[1]);
			Intent intent = new Intent("action.wearable.smartband2.watch.changed");
			context.sendBroadcast(intent);
			return true;
		}
	}
	
	class SendWatchFaceCallback implements DataListener {
		@Override
		public boolean onReceive(long sn, int cmd, byte[] buf) {
			WatchSettings mWatchSettings = WatchSettings.getInstance(context);
			for(int i = 0; i < buf.length; i++)
			{
				Log.i("SettingTask", "SendWatchFaceDataCallback" + " buf.length:" + buf.length
							+ "buf[" + i +"]:" + buf[i]);
			}
			// The whole reply is encoded and stored under the face id in buf[0].
			String info = WallpaperUtil.encodeState(buf);
			mWatchSettings.setGoWatchfaceData(buf[0], info);
			Intent intent = new Intent("action.wearable.smartband2.watchface.changed");
			context.sendBroadcast(intent);
			return true;
		}
	}
	
	class SendAllWatchFaceCallback implements DataListener {
		@Override
		public boolean onReceive(long sn, int cmd, byte[] buf) {
			WatchSettings mWatchSettings = WatchSettings.getInstance(context);
			//buf[0] = CurrentWatchfaceType
			mWatchSettings.setGoCurrentWatchfaceType(buf[0]);
			for(int i = 0; i < buf.length; i++)
			{
				Log.i("SettingTask", "SendAllWatchFaceDataCallback" + " buf.length:" + buf.length
							+ "buf[" + i +"]:" + buf[i]);
			}
			ByteBuffer byteBuffer;
			// Records start at index 1 and are 12 bytes apart, and only the first 6 bytes of each
			// are encoded. With a length of 25, bytes 1-6 and 13-18 are stored. With a length of
			// 10 only bytes 1-6 are stored, and a length of 6 stores nothing.
			for(int i = 1 ; i < buf.length; i+=12)
			{
				// The loop stops before a record whose six bytes would pass the end of the buffer;
				// earlier records stay stored.
				if(buf.length <= (i+5))
				{
					Logger.debug("SettingTask", "out of range");
					break;
				}
				else
				{
					byteBuffer = ByteBuffer.allocate(6);
					byteBuffer.put(buf[i]);
					byteBuffer.put(buf[i+1]);
					byteBuffer.put(buf[i+2]);
					byteBuffer.put(buf[i+3]);
					byteBuffer.put(buf[i+4]);
					byteBuffer.put(buf[i+5]);
					String info = WallpaperUtil.encodeState(byteBuffer.array());
					Log.i("SettingTask", "buf[" + i +"]:" + buf[i] + "generateWatchFaceData::" + info);
					mWatchSettings.setGoWatchfaceData(buf[i], info);
				}
			}
			Intent intent = new Intent("action.wearable.smartband2.watchface.changed");
			context.sendBroadcast(intent);
			
			return true;
		}
	}
	
	
	
	class BatteryLevelCallback implements DataListener {
		@Override
		public boolean onReceive(long sn, int cmd, byte[] buf) {
			if (buf == null || buf.length < 1) {
				return true;
			}
			Log.i("SettingTaskBattery", "buf.length = " + buf.length);
			String batteryInfo = "";
			for (byte b : buf) {
				batteryInfo += String.format("%02x ", b);
			}
			Logger.debug("SettingTask", "batteryInfo = " + batteryInfo);
			Logger.verboseBytes("SettingTask", buf);
			WatchSettings mWatchSettings = WatchSettings.getInstance(context);
			if (1 == buf.length) {	
				// The level byte is scaled to a percentage out of 4 and capped at 100: level 3
				// gives 75 and level 5 gives 125, stored as 100.
				int progress = (buf[0] * 100 /4);
				mWatchSettings.setBatteryLevel(buf[0]);
				mWatchSettings.setBatteryProgress(progress > 100 ? 100 : progress);
			} else if (4 == buf.length) {
				int progress = (buf[0] * 100 /4);
				boolean isCharging = buf[1] == 1 ? true: false;
				byte percent = buf[3];
				mWatchSettings.setBatteryCharging(isCharging);
				mWatchSettings.setBatteryLevel(buf[0]);
				mWatchSettings.setBatteryProgress(progress > 100 ? 100 : progress);
				mWatchSettings.setBatteryPercent(percent);				
			}
			// Success is broadcast for any non-empty reply, including lengths other than 1 and 4.
			broadcastResult(GET_BATTERY_LEVEL.subCommand, true);
			return true;
		}
	}

	private void insertWalkRecord(int progress) {
		long currentTime = System.currentTimeMillis();
		CloudSportDetail sportDetail = CloudSportDetail.obtain();
		// The record spans 2 ms around now, with zero steps, distance, duration and calories, and
		// progress is stored in Xinfo2.
		sportDetail.setTimestamp(currentTime - 1);
		sportDetail.setTimeEnd(currentTime + 1);
		sportDetail.setXinfo2(progress);
		sportDetail.setUsrId(CloudRequest.getUserId());
		sportDetail.setSportType(ActivityType.WALK.name());
		sportDetail.setDataType(1);

		sportDetail.setSteps(0L);
		sportDetail.setDistance(0.0f);
		sportDetail.setDurations(0L);
		sportDetail.setCalories(0.0f);
		
		// retry the insert once if it failed
		long insertId = SportDataInterface.insertSportDetail(
				context.getContentResolver(), sportDetail, true);
		// An insert id of 0 or less counts as failure and triggers one more attempt; a second
		// failure is not reported.
		if (insertId <= 0) {
			insertId = SportDataInterface
					.insertSportDetail(context.getContentResolver(), sportDetail,true);
		}
	}
	
	public SettingTask(){
		super();
		retryLimit = 9;
		// mainCodeVersion stays null until refreshMainCodeVersion succeeds with network available.
		mainCodeVersion = null;
	};
	
	private final int retryLimit;
	
	private String mainCodeVersion = null;
	
	/**
	 * Without network the method returns early and mainCodeVersion keeps its earlier value,
	 * possibly null. Otherwise the FOTA version is fetched, with null stored as "" both in the
	 * field and in WatchSettings.
	 */
	private void refreshMainCodeVersion(){
		if (!NetworkUtil.isNetworkAvailable(context)) {
			return;
		}
		FotaManager fotaManager = FotaManager.getInstance(context);
		mainCodeVersion = fotaManager.getFotaVersion();
		WatchSettings watchSettings = WatchSettings.getInstance(context);
		if (mainCodeVersion == null)
			mainCodeVersion = "";

		watchSettings.setOtaServiceVersion(mainCodeVersion);
	}

	/**
	 * Builds the 16-byte profile. Bytes 0-3 are fixed at 1 0 0 0, bytes 4-7 hold height and bytes
	 * 8-11 weight, each little-endian. Byte 12 is gender, byte 13 age, byte 14 zero and byte 15
	 * the unit flag.
	 */
	public byte[] buildProfile() {
		String userId = CloudRequest.getUserId();

		byte[] buf = new byte[16];
		
		userId.getBytes();

		buf[0] = (byte) 1;
		buf[1] = (byte) 0;
		buf[2] = (byte) 0;
		buf[3] = (byte) 0;
		
		UserPreferences pref = UserPreferences.getInstance(context);
		
		VisitorProfilePreference prefVr = VisitorProfilePreference.getInstance(context);
		
		boolean isLog = AccountModel.getInstance().isLoggedIn();
		UnitSystem unitSystem;
		int heights;
		int weights;
		Gender gender;
		int age;
		// A logged-in account uses the account preferences; otherwise the visitor profile supplies
		// every field.
		if(isLog){
			unitSystem = pref.getUnitSystem();
			heights = pref.getHeight();
			weights = pref.getWeight();
			gender = pref.getGender();
			age = pref.getAge(pref.getBirthday());			
		}else{
			unitSystem = prefVr.getUnitSystem();
			heights = prefVr.getHeightCm();
			weights = prefVr.getRoundedWeight();
			gender = prefVr.getGender();
			age = prefVr.getAge(prefVr.getBirthYear());			
		}
		

		// Non-positive values are replaced by gender defaults: height 170 or 160, weight 70 or 50.
		// A male with no height sends 170, that is AA 00 00 00.
		if (heights <= 0 ) {
			Logger.error("SettingTask", "height error "+heights+", send default");
			heights = gender == Gender.male ? 170: 160;
		}
		buf[4] = (byte) heights;
		buf[5] = (byte) (heights >> 8);
		buf[6] = (byte) (heights >> 16);
		buf[7] = (byte) (heights >> 24);

		if (weights  <= 0) {
			Logger.error("SettingTask", "weight error "+weights+", send default");
			weights = gender == Gender.male ? 70: 50;
		}
		buf[8] = (byte) weights;
		buf[9] = (byte) (weights >> 8);
		buf[10] = (byte) (weights >> 16);
		buf[11] = (byte) (weights >> 24);

		buf[12] = (byte) ((gender == Gender.male) ? 1 : 0);
		// Age is cast to a byte, so only its low 8 bits reach the band.
		buf[13] = (byte) age;
		buf[14] = (byte) 0;
		// Only the british unit system sets 1; every other unit system sends 0.
		buf[15] = (byte) (unitSystem == UnitSystem.british ? 1 : 0);

		Logger.info("SettingTask", "Send userID = " + CloudRequest.getUserId());
		Logger.info("SettingTask", "send evan : "+ buf.toString());
		return buf;
	}

	private String getMainAssetVersion() {
		return VersionUtil.getOtaVersion(context,0);
	}

	private String getSecondAssetVersion() {
		return VersionUtil.getOtaVersion(context,1);
	}

	private String getThirdAssetVersion() {
		return VersionUtil.getOtaVersion(context,2);
	}
	
	private void syncDateFormat() {
		// Reads the system date format and sends it only when it maps to a known code. An unset
		// setting or an unknown pattern gives 0, and nothing is sent.
		String dateFormatString = Settings.System.getString(context.getContentResolver(), "date_format");
		byte dateFormatCode = (byte) dateFormatToCode(dateFormatString);
		if(0 != dateFormatCode) {
			byte[] dateFormat = new byte[2];
			dateFormat[0] = 1;
			dateFormat[1] = dateFormatCode;
			Logger.info("SettingTask", "yxy The date format is record");
			Logger.debugBytes("SettingTask", dateFormat, dateFormat.length);
			CommandManager.getInstance().sendCommandNoCallback(BandCommand.SYNC_SETTINGS_DATE_FORMAT, dateFormat);
		} else {
			Logger.info("SettingTask", "yxy The date format is not record");
		}
	}
	
	/**
	 * Maps each supported pattern to codes 0x01-0x09 and the empty string to 0x0A; null and other
	 * patterns give 0. For example, "dd-MM-yyyy" gives 0x02, sent as 01 02.
	 */
	private int dateFormatToCode(String dateFormatString){
		int dateFormatCode = 0;
		
		if("MM-dd-yyyy".equals(dateFormatString)){
			dateFormatCode = 0x01;
		}else if("dd-MM-yyyy".equals(dateFormatString)){
			dateFormatCode = 0x02;
		}else if("yyyy-MM-dd".equals(dateFormatString)){
			dateFormatCode = 0x03;
		}else if("EE-MM-dd-yyyy".equals(dateFormatString)){
			dateFormatCode = 0x04;
		}else if("EE-dd-MM-yyyy".equals(dateFormatString)){
			dateFormatCode = 0x05;
		}else if("yyyy-MM-dd-EE".equals(dateFormatString)){
			dateFormatCode = 0x06;
		}else if("EE-MMM-d-yyyy".equals(dateFormatString)){
			dateFormatCode = 0x07;
		}else if("EE-d-MMM-yyyy".equals(dateFormatString)){
			dateFormatCode = 0x08;
		}else if("yyyy-MMM-d-EE".equals(dateFormatString)){
			dateFormatCode = 0x09;
		}else if("".equals(dateFormatString)){
			dateFormatCode = 0x0A;
		}

		return dateFormatCode;
	}
	
	private void applyVersionInfo(String versionInfo) {
		// String.split drops trailing empty fields, so a reply whose last fields are empty has
		// fewer than 8 parts and is ignored entirely.
		String[] versionArray = versionInfo.split("@");
		if (versionArray == null || versionArray.length != 8) {
			return;
		}
		// The order matters. uboot is checked against the bootloader version stored from an
		// earlier reply, and the bootload step then re-checks with both new values. The main-code
		// step refreshes mainCodeVersion, which the watch and asset steps read afterwards.
		applyDeviceName(versionArray[0]);
		applyUbootVersion(versionArray[1]);
		applyBootloadVersion(versionArray[2]);
		applyMainCodeVersion(versionArray[3]);
		applyBuildNumber(versionArray[4]);
		applyWatchVersion(versionArray[5]);
		applyAssetVersion(versionArray[6]);
		applyHardwareVersion(versionArray[7]);
	}
	
	private void applyDeviceName(String versionInfo){
		WatchSettings mWatchSetting = WatchSettings.getInstance(context);
		// Each field is trimmed before it is stored, and blank fields are stored as "".
		if ((versionInfo == null) || TextUtil.isBlank(versionInfo)) {
			mWatchSetting.setRomCurefData("");
		} else {
			mWatchSetting.setRomCurefData(versionInfo.trim());
		}		
	}
	
	private void applyUbootVersion(String versionInfo){
		WatchSettings mWatchSetting = WatchSettings.getInstance(context);

		if ((versionInfo == null) || TextUtil.isBlank(versionInfo)) {
			mWatchSetting.setRomUbootVersion("");
		} else {
			mWatchSetting.setRomUbootVersion(versionInfo.trim());

			// Update is allowed only when an OTA file is ready and both uboot and bootloader pass
			// their base-version comparisons; otherwise the can-update flag is cleared.
			if (true == VersionUtil.isOtaFileReady(context)
					&& VersionUtil.compareBaseVersion("uboot",
							mWatchSetting.getRomUbootVersion()) >= 0
					&& VersionUtil.compareBaseVersion("bootload",
							mWatchSetting.getRomBootloaderVersion()) >= 0) {
				VersionUtil.setCanUpdate(true);
				Logger.info("SettingTask", "setRomCanUpdate true");
			} else {
				Logger.info(
						"SettingTask",
						"can`t ota because uboot and bootload not match : "
								+ mWatchSetting.getRomUbootVersion() + ","
								+ mWatchSetting.getRomBootloaderVersion());
				VersionUtil.setCanUpdate(false);
			}
		}	
	}
	
	private void applyBootloadVersion(String versionInfo){
		WatchSettings mWatchSetting = WatchSettings.getInstance(context);
		if ((versionInfo == null) || TextUtil.isBlank(versionInfo)) {
			mWatchSetting.setRomBootloaderVersion("");
		} else {
			mWatchSetting.setRomBootloaderVersion(versionInfo.trim());

			if (true == VersionUtil.isOtaFileReady(context)
					&& VersionUtil.compareBaseVersion("uboot",
							mWatchSetting.getRomUbootVersion()) >= 0
					&& VersionUtil.compareBaseVersion("bootload",
							mWatchSetting.getRomBootloaderVersion()) >= 0) {
				VersionUtil.setCanUpdate(true);
				Logger.info("SettingTask", "setRomCanUpdate true");
			} else {
				Logger.info(
						"SettingTask",
						"can`t ota because uboot and bootload not match : "
								+ mWatchSetting.getRomUbootVersion() + ","
								+ mWatchSetting.getRomBootloaderVersion());
				VersionUtil.setCanUpdate(false);
			}
		}	
	}
	
	private void applyMainCodeVersion(String versionInfo){
		String VersionFota="";
		String VersionAss="";
		String VersionWac="";
		String VersionWatchCon="";
		
		WatchSettings mWatchSetting = WatchSettings.getInstance(context);
		String currentMainCodeVersion = mWatchSetting
				.getRomMainCodeVersion();
		// A change is announced only when a previous version was stored and differs, so the first
		// version after an empty store broadcasts nothing.
		if (currentMainCodeVersion != null
				&& !currentMainCodeVersion.equals("")
				&& !mWatchSetting.getRomMainCodeVersion().equals(
						versionInfo)) {
			Intent notifyIntent = new Intent(
					BtStateManager.ACTION_WATCH_ROM_CHANGE);
			context.sendBroadcast(notifyIntent);
			Logger.info(
					"SettingTask",
					"ACTION_ROM_VERSION_CHANGE "
							+ mWatchSetting
									.getRomMainCodeVersion()
							+ " => " + (versionInfo));
		}
		mWatchSetting.setRomMainCodeVersion(versionInfo);
		
		// VersionFota holds the watch's current main-code segment, and VersionWatchCon the version
		// already downloaded for OTA.
		VersionFota = mWatchSetting.getRomMainCodeVersion();
		VersionFota = VersionUtil.getVersionSegment(VersionFota);
		VersionWatchCon = VersionUtil.getOtaDownloadedVersion();
		
		if(VersionUtil.isOtaFileReady(context)){
			VersionAss = getMainAssetVersion();
			VersionAss = VersionUtil.getVersionSegment(VersionAss);
		}
		refreshMainCodeVersion();
		Logger.info("SettingTask", "MainCodeVersion check callback FOTA:"
				+ mainCodeVersion + " ASSET:" + VersionAss + " WATCH:"
				+ VersionFota + " WATCHCON:" + VersionWatchCon);

		// Uses the server version when it is newer than the local package, equal but not yet
		// downloaded, incompatible with it, or when isSameCuReference returns 0.
		if (VersionFota != null && !VersionFota.isEmpty()
				&& null!=mainCodeVersion && !mainCodeVersion.isEmpty()
				&& (VersionUtil.compareVersion(mainCodeVersion, VersionAss) > 0
				|| (VersionUtil.compareVersion(mainCodeVersion, VersionAss) == 0 && !FotaManager
				 .getInstance(context).isAlreadyDownloaded())
						|| !VersionUtil.isCompatibleVersion(mainCodeVersion,
								VersionAss)
						|| VersionUtil.isSameCuReference(context) == 0)) {
			
			int k1 = VersionUtil.compareVersion(mainCodeVersion,VersionFota);
			int k2 = VersionUtil.compareVersion(mainCodeVersion,VersionWatchCon);
			// An update is flagged when the server version is newer than the watch version and
			// either newer than the downloaded one, or equal to it with OTA state below 2. With k1
			// = 1 and k2 = 0, state 1 flags an update and state 2 does not.
			boolean OtaStatus = k1 > 0
					&& (k2 > 0 || (k2 == 0 && VersionUtil.getOtaState() < 2));
			Logger.info("SettingTask","FOTA result:" + OtaStatus + ", OTA state = "+ VersionUtil.getOtaState());
			VersionUtil.setNeedDownload(OtaStatus);

			VersionUtil.setNeedUpdateBit(OtaStatus, 0);
		} else if (VersionFota != null && !VersionFota.isEmpty()
				&& VersionAss != null && !VersionAss.isEmpty()
				&& FotaManager.getInstance(context).isAlreadyDownloaded()
				&& VersionUtil.isCompatibleVersion(VersionAss, VersionFota)
				&& VersionUtil.isSameCuReference(context) == 1) {
			VersionUtil.setNeedDownload(false);
			int k1 = VersionUtil.compareVersion(VersionAss,VersionFota);
			int k2 = VersionUtil.compareVersion(VersionAss,VersionWatchCon);

			boolean OtaStatus = k1 > 0
					&& (k2 > 0 || (k2 == 0 && VersionUtil.getOtaState() < 2));
			Logger.info("SettingTask","FOTA result:" + OtaStatus + ", OTA state = "+ VersionUtil.getOtaState());
			VersionUtil.setNeedUpdateBit(OtaStatus, 0);

		} else {
			VersionUtil.setNeedDownload(false);
			//set all versions to NO update
			VersionUtil.setNeedUpdateAll(false);

		}

		// This can grant update permission but never revokes it; revocation happens in the uboot
		// and bootload steps and on disconnect.
		if (true == VersionUtil.isOtaFileReady(context)
				&& VersionUtil.compareBaseVersion("uboot",
						mWatchSetting.getRomUbootVersion()) >= 0
				&& VersionUtil.compareBaseVersion("bootload",
						mWatchSetting.getRomBootloaderVersion()) >= 0) {
			VersionUtil.setCanUpdate(true);
		}
				
		// Marks the ROM check complete; onConnected and onDisconnect clear it again.
		VersionUtil.setFlagCheckRomOk(true);	
	}
	
	private void applyBuildNumber(String versionInfo){
		WatchSettings mWatchSetting = WatchSettings.getInstance(context);
		mWatchSetting.setRomRs0Version(versionInfo != null ? versionInfo.trim() : "");		
	}
	
	private void applyWatchVersion(String versionInfo){
		String VersionFota="";
		String VersionAss="";
		String VersionWatch="";
		String VersionWatchCon="";
		WatchSettings mWatchSetting = WatchSettings.getInstance(context);
		if ((versionInfo == null) || TextUtil.isBlank(versionInfo)) {
			mWatchSetting.setRomRs1Version("");
		} else {
			mWatchSetting.setRomRs1Version(versionInfo.trim());

			VersionWatch = mWatchSetting.getRomRs1Version();
			VersionWatch = VersionUtil.getVersionSegment(VersionWatch);
			VersionWatchCon = VersionUtil.getOtaDownloadedVersion();
			if(VersionUtil.isOtaFileReady(context)){
				VersionAss = getSecondAssetVersion();
				VersionAss = VersionUtil.getVersionSegment(VersionAss);				
			}
			// Reuses the server version that applyMainCodeVersion just refreshed, so this step
			// relies on running after it in applyVersionInfo.
			VersionFota = mainCodeVersion;

			Log.d("SettingTask", "FOTA:" + VersionFota
					+ " ASSET:" + VersionAss + " WATCH:" + VersionWatch);

			boolean OtaStatus = false;
			// Same decision as the main-code step, using the second asset and update bit 1; a
			// blank field skips the decision and leaves bit 1 unchanged.
			if (VersionWatch != null && !VersionWatch.isEmpty()
					&& VersionFota != null && !VersionFota.isEmpty()
					&& (VersionUtil.compareVersion(VersionFota, VersionAss) > 0
					|| (VersionUtil.compareVersion(VersionFota, VersionAss) == 0 && !FotaManager
							.getInstance(context).isAlreadyDownloaded())
					|| !VersionUtil.isCompatibleVersion(VersionFota, VersionAss)
					|| VersionUtil.isSameCuReference(context) == 0)) {
				int k1 = VersionUtil.compareVersion(VersionFota, VersionWatch);
				int k2 = VersionUtil.compareVersion(VersionFota, VersionWatchCon);
				OtaStatus = k1 > 0
						&& (k2 > 0 || (k2 == 0 && VersionUtil.getOtaState() < 2));
				
				Logger.info("SettingTask", "FOTA result:" + OtaStatus + ", OTA state = "+ VersionUtil.getOtaState());
				
				VersionUtil.setNeedDownload(OtaStatus);
				VersionUtil.setNeedUpdateBit(OtaStatus, 1);
			} else if (VersionWatch != null && !VersionWatch.isEmpty()
					&& VersionAss != null && !VersionAss.isEmpty()
					&& FotaManager.getInstance(context).isAlreadyDownloaded()
					&& VersionUtil.isCompatibleVersion(VersionAss, VersionWatch)
					&& VersionUtil.isSameCuReference(context) == 1) {
				VersionUtil.setNeedDownload(false);
				int k1 = VersionUtil.compareVersion(VersionAss, VersionWatch);
				int k2 = VersionUtil.compareVersion(VersionAss,VersionWatchCon);
				OtaStatus = k1 > 0
						&& (k2 > 0 || (k2 == 0 && VersionUtil.getOtaState() < 2));

				Logger.info("SettingTask", "FOTA result:" + OtaStatus + ", OTA state = "+ VersionUtil.getOtaState());
				
				VersionUtil.setNeedUpdateBit(OtaStatus,	1);
			} else {
				VersionUtil.setNeedDownload(false);
				VersionUtil.setNeedUpdateBit(false, 1);
			}
		}
		
	}
	
	private void applyAssetVersion(String versionInfo){
		String VersionFota="";
		String VersionAss="";
		String VersionWatch="";
		String VersionWatchCon="";
		
		WatchSettings mWatchSetting = WatchSettings.getInstance(context);
		if ((versionInfo == null) || TextUtil.isBlank(versionInfo)) {
			mWatchSetting.setRomRs2Version("");
		} else {
			mWatchSetting.setRomRs2Version(versionInfo.trim());

			VersionWatch = mWatchSetting.getRomRs2Version();
			VersionWatch = VersionUtil.getVersionSegment(VersionWatch);
			VersionWatchCon = VersionUtil.getOtaDownloadedVersion();
			if(VersionUtil.isOtaFileReady(context)){
				VersionAss = getThirdAssetVersion();
				VersionAss = VersionUtil.getVersionSegment(VersionAss);
			} 
			
			// Also reads mainCodeVersion set by the main-code step; without network it may still
			// be null, which sends the decision toward the downloaded-package or clear branch.
			VersionFota = mainCodeVersion;

			Log.d("SettingTask", "FOTA:" + VersionFota
					+ " ASSET:" + VersionAss + " WATCH:" + VersionWatch);

			boolean OtaStatus = false;
			// Same rule as the watch-version step, but with the third asset and update bit 2.
			if (VersionWatch != null && !VersionWatch.isEmpty()
					&& VersionFota != null && !VersionFota.isEmpty()
					&& (VersionUtil.compareVersion(VersionFota, VersionAss) > 0
					|| (VersionUtil.compareVersion(VersionFota, VersionAss) == 0 && !FotaManager
							.getInstance(context).isAlreadyDownloaded())
					|| !VersionUtil.isCompatibleVersion(VersionFota, VersionAss)
					|| VersionUtil.isSameCuReference(context) == 0)) {
				int k1 = VersionUtil.compareVersion(VersionFota,VersionWatch);
				int k2 = VersionUtil.compareVersion(VersionFota,VersionWatchCon);
				OtaStatus = k1 > 0 && (k2 > 0 || (k2 == 0 && VersionUtil.getOtaState() < 2));
				Logger.info("SettingTask", "FOTA result:" + OtaStatus + ", OTA state = "+ VersionUtil.getOtaState());
				VersionUtil.setNeedDownload(OtaStatus);
				VersionUtil.setNeedUpdateBit(OtaStatus, 2);

			} else if (VersionWatch != null && !VersionWatch.isEmpty()
					&& VersionAss != null && !VersionAss.isEmpty()
					&& FotaManager.getInstance(context).isAlreadyDownloaded()
					&& VersionUtil.isCompatibleVersion(VersionAss, VersionWatch)
					&& VersionUtil.isSameCuReference(context) == 1) {
				VersionUtil.setNeedDownload(false);
				int k1 = VersionUtil.compareVersion(VersionAss, VersionWatch);
				int k2 = VersionUtil.compareVersion(VersionAss,	VersionWatchCon);
				OtaStatus = k1 > 0	&& (k2 > 0 || (k2 == 0 && VersionUtil.getOtaState() < 2));
				
				Logger.info("SettingTask", "FOTA result:" + OtaStatus + ", OTA state = "+ VersionUtil.getOtaState());
				
				VersionUtil.setNeedUpdateBit(OtaStatus,	2);
			} else {
				VersionUtil.setNeedDownload(false);
				VersionUtil.setNeedUpdateBit(false, 2);
			}
		}
		
	}
	
	private void applyHardwareVersion(String versionInfo){
		WatchSettings mWatchSetting = WatchSettings.getInstance(context);
		mWatchSetting.setRomHwVersion(versionInfo != null ? versionInfo.trim() : "");
	}

	
	private byte[] buildHomeTimeZone() {
		byte[] buf = new byte[4];
		WatchSettings watchSettings = WatchSettings.getInstance(context);
		String timeZoneID = watchSettings.getHomeTimeZoneId();
		long epochTime = Calendar.getInstance().getTimeInMillis();
		// The invalid marker falls back to the phone's default zone; the offset is taken at the
		// current instant, so daylight saving is included.
		if(timeZoneID.equals("home_time_zone_id_invalid")){
			timeZoneID = TimeZone.getDefault().getID();
		}
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneID);
		int offset = timeZone.getOffset(epochTime);
		
		int timeZoneOffset = Math.abs(offset);	
		// Byte 0 is the sign (1 for zero or positive), byte 1 whole hours, and byte 2 is 0 or 30
		// minutes. +5:30 gives 01 05 1E; -3:00 gives 00 03 00.
		if(offset < 0){
			buf[0] = (byte) 0;
		}else{
			buf[0] = (byte) 1;
		}	
		buf[1] = (byte) (timeZoneOffset / (60 * 60 * 1000));
		int minute = (timeZoneOffset / (60 * 1000)) % 60;;
		// Any minute part of 10 or more is sent as 30, so +5:45 is sent as +5:30. Byte 3 is always
		// 0.
		if(minute < 10){
			buf[2] = (byte) 0;
		}else{
			buf[2] = (byte) 30;
		}	
		
		String timeFormat = "";
		for (byte b : buf) {
			timeFormat += String.format("%02x ", b);
		}
		Log.i("SettingTask", "getHomeTimeZoneValue = " + timeFormat);	
		
		return buf;
	}

	@Override
	public void onBindSuccess() {
		super.onBindSuccess();
		WatchSettings watchSetting = WatchSettings.getInstance(context);
		watchSetting.setNotificationAppInfo("");

		// A new binding clears the OTA state, the downloaded version and the cached server
		// version, so the next version reply starts from a fresh comparison.
		VersionUtil.setOtaState(0);
		VersionUtil.setOtaDownloadedVersion("");
		mainCodeVersion = null;
		
	}

	private class DateFormatObserver extends ContentObserver {

		public DateFormatObserver(Handler handler) {
			super(handler);
		}
		
		private void registerObserver() {
			// Watches only the date_format system setting, not its descendants; each change
			// resends the format through syncDateFormat.
			context.getContentResolver().registerContentObserver(Settings.System.getUriFor("date_format"), false, this);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			Logger.info("SettingTask", "yxy DateFormatObserver onChange");
			syncDateFormat();
		}
	}
}
