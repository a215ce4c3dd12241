/*
 * Gets the air pressure for the phone's position from a weather web service and sends it to the
 * band as SET_PRESSURE data. A band request reaches PressureListener, which posts to SlfHandler.
 * On its handler thread, SlfHandler checks location services and starts PressureUpdateThread,
 * which picks a last-known GPS or network fix, listening for up to about 20 seconds if neither
 * exists. PressureFetchTask then runs the HTTP query, or reuses the coordinates saved by an
 * earlier run, scales the parsed value by 100 and posts MSG_SEND_PRESSURE, which packs it into
 * four bytes. Failures reach the band as a one-byte error code through the same command, and
 * missing network or location services also raise a settings dialog at most once per 24 hours per
 * kind. The flags mFetching, mPressureSending and mPressureUpdating are shared by the listener,
 * the handler thread and the worker threads, and keep a second run from starting while one is in
 * progress.
 */
package com.cyrero.movetime.wifiwatch.smartband2.slffetcher;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 气压任务，获取当前手机所在位置的气压，并同步给手表。
 */
public class SlfFetcherTask extends Task {
	static final String TAG = "SlfFetcherTaskTag";
	/**
	 * Error codes sent to the band as a single byte by sendErrorCode: network off, location
	 * services off, no position fix, and no usable pressure from the service.
	 */
	private static final int ERROR_NETWORK = 1;
	private static final int ERROR_LOCATION = 2;
	private static final int ERROR_NO_LOCATION = 3;
	private static final int ERROR_WEATHER = 4;
	/**
	 * SharedPreferences keys in the "SlfFetcher" file for the coordinates of the last fix used,
	 * read back when a later run has no fix.
	 */
	private static final String LOCATION_LATITUDE = "location_latitude";
	private static final String LOCATION_LONGITUDE = "location_longitude";
	/**
	 * Message codes handled by SlfHandler; MSG_NETWORK_CURR_OFF and MSG_START_NET_LISTEN are
	 * package-private because PressureListener posts them.
	 */
	private static final int MSG_FETCH_PRESSURE = 0;
	private static final int MSG_SEND_PRESSURE = 1;
	static final int MSG_NETWORK_CURR_OFF = 2;
	private static final int MSG_OPEN_GPS = 3;
	static final int MSG_START_NET_LISTEN = 5;
	private static final int MSG_STOP_NET_LISTEN = 6;

	private static final int MSG_ERROR_CODE = 7;

	/**
	 * Cleared after each send, parse and disconnect; NetReceiver logs broadcasts only while it is
	 * true.
	 */
	private boolean sDebug;

	/**
	 * Traffic counters of this app's uid, captured when location listening starts; mUid comes from
	 * WifiWatchApp in onCreate.
	 */
	private long mTxBytes;
	private long mRxBytes;
	private int mUid;

	private HandlerThread mHandlerThread;
	/**
	 * Handler on mHandlerThread that runs every message-driven step in posting order; null after
	 * onDestroy.
	 */
	SlfHandler mHandler;
	private BroadcastReceiver mRcvr;
	private LocationManager mLocationManager;
	private AlertDialog mNetworkDialog;
	private AlertDialog mGpsDialog;
	/**
	 * True from the moment requestPressureFetch starts a PressureUpdateThread until its
	 * PressureFetchTask ends the background fetch, so a second fetch cannot start meanwhile.
	 */
	private boolean mFetching;
	/**
	 * Pressure from the service times 100, as an int, set by handleResult and packed by
	 * sendPressure.
	 */
	private int mPressureValue;
	/**
	 * Provider chosen in onCreate for location listening; getBestProvider may return null if it
	 * finds none.
	 */
	private String mLocaProvider;
	private Location mLastLocation;
	private long mPressureTime;
	/**
	 * Set by PressureListener when it starts a run, and cleared once a value or error code has
	 * been queued for the band or on disconnect; while it is set, further band requests are
	 * ignored.
	 */
	boolean mPressureSending;
	private BleCmdManager mCommand;
	private BandProtocol.DataListener mPressureCallback;

	/** 气压更新线程是否正在运行 */
	boolean mPressureUpdating;

	private Location mNetworkLocation;
	private Location mGpsLocation;
	/**
	 * Whether mLocalLis is registered with the LocationManager; keeps enable and disable from
	 * acting twice.
	 */
	private boolean mLocaLsn;
	private LocationListener mLocalLis;
	/**
	 * Set by mLocalLis on any fix and polled by the wait loop of PressureUpdateThread.
	 */
	private boolean mLocalFound;
	/**
	 * Position handed to PressureFetchTask; null means no fix was found.
	 */
	private Location mPressureLocation;

	public SlfFetcherTask() {
		super();
	}

	/**
	 * Unregisters the listener, cancels pending start/stop messages, then schedules a restart of
	 * listening 21,600,000 ms (6 hours) later. Does nothing when not listening. Synchronized with
	 * enableLocationListening because it is called from the handler thread and also from
	 * onDisconnect and onDestroy.
	 */
	private synchronized void disableLocationListening() {
		if (mLocaLsn) {
			mLocaLsn = false;
			if (context != null) {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				lm.removeUpdates(mLocalLis);
			}
			if (mHandler != null) {
				mHandler.removeMessages(MSG_START_NET_LISTEN);
				mHandler.removeMessages(MSG_STOP_NET_LISTEN);
				mHandler.sendEmptyMessageDelayed(MSG_START_NET_LISTEN, 21600000L);
			}
			Log.v(TAG, "disableLocationListen");
		}
	}

	/**
	 * Starts location updates from mLocaProvider every 1000 ms or 10 m, recording traffic counters
	 * first. Returns true only when it registered on this call. Returns false when already
	 * listening, or when the request threw (for example for a null provider); in that case
	 * mLocaLsn stays false, so a later call tries again.
	 */
	private synchronized boolean enableLocationListening() {
		if (!mLocaLsn) {
			boolean flag;
			try {
				mRxBytes = TrafficStats.getUidRxBytes(mUid);
				mTxBytes = TrafficStats.getUidTxBytes(mUid);
				LocationManager locaMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				locaMgr.requestLocationUpdates(mLocaProvider, 1000L, 10F, mLocalLis);
				mLocaLsn = true;
				// Drops queued start/stop requests, including the six-hour restart set by
				// disableLocationListening, since listening is now on.
				mHandler.removeMessages(MSG_START_NET_LISTEN);
				mHandler.removeMessages(MSG_STOP_NET_LISTEN);
				Log.v(TAG, "enableLocationListen");
				flag = true;
			} catch (Exception e) {
				Log.w(TAG, "", e);
				flag = false;
			}
			return flag;
		} else {
			return false;
		}
	}

	/** 显示提示用户打开GPS对话框 */
	private void showGpsDialog() {
		// At most one GPS dialog at a time, and none within 24 hours of the last one shown (see
		// isPromptDue).
		if (mGpsDialog != null || !isPromptDue("Gps")) {
			Log.v(TAG, "not need showGpsDialog");
			return;
		}

		AlertDialog.Builder builer = new AlertDialog.Builder(context);
		builer.setTitle(R.string.string_dialog_open_gps_title);
		builer.setMessage(R.string.string_dialog_open_gps_message).setPositiveButton(
			R.string.str_set_bluetooth_open,
			new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons clear mGpsDialog so a later prompt can be shown.
					mGpsDialog = null;
					Intent intentGps = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					intentGps.setFlags(268435456);
					context.startActivity(intentGps);
				}
			}).setNegativeButton(R.string.str_sync_later, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mGpsDialog = null;
				}
			});
		mGpsDialog = builer.create();
		// An overlay window type (application overlay from Android O, system alert before) lets
		// the dialog show over other apps rather than inside an activity window.
		mGpsDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mGpsDialog.setCanceledOnTouchOutside(false);
		mGpsDialog.show();
		// The 24-hour window starts when the dialog is shown, not when the user answers it.
		recordPromptTime("Gps");
	}

	/** 显示提示用户打开网络对话框 */
	private void showNetworkDialog() {
		// Same gating as showGpsDialog but with its own "NetWork" timestamp, so each dialog kind
		// has a separate 24-hour window.
		if (mNetworkDialog != null || !isPromptDue("NetWork")) {
			Log.v(TAG, "not need show NET_WORK Dialog");
			return;
		}

		AlertDialog.Builder builer = new AlertDialog.Builder(context);
		builer.setTitle(R.string.string_dialog_open_network_title);
		builer.setMessage(R.string.string_dialog_open_gps_message).setPositiveButton(
			R.string.settings,
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intentSet = new Intent("android.settings.WIRELESS_SETTINGS");
					intentSet.setFlags(268435456);
					context.startActivity(intentSet);

					mNetworkDialog = null;
				}
			}).setNegativeButton(R.string.str_sync_later, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mNetworkDialog = null;
				}
			});
		mNetworkDialog = builer.create();
		mNetworkDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mNetworkDialog.setCanceledOnTouchOutside(false);
		mNetworkDialog.show();
		recordPromptTime("NetWork");
	}

	/**
	 * Runs on the handler thread through MSG_SEND_PRESSURE. Packs mPressureValue low byte first:
	 * 101325 (1013.25 from the service) is 0x00018BCD and becomes cd 8b 01 00. A negative value is
	 * reported as ERROR_WEATHER instead.
	 */
	public void sendPressure() {
		mCommand = BleCmdManager.getInstance();
		if (mPressureValue >= 0) {

			byte[] valueInfo;
			valueInfo = new byte[] { (byte) (mPressureValue & 0xFF), (byte) ((mPressureValue >> 8) & 0xFF),
				(byte) ((mPressureValue >> 16) & 0xFF), (byte) ((mPressureValue >> 24) & 0xFF) };

			// Hex dump built only for the log line below.
			String temp = "";
			for (byte b : valueInfo) {
				temp += String.format("%02x ", b);
			}
			Logger.info(TAG, "valueInfo = " + temp + " \n valueInfo length = " + valueInfo.length);

			CommandManager cmd = CommandManager.getInstance();
			// The result callbacks only log; a failed send is not retried.
			cmd.sendCommand(BandProtocol.BandCommand.SET_PRESSURE, valueInfo, new CommandManager.CommandCallback() {

				@Override
				public void onSuccess(long id) {
					Logger.info(TAG, "sendPressure success!");
				}

				@Override
				public void onFailure(long id, int error) {
					Logger.info(TAG, "sendPressure Failed and errorCode is : " + error);
				}
			});

			// Cleared as soon as the command is queued, without waiting for the callback, so the
			// band may request again right away.
			mPressureSending = false;
		} else {
			Logger.info(TAG, "Get Data failed!");
			// Goes through the handler, so the error byte is sent by a later message, where
			// sendErrorCode clears mPressureSending.
			sendError(SlfFetcherTask.ERROR_WEATHER);
		}
		sDebug = false;
		Logger.info(TAG, "JRDCommand.CMDEnum.SET_PRESSURE: " + mPressureValue);
	}

	/**
	 * Sends errorCode as a one-byte SET_PRESSURE payload, against four bytes for a pressure value;
	 * only its low 8 bits are kept, so ERROR_WEATHER goes out as 04.
	 */
	public void sendErrorCode(int errorCode) {
		Logger.info(TAG, "---sendErrorCode---");
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.put((byte) errorCode);
		byte[] valueInfo = buffer.array();
		String temp = "";
		for (byte b : valueInfo) {
			temp += String.format("%02x ", b);
		}
		Logger.info(TAG, "valueInfo = " + temp + " \n buffer.array length = " + buffer.array().length);
		mCommand = BleCmdManager.getInstance();
		CommandManager cmd = CommandManager.getInstance();
		cmd.sendCommand(BandProtocol.BandCommand.SET_PRESSURE, buffer.array(), new CommandManager.CommandCallback() {

			@Override
			public void onSuccess(long id) {
				Logger.info(TAG, "sendErrorCode success!");
			}

			@Override
			public void onFailure(long id, int error) {
				Logger.info(TAG, "sendErrorCode Failed and errorCode is : " + error);
			}
		});

		// Ends the run as sendPressure does, letting the next band request through.
		mPressureSending = false;
	}

	@Override
	public void run() {
		update();
	}

	/**
	 * 发送错误消息
	 * 
	 * @param errorCode
	 *            错误代码
	 */
	public void sendError(int errorCode) {
		// Hands the code to the handler thread, where sendErrorCode sends it; callers on worker
		// threads therefore never send directly. With mHandler cleared by onDestroy this throws a
		// NullPointerException.
		Logger.info(TAG, "---sendError--- errorCode = " + errorCode);
		Message msg = mHandler.obtainMessage(MSG_ERROR_CODE);
		Bundle b = new Bundle();
		b.putInt("error_code", errorCode);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		// A dedicated looper thread, so location requests, dialogs and sends run off the caller's
		// thread and in posting order.
		mHandlerThread = new HandlerThread("smartBand2:SlfFetcherTask");
		mHandlerThread.start();
		mHandler = new SlfHandler(mHandlerThread.getLooper());
		mFetching = false;
		mPressureSending = false;
		mLocationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		// Coarse, low-power criteria; with enabledOnly false, getBestProvider may return a
		// provider that is currently disabled.
		Criteria locationCri = new Criteria();
		locationCri.setAccuracy(Criteria.ACCURACY_COARSE);
		locationCri.setAltitudeRequired(false);
		locationCri.setBearingRequired(false);
		locationCri.setCostAllowed(true);
		locationCri.setPowerRequirement(Criteria.POWER_LOW);
		mLocaProvider = mLocationManager.getBestProvider(locationCri, false);
		mNetworkLocation = mLocationManager.getLastKnownLocation("network");
		mGpsLocation = mLocationManager.getLastKnownLocation("gps");
		Logger.info(TAG, "mNetworkLocation = " + mNetworkLocation);
		Logger.info(TAG, "mGpsLocation = " + mGpsLocation);
		// Starts location listening early when a network is already up.
		if (isNetworkAvailable() && mLastLocation == null) {
			mHandler.sendEmptyMessage(MSG_START_NET_LISTEN);
		}
		mPressureLocation = null;
		Logger.info(TAG, "onCreate " + mLastLocation + " " + mLocaProvider);
		// The band callback needs a back-reference to this task for its flags and handler, so
		// mHandler must exist before the callback is registered at the end of onCreate.
		PressureListener pressureListener = new PressureListener();
		pressureListener.task = this;
		mPressureCallback = pressureListener;
		NetReceiver netReceiver = new NetReceiver();
		netReceiver.task = this;
		mRcvr = netReceiver;
		// A location fix ends the locate loop of PressureUpdateThread.
		mLocalLis = new LocationListener() {
			public void onLocationChanged(Location location) { mLocalFound = true; }
			public void onStatusChanged(String provider, int status, Bundle extras) { }
			public void onProviderEnabled(String provider) { }
			public void onProviderDisabled(String provider) { }
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.location.PROVIDERS_CHANGED");
		ReceiverUtil.registerAppReceiver(this.context, mRcvr, filter);
		// From here on, SET_PRESSURE data from the band starts a run through PressureListener.
		BandProtocol.BandCommand.SET_PRESSURE.registerCallback(mPressureCallback);
		mUid = WifiWatchApp.getAppUid();
	}

	/**
	 * 是否需要提示用户
	 * 
	 * @param tag
	 *            提示标志
	 * @return true需要,false不需要
	 */
	private boolean isPromptDue(String tag) {
		// 86,400,000 ms is 24 hours. A tag never recorded reads as 0, so the first prompt is
		// always due; a prompt 25 hours ago gives true, one 23 hours ago gives false.
		long duration = 0x5265C00L;
		String name = "SlfFetcher";
		SharedPreferences sp = context.getSharedPreferences(name, 0);
		long last = sp.getLong(tag, 0L);
		if (System.currentTimeMillis() - last > duration) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 记录提示的时间
	 * 
	 * @param tag
	 *            提示标志
	 */
	private void recordPromptTime(String tag) {
		String name = "SlfFetcher";
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences(name, 0).edit();
		editor.putLong(tag, System.currentTimeMillis());
		// commit() writes synchronously, so the timestamp is stored before the method returns.
		editor.commit();
	}

	/**
	 * Coordinates are stored as floats, about seven significant digits, and are the only input
	 * fetchPressureFromCache has.
	 */
	private void saveLastLatitude(float pressureLatitude) {
		Logger.info(TAG, "---saveLastLocationLatitude fLat =  " + pressureLatitude);
		String name = "SlfFetcher";
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences(name, 0).edit();
		editor.putFloat(LOCATION_LATITUDE, pressureLatitude);
		editor.commit();
	}

	private void saveLastLongitude(float pressureLongitude) {
		Logger.info(TAG, "---saveLastLocationLongitude fLon =  " + pressureLongitude);
		String name = "SlfFetcher";
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences(name, 0).edit();
		editor.putFloat(LOCATION_LONGITUDE, pressureLongitude);
		editor.commit();
	}

	/**
	 * Returns 0 when nothing was saved; PressureFetchTask treats 0,0 as never saved, so a real fix
	 * at exactly 0,0 counts as unsaved too.
	 */
	private float getLastLatitude() {
		String name = "SlfFetcher";
		SharedPreferences sp = context.getSharedPreferences(name, 0);
		return sp.getFloat(LOCATION_LATITUDE, 0);
	}

	private float getLastLongitude() {
		String name = "SlfFetcher";
		SharedPreferences sp = context.getSharedPreferences(name, 0);
		return sp.getFloat(LOCATION_LONGITUDE, 0);
	}

	@Override
	public void onConnected() {
		super.onConnected();
	}

	@Override
	public void onDisconnect() {
		Log.i(TAG, "--onDisconnect--");
		// Resets the run flags so a band request after reconnection is not refused as still
		// running.
		mPressureSending = false;
		mPressureUpdating = false;
		sDebug = false;
		disableLocationListening();
		super.onDisconnect();
	}

	@Override
	public void onDestroy() {
		context.unregisterReceiver(mRcvr);
		disableLocationListening();
		// After this, paths that post to mHandler throw a NullPointerException; updatePressure
		// catches it, sendError does not.
		mHandlerThread.quit();
		mHandler = null;
		super.onDestroy();
	}

	/**
	 * 判断是否开启定位
	 * 
	 * @param context
	 *            Context
	 * @return true开启, false关闭
	 */
	public static final boolean isLocationEnabled(Context context) {
		// True if either the GPS or the network provider is enabled; a NullPointerException, for
		// example with no LocationManager, yields false.
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean gps = locationManager.isProviderEnabled("gps");
			boolean network = locationManager.isProviderEnabled("network");
			Logger.info(TAG, "gps status = " + gps + " network status = " + network);
			if (gps || network) {
				return true;
			} else {
				return false;
			}
		} catch (NullPointerException e) {
			Log.v(TAG, "", e);
		}
		return false;
	}

	boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this.context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo moble = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// True only when a mobile or Wi-Fi network is connected; other network types are not
		// checked and count as unavailable.
		if (!((moble == null || !moble.isConnected()) && (wifi == null || !wifi.isConnected()))) {
			return true;
		}
		Log.v(TAG, "NetworkInfo is not active ");
		return false;
	}

	/**
	 * Called from PressureListener; it only posts MSG_FETCH_PRESSURE, so whether a fetch actually
	 * starts is decided on the handler thread.
	 */
	void updatePressure() {
		Logger.info(TAG, "---updatePressure---");
		try {
			if (isNetworkAvailable()) {
				mHandler.sendEmptyMessage(MSG_FETCH_PRESSURE);
			}
		} catch (NullPointerException e) {
			// A NullPointerException, as after onDestroy cleared mHandler, is only logged.
			Log.w(TAG, "", e);
		}
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new one
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		// Used to choose between the GPS and the network last-known fixes.
		if (location == null) {
			return false;
		}
		// A new location is always better than no location
		if (currentBestLocation == null) {
			return true;
		}

		// Check whether the new location fix is newer
		long timeDelta = location.getElapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos();
		// Any newer fix wins outright; a GPS fix taken 5 s after the network fix is chosen
		// regardless of accuracy.
		if (timeDelta > 11) {
			return true;
		}

		// Check whether the new location fix is more or less accurate
		if (!location.hasAccuracy()) {
			// A fix that is not newer and has no accuracy never replaces the current one.
			return false;
		}
		if (!currentBestLocation.hasAccuracy()) {
			return true;
		}

		// Reached only when the new fix is not newer and both have an accuracy; the smaller radius
		// wins, so GPS at 8 m beats network at 30 m.
		return location.getAccuracy() < currentBestLocation.getAccuracy();

	}

	/**
	 * 从网络获取气压。定位服务未打开时发送提示打开定位的消息并返回false，否则启动更新气压线程。
	 */
	public synchronized boolean requestPressureFetch() {
		Logger.debug(TAG, "---mRun---" + mFetching);
		Logger.debug(TAG, "---getSLPFromInternet---");
		// mFetching stays true until the background step of PressureFetchTask ends, so requests in
		// the meantime return false.
		if (mFetching) {
			return false;
		}
		boolean locationEnabled = false;
		if (SlfFetcherTask.isLocationEnabled(context)) {
			locationEnabled = true;
		} else {
			Logger.debug(TAG, "---MSG_OPEN_GPS and return false---");
			// With location services off, MSG_OPEN_GPS stops listening, sends ERROR_LOCATION and
			// may show the GPS dialog.
			mHandler.sendEmptyMessage(MSG_OPEN_GPS);
		}
		if (locationEnabled) {
			mFetching = true;
			// The thread may block about 20 seconds while locating, so it runs outside the handler
			// thread.
			new PressureUpdateThread().start();
			return true;
		}
		return false;
	}

	/**
	 * The pressure server (scheme and host): the "weather.server" setting that the weather
	 * requests use too (see WeatherHttpBase); null for the host written in the URL.
	 */
	private static String pressureServer() {
		String server = System.getProperty("weather.server");
		// Trailing slashes are stripped, so when the server replaces the scheme and host, the path
		// that follows keeps a single slash.
		return server == null || server.isEmpty() ? null : server.replaceAll("/+$", "");
	}

	/**
	 * 创建http请求，获取气压
	 * 
	 * @param location
	 *            位置信息
	 */
	public float fetchPressure(Location location) throws Exception {
		// Queries the weather service for the given fix and returns the parsed pressure, or 0 when
		// the response has no pressure tag. I/O and HTTP errors propagate to the caller; the
		// reader and the connection manager are released either way.
		float pressure = 0;
		float pressureLatitude = (float) location.getLatitude();
		float pressureLongitude = (float) location.getLongitude();

		long beginRxBytes = TrafficStats.getUidRxBytes(mUid);
		long beginTxBytes = TrafficStats.getUidTxBytes(mUid);
		// The host is resolved only to decide on a fallback: with no configured server, a failed
		// lookup, an empty address or the loopback address switches the URL to the literal address
		// below.
		String server = pressureServer();
		InetAddress inetAddress = null;
		try {
			if (server == null) {
				inetAddress = InetAddress.getByName("api.worldweatheronline.com");
			}
			Logger.info(TAG, "---getInetAddress  =  " + inetAddress);
		} catch (Exception e) {
			Logger.warn(TAG, "InetAddress.getByName api.worldweatheronline.com", e);
		}
		String url = "http://api.worldweatheronline.com/premium/v1/weather.ashx?q=";
		if (server != null) {
			// A configured server replaces both scheme and host and keeps the path.
			url = url.replace("http://api.worldweatheronline.com", server);
		} else if (inetAddress == null || inetAddress.getAddress() == null || inetAddress.getHostAddress() == null
			|| inetAddress.getHostAddress().equals("")
			|| inetAddress.getHostAddress().equals("127.0.0.1")) {
			Logger.info(TAG, "replace api.worldweatheronline.com with 37.220.91.249");
			url = url.replace("api.worldweatheronline.com", "37.220.91.249");
		}

		// Double.toString receives widened floats, so the query can carry extra digits; 0.1f
		// prints as 0.10000000149011612.
		url = url + Double.toString(pressureLatitude) + "," + Double.toString(pressureLongitude)
			+ "&format=xml&extra=localObsTime&num_of_days=5&date=today&fx=no&cc=yes&includelocation=yes";

		HttpGet httpget = new HttpGet(url + "&key=YOUR_API_KEY");
		// The logged URL lacks the key parameter, which is appended only to the request.
		Log.d(TAG, url);
		logResponse(httpget.getURI().toString());
		HttpParams con_params = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(con_params, 45 * 1000);
		// The 45 s limits apply to connecting and to each wait for data, so one call can take
		// longer overall.
		HttpConnectionParams.setSoTimeout(con_params, 45 * 1000);
		HttpClient client = new DefaultHttpClient(con_params);
		HttpResponse response;
		BufferedReader reader = null;
		try {
			response = client.execute(httpget);
			reader = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()));
			// Lines are joined without separators; only the text between tags matters to
			// parsePressure.
			String line = "";
			String allString = "";
			line = reader.readLine();
			while (line != null) {
				allString += line;
				line = reader.readLine();
			}
			Log.d(TAG, allString);
			logResponse(allString);
			pressure = parsePressure(allString);
		} finally {
			if (reader != null) {
				reader.close();
			}
			client.getConnectionManager().shutdown();
		}

		// Calculate used traffic
		long rxBytes = TrafficStats.getUidRxBytes(mUid) - beginRxBytes;
		// Measured as the change in the app uid's counters, so any other traffic of the app during
		// the request is counted too.
		long txBytes = TrafficStats.getUidTxBytes(mUid) - beginTxBytes;
		Logger.info(TAG, "zlwu add, Weather get data, RXByte = " + rxBytes + " TxByte = " + txBytes);

		return pressure;
	}

	/**
	 * 从缓存中获取最后一次位置，并获取该位置的气压值
	 */
	public float fetchPressureFromCache() throws Exception {
		// Same query as fetchPressure, but for the coordinates saved by the last run that had a
		// fix; the caller first checks that they are not both 0.
		float pressure = 0;

		float pressureLatitude = getLastLatitude();
		float pressureLongitude = getLastLongitude();
		Logger.info(TAG, "---getLastLocationLatitude fLat =  " + pressureLatitude);
		Logger.info(TAG, "---getLastLocationLongitude fLon =  " + pressureLongitude);
		String server = pressureServer();
		InetAddress inetAddress = null;
		try {
			if (server == null) {
				inetAddress = InetAddress.getByName("api.worldweatheronline.com");
			}
			Logger.info(TAG, "---getInetAddress  =  " + inetAddress);
		} catch (Exception e) {
			Logger.warn(TAG, "InetAddress.getByName api.worldweatheronline.com", e);
		}
		String url = "http://api.worldweatheronline.com/premium/v1/weather.ashx?q=";
		if (server != null) {
			url = url.replace("http://api.worldweatheronline.com", server);
		} else if (inetAddress == null || inetAddress.getAddress() == null || inetAddress.getHostAddress() == null
			|| inetAddress.getHostAddress().equals("")
			|| inetAddress.getHostAddress().equals("127.0.0.1")) {
			Logger.info(TAG, "replace api.worldweatheronline.com with 37.220.91.249");
			url = url.replace("api.worldweatheronline.com", "37.220.91.249");
		}

		url = url + Double.toString(pressureLatitude) + "," + Double.toString(pressureLongitude)
			+ "&format=xml&extra=localObsTime&num_of_days=5&date=today&fx=no&cc=yes&includelocation=yes";

		HttpGet httpget = new HttpGet(url + "&key=YOUR_API_KEY");
		Log.d(TAG, url);
		logResponse(httpget.getURI().toString());
		HttpParams con_params = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(con_params, 45 * 1000);
		HttpConnectionParams.setSoTimeout(con_params, 45 * 1000);
		HttpClient client = new DefaultHttpClient(con_params);
		HttpResponse response;
		response = client.execute(httpget);
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(response.getEntity().getContent()));
		String line = "";
		String allString = "";
		line = reader.readLine();
		while (line != null) {
			allString += line;
			line = reader.readLine();
		}
		reader.close();
		Log.d(TAG, allString);
		logResponse(allString);
		pressure = parsePressure(allString);

		return pressure;
	}

	/**
	 * 解析返回的xml数据中的气压信息
	 * 
	 * @param allString
	 *            返回的xml数据
	 * @return 解析出来的气压值
	 */
	private float parsePressure(String allString) {
		// Takes the text between the first <pressure> and the first </pressure>, so
		// "<pressure>1016</pressure>" gives 1016.0. No opening tag gives 0, which callers treat as
		// failure. Non-numeric text or a missing closing tag throws, and PressureFetchTask turns
		// that into 0 as well.
		float pressure = 0;
		String v_strSLPressure;
		if (allString.contains("<pressure>")) {
			Log.d(TAG, "<pressure>");
			v_strSLPressure = (String) allString.subSequence(
				allString.indexOf("<pressure>") + "<pressure>".length(),
				allString.indexOf("</pressure>"));
			pressure = Float.valueOf(v_strSLPressure).floatValue();
			Log.d(TAG, "get v_fSLPressure = " + pressure);
			logResponse("get pressure = " + pressure);
			sDebug = false;
			return pressure;
		}
		return pressure;
	}

	private void logResponse(String response) {

	}

	/**
	 * 更新气压线程
	 * 
	 */
	private class PressureUpdateThread extends Thread {

		/**
		 * Chooses the fix for one run and hands it to PressureFetchTask. mPressureUpdating is true
		 * during the choice, including the wait for a fix, and is cleared once the fetch task is
		 * started, not when it finishes.
		 */
		@Override
		public void run() {
			Logger.info(TAG, "---PressureUpdateThread---");
			mPressureUpdating = true;
			mLocalFound = false;
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Logger.info(TAG, e.toString());
				e.printStackTrace();
			}

			mNetworkLocation = mLocationManager
				.getLastKnownLocation("network");
			mGpsLocation = mLocationManager.getLastKnownLocation("gps");
			// On this first pass a GPS fix is preferred whenever one exists, regardless of its
			// age.
			if (mGpsLocation != null) {
				mPressureLocation = mGpsLocation;
			} else if (mNetworkLocation != null) {
				mPressureLocation = mNetworkLocation;
			}
			if (mPressureLocation == null) {
				// No fix yet: listen and poll mLocalFound once a second up to 20 times, so the
				// wait ends at the first fix or after about 20 seconds.
				mHandler.sendEmptyMessage(MSG_START_NET_LISTEN);
				boolean success = false;
				boolean found = mLocalFound;
				for (int i = 0; i < 20; i++) {
					if (!found) {
						try {
							Logger.info(TAG, "Locating...");
							Thread.sleep(1000);
						} catch (Exception e) {
							Logger.info(TAG, e.toString());
							e.printStackTrace();
						}
						found = mLocalFound;
					} else {
						success = true;
						break;
					}
				}
				Logger.info(TAG, "PressureUpdateThread updateSuccess = " + success);
				// Listening is stopped in both outcomes; disableLocationListening then schedules
				// the six-hour restart.
				mHandler.sendEmptyMessage(MSG_STOP_NET_LISTEN);
				if (success) {
					// After a fix, the fresh last-known fixes are compared with isBetterLocation;
					// if both are null the result stays null.
					mNetworkLocation = mLocationManager
						.getLastKnownLocation("network");
					mGpsLocation = mLocationManager.getLastKnownLocation("gps");
					Logger.info(TAG, "mNetworkLocation = " + mNetworkLocation);
					Logger.info(TAG, "mGpsLocation = " + mGpsLocation);
					mPressureLocation = null;
					if (isBetterLocation(mGpsLocation, mNetworkLocation)) {
						mPressureLocation = mGpsLocation;
					} else {
						mPressureLocation = mNetworkLocation;
					}

				}
				if (mPressureLocation == null) {
					Logger.debug(TAG, "mPressureLocation = " + null);
				} else {
					Logger.info(TAG, "Flat = "
						+ mPressureLocation.getLatitude()
						+ " Flon = "
						+ mPressureLocation.getLongitude());
				}
			} else {
				Logger.info(TAG, "mLocation = " + mPressureLocation);
				mHandler.sendEmptyMessage(MSG_STOP_NET_LISTEN);
			}
			// A null location is passed on; PressureFetchTask then falls back to the saved
			// coordinates.
			new PressureFetchTask().execute(mPressureLocation);
			mPressureUpdating = false;
		}
	}

	/**
	 * Runs the network fetch on a background thread and passes the result to handleResult, which
	 * forwards it through the handler.
	 */
	class PressureFetchTask extends AsyncTask<Location, Object, Float> {
		/** 单次请求开始时间 */
		long startTime = 0;
		/**
		 * Set when there was neither a fix nor saved coordinates; ERROR_NO_LOCATION has then
		 * already been sent, so handleResult sends no second error.
		 */
		boolean neverSaved = false;

		@Override
		protected Float doInBackground(Location... params) {
			return fetchPressureInBackground(params);
		}

		@Override
		public void onPostExecute(Float pressure) {
			handleResult(pressure);
		}

		protected Float fetchPressureInBackground(Location... params) {
			// Only the first argument is used; the one call site passes exactly one location,
			// possibly null.
			Location location = params[0];
			float val = 0;
			try {
				if (location == null) {
					// ERROR_NO_LOCATION is sent even when the fetch from saved coordinates then
					// succeeds, so the band can receive this code followed by a pressure value.
					sendError(SlfFetcherTask.ERROR_NO_LOCATION);
					if (getLastLatitude() == 0 && getLastLongitude() == 0) {
						Logger.info(TAG, "never save Locations");
						neverSaved = true;
					} else {
						startTime = System.currentTimeMillis();
						val = fetchPressureFromCache();
						Log.d(TAG, "get : " + val);
					}
				} else {
					startTime = System.currentTimeMillis();
					// Saved before the request, so a later run without a fix reuses these
					// coordinates even if this request fails.
					saveLastLatitude((float) location.getLatitude());
					saveLastLongitude((float) location.getLongitude());
					val = fetchPressure(location);
					Log.d(TAG, "get : " + val);
				}
			} catch (Exception e) {
				// Any failure, including a parse error, leaves val at 0.
				Logger.debug(TAG, "getSLPFromWeb", e);
				Logger.info(TAG, e.toString());
				e.printStackTrace();
			}
			// Cleared in the background step, before handleResult runs, so a new fetch may start
			// while this result is still being delivered.
			mFetching = false;
			return Float.valueOf(val);
		}

		/**
		 * 0 marks failure. Otherwise the value is scaled by 100 and truncated (1013.25 becomes
		 * 101325) and then sent by sendPressure on the handler thread.
		 */
		public void handleResult(Float pressure) {
			if (pressure.floatValue() != 0) {
				mPressureValue = (int) (pressure.floatValue() * 100);
				mPressureTime = System.currentTimeMillis();
				mHandler.sendEmptyMessage(MSG_SEND_PRESSURE);
				Log.v(TAG, "mPressureValue = " + mPressureValue
					+ " , time=" + (System.currentTimeMillis() - startTime));
			} else {
				Log.v(TAG, "result = " + pressure);
				if (!neverSaved) {
					sendError(SlfFetcherTask.ERROR_WEATHER);
				}
			}
		}
	}

	/**
	 * Registered in onCreate for connectivity and location-provider changes; it returns at once
	 * unless sDebug is set, and otherwise only logs the intent.
	 */
	public class NetReceiver extends BroadcastReceiver {
		SlfFetcherTask task;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!task.sDebug) {
				return;
			}
			try {
				Log.v(TAG, "NetReceiver:" + intent);
			} catch (Exception e) {
				Logger.warn(TAG, "", e);
			}
		}
	}

	/**
	 * Runs every step on mHandlerThread in posting order; each exception is caught and logged so
	 * one failing step does not end the loop.
	 */
	class SlfHandler extends Handler {
		public SlfHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.v(TAG, "handleMessage:" + msg.what);
			try {
				switch (msg.what) {
					// Logs true only when an update thread was started.
					case MSG_FETCH_PRESSURE:
						Log.v(TAG, "getSLPFromInternet: " + requestPressureFetch());
						break;
					case MSG_START_NET_LISTEN:
						enableLocationListening();
						break;
					case MSG_STOP_NET_LISTEN:
						disableLocationListening();
						break;
					case MSG_SEND_PRESSURE:
						sendPressure();
						break;
					// The stop message and the error are queued behind this one, so the dialog is
					// shown first, then listening stops, then the error byte is sent.
					case MSG_NETWORK_CURR_OFF:
						mHandler.sendEmptyMessage(MSG_STOP_NET_LISTEN);
						sendError(ERROR_NETWORK);
						showNetworkDialog();
						break;
					// Same sequence when location services are off, with ERROR_LOCATION and the
					// GPS dialog.
					case MSG_OPEN_GPS:
						mHandler.sendEmptyMessage(MSG_STOP_NET_LISTEN);
						sendError(ERROR_LOCATION);
						showGpsDialog();
						break;
					case MSG_ERROR_CODE:
						// The code travels in the message's data bundle under "error_code", as
						// sendError puts it.
						int errorCode = msg.getData().getInt("error_code");
						Logger.info(TAG, "errorCode = " + errorCode);
						sendErrorCode(errorCode);
						break;
					default:
						break;
				}
			} catch (Exception e2) {
				Logger.warn(TAG, "", e2);
			}
		}
	}
}
