/*
 * Builds URL-encoded firmware update reports for the download task whose id is stored under
 * "download_id" in preferences, and posts them over HTTPS on a shared thread pool. Both public
 * senders first initialise DownloadEngine and look up that task. They then assemble the same
 * device and version fields and sign them with buildVerifyKey, passing the salt, opcode and status
 * that are also posted. Each sender then queues postHttps with the encoded body. postHttps trusts
 * only the certificate read from the ca.pem asset and logs the response code instead of returning
 * it.
 */
package com.cyrero.movetime.wifiwatch.fota.notify;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.fota.FotaApp;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadEngine;
import com.cyrero.movetime.wifiwatch.fota.downloadengine.DownloadTask;
import com.cyrero.movetime.wifiwatch.fota.model.UpdatePackage;
import com.cyrero.smartings.util.HostnameVerifierUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends firmware update notifications to the notify server.
 */
public class UpdateNotifier {
    /**
     * Cached pool, so each submitted report runs on an idle or new thread and the senders return
     * before the post finishes.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    public static final String TAG = "d";
    /**
     * Overwritten by DeviceInfo.getServerHost at the start of every send, before the endpoint is
     * built from it.
     */
    private static String host = "update-server.example";



/**
     * Reports the update result with its statistics data to the notify server.
     */
    public static void sendUpdateResult(final Context context,String opcode,String result) {
        host = DeviceInfo.getServerHost(context);
        // A null or empty opcode becomes "5000", so the signed op and the posted op carry the same
        // value.
        if(null == opcode || opcode.isEmpty())
        {
            opcode = "5000";
        }
        DownloadEngine downloadEngine = DownloadEngine.getInstance();
        // The engine is initialised with this context on every call, before the task lookup.
        downloadEngine.init(context);
        FotaPreferences fp = FotaPreferences.getInstance(context);
        // An empty default id is used; if no task matches, the check below returns and nothing is
        // queued.
        String id = fp.getString("download_id","");
        DownloadTask task = downloadEngine.getTask(id);
        if (task == null) {
            return;
        }
        UpdatePackage updatePackage = task.getUpdatePackage();
        // One salt per report goes into both the posted body and the verify key input.
        String salt = DeviceInfo.generateRandomString();

        List<BasicNameValuePair> body = new LinkedList<BasicNameValuePair>();
        body.add(new BasicNameValuePair("id", DeviceInfo.getDeviceId(context.getApplicationContext())));
        body.add(new BasicNameValuePair("salt", salt));
        body.add(new BasicNameValuePair("curef", DeviceInfo.getCuref()));
        body.add(new BasicNameValuePair("fv", updatePackage.fromVersion));
        body.add(new BasicNameValuePair("tv", updatePackage.toVersion));
        body.add(new BasicNameValuePair("mode", "1"));
        body.add(new BasicNameValuePair("cltp", "10"));
        body.add(new BasicNameValuePair("type", "Firmware"));

        // The status "999" is used here and in the posted status field, so both carry the same
        // base value.
        body.add(new BasicNameValuePair("vk", buildVerifyKey(context, updatePackage, salt,opcode,"999")));
        body.add(new BasicNameValuePair("op", opcode));
        body.add(new BasicNameValuePair("status", "999"));
        // stat_data is posted but is not part of the verify key input.
        body.add(new BasicNameValuePair("stat_data", result));
        final String data = URLEncodedUtils.format(body, "UTF-8");
        // Built with http; postHttps rewrites the scheme to https before connecting.
        final String endpoint = "http://" + host + "/notify.php";
        // data and endpoint are final so the runnable can capture them; the post happens later on
        // a pool thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    postHttps(context,endpoint, data);
                }
                catch (IOException e)
                {
                    Logger.info(TAG, "sendUpdateResult error :" + Log.getStackTraceString(e));

                }
            }
        });
    }

    /**
     * Same flow as sendUpdateResult, but the caller supplies the status, no stat_data is sent, and
     * no default opcode is applied.
     */
    public static void sendUserOperation(final Context context,String opcode,String status) {
        host = DeviceInfo.getServerHost(context);
        DownloadEngine downloadEngine = DownloadEngine.getInstance();
        downloadEngine.init(context);
        FotaPreferences fp = FotaPreferences.getInstance(context);
        String id = fp.getString("download_id","");
        DownloadTask task = downloadEngine.getTask(id);
        if (task == null) {
            return;
        }
        UpdatePackage updatePackage = task.getUpdatePackage();

        String salt = DeviceInfo.generateRandomString();

        List<BasicNameValuePair> body = new LinkedList<BasicNameValuePair>();
        body.add(new BasicNameValuePair("id", DeviceInfo.getDeviceId(context.getApplicationContext())));
        body.add(new BasicNameValuePair("salt", salt));
        body.add(new BasicNameValuePair("curef", DeviceInfo.getCuref()));
        body.add(new BasicNameValuePair("fv", updatePackage.fromVersion));
        body.add(new BasicNameValuePair("tv", updatePackage.toVersion));
        body.add(new BasicNameValuePair("mode", "1"));
        body.add(new BasicNameValuePair("cltp", "10"));
        body.add(new BasicNameValuePair("type", "Firmware"));
        body.add(new BasicNameValuePair("vk", buildVerifyKey(context, updatePackage, salt,opcode,status)));
        body.add(new BasicNameValuePair("op", opcode));
        body.add(new BasicNameValuePair("status",status));
        final String data = URLEncodedUtils.format(body, "UTF-8");
        final String endpoint = "http://" + host + "/notify.php";
        executor.submit(new Runnable() {
            @Override
            public void run() {

                try {
                        postHttps(context,endpoint, data);
                }
                catch (IOException e)
                {
                    Logger.info(TAG, "sendUserOperation error :" + Log.getStackTraceString(e));

                }
            }
        });
    }

    /**
     * This method will return the VK for the Signed parameters
     *
     * @return a String with the VK value
     */
    private static String buildVerifyKey
            (Context context,
             UpdatePackage updatePackage,String salt,String opcode,String status) {
        // Mirrors the posted fields in the same order, but omits vk and stat_data and uses the
        // given context, not the application context, for the device id.
        List<BasicNameValuePair> body = new LinkedList<BasicNameValuePair>();
        body.add(new BasicNameValuePair("id", DeviceInfo.getDeviceId(context)));
        body.add(new BasicNameValuePair("salt", salt));
        body.add(new BasicNameValuePair("curef", DeviceInfo.getCuref()));
        body.add(new BasicNameValuePair("fv", updatePackage.fromVersion));
        body.add(new BasicNameValuePair("tv", updatePackage.toVersion));
        body.add(new BasicNameValuePair("mode", "1"));
        body.add(new BasicNameValuePair("cltp", "10"));
        body.add(new BasicNameValuePair("type", "Firmware"));
        body.add(new BasicNameValuePair("op", opcode));
        // Only the signed status has the client type suffix appended; for "999" the signed value
        // is "999" followed by that suffix, while the posted status stays "999".
        body.add(new BasicNameValuePair("status", status+DeviceInfo.getClientTypeSuffix()));
        // The URL-encoded parameter string as a whole is what encodeVerifyKey turns into the vk
        // value.
        return DeviceInfo.encodeVerifyKey(URLEncodedUtils.format(body, "UTF-8"));
    }

    private static void postHttps(Context context,String endPoint, String info) throws IOException {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(endPoint.replace("http://", "https://"));
            //---加载CA证书---
            AssetManager am = FotaApp.getApplication().getAssets();
            // The certificate comes from the application's assets via FotaApp, not from the passed
            // context.
            InputStream caInput = am.open("ca.pem");
            Certificate ca;
            //读取并生成证书
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try {
                // The stream is closed in the finally block even when certificate parsing throws.
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            //---创建SSLContext类并使用我们的指定证书进行初始化---
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with nulls creates an empty keystore, so the single entry added next is the
            // only trust anchor.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("", ca);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            SSLContext sc = SSLContext.getInstance("TLS");
            // No key managers and the default random source; only the trust managers built from
            // the one-certificate keystore are used.
            sc.init(null, tmf.getTrustManagers(), null);
            //---创建HttpsURLConnection类---
            connection = (HttpsURLConnection) url.openConnection();
            //---通过HttpsURLConnection类设置SSLSocketFactory值---
            connection.setSSLSocketFactory(sc.getSocketFactory());
            //---使用默认host验证---
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body is streamed without a
            // Content-Length header.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", DeviceInfo.getUserAgent(context));
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Read and connect each time out after 25000 ms, that is 25 seconds.
            connection.setReadTimeout(25000);
            connection.setConnectTimeout(25000);
            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());//设置https连接请求数据
            Logger.debug(TAG," httpsPost info  = " + info);
            // The body is URL-encoded, so it consists of ASCII characters that encode the same
            // under the default charset.
            outputStream.write(info.getBytes());//写入参数
            outputStream.flush();//刷新流，提交服务器
            outputStream.close();//关闭流
            // Reading the status code completes the request; the response body is never read.
            int statusCode = connection.getResponseCode();//提交服务器并获取响应状态码
            Logger.debug(TAG, "httpsPost " + connection.getURL() + " statusCode   = " + statusCode);

        } catch (Exception e) {
            // Any failure, such as a missing asset, certificate rejection or timeout, is only
            // logged, and the method returns normally.
            Logger.verbose(TAG, "httpsPost error happened during check: " + e.toString());
        } finally {
            // Disconnect runs whether or not the post succeeded; connection stays null if the
            // failure came before openConnection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
