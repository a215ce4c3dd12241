/*
 * Sets up each app process. On start it initialises the watch app helper and the static instance,
 * moves legacy model files from the cache directory into the files directory (main process only),
 * points ApiClient at a domain and initialises the listed data models. It applies the chosen
 * language to both the app and ApiClient. The locale is also applied in attachBaseContext and
 * again on each configuration change. It also keeps a current-activity slot and a lazily computed
 * dialing code.
 */
package com.cyrero.movetime;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;

import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.FileModel;
import com.cyrero.smartings.data.model.ActInfoModel;
import com.cyrero.smartings.data.model.DailyGoalInfoModel;
import com.cyrero.smartings.data.model.AgendaModel;
import com.cyrero.smartings.data.model.BadgeModel;
import com.cyrero.smartings.data.model.CmsModel;
import com.cyrero.smartings.data.model.ContactModel;
import com.cyrero.smartings.data.model.CurrentUidModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.model.DeviceSettingsModel;
import com.cyrero.smartings.data.model.FencesModel;
import com.cyrero.smartings.data.model.HealthInfoModel;
import com.cyrero.smartings.data.model.HealthSummaryInfoModel;
import com.cyrero.smartings.data.model.LbsModel;
import com.cyrero.smartings.data.model.SportDataTimeStampModel;
import com.cyrero.smartings.data.model.TimeLineModel;
import com.cyrero.smartings.data.model.TodayInfoModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.model.WorkoutModel;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;
import com.cyrero.smartings.util.TextUtil;

import java.io.File;

public class AndroidApplication extends MultiDexApplication {

	/**
	 * Cached result of getDialingCode; once it is non-empty, later calls return it without reading
	 * the SIM again.
	 */
	private String dialingCode;

	/**
	 * Set only through setCurrentActivity; this class never clears it.
	 */
	private Activity currentActivity;

	/**
	 * Assigned in onCreate, so getInstance and getAppInstance return null before that.
	 */
	private static AndroidApplication instance;

	/**
	 * WifiWatchApp and instance are set first so that later setup can use them. onCreate runs in
	 * every process of the app. Legacy files are moved only in the main process, and before the
	 * models are initialised so those models find the moved files.
	 */
	@Override public void onCreate() {
		super.onCreate();

		WifiWatchApp.init(this);
		instance = this;

		// Null when no running process matches this pid, and the blank check then skips the move.
		String processName = getProcessName(this);
		if (!TextUtil.isBlank(processName) && "com.cyrero.movetime".equals(processName)) {
			moveLegacyFiles();
		}

		initDataStores();
		applyLanguage();

		enableStrictMode();
	}

	/**
	 * Uses the domain stored in multi-process preferences, or the literal only when none is
	 * stored. It is set before ApiClient.init and the model inits, which run in every process
	 * whether or not the move ran.
	 */
	private void initDataStores() {
		ApiClient.setDomain(MultProcessPrefrecenSharedUtil.read(this, ConstantsCommon.PREFERENCE_CURRENT_DOMAIN,
				"www.watch-service.example"));

		ApiClient.init(this);
		AccountModel.init(this);
		CurrentUidModel.init(this);
		DeviceModel.init(this);
		ContactModel.init(this);
		DeviceSettingsModel.init(this);
		FencesModel.init(this);
		ActInfoModel.init(this);
		LbsModel.init(this);
		VcsModel.init(this);
		FileModel.init(this);
		CmsModel.init(this);
		AgendaModel.init(this);
		BadgeModel.init(this);
		HealthInfoModel.init(this);
		TimeLineModel.init(this);
		SportDataTimeStampModel.init(this);
		HealthSummaryInfoModel.init(this);
		WorkoutModel.init(this);
		DailyGoalInfoModel.init(this);
		TodayInfoModel.init(this);
	}

	/**
	 * Matches Process.myPid against the running app processes and returns that process's name, or
	 * null when none matches.
	 */
	String getProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
			if (processInfo.pid == pid) {
				String processName = processInfo.processName;
				Logger.log("AndroidApplication", "processName=" + processName);
				return processName;
			}
		}
		return null;
	}

	/**
	 * Runs only while CurrentUidEntity_uid is absent from the files directory. It then moves each
	 * cache file whose name starts with one of six model prefixes into the files directory under
	 * the same name. Once the uid file is present, later starts skip the scan.
	 */
	private void moveLegacyFiles() {
		String copyPath = "copyFiles";
		if (getFilesDir() == null || !getFilesDir().isDirectory()) {
			return;
		}
		getFilesDir().listFiles();
		File fileUid = new File(getFilesDir(), "CurrentUidEntity_uid");
		boolean isExist = fileUid.exists();
		Logger.log("AndroidApplication", copyPath + " isExist=" + isExist + " path=" + fileUid.getPath());
		if (!isExist) {
			if (getCacheDir() == null || !getCacheDir().isDirectory()) {
				return;
			}
			File[] fileList = getCacheDir().listFiles();
			// listFiles returns null when the directory cannot be read.
			if (fileList == null) {
				return;
			}
			for (int position = 0; position < fileList.length; position++) {
				// Matching is by prefix, so a cache file named CurrentUidEntity_uid lands at the
				// exact path checked above.
				if (fileList[position].getName().startsWith("CurrentUidEntity") || fileList[position].getName()
						.startsWith("AccountEntity") || fileList[position].getName()
						.startsWith("DailyGoalInfoEntity") || fileList[position].getName()
						.startsWith("DeviceEntity") || fileList[position].getName()
						.startsWith("SportDataTimeStampEntity") || fileList[position].getName()
						.startsWith("DeviceSettingsEntity")) {
					File targetFile = new File(getFilesDir(), fileList[position].getName());
					Logger.log("AndroidApplication", copyPath + " isNeedUpdate path=" + fileList[position].getPath());
					Logger.log("AndroidApplication", copyPath + " isNeedUpdate name=" + fileList[position].getName());
					Logger.log("AndroidApplication", copyPath + " isNeedUpdate newFilePath=" + targetFile.getPath());
					fileList[position].renameTo(targetFile);
				}
			}
		}
	}



	/**
	 * The same tag goes to the app locale and to ApiClient, so the UI and requests share one
	 * language.
	 */
	private void applyLanguage() {
		String language = LocaleUtil.getCurrentLanguageTag(this);
		LocaleUtil.setAppLanguage(this, language);
		ApiClient.setLanguage(language);
	}

	/**
	 * Wrapping the base context before super makes resources resolve in the chosen locale from the
	 * first lookup.
	 */
	@Override protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleUtil.wrapContextLocale(base));
	}

	public static AndroidApplication getInstance() {
		return instance;
	}

	public static AndroidApplication getAppInstance() {
		return instance;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Uppercases the SIM country code, or uses the default locale's country when the SIM gives
	 * none. It then finds the matching CountryCodes entry, read as "code,ISO". For an entry "1,US"
	 * and SIM country "us", the result is "+1". With no match the cached value is just "+", which
	 * later calls then return.
	 */
	public String getDialingCode() {
		if (!TextUtil.isEmpty(dialingCode)) {
			return dialingCode;
		}
		String code = "";
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryISO = tm.getSimCountryIso().toUpperCase();
		if (countryISO == null || countryISO.isEmpty()) {
			countryISO = LocaleUtil.getDefaultLocale().getCountry();
		}
		String[] countryDialingCodes;
		countryDialingCodes = getResources().getStringArray(R.array.CountryCodes);
		for (int i = 0; i < countryDialingCodes.length; i++) {
			String[] entry = countryDialingCodes[i].split(",");
			if (entry[1].trim().equals(countryISO.trim())) {
				code = entry[0];
				break;
			}
		}
		dialingCode = "+" + code;
		return dialingCode;
	}

	/**
	 * Exits the activities tracked by ActivityTracker, then reapplies the language.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ActivityTracker.getInstance().exitApp(this);
		applyLanguage();
	}

	private void enableStrictMode() {
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			builder.detectFileUriExposure();
		}
	}
}
