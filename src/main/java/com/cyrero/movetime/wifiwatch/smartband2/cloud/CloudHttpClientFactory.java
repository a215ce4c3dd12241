/*
 * Builds Apache HttpClient instances for cloud calls, and a one-line text summary of the app and
 * handset. Both client getters start from fresh parameters with 60-second timeouts. The HTTPS path
 * then registers plain and TLS socket schemes on a thread-safe connection manager, and returns a
 * default client instead if any step of that setup throws. The inner factory makes its TLS sockets
 * from its own SSLContext rather than through the superclass. getDeviceInfo is static, does not
 * use the clients, and reads the application context from WifiWatchApp.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.util.HostnameVerifierUtil;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class CloudHttpClientFactory {
    private static String TAG = "CloudHttpClientTag";

    /**
     * Plain client with only the shared timeouts and no custom scheme registry or connection
     * manager.
     */
    public HttpClient getHttpClient() {
        Logger.log(TAG, "getHttpClient");
        HttpParams httpParameters = new BasicHttpParams();
        setTimeouts(httpParameters);
        return new DefaultHttpClient(httpParameters);
    }

    /**
     * The same timeouts are applied here before initHttpClient adds the protocol version, the
     * charset and the scheme registration to these params.
     */
    public HttpClient getHttpsClient() {
        Logger.log(TAG, "getHttpsClient");
        HttpParams httpParameters = new BasicHttpParams();
        setTimeouts(httpParameters);
        return initHttpClient(httpParameters);
    }

    private HttpClient initHttpClient(HttpParams params) {
        try {
            // Creates a keystore of the platform default type; load(null, null) initialises it
            // with no entries, which is required before the superclass constructor can use it.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory sf = new TlsSocketFactory(trustStore);
            sf.setHostnameVerifier(HostnameVerifierUtil.create509HostnameVerifier());

            // Register the "http" and "https" protocol schemes, they are
            // required by the default operator to look up socket factories.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            // sets up parameters
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // The connection manager pools connections so one returned client can be shared
            // between threads; it reads both the params and the registry built above.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
            Logger.log(TAG, "initHttpClient return instance with ClientConnectionManager");
            return new DefaultHttpClient(cm, params);
        } catch (Exception e1) {
            Logger.log(TAG, "initHttpClient return instance");
            return new DefaultHttpClient(params);
        }
    }

    /**
     * Both limits are in milliseconds: 60000 gives 60 seconds to connect and 60 seconds of socket
     * inactivity while reading.
     */
    private void setTimeouts(HttpParams httpParams) {
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
    }

    /**
     * Returns text such as "<app name> <versionCode> DeviceId(IMEI) = ... DeviceSoftwareVersion =
     * ... SubscriberId(IMSI) = ... <Build.DEVICE>", or an empty string when there is no
     * application context.
     */
    public static String getDeviceInfo() {
        Context context = WifiWatchApp.getApplication();

        StringBuilder sb = new StringBuilder();
        Log.e("info", sb.toString());
        if (null != context) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            sb.append(context.getString(R.string.app_name));
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                String version = info.versionCode + "";
                sb.append(" " + version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            sb.append(" DeviceId(IMEI) = " + tm.getDeviceId());
            sb.append(" DeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion());
            sb.append(" SubscriberId(IMSI) = " + tm.getSubscriberId());
            sb.append(" " + Build.DEVICE);
        }
        String result = sb.toString();
        // Clearing the builder after toString does not change the string that is returned.
        sb.setLength(0);
        return result;
    }

    /**
     * SSLSocketFactory subclass that hands socket creation to a TLS SSLContext.
     */
    private class TlsSocketFactory extends SSLSocketFactory {
        /**
         * Instance initialisers run after super() but before the constructor body, so sslContext
         * already exists when init is called; getInstance may throw NoSuchAlgorithmException,
         * which the constructor declares.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // Server certificates are checked by the platform's default trust managers
            sslContext.init(null, null, null);
        }

        /**
         * Layers TLS over a socket that is already connected, for the given host and port; the
         * underlying socket is closed with it when autoClose is true.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
