/*
 * Holds app-wide static state for the host MultiDexApplication and runs the startup wiring. init
 * must be called first: it stores the application and builds the singleton, whose constructor uses
 * that application to compute the external data folder, register the activity tracker and record
 * the files folder. It then sets up logging, display metrics, the crash handler, the Facebook SDK,
 * the services, a connectivity receiver, Bluetooth state and the command manager. Until init runs,
 * the static helpers see null fields.
 */
package com.cyrero.movetime.wifiwatch.smartband2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.navigation.ActivityNavigator;
import com.cyrero.movetime.wifiwatch.smartband2.userinformation.NetWorkChangeBroadcastReceiver;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;
import com.facebook.FacebookSdk;

import java.io.File;
import java.util.List;

public class WifiWatchApp {

  private static final String TAG = "e";
  /**
   * Must be set before the singleton is constructed, because the constructor reads it.
   */
  private static MultiDexApplication application;
  private static WifiWatchApp instance;
  /**
   * Cleared at the end of every init call; only setReady turns it on.
   */
  private static boolean ready;
  private ActivityTracker activityCallbacks;
  private static DisplayMetrics displayMetrics;

  /**
   * External path ending in a separator, in the form root/Android/data/package/; CrashHandler
   * appends crash/ to it.
   */
  private static String dataDir;
  public static String filesDir;

  private WifiWatchApp() {
    dataDir = buildDataDir();
    activityCallbacks = ActivityTracker.getInstance();
    application.registerActivityLifecycleCallbacks(activityCallbacks);
    filesDir = application.getFilesDir().getPath();
  }

  public static MultiDexApplication getApplication() {
    return application;
  }

  public static void init(MultiDexApplication app) {
    application = app;
    // The singleton is built only once, but the rest of init runs on every call, so the crash
    // handler is set up again, services are restarted and the receiver is registered again.
    if (instance == null) {
      instance = new WifiWatchApp();
    }
    Logger.init(application);
    displayMetrics = application.getResources().getDisplayMetrics();

    CrashHandler.getInstance().init(application);
    FacebookSdk.sdkInitialize(getApplication().getApplicationContext());
    FacebookSdk.setApplicationName(getApplication().getString(R.string.facebook_app_name));
    ServiceLauncher.startServices(application, 2);
    // A target-34 app hears the connectivity change only through a receiver registered at run time.
    ReceiverUtil.registerAppReceiver(application, new NetWorkChangeBroadcastReceiver(),
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    BtStateManager.fromContext(application);
    ready = false;
    CommandManager.getInstance();
  }

  public static String getDataDir() {
    return dataDir;
  }

  /**
   * The folder Logger writes the app's logs and dumps to, with a trailing separator, so callers
   * append file names directly.
   */
  public static String getLogDir() {
    // File.getPath drops any trailing separator from Logger's folder path, so the result ends in
    // exactly one separator.
    return new File(Logger.getLogFilePath("")).getPath() + File.separatorChar;
  }

  /**
   * Points Logger at the given context's log folder and creates it, before a dump is written
   * there.
   */
  public static void prepareLogDir(Context context) {
    Logger.refresh(context);
    // Also creates missing parent folders; a folder that already exists is left as it is.
    new File(getLogDir()).mkdirs();
  }


  private String buildDataDir() {
    String path = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "Android" + File.separatorChar + "data"
        + File.separatorChar + application.getPackageName() + File.separatorChar;
    File dir = new File(path);
    // The path is returned even when storage is not mounted; the folder is created only when
    // storage is mounted.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      if (!dir.exists()) {
        dir.mkdirs();
      }
    }
    return path;
  }

  public static float dpToPx(int dp) {
    // Before init sets the metrics, the dp value comes back unchanged; at a density of 2.0, 16 dp
    // gives 32 px.
    return (displayMetrics != null) ?
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics) : dp;
  }

  public static void sendUpdateBroadcast(Context context) {
    Intent update = new Intent(BtStateManager.ACTION_BLE_HIGH_SPEED);
    context.sendBroadcast(update);
  }

  public static void setReady(boolean isReady) {
    ready = isReady;
  }

  public static boolean isReady() {
    return ready;
  }

  public static void startMoveActivity(Context context) {
    Intent intent = new Intent(context, MoveActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses a MoveActivity already on the back stack and finishes the
    // activities above it instead of adding a new copy.
    int flagsNew = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    intent.setFlags(flagsNew);
    if (context instanceof Activity) {
      ActivityNavigator.startWithZoomAnimation((Activity) context, MoveActivity.class, intent);
    } else {
      // A non-activity context cannot start an activity unless the intent asks for a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  /**
   * Scans the installed packages for this app's package name and returns its uid; if no match is
   * found, it returns 0.
   */
  public static int getAppUid() {

    final List<PackageInfo> appList = application.getApplicationContext().getPackageManager()
        .getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
    int UidApp = 0;
    for (PackageInfo packageInfo : appList) {
      String[] permissions = packageInfo.requestedPermissions;
      if (packageInfo.packageName.equals("com.cyrero.movetime.wifiwatch")) {
        UidApp = packageInfo.applicationInfo.uid;
        break;
      }
    }
    return UidApp;
  }

}
