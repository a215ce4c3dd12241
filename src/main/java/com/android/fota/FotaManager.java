/*
 * Keeps one process-wide coordinator for over-the-air firmware updates of the watch. It asks a
 * check service for the newest version and blocks until a reply arrives, tracks download state
 * reported by a download service, and decides whether a package already on external storage still
 * matches its stored checksums. Broadcasts from both services reach an inner receiver, which calls
 * setFotaVersion, onDownloadComplete, resetDownloadState or setDownloadProgress. Those setters end
 * the polling in getFotaVersion or change the flags callers read. Version, CU reference and
 * checksums come from WatchSettings, and release() drops the instance so the next getInstance
 * builds and registers a fresh one.
 */
package com.android.fota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.fota.FotaApp;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadEngine;
import com.cyrero.movetime.wifiwatch.fota.model.UpdatePackage;
import com.cyrero.movetime.wifiwatch.fota.model.FotaConstants;
import com.cyrero.movetime.wifiwatch.fota.notify.DeviceInfo;
import com.cyrero.movetime.wifiwatch.fota.notify.FotaPreferences;
import com.cyrero.movetime.wifiwatch.fota.notify.UpdateNotifier;
import com.cyrero.movetime.wifiwatch.fota.service.DownloadService;
import com.cyrero.movetime.wifiwatch.fota.service.FotaCheckService;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.VersionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FotaManager {
    private final static String TAG = "FotaManager";

    /**
     * Created lazily under the class lock in getInstance and cleared only by release.
     */
    private static FotaManager sInstance;
    private Context context;

    private FotaReceiver receiver;

    /**
     * Set only by refreshWatchCuref. getFotaVersion compares the watch's current CU reference
     * against it to decide whether a cached version still applies, and saveCuReference persists
     * it.
     */
    private String watchCuref;

    /**
     * Set before the check service starts and cleared by setFotaVersion or stopDownload; volatile
     * so the polling loop in getFotaVersion sees writes made from other threads.
     */
    private volatile boolean checkingVersion;
    private volatile boolean downloading;

    /**
     * Allows one version check at a time; a second caller waits up to 120 s for it.
     */
    private Lock versionLock = new ReentrantLock();;

    public boolean downloadSuccess;

    /**
     * Time of the last setFotaVersion in milliseconds. resetVersionTime sets it to zero, so the
     * next getFotaVersion sees more than 60 s elapsed and runs a new check.
     */
    private long lastVersionTime;
    /**
     * Holds ten times the value the download service reports, and stopDownload resets it to 0.
     */
    private int downloadProgress;
    private String fotaVersion;
    private String cuReference;
    private String watchVersion;
    private String deviceMac;

    private File internalFotaDir;
    private File externalFotaDir;

    private final int retryLimit = 10;
    private final String firmwareType = "Firmware";

    private boolean inUse;
    private volatile boolean stopped;

    /**
     * With a null context it returns before creating directories or the receiver, though
     * getInstance always passes the application context.
     */
    private FotaManager(Context context){
        if(context == null){
            return;
        }
        this.context = context;

        // Downloaded packages live here; validateSessionFiles and deleteFotaFiles both work on
        // this directory.
        this.externalFotaDir = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + FotaConstants.OTA_DIR);
        this.internalFotaDir = new File(context.getFilesDir() + File.separator + "fota");

        if(!this.externalFotaDir.isDirectory()){
            this.externalFotaDir.mkdirs();
        }
        if(!this.internalFotaDir.isDirectory()){
            this.internalFotaDir.mkdirs();
        }


        // Registers for nine actions in its constructor; release() undoes all of them with one
        // unregister call.
        receiver = new FotaReceiver();
    }
    /**
     * Same as getInstance(null).
     */
    public static FotaManager getInstance(){
        return getInstance(null);
    }

    /**
     * Acts only when both receiver and context are set; afterwards getInstance creates a new
     * manager.
     */
    public static synchronized void release(){
        if(sInstance != null &&
          sInstance.receiver != null && sInstance.context != null){
            sInstance.context.unregisterReceiver(sInstance.receiver);
            sInstance.receiver = null;
            sInstance.context = null;
            sInstance = null;
        }
    }

    /**
     * The argument is not used; the instance is always built from the WifiWatchApp application
     * context.
     */
    public static synchronized FotaManager getInstance(Context ctx){
        if(sInstance == null){
            sInstance = new FotaManager(WifiWatchApp.getApplication().getApplicationContext());
        }
        return sInstance;
    }



    public File getExternalFotaDir(){
        Log.d("FotaManager", this.externalFotaDir.toString());
        return this.externalFotaDir;
    }

    /**
     * Reads the trimmed ROM CU reference from WatchSettings without updating watchCuref, unlike
     * refreshWatchCuref.
     */
    public String getWatchCuref(){
        WatchSettings watchSettings = WatchSettings.getInstance(context);
        String watchCuref = watchSettings.getRomCurefData().trim();
        Logger.info(TAG, "getWatchCuref "
                +"=" + watchCuref
                + " CURVER="+VersionUtil.getVersionSegment(watchSettings.getRomMainCodeVersion()));
        return watchCuref;
    }

    /**
     * Blocking call: it can wait up to 120 s for the lock and then about 121 s of polling. It
     * returns null when the watch version is empty, the wait is interrupted, the lock times out or
     * no reply arrives.
     */
    public String getFotaVersion(){
        String currentCuref = getWatchCuref();
        Logger.info(TAG, "getFotaVersion  isUsing = "+inUse);

        inUse = true;

        if(TextUtils.isEmpty(getWatchVersion())){
            Logger.info(TAG, "Watch Version is null");
            return null;
        }
        // Cache hit example: a version is set at time t and a call at t+30 s with an unchanged CU
        // reference returns it. At t+61 s, or if watchCuref is still null because
        // refreshWatchCuref was never called, a new check runs.
        if(!(fotaVersion == null || fotaVersion.isEmpty())
                && (System.currentTimeMillis() - this.lastVersionTime < 60 * 1000)
                && currentCuref.equals(watchCuref)){
            Logger.info(TAG, "getFotaVersion " + fotaVersion);
            return fotaVersion;
        }

        boolean locked;
        try{
            locked = versionLock.tryLock(120, TimeUnit.SECONDS);
        }catch (InterruptedException e){
            Logger.error(TAG, "" + e);
            return null;
        }
        if(!locked){
            Logger.error(TAG, "mFotaVersionLock tryLock false");
            return null;
        }

        try{
            // Cleared first so a check that times out returns null instead of the previous result.
            fotaVersion = null;
            // Raised before the service starts so a fast reply calling setFotaVersion cannot be
            // overwritten by this assignment.
            checkingVersion = true;

            Intent it = new Intent(context, FotaCheckService.class);
            it.setAction(FotaCheckService.ACTION_CHECK);
            it.putExtra("check_type", "2");
            context.startService(it);


            UpdateNotifier.sendUserOperation(context
                    , "50"
                    , "999"
            );

            Logger.info(TAG, "fire checking service ");

            int timeCount = 0;
            // Polls once a second until setFotaVersion or stopDownload clears the flag. The
            // condition is tested 122 times but the count stops the loop after 121 sleeps, about
            // 121 s. Every outcome of the check (a version, none, a failure, no network, a rooted
            // phone) clears the flag.
            while(checkingVersion && timeCount++ <= 120){
                try{
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                    break;
                }

            }
        }finally {
            // Unlocked in finally so an exception while starting the service does not leave later
            // callers waiting out the 120 s tryLock.
            versionLock.unlock();
        }


        Logger.info(TAG, "getFotaVersion " + fotaVersion);
        return fotaVersion;
    }

    public void setCuReference(String cuRef){
        cuReference = cuRef;
    }

    /**
     * A null version is stored in settings as an empty string; that stored value is what
     * isAlreadyDownloaded compares against.
     */
    public void setFotaVersion(String fotaVersion){

        this.fotaVersion = fotaVersion;
        checkingVersion = false;

        WatchSettings wsettings = WatchSettings.getInstance(context);
        wsettings.setRomFotaVersion(fotaVersion == null? "" : fotaVersion);

        lastVersionTime = System.currentTimeMillis();
    }

    /**
     * True only when the first OTA version segment equals the stored ROM FOTA version and the
     * files in the external directory pass validateSessionFiles.
     */
    public boolean isAlreadyDownloaded(){
        WatchSettings watchSettings = WatchSettings.getInstance(this.context);

        String romVersion = watchSettings.getRomFotaVersion();
        String otaVersion = VersionUtil.getVersionSegment(VersionUtil.getOtaVersion(context, 0));

        boolean isOK = otaVersion != null
                && otaVersion.equals(romVersion)
                && validateSessionFiles();

        Logger.info(TAG, "isAlreadyDownload = "+isOK + " " + romVersion + " " + otaVersion + " downloadSuccess = " + downloadSuccess);

        Log.d("FotaManager", "isAlreadyDownload = "+isOK + " " + romVersion + " " + otaVersion + " downloadSuccess = " + downloadSuccess);

        return isOK;
    }


    /**
     * The reset request goes to DownloadService only while downloading is set, but the flags are
     * cleared every time. Clearing checkingVersion ends a waiting getFotaVersion at its next poll.
     */
    public boolean stopDownload(){
        if(context != null && downloading){
            Intent it = new Intent(context, DownloadService.class);
            it.setAction(DownloadService.ACTION_RESET_STATUS);
            context.startService(it);
        }
        downloading = false;
        stopped = true;
        checkingVersion = false;

        downloadProgress = 0;
        Logger.info(TAG, "stopDownload ");
        return true;
    }

    /**
     * Example: a reported 7 is stored as 70.
     */
    public void setDownloadProgress(int progress){
        this.downloadProgress = progress*10;
    }

    public File getDownloadDir(){
        return this.externalFotaDir;
    }

    public void resetVersionTime(){
        lastVersionTime = 0L;
    }

    /**
     * Persists watchCuref as the OTA CU reference, storing null when it was never refreshed.
     */
    private void saveCuReference(){
        WatchSettings watchSettings = WatchSettings.getInstance(context);
        Logger.info(TAG, "setDownloadFileCUReference this.comRef = " + watchCuref);
        if(watchCuref != null){
            watchSettings.setOtaCurefData(watchCuref);
        }else{
            watchSettings.setOtaCurefData(null);
        }
    }

    public String refreshWatchCuref(){
        this.watchCuref = getWatchCuref();
        return this.watchCuref;
    }

    public String getWatchVersion(){
        WatchSettings watchSettings = WatchSettings.getInstance(context);
        this.watchVersion = VersionUtil.getVersionSegment(watchSettings.getRomMainCodeVersion());
        return this.watchVersion;
    }

    /**
     * Strips colons and upper-cases the tracker address, so "a1:b2" becomes "A1B2".
     */
    public String getDeviceMac() {
        this.deviceMac = Tracker.getAddress(context).replace(":", "").toUpperCase();
        return this.deviceMac;
    }

    public void resetDownloadState(){
        downloading = false;
        downloadSuccess = false;
    }

    /**
     * The CU reference is saved before the flags change, tying the stored reference to the package
     * that just finished.
     */
    public void onDownloadComplete(){
        saveCuReference();

        downloading = false;
        downloadSuccess = true;
    }

    /**
     * Concatenates the checksum of every entry in the external directory and splits the stored
     * checksum string on "/". Each non-empty piece must appear somewhere in the concatenation, and
     * at least four pieces must match. Example: "a/b/c/d" with all four found gives true; "a/b/c"
     * gives false even if all match; one missing piece returns false at once. An empty directory
     * or empty stored string gives false.
     */
    private boolean validateSessionFiles(){
        boolean result = false;
        if(externalFotaDir != null && externalFotaDir.isDirectory()) {
            File[] files = externalFotaDir.listFiles();

            if(files != null && files.length != 0) {
                String checksums = getSessionChecksums();
                if(checksums != null && !checksums.isEmpty()) {
                    String localChksum = "";
                    for(File file : files) {
                        localChksum += getFileChecksum(file);
                    }

                    String[] array = checksums.split("/");

                    int validCount = 0;
                    for(String s : array){
                        if(TextUtils.isEmpty(s)){
                            continue;
                        }
                        if(localChksum.contains(s)){
                            validCount += 1;
                        }else{
                            Logger.info(TAG, "validateSessionFiles getValidInfo"
                                    +" Checksums " + localChksum +" NOT EQU "+checksums );
                            return false;
                        }
                    }

                    result = validCount >= 4;

                    Logger.info(TAG, "validateSessionFiles result = "+result);

                }
            }

        }
        return result;
    }

    private String getSessionChecksums() {
        if(context==null) {
            return null;
        }
        return WatchSettings.getInstance(context).getRomFotaChecksum();
    }
    private String getFileChecksum(File file) {
        return DeviceInfo.getFileChecksum(file);
    }

    /**
     * Routes broadcasts from the check and download services to the manager's setters.
     */
    private class FotaReceiver extends BroadcastReceiver{

        FotaReceiver(){
            registerAction(FotaCheckService.ACTION_UPDATE_CHECK_FINISHED);
            registerAction(DownloadService.ACTION_DOWNLOAD_COMPLETE);
            registerAction(DownloadService.ACTION_PUBLISH_PROGRESS);
            registerAction(DownloadService.ACTION_DOWNLOAD_FAILED);
            registerAction(DownloadService.ACTION_DOWNLOAD_FAILED_NETWORK_KO);
            registerAction(DownloadService.ACTION_DOWNLOAD_PAUSED);
            registerAction(DownloadService.ACTION_STATUS_RESET);
            registerAction(FotaCheckService.ACTION_NETWORK_REQUIRED);
            registerAction(FotaCheckService.ACTION_DEVICE_ROOTED);
        }

        /**
         * Registers this same receiver once per action, each with its own single-action filter.
         */
        public void registerAction(String action){
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            ReceiverUtil.registerAppReceiver(context, this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d("FotaManager", "onReceive " + action);
            try{
                // A result of 0 reads the found package; 1, 2 or 3 clear the version. Any other
                // value, including the default -1, leaves checkingVersion set, so getFotaVersion
                // waits until its poll limit.
                if(FotaCheckService.ACTION_UPDATE_CHECK_FINISHED.equals(action)){
                    int res = intent.getIntExtra("check_result", -1);
                    if(res == 0){
                        String taskId = intent.getStringExtra("download_task_id");

                        // If the task id is unknown the lookup throws, the catch below logs it,
                        // and the waiting check times out.
                        UpdatePackage task = DownloadEngine
                                .getInstance().getTask(taskId).getUpdatePackage();

                        setCuReference(FotaPreferences.getInstance(FotaApp.getApplication()).getPackageDesc());

                        setFotaVersion(task.version);
                    }else if(res == 1 || res == 2 || res == 3){
                        setFotaVersion(null);
                    }
                }
                else if(FotaCheckService.ACTION_NETWORK_REQUIRED.equals(action)
                        ||FotaCheckService.ACTION_DEVICE_ROOTED.equals(action)){
                    setFotaVersion(null);
                }
                else if(DownloadService.ACTION_PUBLISH_PROGRESS.equals(action)){
                    // Defaults to 0 when the extra is absent; setDownloadProgress multiplies it by
                    // ten.
                    int percent = intent.getIntExtra("download_progress", 0);
                    setDownloadProgress(percent);

                    Logger.info(TAG, "Download Progress "+percent+" " +
                            +intent.getLongExtra("download_size", 0)+
                            " "+intent.getLongExtra("download_total_size", 0));
                }
                else if(DownloadService.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    onDownloadComplete();
                }
                else if(DownloadService.ACTION_DOWNLOAD_FAILED.equals(action)
                        ||DownloadService.ACTION_DOWNLOAD_FAILED_NETWORK_KO.equals(action)
                        ||DownloadService.ACTION_DOWNLOAD_PAUSED.equals(action)
                        ||DownloadService.ACTION_STATUS_RESET.equals(action)){
                    resetDownloadState();
                }

            }catch (Exception ex){
                // Every exception in the handler is logged here instead of escaping onReceive.
                Logger.error(TAG, ex.toString(), ex);
            }

        }
    }

    /**
     * Deletes only regular files directly inside the external directory; subdirectories are left,
     * and each path is logged after the delete attempt.
     */
    public void deleteFotaFiles() {
        if(externalFotaDir != null && externalFotaDir.isDirectory()) {
            File[] files = externalFotaDir.listFiles();
            if(files == null) {
                return;
            }
            for(File file : files) {
                if(file.isFile()) {
                    file.delete();
                    Logger.info(TAG, "deleteFotaFile " + file.getPath());
                }
            }
        }
    }

    /**
     * Synchronized on the manager. It parses useinformation.xml from the internal fota directory,
     * serialises it back to text and sends it through UpdateNotifier. If parsing or transforming
     * fails, info stays null and is still sent, and the method returns true either way.
     */
    public boolean uploadInformation(){
        synchronized (FotaManager.this) {

            Logger.info(TAG, "uploadInformation  isUsing = " + inUse);

            inUse = true;

            String info = null;
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                Document domDoc = null;
                builder = docBuilderFactory.newDocumentBuilder();
                domDoc = builder.parse(new File(context.getFilesDir() + File.separator + "fota"
                        + File.separator + "useinformation.xml"));
                TransformerFactory tf = TransformerFactory.newInstance();

                Transformer t;
                t = tf.newTransformer();
                // The same charset name decodes the bytes below; the two must match or non-ASCII
                // text is garbled.
                t.setOutputProperty(OutputKeys.ENCODING, "GB2312");

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                StreamResult sr = new StreamResult(bos);
                DOMSource dsDomsour = new DOMSource(domDoc);
                t.transform(dsDomsour, sr);
                // Every space in the serialised XML, including those inside tags, becomes a hyphen
                // before sending.
                info = bos.toString("GB2312").replace(" ", "-");

                Logger.info(TAG, "uploadInformation data =  " + info);

            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            UpdateNotifier.sendUpdateResult(context, "", info);
            return true;
        }
    }
}
