/*
 * Runs firmware update checks on the IntentService worker thread when it receives ACTION_CHECK,
 * and reports each outcome as an ACTION_UPDATE_CHECK_FINISHED broadcast whose "check_result" extra
 * holds a numeric code. onHandleIntent first applies its guards: rooted device, network, the
 * stored download task's state and, for check type "1", an off-peak hour window and roaming.
 * checkForUpdate then GETs check.php over HTTPS, trusting only the CA in the bundled ca.pem asset.
 * The parser hands settings items to fileListCallback and returns an UpdatePackage. A complete
 * package leads doAfterCheck to POST a verify-keyed request to download_request.php. That answer
 * becomes a DownloadTask, which is registered with DownloadEngine and saved as "download_id",
 * after which tryAutoDownload may start DownloadService. The static isChecking flag and serverHost
 * are shared by every instance in the process.
 */
package com.cyrero.movetime.wifiwatch.fota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.fota.FotaApp;
import com.cyrero.movetime.wifiwatch.fota.callback.FileListCallback;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadEngine;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadTask;
import com.cyrero.movetime.wifiwatch.fota.model.DownloadInfo;
import com.cyrero.movetime.wifiwatch.fota.model.DownloadState;
import com.cyrero.movetime.wifiwatch.fota.model.UpdatePackage;
import com.cyrero.movetime.wifiwatch.fota.model.UpdateItem;
import com.cyrero.movetime.wifiwatch.fota.notify.CheckResponseParser;
import com.cyrero.movetime.wifiwatch.fota.notify.DeviceInfo;
import com.cyrero.movetime.wifiwatch.fota.notify.FotaPreferences;
import com.cyrero.movetime.wifiwatch.fota.notify.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class FotaCheckService extends IntentService {
    /**
     * Deriving the action strings from the class name keeps them distinct from other apps'
     * actions; each public action below appends a suffix to this prefix.
     */
    private static final String actionPrefix = FotaCheckService.class.getName() + ".watch";
    public static final String ACTION_CHECK = actionPrefix + ".action.CHECK";
    public static final String ACTION_CANCEL_CHECK = actionPrefix + ".action.CANCEL_CHECK";
    public static final String ACTION_UPDATE_CHECK_FINISHED = actionPrefix + ".action.UPDATE_CHECK_FINISHED";
    public static final String ACTION_NETWORK_REQUIRED = actionPrefix + ".action.NETWORK_REQUIRED";
    public static final String ACTION_DEVICE_ROOTED = actionPrefix + ".action.DEVICE_ROOTED";
    /**
     * Set just before checkForUpdate and cleared at the end of onHandleIntent. IntentService
     * handles intents one at a time, so within this class it mainly records that a check is in
     * progress.
     */
    public static boolean isChecking = false;

    /**
     * Not reassigned within this class. It is sent as "cktp" in the download request and compared
     * in tryAutoDownload, independent of the check type the caller passed in.
     */
    private static String downloadCheckType = "2";

    private static final String TAG = "FotaCheckService";
    /**
     * Replaced in onCreate by DeviceInfo.getServerHost. Because the field is static, the value
     * from the most recent onCreate is used by both URL builders.
     */
    private static String serverHost = "update-server.example";

    /**
     * Receives the items parsed from the check response. Each item's type number selects which
     * CheckResponseParser method reads its name text and where the parsed value is stored. Parse
     * failures are caught per field, so one bad field does not stop the remaining items from being
     * applied.
     */
    private FileListCallback fileListCallback = new FileListCallback() {
        // Resolved once per service instance from the FotaApp application context, so it is ready
        // before any item arrives.
        FotaPreferences preferences = FotaPreferences.getInstance(FotaApp.getApplication());

        @Override
        public void onFileListReady(List<UpdateItem> result) {
            for (UpdateItem item : result) {
                // Items with an empty name are skipped; the items after them are still applied.
                if(TextUtils.isEmpty(item.name)) continue;
                // Types not listed here fall to the default branch and are ignored.
                switch (item.type) {
                    case 11:
                        try {
                            // A JSONException is logged, and the loop goes on to the next item.
                            preferences.setClearStatus(CheckResponseParser.parseClearStatus(item.name));
                        } catch (JSONException je) {
                            Logger.debug(TAG,je.toString());
                        }
                        break;
                    case 12:
                        try {
                            CheckResponseParser.parseSystemInfo(item.name);
                            DeviceInfo.setSystemInfo(CheckResponseParser.parseSystemInfo(item.name));
                        } catch (JSONException je) {
                            Logger.debug(TAG,je.toString());
                        }
                        break;
                  case 7:
                  // The three fields of a type 7 item sit in separate try blocks, so a failure
                  // parsing priority does not prevent auto-download or auto-install from being
                  // stored.
                  try {
                      CheckResponseParser.parsePriority(item.name);
                      Logger.debug(TAG, "Priority is:"+ CheckResponseParser.parsePriority(item.name));
                      DeviceInfo.setPriority(getApplicationContext(), CheckResponseParser.parsePriority(item.name));
                  } catch (JSONException je) {
                      Logger.debug(TAG,je.toString());
                  }

                  try {
                      // The flag stored here is read, and then cleared, by tryAutoDownload after a
                      // download task has been created. If parsing fails, the setter is not called
                      // and the error is not logged.
                      DeviceInfo.setAutoDownload(getApplicationContext(), CheckResponseParser.parseAutoDownload(item.name));
                      Logger.debug(TAG, "is auto dowload:"+ CheckResponseParser.parseAutoDownload(item.name));
                  } catch (JSONException je) {
                  }

                  try {
                      preferences.setAutoInstall(CheckResponseParser.parseAutoInstall(item.name));
                  } catch (JSONException je) {
                      Logger.debug(TAG,je.toString());
                  }

                      break;
                    case 14:
                        try{
                            Logger.info(TAG, "Log:"+CheckResponseParser.parseLog(item.name));
                        }catch(JSONException je){
                            Logger.debug(TAG, "Log:"+je.toString());
                        }
                        break;
                    case 9:
                        try {
                            DeviceInfo.setBspInfo(getApplicationContext(), CheckResponseParser.parseBspVersion(item.name));
                        } catch (JSONException je) {
                            Logger.debug(TAG,je.toString());
                        }
                        break;
                    case 10:
                        // A type 10 item feeds two values; the camera version is still read when
                        // the BSP build-time parse fails.
                        try {
                            CheckResponseParser.parseBspBuildTime(item.name);
                            DeviceInfo.setBspInfo(getApplicationContext(), CheckResponseParser.parseBspBuildTime(item.name));
                        } catch (JSONException je) {
                            Logger.debug(TAG,je.toString());
                        }

                        try {
                            CheckResponseParser.parseCameraVersion(item.name);
                            DeviceInfo.setCameraVersion(getApplicationContext(), CheckResponseParser.parseCameraVersion(item.name));
                        } catch (JSONException je) {
                            Logger.debug(TAG,je.toString());
                        }
                        break;
                  case 8:
                      // Unlike the other cases, this call is not wrapped in a try block.
                      preferences.setRemindPeriod(CheckResponseParser.parseRemindPeriod(item.name));
                      break;
                  case 13:
                      try{
                          DeviceInfo.setApkFileList(getApplicationContext(), CheckResponseParser.parseUpdatedApkFiles(item.name));
                      } catch (JSONException je) {
                          Logger.debug(TAG,je.toString());
                      }
                      break;
                  case 6:
                  try {
                      // A failure here is silently ignored, and the obsolete-apps parse below
                      // still runs.
                      DeviceInfo.setObsoleteApkFileList(getApplicationContext(), CheckResponseParser.parseObsoleteApkFiles(item.name));
                  } catch (JSONException je) {
                  }

                  try {
                      DeviceInfo.setObsoleteApps(getApplicationContext(), CheckResponseParser.parseObsoleteApps(item.name));
                  } catch (JSONException je) {
                      Logger.debug(TAG,je.toString());
                  }
                  break;

                  case 2:
                        DeviceInfo.setProtectedApps(getApplicationContext(), CheckResponseParser.parseProtectedApps(item.name));
                      break;
                    default:
                        break;
                }
            }

        }
    };

    public FotaCheckService() {
        // The name passed to IntentService is used for its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        // Refreshed each time the service is created, before any intent is handled, so the check
        // and download URLs use the configured host.
        serverHost = DeviceInfo.getServerHost(this);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(TAG,"onHandleIntent "+isChecking);
        Log.d(TAG, "onHandleIntent "+isChecking);
        // A redelivered-null or foreign intent stops the service without sending any broadcast;
        // only ACTION_CHECK proceeds.
        if (intent == null) {
            stopSelf();
            return;
        }
        if (!ACTION_CHECK.equals(intent.getAction())) {
            stopSelf();
            return;
        }
        // "1" is the check type that gets the extra off-peak, roaming and task-state conditions
        // and the last-check timestamp. The extra must be present, because equals is called on it
        // below.
        String checkType = intent.getStringExtra("check_type");
        String downloadId = FotaPreferences.getInstance(this).getString("download_id","");
        // This lookup of the saved download id only produces a log line; the real task-state gate
        // is isNeedCheck.
        if (!TextUtils.isEmpty(downloadId) && !checkType.equals("1")) {
            Logger.debug(TAG,"Found downloadId "+downloadId);
        }

        // A rooted device is refused unless DeviceInfo allows it. Only ACTION_DEVICE_ROOTED is
        // broadcast, with no check_result.
        if (DeviceInfo.isRooted() && !DeviceInfo.isRootedDeviceAllowed(this)) {
            Logger.debug(TAG,"Device is rooted ,we do not support rooted device,so no need to go on checking");
            sendBroadcast(new Intent(FotaCheckService.ACTION_DEVICE_ROOTED));
            return;
        }
        if (!DeviceInfo.isNetworkAvailable(this)) {
            Logger.debug(TAG,"Could not check for updates. Not connected to the network.");
            // Reported through its own action rather than a check_result code.
            sendBroadcast(new Intent(FotaCheckService.ACTION_NETWORK_REQUIRED));
            return;
        }

        // For type "1", this stops a new check while the saved task is running or past the CHECKED
        // state; other types always pass.
        if(!isNeedCheck(checkType)) {
            Logger.debug(TAG,"current task is not idle or checked,no need check again");
            return;
        }


        if (!isChecking) {
            isChecking = true;
            if (checkType.equals("1")) {
                // Each early return here clears isChecking itself, because the reset at the end of
                // the method is not reached.
                if (!isOnOffPeekTime(getApplicationContext())) {
                    Logger.debug(TAG,"not no off-peek time, return");
                    isChecking = false;
                    return;
                }

                if (DeviceInfo.isRoaming(getApplicationContext())) {
                    Logger.debug(TAG,"auto check is not support on roaming, return");
                    isChecking = false;
                    return;
                }
            }
            // Runs the whole chain synchronously on this worker thread: the GET, an optional POST,
            // task creation and any auto-download start.
            checkForUpdate(checkType);

        }
        isChecking = false;

    }

    private void checkForUpdate(String checkType) {
        if (checkType.equals("1")) {
            // Recorded before the request is sent, so the timestamp and boot_check_completed are
            // stored even when the request later fails. apply writes asynchronously.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("pref_last_auto_update_check",
                    System.currentTimeMillis())
                .putBoolean("boot_check_completed", true).apply();
        }

            // LinkedList keeps insertion order, so the query string lists the parameters in
            // exactly this order.
            List<NameValuePair> params = new LinkedList<>();

            params.add(new BasicNameValuePair("id", DeviceInfo.getDeviceId(getApplicationContext())));
            params.add(new BasicNameValuePair("curef", DeviceInfo.getCuref()));
            params.add(new BasicNameValuePair("fv", DeviceInfo.getFirmwareVersion()));
            params.add(new BasicNameValuePair("mode","1" ));
            params.add(new BasicNameValuePair("type", "Firmware"));
            params.add(new BasicNameValuePair("cltp", "10"));
            params.add(new BasicNameValuePair("cktp", checkType));

            // Produces form-encoded text such as id=...&curef=...&fv=..., percent-encoded as
            // UTF-8.
            String param = URLEncodedUtils.format(params, "UTF-8");

            String url = "https://" + serverHost + "/check.php";

            Logger.debug(TAG, "httpsGetForCheck url   = " + url);
            Log.d(TAG, "httpsGetForCheck url   = " + url);

            httpsGetForCheck(url + "?" + param);

    }



    /**
     * Builds a TLS context whose only trust anchor is ca.pem and performs the check GET. It then
     * maps the status code to a broadcast or to the follow-up download request, and every failure
     * path ends in check_result 3.
     */
    private void httpsGetForCheck(String urlPath) {

        HttpsURLConnection conn = null;
        BufferedInputStream inputStream = null;
        InputStream caInput = null;
        try {
            URL url = new URL(urlPath);

            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Opened here and closed in the finally block; a missing asset throws, and the outer
            // catch reports it as a failed check.
            caInput = getAssets().open("ca.pem");
            Certificate ca;
            ca = cf.generateCertificate(caInput);

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore;
            keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null initializes an empty keystore; setCertificateEntry throws
            // KeyStoreException on an uninitialized store.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf;
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The null key managers mean no client certificate is offered; only the trust side is
            // customized.
            sslContext.init(null, tmf.getTrustManagers(), null);

            conn = (HttpsURLConnection) url.openConnection();

            // Applied to this connection only, so other HTTPS connections in the process keep the
            // default trust store.
            conn.setSSLSocketFactory(sslContext.getSocketFactory());

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");

            conn.setRequestProperty("User-Agent", DeviceInfo.getUserAgent(this));
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Cache-Control", "no-cache");

            // A connect or read that exceeds 25 seconds throws SocketTimeoutException, which the
            // outer catch turns into check_result 3.
            conn.setReadTimeout(25000);
            conn.setConnectTimeout(25000);
            conn.connect();

            int statusCode = conn.getResponseCode();
            Logger.warning(TAG, "httpsGetForCheck " + urlPath
                    + " statusCode   = " + statusCode);
            // 200 is parsed, and 204 sends "no update" (1). Any other status sends "server error"
            // (2) only when the userinadvancedmode preference is true, and otherwise "no update"
            // (1).
            switch (statusCode) {
                case 200:

                    inputStream = new BufferedInputStream(conn.getInputStream());
                    // json parse
                    UpdatePackage info = null;
                    try {
                        // The parser invokes fileListCallback while reading, so settings items are
                        // applied before the package-type test below, even when the package is
                        // then ignored.
                        info = CheckResponseParser.parseCheckResponse(inputStream, fileListCallback);
                        Logger.warning(TAG, " httpsGetForCheck info  = " + info);
                        // Package type 1 leaves the switch without sending any check_result
                        // broadcast and without requesting a download.
                        if (DeviceInfo.getPackageType(getApplicationContext()) == 1) {
                            Logger.debug(TAG,"optional package, ignore it");
                            break;
                        }

                        handleCheckResult(info);

                    } catch (Exception e) {
                        // Parse failures, and anything thrown by handleCheckResult outside the
                        // POST's own handler, are reported as check_result 3.
                        Logger.warning(TAG,"httpsGetForCheck error happened during check: "+e.toString());
                        sendCheckFailed();
                    }
                    break;
                case 204:
                    sendNoUpdate();
                    break;
                default:
                    Logger.warning(TAG,"httpsGetForCheck onError default statusCode   = " + statusCode);
                    if (PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext()).getBoolean("userinadvancedmode", false)) {
                        sendServerError();
                    } else {
                        sendNoUpdate();
                    }
                    break;
            }
        } catch (Exception e) {
            // Covers certificate loading, TLS setup, connection and timeout failures.
            Logger.warning(TAG,"httpsGetForCheck error happened during check: "+e.toString());
            sendCheckFailed();
        } finally {
            // Close failures are ignored. The empty catches also absorb the case where either
            // stream was never opened because an earlier step threw.
            if (conn != null) conn.disconnect();
            try {
                caInput.close();
            } catch (Exception e) {
            }

            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Repeats the same ca.pem trust setup, then POSTs the form-encoded parameters as the body. A
     * 200 answer is parsed into DownloadInfo and turned into a task. 204 sends "no update" (1),
     * and every other status or exception sends check_result 3, with no advanced-mode branch as in
     * the GET.
     */
    private void httpsPostForFurtherCheck(final UpdatePackage info, String urlPath, String param) {

        HttpsURLConnection conn = null;
        InputStream caInput = null;
        try {
            URL url = new URL(urlPath);

            // Load CAs from an InputStream
            caInput = getAssets().open("ca.pem");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(caInput);

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            conn = (HttpsURLConnection) url.openConnection();

            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true); // MUST be set BEFORE getOutputStream BUT
            // not needed for HTTP GETs
            conn.setChunkedStreamingMode(0); // param for setChunkedStreamingMode is number of bytes to use for chunks or 0 for default size - use default

            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("User-Agent", DeviceInfo.getUserAgent(FotaCheckService.this));
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Cache-Control", "no-cache");

            conn.setReadTimeout(25000);
            conn.setConnectTimeout(25000);

            OutputStream outputStream;
            // getOutputStream starts the request, so the method, streaming mode, headers and
            // timeouts must all be set before this line.
            outputStream = new BufferedOutputStream(conn.getOutputStream());

            Logger.warning(TAG, "httpsPost " + urlPath + " info  = "
                    + param);
            // The body is already percent-encoded ASCII, so the platform default charset of
            // getBytes yields the same bytes as UTF-8.
            outputStream.write(param.getBytes());
            outputStream.flush();
            // Closing the stream ends the chunked body; getResponseCode then waits for the
            // server's reply.
            outputStream.close();

            int statusCode = conn.getResponseCode();
            switch (statusCode) {
                case 200:
                    DownloadInfo downloadInfo = CheckResponseParser.parseDownloadResponse(
                            new BufferedInputStream(conn.getInputStream()));
                    // The task is created, broadcast and possibly auto-started before this log
                    // line runs. An exception from any of those steps is caught below and reported
                    // as check_result 3.
                    createDownloadTask(info, downloadInfo);
                    Logger.warning(TAG, "httpsPost info  = " + downloadInfo);
                    break;
                case 204:
                    sendNoUpdate();
                    break;
                default:
                    Logger.warning(TAG, "httpsPostForFurtherCheck onError default statusCode   = " + statusCode);
                    sendCheckFailed();
                    break;
            }
        } catch (Exception e) {
            Logger.verbose(TAG, "httpsPostForFurtherCheck error happened during check: " + e.toString());
            sendCheckFailed();
        } finally {
            if (conn != null) conn.disconnect();
            try {
                caInput.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Builds a second parameter list that includes the salt, target version and firmware id,
     * form-encodes it, and returns DeviceInfo.encodeVerifyKey of that text. Parameter order and
     * values feed the encoding directly, so changing either changes the key. Its cltp appends
     * DeviceInfo.getClientTypeSuffix(), while the request itself sends plain "10".
     */
    private String buildVerifyKey(UpdatePackage info, String salt) {
        List<NameValuePair> params = new LinkedList<>();

        params.add(new BasicNameValuePair("id", DeviceInfo.getDeviceId(getApplicationContext())));
        params.add(new BasicNameValuePair("salt", salt));
        params.add(new BasicNameValuePair("curef", DeviceInfo.getCuref()));
        params.add(new BasicNameValuePair("fv", info.fromVersion));
        params.add(new BasicNameValuePair("tv", info.toVersion));
        params.add(new BasicNameValuePair("type", "Firmware"));
        params.add(new BasicNameValuePair("fw_id", info.firmwareId));
        params.add(new BasicNameValuePair("mode","1" ));
        params.add(new BasicNameValuePair("cltp", "10" + DeviceInfo.getClientTypeSuffix() ));
        final String param = URLEncodedUtils.format(params, "UTF-8");
        return DeviceInfo.encodeVerifyKey(param);

    }

    private void doAfterCheck(final UpdatePackage info) {

        Logger.debug(TAG, "doAfterCheck");

        // One salt is generated per request and used twice, inside the verify key and as the plain
        // "salt" parameter, so both must come from this single value.
        String salt = DeviceInfo.generateRandomString();

        final List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("id", DeviceInfo.getDeviceId(getApplicationContext())));
        params.add(new BasicNameValuePair("curef", DeviceInfo.getCuref()));
        // The verify key is computed while the list is being built, using the same info and salt
        // as the plain fields that follow.
        params.add(new BasicNameValuePair("vk", buildVerifyKey(info, salt)));

        params.add(new BasicNameValuePair("fw_id", info.firmwareId));
        params.add(new BasicNameValuePair("fv", info.fromVersion));
        params.add(new BasicNameValuePair("tv", info.toVersion));
        params.add(new BasicNameValuePair("type", "Firmware"));
        params.add(new BasicNameValuePair("mode","1" ));
        params.add(new BasicNameValuePair("cltp", "10"));
        // Sends the static downloadCheckType, not the check type of the intent that started this
        // check.
        params.add(new BasicNameValuePair("cktp", downloadCheckType));
        params.add(new BasicNameValuePair("salt", salt));

        final String param = URLEncodedUtils.format(params, "UTF-8");

        Logger.debug(TAG, " doAfterCheck param  = " + param);

        String url = "https://" + serverHost + "/download_request.php";

        // Logs only the host, not the full download_request URL.
        Logger.debug(TAG, "httpsgetForCheck url   = " + serverHost);

        httpsPostForFurtherCheck(info, url, param);
    }

    /**
     * Stores the update and download descriptions as JSON in a new task in state CHECKED and
     * registers it with DownloadEngine. It then saves its id as "download_id" and broadcasts
     * check_result 0 with "download_task_id" before trying an automatic start.
     */
    private void createDownloadTask(final UpdatePackage info, DownloadInfo downloadInfo) {
        Intent intent = new Intent(ACTION_UPDATE_CHECK_FINISHED);

        intent.putExtra("check_result", 0x00000000);

        DownloadTask task = new DownloadTask();
        // The task id is a fresh random string, so each successful check produces a new task and
        // overwrites the saved download_id.
        task.setId(DeviceInfo.generateRandomString());
        task.setUpdateInfo(info.toJson());
        task.setDownloadInfo(downloadInfo.toJson());
        task.setState(DownloadState.CHECKED.name());

        long totalSize = 0;
        // Sums the sizes of the first fileCount entries, which requires fileCount not to exceed
        // files.size(). For example, files of 1000 and 2500 bytes with fileCount 2 give totalBytes
        // 3500; the sum is kept in a long.
        for (int i = 0; i < info.fileCount; i++) {
            totalSize += info.files.get(i).fileSize;
        }

        task.setTotalBytes(totalSize);

        DownloadEngine engine = DownloadEngine.getInstance();
        // init is called with this service context before each engine use in this class, here and
        // in isNeedCheck.
        engine.init(this);
        engine.addTask(task);

        intent.putExtra("download_task_id", task.getId());
        // Persisting the id lets later checks, through isNeedCheck and onHandleIntent, find this
        // task.
        FotaPreferences.getInstance(this).putString("download_id", task.getId());
        // Listeners receive result 0 before tryAutoDownload may send a second broadcast with 4 or
        // 6.
        sendBroadcast(intent);
        tryAutoDownload(task);

    }


    /**
     * Gates only check type "1"; every other type returns true at once. For type "1", it returns
     * false when the task saved under download_id is running, or when it exists in a state other
     * than IDLE or CHECKED. A missing task allows the check.
     */
    private boolean isNeedCheck(String checkType) {

        Logger.debug(TAG,"isNeedCheck ,checkType "+checkType);
        if(!checkType.equals("1")) return true;

        boolean taskRunning;
        DownloadEngine engine = DownloadEngine.getInstance();
        engine.init(this);

        String downloadId = FotaPreferences.getInstance(this).getString("download_id","");
        taskRunning = engine.isTaskRunning(downloadId);

        Logger.debug(TAG,"isNeedCheck ,taskRunning "+taskRunning+",downloadId "+downloadId);

        if(taskRunning) return false;

        DownloadTask task ;
        task = engine.getTask(downloadId);

        if(task !=null) {
            Logger.debug(TAG,"isNeedCheck ,currentTask state "+task.getState());
            // valueOf throws IllegalArgumentException if the stored state string is not a
            // DownloadState constant name.
            if(DownloadState.valueOf(task.getState()) != DownloadState.IDLE
                    && DownloadState.valueOf(task.getState()) != DownloadState.CHECKED) {
                return false;
            }
        }

        return true;
    }

    /**
     * All three of firmwareId, fromVersion and toVersion must be non-null to request a download; a
     * null package or any missing field counts as "no update" (1).
     */
    private void handleCheckResult(UpdatePackage info) {

        if (info != null && info.firmwareId != null && info.fromVersion != null
            && info.toVersion != null) {

            doAfterCheck(info);
        } else {
            sendNoUpdate();
        }
    }

    /**
     * check_result codes sent by this class: 0 task created, 1 no update, 2 server error, 3 check
     * failed, 4 auto-download stopped by wifi-only, 6 download too large for mobile data.
     */
    private void sendNoUpdate() {
        Intent intent = new Intent(ACTION_UPDATE_CHECK_FINISHED);

        intent.putExtra("check_result", 0x00000001);
        sendBroadcast(intent);
    }

    private void sendServerError() {
        Intent intent = new Intent(ACTION_UPDATE_CHECK_FINISHED);

        intent.putExtra("check_result", 0x00000002);
        sendBroadcast(intent);
    }

    private void sendCheckFailed() {
        Intent intent = new Intent(ACTION_UPDATE_CHECK_FINISHED);

        intent.putExtra("check_result", 0x00000003);
        sendBroadcast(intent);
    }

    /**
     * Returns true when the current hour lies in the configured off-peak window, and also when the
     * window is disabled: equal bounds, or either bound outside 0..24.
     */
    private boolean isOnOffPeekTime(Context context) {
        // if current time is between from and to,return true ,else return
        // false

        long current = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(current);

        // HOUR_OF_DAY is 0 to 23 in the device's default time zone.
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        int offpeek_from = DeviceInfo.getOffPeakFrom(getApplicationContext());
        int offpeek_to = DeviceInfo.getOffPeakTo(getApplicationContext());

        Log.d(TAG, "isOnOffPeekTime : off-peek from=" + offpeek_from
            + " off-peek to=" + offpeek_to);

        if (offpeek_from == offpeek_to) {
            return true;
        }


        if (offpeek_from < 0 || offpeek_from > 24) {
            return true;
        }


        if (offpeek_to < 0 || offpeek_to > 24) {
            return true;
        }



        // A normal window includes "from" and excludes "to": with from 1 and to 5, hour 4 is
        // inside and hour 5 is not.
        if (offpeek_from < offpeek_to) {
            if (hour >= offpeek_from && hour < offpeek_to) {
                return true;
            } else {
                return false;
            }
        } else if (offpeek_from > offpeek_to) {
            if (hour >= offpeek_from && hour <= 24) {
                return true;
            } else if (hour >= 0 && hour < offpeek_to) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Acts only when the auto-download flag is set, and clears that flag first, so it is consumed
     * by this task whatever happens next. It then refuses with code 4 or 6 under the network
     * conditions below, or starts DownloadService.
     */
    private void tryAutoDownload(DownloadTask task) {

        Intent intent = new Intent(ACTION_UPDATE_CHECK_FINISHED);

        if (DeviceInfo.isAutoDownload(getApplicationContext())) {
            DeviceInfo.setAutoDownload(getApplicationContext(), false);

            // Code 4 is used only when a network is up but it is not Wi-Fi and the user chose
            // wifi-only.
            if (DeviceInfo.isNetworkAvailable(this) && DeviceInfo.isWifiOnly(this)
                    && !DeviceInfo.isWifiConnected(this)) {
                Logger.debug(TAG, "Auto download cancel by wifi-only");

                intent.putExtra("check_result", 0x00000004);
                sendBroadcast(intent);
                return;
            }

            if (!DeviceInfo.isWifiConnected(getApplicationContext())) {
                // A limit of 0 means no limit. Otherwise a larger download is refused on mobile
                // data: a limit of 50 and a download size of 80 give code 6, while a size of 40
                // proceeds.
                if(DeviceInfo.getMobileDownloadLimit() !=0 && (DeviceInfo.getMobileDownloadLimit()  < (int)DeviceInfo.getDownloadSize())) {
                    Logger.debug(TAG, "onStartDownload size exceed,must enable wifi ");
                    intent.putExtra("check_result", 0x00000006);
                    sendBroadcast(intent);
                    return;
                }
            }


            // The reused intent variable now targets DownloadService; the start intent carries
            // only ACTION_START_DOWNLOAD and no extras.
            intent = new Intent(FotaCheckService.this, DownloadService.class);
            intent.setAction(DownloadService.ACTION_START_DOWNLOAD);
            startService(intent);
        } else if (DeviceInfo.getPackageType(this) == 1) {
            if (downloadCheckType.equals("1")) {
                return;
            }
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the locale chosen through LocaleUtil to resources this
        // service loads.
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }
}
