/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash, logs the
 * throwable, writes a report of device info and stack traces to a timestamped file, bumps a
 * per-version crash counter in shared preferences, broadcasts a crash action and kills the
 * process. init must run before any crash, because the report, the counter and the broadcast all
 * use the context it stores. getApkCrashTimes reads the same counter that each crash increments.
 */
package com.cyrero.movetime.wifiwatch.smartband2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误日志
 * <p/>
 * 需要在Application中注册，为了要在程序启动器就监控整个程序
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
  /**
   * When true, a crash also shows a toast with the exception text; the crash file is written
   * either way.
   */
  private static boolean showCrashToast = false; //如果是crash toast,也会生成crash log
  private static CrashHandler instance;
  private Context context;
  /**
   * Formats the readable local-time part of crash file names; the millisecond timestamp appended
   * after it separates crashes within the same second.
   */
  private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
  /**
   * Written as key=value lines at the top of each report; collected in init and collected again in
   * handleException just before the report is built.
   */
  private Map<String, String> deviceInfo;
  private Thread.UncaughtExceptionHandler defaultHandler;

  /** 保证只有一个CrashHandler实例 */
  private CrashHandler() {
  }

  /**
   * Lazy singleton; synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized CrashHandler getInstance() {
    if (instance == null) {
      instance = new CrashHandler();
    }
    return instance;
  }

  /**
   * 初始化
   *
   * @param context
   */
  public void init(Context context) {
    this.context = context;
    // The earlier default handler is kept before this one replaces it for every thread that has no
    // handler of its own.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);

    deviceInfo = Logger.collectDeviceInfo(context);
  }

  /**
   * 当UncaughtException发生时会转入该重写的方法来处理
   */
  @Override
  public void uncaughtException(Thread t, Throwable e) {
    handleException(e);
    // The counter key is the APK version name, so each release counts separately; for example, a
    // third crash under one version stores 3.
    incrementApkCrashTimes(VersionUtil.getApkVersionName(context));
    context.sendBroadcast(new Intent(IntentActions.APK_CRASH_ACTION));
    try {
      // The one-second pause comes after the broadcast and before the kill; an interrupt only
      // prints its trace, and the kill still follows.
      Thread.sleep(1000);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    killApp();
  }

  private void killApp() {
    Log.e("CrashHandler", "killProcess " + android.os.Process.myPid());
    android.os.Process.killProcess(android.os.Process.myPid());

    Log.e("CrashHandler", "System exit");
    System.exit(0);
  }

  /**
   * 自定义错误处理,收集错误信息并保存日志文件.
   *
   * @param ex
   * @return true:如果处理了该异常信息;否则返回false.
   */
  private boolean handleException(Throwable ex) {
    // A null throwable writes no report and returns false, but the caller still counts the crash
    // and kills the process.
    if (ex == null) {
      return false;
    } else {
      Logger.e("CrashHandler", "crash handleException: " + ex.getCause(), ex);
      deviceInfo = Logger.collectDeviceInfo(context);
    }
    final String message = ex.toString();

    if (showCrashToast) {
      new Thread() {
        @Override
        public void run() {
          // A toast needs a Looper on its thread, so this helper thread prepares one and then
          // loops so that the toast can show.
          Looper.prepare();
          Toast.makeText(context, "sorry ," + "handleException" + " ,exit.\n"
              + message, Toast.LENGTH_LONG).show();
          Looper.loop();
        }
      }.start();
    }
    // 保存日志文件
    saveCrashLog(ex);
    return true;
  }

  /**
   * 保存错误信息到文件中
   *
   * @param ex
   * @return 返回文件名称
   */
  private String saveCrashLog(Throwable ex) {
    StringBuffer sb = new StringBuffer();
    Iterator iterator = deviceInfo.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry mapEntry = (Map.Entry) iterator.next();
      sb.append(mapEntry.getKey() + "=" + mapEntry.getValue() + "\n");
    }

    Writer writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    ex.printStackTrace(printWriter);
    Throwable cause = ex.getCause();
    // Appends each nested cause as its own full trace after the top-level trace, which already
    // lists those causes in the compressed Caused by form.
    while (cause != null) {
      cause.printStackTrace(printWriter);
      cause = cause.getCause();
    }
    printWriter.close();
    String result = writer.toString();
    sb.append(result);

    try {
      long timestamp = System.currentTimeMillis();

      // Produces names of the form crash-yyyy-MM-dd-HH-mm-ss-millis.txt.
      String fileName = "crash" + "-" + dateFormat.format(new Date()) + "-" + timestamp + ".txt";

      // The report is written only when external storage is mounted; otherwise nothing is saved,
      // but the file name is still returned.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        String path = WifiWatchApp.getDataDir() + "crash/";
        File dir = new File(path);
        if (!dir.exists()) {
          dir.mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(path + fileName);
        fos.write(sb.toString().getBytes());
        // FileOutputStream is unbuffered, so the content is already in the file when logFile reads
        // it back before close.
        logFile(path + fileName);
        fos.close();
      }
      return fileName;
    } catch (FileNotFoundException e) {
      Log.e("CrashHandler", "an error occured while writing file...FileNotFoundException", e);
    } catch (Exception e) {
      Log.e("CrashHandler", "an error occured while writing file...Exception", e);
    }
    // Null is returned only when the write threw.
    return null;
  }

  /**
   * Reads the file as UTF-8 and logs each line at info level; if the file is missing, it only
   * shows a toast.
   */
  private void logFile(String path) {
    File file = new File(path);
    if (!file.exists()) {
      Toast.makeText(context, "Log file not found！", Toast.LENGTH_SHORT).show();
      return;
    }
    FileInputStream inputStream = null;
    BufferedReader reader = null;
    try {
      inputStream = new FileInputStream(path);
      reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      String tempString = new String();
      while ((tempString = reader.readLine()) != null) {
        Log.i("info", tempString.toString());
      }

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        reader.close();
        inputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Returns 0 when no count is stored or when the read fails, including the case where init has
   * not set a context and getPreferences returns null.
   */
  public static int getApkCrashTimes(String apkVersionName) {
    try {
      SharedPreferences preferences = getInstance().getPreferences();

      int result = preferences.getInt(apkVersionName, 0);
      Logger.info("CrashHandler", "getApkCrashTimes " + apkVersionName + " " + result);
      return result;
    } catch (Exception e) {
      Logger.d("CrashHandler", "", e);
      return 0;
    }
  }

  void incrementApkCrashTimes(String apkVersionName) {
    try {
      SharedPreferences preferences = getInstance().getPreferences();

      int result = preferences.getInt(apkVersionName, 0);
      result++;

      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(apkVersionName, result);
      // commit writes synchronously, so the new count is stored before uncaughtException pauses
      // and kills the process.
      editor.commit();

      Logger.info("CrashHandler", "setApkCrashTimes " + apkVersionName + " " + result);
    } catch (Exception e) {
      Logger.d("CrashHandler", "", e);
    }
  }

  private SharedPreferences getPreferences() {
    if (context != null) {
      // MODE_MULTI_PROCESS reloads the APKCrash file on each call, so counts written by another
      // process of the app are seen.
      return context.getSharedPreferences("APKCrash", Context.MODE_MULTI_PROCESS);
    }
    return null;
  }
}
