/*
 * Runs as a Task that decides on each connection whether a periodic phone-and-watch report is due,
 * and registers handlers for the watch's launch-count and crash-count replies. Each handler stores
 * its value in the shared UserInfoReporter and sets its read flag. Once both flags are set, a
 * handler sends the watch report, or marks it pending when offline. onCreate must run before
 * onConnected, because it stores the context the other methods use.
 */
package com.cyrero.movetime.wifiwatch.smartband2.userinformation;

import android.content.Context;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.DataListener;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;

public class WatchCrashTask extends Task {
	
	private Context context2;

	@Override
	public void onBindSuccess() {
		super.onBindSuccess();
	}

	@Override
	public void onConnected() {
		super.onConnected();
		// Addresses are compared without colons and case, so a stored aa:bb form matches a current
		// AA:BB form of the same watch.
		if (Tracker.getPrevWatchAddress(context2) != "" && Tracker.getAddress(context2).replace(":", "").toUpperCase().
				compareTo(Tracker.getPrevWatchAddress(context2).replace(":", "").toUpperCase()) == 0) {
			Logger.log("TaskTag", "WatchCrashTask ThePrevWatchMACAddress is same: " + Tracker.getPrevWatchAddress(context2));
			// When more than thirty days have passed since the last recorded upload, both reports
			// go now, phone first; with no network, both are flagged pending for the network
			// receiver.
			if (DateTimeUtil.isOverThirtyDays(Tracker.getUploadUserInformationTime(context2), System.currentTimeMillis())) {
				Logger.log("TaskTag", "WatchCrashTask isMoreThanOneMonth");
				if (NetworkUtil.isNetworkAvailable(context2)) {
					Logger.log("TaskTag", "WatchCrashTask upload user information");
					UserInfoReporter.getInstance(context2).uploadUserInformation(true);
					UserInfoReporter.getInstance(context2).uploadUserInformation(false);
				}
				else {
					UserInfoReporter.getInstance(context2).setNeedUploadWatch(true);
					UserInfoReporter.getInstance(context2).setNeedUploadPhone(true);
				}
			}
		}
		else {
			Logger.log("TaskTag", "WatchCrashTask ThePrevWatchMACAddress is: " + Tracker.getPrevWatchAddress(context2));
			Logger.log("TaskTag", "WatchCrashTask TheCurrentWatchMACAddress is: " + Tracker.getAddress(context2));
			// A new or first watch only has its address stored and the upload time reset, so its
			// first periodic report falls due thirty days later.
			Tracker.setPrevWatchAddress(context2, Tracker.getAddress(context2));
			Tracker.setUploadUserInformationTime(context2);
		}
	}

	@Override
	public void onDisconnect() {
		super.onDisconnect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		context2 = context;
		
		BandCommand.WATCH_APP_ENTRY_TIMES.registerCallback(new DataListener(){

			@Override
			public boolean onReceive(long timestamp, int result, byte[] data) {
				// Each count takes four bytes, and leftover bytes that do not fill a count are
				// dropped; for example, 50 bytes give 12 counts.
				int[] entrytimes = new int[data.length/4];
				for (int i = 0; i < data.length/4; i++) {
					entrytimes[i] = (int)readUnsignedIntLe(data, i*4);
					Logger.log("TaskTag"," WATCH_APP_ENTRY_TIMES entrytimes[" + i +"] = " + entrytimes[i] );
				}
				UserInfoReporter.getInstance(context2).setEntryTimes(entrytimes);
				UserInfoReporter.getInstance(context2).setReadEntryTimesOk(true);
				if (UserInfoReporter.getInstance(context2).isReadWatchDataOk()){
					Logger.log("TaskTag"," WATCH_APP_ENTRY_TIMES ReadWatchDataOKFlag");
					if (NetworkUtil.isNetworkAvailable(context2)) {
						Logger.log("TaskTag"," WATCH_APP_ENTRY_TIMES upload watch information");
						UserInfoReporter.getInstance(context2).uploadUserInformation(false);
					}
					else {
						UserInfoReporter.getInstance(context2).setNeedUploadWatch(true);
					}
				}
				return true;
			}
		});

		BandCommand.WATCH_CRASH_TIMES.registerCallback(new DataListener() {
			@Override
			public boolean onReceive(long timestamp, int result, byte[] data) {
				// Only the first four bytes are read, so the reply must carry at least that many.
				int crashTimes = (int)readUnsignedIntLe(data, 0);
				Logger.log("TaskTag"," WATCH_CRASH_TIMES crashTimes = " + crashTimes  );
				UserInfoReporter.getInstance(context2).setWatchCrashTimes(crashTimes);
				UserInfoReporter.getInstance(context2).setReadCrashTimesOk(true);
				if (UserInfoReporter.getInstance(context2).isReadWatchDataOk()){
					Logger.log("TaskTag"," WATCH_CRASH_TIMES ReadWatchDataOKFlag");
					if (NetworkUtil.isNetworkAvailable(context2)) {
						Logger.log("TaskTag"," WATCH_CRASH_TIMES upload watch information");
						UserInfoReporter.getInstance(context2).uploadUserInformation(false);
					}
					else {
						UserInfoReporter.getInstance(context2).setNeedUploadWatch(true);
					}
				}
				return true;
			}
		});
	}
	
	@Override
	public void run() {
		this.update();
	}

	/**
	 * Little-endian: the bytes 10 27 00 00 give 0x2710 = 10000. Callers cast the result to int, so
	 * values of 2^31 and above come out negative.
	 */
	private long readUnsignedIntLe(byte[] buf, int pos) {
		return (long) (buf[pos] & 0xFF) | ((long) (buf[pos + 1] & 0xFF) << 8)
				| ((long) (buf[pos + 2] & 0xFF) << 16)
				| ((long) (buf[pos + 3] & 0xFF) << 24);
	}
   
}
