/*
 * Gathers phone and watch details into a small XML report and hands it to FotaManager for upload,
 * with one shared instance per process. Watch counters arrive from outside through setEntryTimes
 * and setWatchCrashTimes, and the two read-ok flags tell callers when both have come in.
 * uploadUserInformation rebuilds the file through saveXml and writeXml, whose getters read the
 * phone, watch settings and Tracker at write time. It then uploads the file and sets the matching
 * pending flag from the outcome, which NetWorkChangeBroadcastReceiver checks later.
 */
package com.cyrero.movetime.wifiwatch.smartband2.userinformation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.cyrero.movetime.wifiwatch.smartband2.CrashHandler;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;
import com.android.fota.FotaManager;
import com.cyrero.smartings.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class UserInfoReporter {

	private Context context;
	private String phoneDeviceName;
	private String phoneOs;
	private String watchCuRefence;
	private String watchVersion;
	private String watchBtMac;
	private String imei;
	private String apkVersion;
	/**
	 * Each flag has its own setter, and isReadWatchDataOk reports true only when both have been
	 * set.
	 */
	private boolean readEntryTimesOk,readCrashTimesOk;
	/**
	 * True means that report has not reached the server and should be retried once a network is
	 * available; uploadUserInformation sets each one to the negation of its outcome.
	 */
	private boolean needUploadWatch,needUploadPhone;
	/**
	 * Per-app launch counts indexed like watchAppNames; while null, getEntryTimes reports 0 for
	 * every index.
	 */
	private int[] entryTimes;
	/**
	 * writeXml's loop reads only the first 12 names here; the rest are never read there.
	 */
	private static final String[] watchAppNames = {"WEATHER",
			"HEART",
			"STOPWATCH",
			"COMPASS",
			"WATCHFACE",
			"SILENCE",
			"LIFE",
			"WORKOUT",
			"MUSIC",
			"CAMERA",
			"FINDME",
			"AIRLANE",
			"INFO1",
			"INFO2",
			"INFO3",
			"INFO4",
			"INFO5",
			"INFO6",
			"INFO7",
			"INFO8"} ;
	private int watchCrashTimes;
	private int apkCrashTimes;
	private static UserInfoReporter info = null;
	private File xmlFile;

	/**
	 * Creates the instance lazily under the class lock. The context from the first call is kept
	 * for every later call, and later arguments are ignored.
	 */
	public static synchronized UserInfoReporter getInstance(Context context) {
		if (info == null) {
			info = new UserInfoReporter(context);

		}
		return info;
	}

	private UserInfoReporter(Context context) {
		// With a null context the field stays null and the cached instance keeps it, so every
		// getter that uses context would throw.
		if (context == null) {
			return;
		}
		this.context = context;
	}

	public String getImei() {
		//获取手机设备IMEI
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// From Android 10 only privileged apps may read the IMEI: the Android id stands in, as for
		// the link's device id (BleCmdService).
		if (Build.VERSION.SDK_INT >= 29) {
			String id = Settings.System.getString(context.getContentResolver(), "android_id");
			// A blank id is replaced by a fixed fallback, so the IMEI tag is never empty; this
			// branch returns without logging.
			this.imei = TextUtil.isBlank(id) ? "000000000000000" : id;
			return imei;
		}
		this.imei =  telephonyManager.getDeviceId();
		Logger.log("Information", "getPhoneDeviceIMEI imei = " + imei);
		return imei;
	}

	public String getPhoneDeviceName() {
		//获取手机设备型号
		this.phoneDeviceName = android.os.Build.MODEL;
		Logger.log("Information", "getPhoneDeviceName phoneDeviceName = " + phoneDeviceName);
		return phoneDeviceName;
	}

	public String getPhoneOs() {
		//获取手机OS
		this.phoneOs = android.os.Build.VERSION.RELEASE ;
		Logger.log("Information", "getPhoneOS phoneOS = " + phoneOs);
		return phoneOs;
	}

	public String getApkVersion() {
		//获取手机APK版本号
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pi.versionName;
			// Keeps only the part before the first hyphen, so "3.2.1-debug" becomes "3.2.1"; a
			// name without a hyphen is used as is.
			int index =  version.indexOf('-');
			if( index != -1 ){
				this.apkVersion = version.substring(0,version.indexOf('-'));
			}
			else {
				this.apkVersion = version;
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			Logger.log("Information", "setApkVersion faile");
			e.printStackTrace();
		}
		Logger.log("Information", "getApkVersion apkVersion = " + this.apkVersion );
		return this.apkVersion ;
	}

	public int getApkCrashTimes() {
		//获取手机APKCrashTimes
		this.apkCrashTimes = CrashHandler.getApkCrashTimes(VersionUtil.getApkVersionName(context));
		return this.apkCrashTimes ;
	}

	public String getWatchCuRefence() {
		//获取手表CuRefence
		this.watchCuRefence =  WatchSettings.getInstance(context).getRomCurefData().trim();
		Logger.log("Information", "getWatchCURefence watchCURefence = " + watchCuRefence);
		return this.watchCuRefence ;
	}

	public String getWatchVersion() {
		//获取手表WatchVersion
		this.watchVersion = VersionUtil.getVersionSegment(WatchSettings.getInstance(context).getRomMainCodeVersion());
		Logger.log("Information", "getWatchVersion watchVersion = " + watchVersion);
		return this.watchVersion;
	}

	public String getWatchBtMac() {
		//获取手表watchBTMAC
		this.watchBtMac = Tracker.getAddress(context).replace(":", "").toUpperCase();
		Logger.log("Information", "getWatchBTMac watchBTMac = " + watchBtMac);
		return this.watchBtMac;
	}

	public String getWatchAppName(int pos) {
		//获取手表内部各应用名称
		return watchAppNames[pos];
	}

	public void setEntryTimes(final int[] array) {
		this.entryTimes = new int[array.length];
		this.entryTimes = array;
	}

	public int getEntryTimes(int pos) {
		//获取手表内部各应用的启动次数
		if( entryTimes == null){
			return 0;
		}
		// pos must be below the length of the last array given to setEntryTimes. writeXml asks for
		// 0 to 11, so a shorter array throws and saveXml returns false.
		return entryTimes[pos];
	}

	public void setWatchCrashTimes(final int watchCrashTimes) {
		this.watchCrashTimes = watchCrashTimes;
	}

	public int getWatchCrashTimes() {
		//获取手表的WatchCrashTimes
		return this.watchCrashTimes;
	}

	public void setReadEntryTimesOk(final boolean flag) {
		Logger.log("Information", "setReadWatchEntryTimesOKFlag flag " + flag);
		readEntryTimesOk = flag;
	}

	public void setReadCrashTimesOk(final boolean flag) {
		Logger.log("Information", "setReadWatchCrashTimesOKFlag flag " + flag);
		readCrashTimesOk = flag;
	}

	/**
	 * Both reply handlers in WatchCrashTask call this, so whichever of the two replies arrives
	 * second triggers the watch upload.
	 */
	public boolean isReadWatchDataOk() {
		return readCrashTimesOk && readEntryTimesOk;
	}
	/*是否需要上传手表信息*/
	public void setNeedUploadWatch(boolean flag) {
		Logger.log("Information", "setNeedUploadWatchInformation flag " + flag);
		needUploadWatch = flag;
	}

	public boolean isNeedUploadWatch() {
		Logger.log("Information", "getNeedUploadWatchInformation " + needUploadWatch);
		return needUploadWatch;
	}
	/*是否需要上传手机Apk信息*/
	public void setNeedUploadPhone(boolean flag) {
		Logger.log("Information", "setNeedUploadPhoneInformation flag " + flag);
		needUploadPhone = flag;
	}

	public boolean isNeedUploadPhone() {
		Logger.log("Information", "getNeedUploadPhoneInformation " + needUploadPhone);
		return needUploadPhone;
	}

	/*上传用户信息*/
	public void uploadUserInformation(boolean isPhoneReport){
		// The report always sits at fota/useinformation.xml under the app's files directory, and
		// each call replaces it.
		xmlFile = new File(context.getFilesDir() + File.separator + "fota" + File.separator + "useinformation.xml");
		if (xmlFile.exists()) {
			// delete the file before we write to it
			Logger.log("Information", "xml file is exist, delete()");
			xmlFile.delete();
		}

		// For example, a good save followed by a failed upload sets the pending flag to true, so
		// the network receiver retries it; a good save and a good upload clear the flag.
		boolean result = saveXml(isPhoneReport);
		if (result) {
			result = FotaManager.getInstance(context).uploadInformation();
			Logger.log("Information", "UploadUserInformation  result = " +  result);
			// Only a successful watch report refreshes the stored upload time that WatchCrashTask
			// checks against thirty days.
			if(!isPhoneReport && result) {
				Tracker.setUploadUserInformationTime(context);
			}
		}
		else {
			// a failed save does not mark the upload as pending
			result = true;
		}
		if(isPhoneReport) {
			setNeedUploadPhone(!result);
		}
		else {
			setNeedUploadWatch(!result);
		}
	}

	/**
	 * Returns true once the file has been opened and writeXml has returned. writeXml prints
	 * serializer errors and then rethrows them.
	 */
	private boolean saveXml(boolean isPhoneReport) {
		try {
			// uploadUserInformation always assigns xmlFile first, so on that path the else branch
			// runs and creates the fota directory when it is missing.
			if(xmlFile == null){
				xmlFile  = new File(context.getFilesDir() + File.separator + "fota" + File.separator + "useinformation.xml");
			}
			else {
				if (!xmlFile.getParentFile().exists()) {
					xmlFile.getParentFile().mkdirs();
				}
			}
			// Opening creates or truncates the file. Any exception here or from writeXml is caught
			// below and turned into false.
			FileOutputStream out  = new FileOutputStream(xmlFile);
			try {
				Logger.log("Information", "savexml isphone = " + isPhoneReport);
				writeXml(isPhoneReport,out);
			} finally {
				// writeXml already closes the stream. This close matters when writeXml exits
				// through an exception it does not catch, such as an index out of range.
				out.close();
			}
			Logger.log("Information", "savexml Saved successfully");
			return true;
		} catch (Exception e) {
			Logger.log("Information", "savexml Saved faile");
			e.printStackTrace();
		}
		return false;
	}

	private void writeXml(boolean isPhoneReport,OutputStream out) {
		// Serializer errors are held so the stream is flushed and closed before they are rethrown.
		// An IOException is wrapped in an IllegalStateException, so only unchecked exceptions
		// leave the method.
		RuntimeException failure = null;
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			// Both report kinds share the UpgradeRecord wrapper with fixed Type and Version
			// values; only the content child differs.
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "UpgradeRecord");
			serializer.startTag(null, "Type");
			serializer.text("Watch");
			serializer.endTag(null, "Type");
			serializer.startTag(null, "Version");
			serializer.text("1.2");
			serializer.endTag(null, "Version");
			serializer.startTag(null, "content");
			// The phone report carries IMEI, model, OS, APK version and crash count, plus the
			// paired watch's MAC.
			if(isPhoneReport){
				serializer.startTag(null, "Phone");

				serializer.startTag(null, "IMEI");
				serializer.text(getImei());
				serializer.endTag(null, "IMEI");

				serializer.startTag(null, "PhoneDeviceName");
				serializer.text(getPhoneDeviceName());
				serializer.endTag(null, "PhoneDeviceName");

				serializer.startTag(null, "PhoneOS");
				serializer.text(getPhoneOs());
				serializer.endTag(null, "PhoneOS");

				serializer.startTag(null, "ApkVersion");
				serializer.text(getApkVersion());
				serializer.endTag(null, "ApkVersion");

				serializer.startTag(null, "ApkCrashTimes");
				serializer.text(String.valueOf(getApkCrashTimes()));
				serializer.endTag(null, "ApkCrashTimes");

				serializer.startTag(null, "BTMAC");
				serializer.text(getWatchBtMac());
				serializer.endTag(null, "BTMAC");

				serializer.endTag(null, "Phone");
			}
			else {
				// The watch report carries the watch MAC, ROM fields, per-app launch counts and
				// crash count, followed by the phone's IMEI and model.
				serializer.startTag(null, "Watch");

				// Bluetooth MAC address
				serializer.startTag(null, "BTMAC");
				serializer.text(getWatchBtMac());
				serializer.endTag(null, "BTMAC");

				serializer.startTag(null, "CURefence");
				serializer.text(getWatchCuRefence());
				serializer.endTag(null, "CURefence");

				serializer.startTag(null, "WatchVersion");
				serializer.text(getWatchVersion());
				serializer.endTag(null, "WatchVersion");

				serializer.startTag(null, "WatchAppEntryTimes");
				// Writes 12 app entries, names 0 to 11 with counts from the same index of
				// entryTimes.
				for (int i=0; i<12; i++) {
					serializer.startTag(null, "app");

					serializer.startTag(null, "name");
					serializer.text(getWatchAppName(i));
					serializer.endTag(null, "name");

					serializer.startTag(null, "entryTimes");
					serializer.text(String.valueOf(getEntryTimes(i)));
					serializer.endTag(null, "entryTimes");

					serializer.endTag(null, "app");
				}
				serializer.endTag(null, "WatchAppEntryTimes");

				serializer.startTag(null, "WatchCrashTimes");
				serializer.text(String.valueOf(getWatchCrashTimes()));
				serializer.endTag(null, "WatchCrashTimes");

				serializer.startTag(null, "IMEI");
				serializer.text(getImei());
				serializer.endTag(null, "IMEI");

				serializer.startTag(null, "PhoneDeviceName");
				serializer.text(getPhoneDeviceName());
				serializer.endTag(null, "PhoneDeviceName");
				serializer.endTag(null, "Watch");
			}
			serializer.endTag(null, "content");
			serializer.endTag(null, "UpgradeRecord");
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			failure = e;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			failure = e;
		} catch (IOException e) {
			e.printStackTrace();
			failure = new IllegalStateException(e);
		}
		// Runs even after a caught serializer error, so buffered output is pushed out and the
		// handle released before the failure propagates.
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (failure != null) {
			throw failure;
		}
	}
}
