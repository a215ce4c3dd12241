/*
 * Runs a firmware-package download as a started service. It turns start, resume, reset and
 * resume-check intents into calls on the shared DownloadEngine singleton, and turns the engine's
 * listener callbacks into app-wide broadcasts. onStartCommand first re-syncs currentTask with the
 * "download_id" kept in FotaPreferences, then acts on the intent's action. The static taskRunning
 * flag is set when a start or resume is handed to the engine and cleared by the callbacks; while
 * it is set, every action except reset is dropped. Reset runs on its own thread through
 * resetRunnable.
 */
package com.cyrero.movetime.wifiwatch.fota.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;

import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadEngine;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadListener;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadTask;
import com.cyrero.movetime.wifiwatch.fota.model.DownloadState;
import com.cyrero.movetime.wifiwatch.fota.notify.DeviceInfo;
import com.cyrero.movetime.wifiwatch.fota.notify.FotaPreferences;
import com.cyrero.movetime.wifiwatch.fota.notify.Logger;
import com.cyrero.movetime.wifiwatch.fota.notify.UpdateNotifier;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;

public class DownloadService extends Service {
   private static final String TAG = DownloadService.class.getSimpleName();

   /**
    * Each action string is the fully qualified class name followed directly by the quoted text,
    * with no separator, so receivers must match against these constants and not against the bare
    * quoted text.
    */
   private static final String ACTION_PREFIX = DownloadService.class.getName();
   public static final String ACTION_DOWNLOAD_STARTED = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.DOWNLOAD_STARTED";
   public static final String ACTION_STATUS_RESET = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.STATUS_RESET";
   public static final String ACTION_TASK_MISSING = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.TASK_MISSING";
   public static final String ACTION_PUBLISH_PROGRESS = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.PUBLISH_PROGRESS";
   public static final String ACTION_DOWNLOAD_PAUSED = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.DOWNLOAD_PAUSED";
   public static final String ACTION_DOWNLOAD_COMPLETE = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.DOWNLOAD_COMPLETE";

   public static final String ACTION_PACKAGE_VERIFIED = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.PACKAGE_PACKAGE_VERIFIED";
   public static final String ACTION_PACKAGE_VERIFY_FAILED = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.PACKAGE_VERIFY_FAILED";

   public static final String ACTION_STORAGE_NOT_ENOUGH = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.STORAGE_NOT_ENOUGH";
   public static final String ACTION_STORAGE_NOT_FOUND = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.STORAGE_NOT_FOUND";

   public static final String ACTION_DOWNLOAD_FAILED = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.DOWNLOAD_FAILED";
   public static final String ACTION_DOWNLOAD_FAILED_NETWORK_KO = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.DOWNLOAD_FAILED_NETWORK_KO";

   public static final String ACTION_START_DOWNLOAD = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.START_DOWNLOAD";
   public static final String ACTION_RESUME_DOWNLOAD = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.RESUME_DOWNLOAD";
   public static final String ACTION_VERIFY_PACKAGE = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.VERIFY_PACKAGE";
   public static final String ACTION_RESET_STATUS = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.RESET_STATUS";

   public static final String ACTION_CHECK_NEED_RESUME = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.CHECK_NEED_RESUME";
   public static final String ACTION_NOTIFICATION_PAUSE_DOWNLOAD = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.NOTIFICATION_PAUSE_DOWNLOAD";
   public static final String ACTION_NOTIFICATION_RESUME_DOWNLOAD = ACTION_PREFIX + "com.cyrero.movetime.wifiwatch.fota.action.NOTIFICATION_RESUME_DOWNLOAD";

   /**
    * Static and public, so it outlives a single service instance. It is set in startDownload and
    * resumeDownload and cleared by every listener callback except onDownloadRemoved, and at the
    * end of resetRunnable.
    */
   public static boolean taskRunning = false;

   /**
    * The task for the stored "download_id". It is null when no id is stored or the engine returns
    * none, and each listener callback re-points it at the task the engine passes back.
    */
   DownloadTask currentTask;

   /**
    * Broadcasts are sent through the application context, not the service context.
    */
   private void broadcastAction(final String action) {
      sendBroadcastIntent(new Intent(action));
   }

   private void sendBroadcastIntent(Intent broadCastIntent) {
      getApplicationContext().sendBroadcast(broadCastIntent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The engine is initialised here and again in restoreTask and resetRunnable before it is
      // used.
      DownloadEngine engine = DownloadEngine.getInstance();
      engine.init(this);
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Returning null makes the service start-only; it cannot be bound.
      return null;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (currentTask == null) {
         return;
      }
      // DownloadState.valueOf throws IllegalArgumentException if the stored state string is not a
      // constant name, and the same holds wherever state strings are parsed below.
      if (DownloadState.valueOf(currentTask.getState()) == DownloadState.DOWNLOADING) {
         DownloadEngine engine = DownloadEngine.getInstance();
         if (engine.isTaskActive(currentTask)) {
            Logger.info(TAG, "restart download when service killed while low memory");
            // The restart intent has no action, so onStartCommand re-syncs currentTask and then
            // returns at the null-action check.
            Intent intent = new Intent(this, DownloadService.class);
            startService(intent);
         }
      }

   }

   private void restoreTask() {
      String downloadID = FotaPreferences.getInstance(this).getString("download_id", "");
      // An empty stored id clears currentTask. Otherwise the engine's lookup result is stored as
      // is, and it may be null.
      if (TextUtils.isEmpty(downloadID)) {
         currentTask = null;
         return;
      }
      DownloadEngine engine = DownloadEngine.getInstance();
      engine.init(this);
      currentTask = engine.getTask(downloadID);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Matching by id reloads the task whenever the stored id has changed. Example: currentTask
      // has id "A" and a reset stored "", so restoreTask sets currentTask to null.
      String downloadID = FotaPreferences.getInstance(this).getString("download_id", "");
      if (currentTask == null || !TextUtils.equals(currentTask.getId(), downloadID)) {
         restoreTask();
      }

      // super.onStartCommand at the end returns the platform default, which is START_STICKY for
      // current target SDKs, so the system may restart the service with a null intent. A start
      // intent is then rebuilt only for a task that is DOWNLOADING and still active in the engine.
      if (intent == null) {
         if (currentTask == null || DownloadState.valueOf(currentTask.getState()) != DownloadState.DOWNLOADING) {
            return START_NOT_STICKY;
         }
         DownloadEngine engine = DownloadEngine.getInstance();
         if (engine.isTaskActive(currentTask)) {
            Logger.info(TAG, "onStartCommand reschedule start download ");
            intent = new Intent(this, DownloadService.class);
            intent.setAction(ACTION_START_DOWNLOAD);
            intent.putExtra("download_task_id", downloadID);
         } else {
            return START_NOT_STICKY;
         }
      }
      String action = intent.getAction();
      Logger.info(TAG, "onStartCommand action :" + action);
      if (action == null) {
         return START_NOT_STICKY;
      }

      // Reset is handled before the taskRunning guard, so it is accepted even while a start or
      // resume is waiting for an engine callback.
      if (action.equals(ACTION_RESET_STATUS)) {
         new Thread(resetRunnable).start();
         return START_NOT_STICKY;
      }

      // Actions that arrive while taskRunning is set are dropped, not queued.
      if (taskRunning) {
         return START_NOT_STICKY;
      }

      if (action.equals(ACTION_START_DOWNLOAD)) {
         // With no task, the service broadcasts TASK_MISSING, asks FotaCheckService for a check,
         // and records that a check is pending.
         if (currentTask == null) {
            Logger.verbose(TAG, "Download task is not exist , go check ");
            broadcastAction(ACTION_TASK_MISSING);
            Intent i = new Intent(this, FotaCheckService.class);
            i.setAction(FotaCheckService.ACTION_CHECK);
            i.putExtra("check_type", "2");
            startService(i);
            DeviceInfo.setCheckPending(this, true);
            return START_NOT_STICKY;
         }

         // The save path is resolved only when none is stored yet. After it is saved, later starts
         // reuse it without checking storage again. getSavePath returns a path or one of three
         // sentinel strings: two map to STORAGE_NOT_FOUND and one to STORAGE_NOT_ENOUGH.
         String savePath = FotaPreferences.getInstance(getApplicationContext()).getString("path_saving_update_package", "");
         if (TextUtils.isEmpty(savePath)) {
            String path = DeviceInfo.getSavePath(getApplicationContext(), currentTask);
            if (path.equals("no_available_storage")) {
               broadcastAction(ACTION_STORAGE_NOT_FOUND);
               return START_NOT_STICKY;
            } else if ("storage_not_available".equals(path)) {
               broadcastAction(ACTION_STORAGE_NOT_FOUND);
               return START_NOT_STICKY;
            } else if ("storage_space_not_enough".equals(path)) {
               broadcastAction(DownloadService.ACTION_STORAGE_NOT_ENOUGH);
               return START_NOT_STICKY;
            }

            long packageSize = currentTask.getUpdatePackage().files.get(0).fileSize;

            // The path is kept both in DeviceInfo and in preferences, so the check above skips
            // resolution next time.
            DeviceInfo.setSavePath(path);
            FotaPreferences.getInstance(getApplicationContext()).putString("path_saving_update_package", path);
         }
         // Clearing the paused reason removes the user-pause value 3 that checkNetworkAndResume
         // checks before it resumes.
         currentTask.setPausedReason(0);
         startDownload(currentTask);
      } else if (action.equals(ACTION_RESUME_DOWNLOAD)) {
         // Resume is ignored without a task; start, by contrast, triggers a check.
         if (currentTask == null) {
            return START_NOT_STICKY;
         }
         currentTask.setPausedReason(0);
         resumeDownload();
      } else if (action.equals(ACTION_RESET_STATUS)) {
         new Thread(resetRunnable).start();
      } else if (action.equals(ACTION_CHECK_NEED_RESUME)) {
         boolean bootup = intent.getBooleanExtra("from_boot", false);
         restoreStateOnResume();
         checkNetworkAndResume();
      }
      return super.onStartCommand(intent, flags, startId);
   }


   private void startDownload(DownloadTask task) {
      // The flag is set before the engine call; the engine's started, failed or other callback
      // clears it again.
      taskRunning = true;
      DownloadEngine engine = DownloadEngine.getInstance();
      engine.startTask(task, downloadListener);
   }

   private void resumeDownload() {

      // A forced download proceeds whatever the network and battery. Otherwise a network is
      // needed, and when the device is not charging the battery level must be 0 or at least the
      // minimum. Example: minimum 20, level 15, not charging: it returns without setting
      // taskRunning.
      if (DeviceInfo.isDownloadForced(this)) {
         DeviceInfo.isCharging(getApplicationContext());
      } else if (DeviceInfo.isNetworkAvailable(this)) {
         if (!DeviceInfo.isCharging(this)) {
            if (DeviceInfo.getBatteryLevel() != 0 && (DeviceInfo.getBatteryLevel() < DeviceInfo.getMinBatteryLevel())) {
               return;
            }
         }
      } else {
         return;
      }

      taskRunning = true;
      DownloadEngine engine = DownloadEngine.getInstance();
      // If no task is held, the task is looked up again by the stored id and passed to resumeTask
      // as found.
      if (currentTask != null) {
         Logger.info(TAG, "resume download");
         engine.resumeTask(currentTask, downloadListener);
      } else {
         String taskID = FotaPreferences.getInstance(this).getString("download_id", "");
         currentTask = engine.getTask(taskID);
         engine.resumeTask(currentTask, downloadListener);
      }
   }

   /**
    * The state is read before the DOWNLOADING-to-PAUSED change below, so the switch works on the
    * original value.
    */
   private void restoreStateOnResume() {
      if (currentTask == null) {
         return;
      }
      DownloadEngine engine = DownloadEngine.getInstance();
      boolean running = engine.isTaskActive(currentTask);
      DownloadState state = DownloadState.valueOf(currentTask.getState());
      // Example: the original state is DOWNLOADING and the engine reports the task active, so it
      // is set to PAUSED here. The DOWNLOADING case then sets it back to DOWNLOADING only if
      // task.running is true.
      if (running && state == DownloadState.DOWNLOADING) {
         currentTask.setState(DownloadState.PAUSED.name());
      }

      long totalSize = currentTask.getTotalBytes();
      long downloadSize = currentTask.getCurrentBytes();

      Logger.debug(TAG, "onResume action, mTotalSize:" + totalSize + " , " + "mDownloadSize :" + downloadSize);
      switch (state) {
         case DOWNLOADING:
            if (currentTask.running) {
               currentTask.setState(DownloadState.DOWNLOADING.name());
            } else {
               currentTask.setState(DownloadState.PAUSED.name());
            }
            break;
         case VERIFIED:
            currentTask.setState(DownloadState.VERIFIED.name());
            break;
         case DOWNLOADED:
            // A DOWNLOADED task is promoted straight to VERIFIED.
            currentTask.setState(DownloadState.VERIFIED.name());
            break;
         case CHECKED:
            // A CHECKED task that already has bytes on disk becomes PAUSED, so the resume check
            // below can pick it up.
            if (downloadSize > 0) {
               currentTask.setState(DownloadState.PAUSED.name());
            } else {
               currentTask.setState(DownloadState.CHECKED.name());
            }
            break;
         case IDLE:
            break;
         case PAUSED:
            currentTask.setState(DownloadState.PAUSED.name());
            break;
         // Any other state becomes CHECKED when no bytes are downloaded and IDLE otherwise; IDLE
         // itself is left unchanged.
         default: {
            if (downloadSize == 0) {
               currentTask.setState(DownloadState.CHECKED.name());
            } else {
               currentTask.setState(DownloadState.IDLE.name());
            }
            break;
         }
      }
   }

   private void checkNetworkAndResume() {
      if (currentTask == null) {
         return;
      }
      String state = currentTask.getState();
      // Only DOWNLOADING and PAUSED tasks go on; resume is triggered only from PAUSED, and
      // DOWNLOADING tasks reach nothing but log calls.
      if (!DownloadState.DOWNLOADING.name().equals(state) && !DownloadState.PAUSED.name().equals(state)) {
         Logger.info(TAG, "Fota state is : " + state + " , return");
         return;
      }
      // reason 3: paused by the user
      if (currentTask.getPausedReason() == 3) {
         Logger.info(TAG, "User paused the task ,do not resume.");
         return;
      }
      Logger.info(TAG, "Fota paused reason is : " + currentTask.getPausedReason());

      // Unforced downloads resume on a connected mobile network unless the wifi-only setting is
      // on, and on wifi always. Forced downloads resume only through the wifi branch further down,
      // so a forced, paused task on mobile is not resumed here.
      ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connManager != null) {
         NetworkInfo info = connManager.getActiveNetworkInfo();
         if (info != null) {
            int networkType = info.getType();
            NetworkInfo.State networkState = info.getState();
            if (networkState == NetworkInfo.State.CONNECTED) {
               Logger.info(TAG, "[NetworkReceiver]->state == CONNECTED");
               if (!DeviceInfo.isDownloadForced(this)) {
                  if ((networkType == ConnectivityManager.TYPE_MOBILE) && !DeviceInfo.isWifiOnly(this)) {
                     if (DownloadState.PAUSED.name().equals(state)) {
                        Logger.info(TAG, "current  in mobile network. if status is pause ,we should resume");
                        resumeDownload();
                     }
                  } else if ((networkType == ConnectivityManager.TYPE_WIFI)) {
                     if (DownloadState.PAUSED.name().equals(state)) {
                        Logger.info(TAG, "[WIFI only][mNetworkIntentReceiver] current in wifi. if status is pause ,we should resume");
                        resumeDownload();
                     }
                  }
               }

               // Example: forced download, wifi, PAUSED, so only the wifi branch below resumes.
               // Unforced, wifi, PAUSED: the branch above resumes, and the forced check below is
               // false, so resume is not called twice.
               if (networkType == ConnectivityManager.TYPE_MOBILE) {
                  if (DownloadState.DOWNLOADING.name().equals(state)) {
                     Logger.info(TAG, "[WIFI only][mNetworkIntentReceiver] current  in mobile network. if status is downloading ,we should pause");
                  }
               } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                  if (DownloadState.PAUSED.name().equals(state) && DeviceInfo.isDownloadForced(this)) {
                     Logger.info(TAG, "[WIFI only][mNetworkIntentReceiver] current in wifi. if status is pause ,we should resume");
                     resumeDownload();
                  }
               } else {
                  DownloadState.DOWNLOADING.name().equals(state);
                  Logger.verbose(TAG, "[ERROR] invalid network type:" + networkType + "." + info.getTypeName());
               }
            }
         } else {
            DownloadState.DOWNLOADING.name().equals(state);
         }

      } else {
         // Without a ConnectivityManager, only a log line is written.
         if (DownloadState.DOWNLOADING.name().equals(state)) {
            Logger.info(TAG, "no active network , pause download");
         }
      }
   }


   /**
    * Wipes all download state. The id is read before the preferences are cleared because clear
    * and the empty "download_id" erase it. With a task, the engine removes it and
    * onDownloadRemoved broadcasts the reset. Without one, the reset is broadcast here and the
    * service stops itself.
    */
   private Runnable resetRunnable = new Runnable() {
      @Override
      public void run() {
         Logger.warning(TAG, "mResetTask");

         final DownloadEngine engine = DownloadEngine.getInstance();
         engine.init(DownloadService.this);
         final Context appContext = DownloadService.this.getApplicationContext();

         // The id is read before the preferences are cleared.
         String downloadId = FotaPreferences.getInstance(DownloadService.this).getString("download_id", "");
         DeviceInfo.clearDownloadState();
         DeviceInfo.deleteUpdatePackage();
         FotaPreferences.getInstance(appContext).clear();
         FotaPreferences.getInstance(appContext).putString( "download_id", "");
         if (!TextUtils.isEmpty(downloadId)) {
            currentTask = engine.getTask(downloadId);
         }
         // When the stored id was empty, the existing currentTask value is used as it stands.
         if (currentTask != null) {
            engine.removeTask(currentTask, downloadListener);
         } else {
            // No previous task found, only reset the local status.
            DownloadService.this.broadcastAction(DownloadService.ACTION_STATUS_RESET);
            DownloadService.this.stopSelf();
         }
         // These run on both branches, so the next start reloads from the now empty stored id and
         // is no longer blocked by taskRunning.
         currentTask = null;
         DeviceInfo.refreshStatus(appContext);
         DownloadService.taskRunning = false;
      }
   };

   /**
    * mProgress holds the last percentage used. Updates only raise it, while the started, resumed
    * and paused callbacks recompute it from the task's bytes.
    */
   private DownloadListener downloadListener = new DownloadListener() {
      private volatile int mProgress = 0;

      @Override
      public void onDownloadUpdated(DownloadTask t) {
         taskRunning = false;
         Logger.warning(TAG, "onDownloadUpdated mProgress:" + mProgress + ", " + "FotaClientActivity.mState: ");
         // Once 100 is published, later updates are ignored until a started, resumed or paused
         // callback recomputes mProgress.
         if (mProgress == 100) {
            return;
         }

         currentTask = t;
         Logger.debug(TAG, "onDownloadUpdated current bytes:" + currentTask.getCurrentBytes());
         Logger.debug(TAG, "TotalSize:" + currentTask.getTotalBytes());
         // Multiplying the long byte count before the integer division gives whole percent.
         // Example: 52,428,800 of 104,857,600 bytes gives 50. getTotalBytes must be non-zero,
         // because long division by zero throws.
         int progress = (int) ((currentTask.getCurrentBytes() * 100) / currentTask.getTotalBytes());
         if (progress == mProgress) {
            return;
         }

         // The value never goes back. Example: mProgress 50 and a computed 49 differ, so the
         // broadcast still goes out, but it carries 50.
         mProgress = progress > mProgress ? progress : mProgress;

         Intent refreshProgress = new Intent(ACTION_PUBLISH_PROGRESS);
         refreshProgress.putExtra("download_progress", mProgress);
         refreshProgress.putExtra("download_size", t.getCurrentBytes());
         refreshProgress.putExtra("download_total_size", t.getTotalBytes());
         sendBroadcastIntent(refreshProgress);
         int publishedProgress = mProgress;
         // A progress update also clears any paused reason on the task.
         currentTask.setPausedReason(0);

      }

      @Override
      public void onDownloadSucceeded(DownloadTask t) {
         Logger.warning(TAG, "onDownloadSuccessed " + t.hashCode());
         taskRunning = false;
         currentTask = t;
         // Completion is broadcast without a progress value; listeners use the COMPLETE action
         // alone.
         DownloadService.this.broadcastAction(ACTION_DOWNLOAD_COMPLETE);

         UpdateNotifier.sendUserOperation(getApplicationContext(), "1000", "999");
      }

      @Override
      public void onDownloadStarted(DownloadTask t) {
         taskRunning = false;
         currentTask = t;
         // Seeding mProgress from bytes already on disk keeps the next update from re-broadcasting
         // a lower percentage.
         mProgress = (int) ((currentTask.getCurrentBytes() * 100) / currentTask.getTotalBytes());
         Intent startDownload = new Intent(ACTION_DOWNLOAD_STARTED);
         startDownload.putExtra("download_size", t.getCurrentBytes());
         startDownload.putExtra("download_total_size", t.getTotalBytes());
         sendBroadcastIntent(startDownload);

         currentTask.setPausedReason(0);
      }

      @Override
      public void onDownloadResumed(DownloadTask t) {
         taskRunning = false;
         mProgress = (int) ((t.getCurrentBytes() * 100) / t.getTotalBytes());
         currentTask = t;
         Logger.debug(TAG, "onDownloadResumed");
         // Resume reuses the STARTED broadcast, so receivers see the same action and size extras
         // for both.
         Intent startDownload = new Intent(ACTION_DOWNLOAD_STARTED);
         startDownload.putExtra("download_size", t.getCurrentBytes());
         startDownload.putExtra("download_total_size", t.getTotalBytes());
         sendBroadcastIntent(startDownload);

         currentTask.setPausedReason(0);
      }

      @Override
      public void onDownloadPaused(DownloadTask t) {

         taskRunning = false;
         currentTask = t;
         // The percentage is recomputed here the same way as in onDownloadStarted.
         mProgress = (int) ((currentTask.getCurrentBytes() * 100) / currentTask.getTotalBytes());

         Logger.info(TAG, "onDownloadPaused");
         DownloadService.this.broadcastAction(ACTION_DOWNLOAD_PAUSED);

         onPausedWithProgress( ACTION_RESUME_DOWNLOAD, mProgress);
      }

      @Override
      public void onDownloadFailed(DownloadTask t) {
         taskRunning = false;
         currentTask = t;
         Logger.warning(TAG, "onDownloadFailed " + t.getPausedReason());
         // Paused reasons 1 and 2 keep the task and report a network failure. Any other reason
         // broadcasts DOWNLOAD_FAILED and wipes the whole download state through resetRunnable on
         // a new thread.
         if (t.getPausedReason() == 1 || t.getPausedReason() == 2) {
            DownloadService.this.broadcastAction(ACTION_DOWNLOAD_FAILED_NETWORK_KO);
         } else {
            DownloadService.this.broadcastAction(ACTION_DOWNLOAD_FAILED);
            new Thread(resetRunnable).start();
         }

      }

      @Override
      public void onDownloadRemoved(DownloadTask t) {
         // Removal does not clear taskRunning; resetRunnable, which requests removal, clears it
         // itself.
         currentTask = t;
         DownloadService.this.broadcastAction(ACTION_STATUS_RESET);
      }
   };

   private void onPausedWithProgress(String action, int progress) {
   }

   @Override
   protected void attachBaseContext(Context base) {
      // The base context is wrapped by LocaleUtil before it is attached, so the service's
      // resources use the locale that LocaleUtil picks.
      super.attachBaseContext(LocaleUtil.wrapContextLocale(base));
   }

}
