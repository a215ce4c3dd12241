/*
 * Checks a store listing page for a newer release of the app and, when one is found, offers an
 * update dialog that opens the store. A single shared instance owns a Handler on the thread that
 * first built it. requestVersionCheck posts a start message, the handler spawns a worker thread,
 * and that thread sends an asynchronous HTTP request. The response callback pulls a version string
 * out of the page and posts it back to the handler, which compares it again and shows the dialog
 * there. Both the dialog and the store intent use the context from the latest getInstance call.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.cyrero.movetime.wifiwatch.R;
import com.facebook.FacebookSdk;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

/**
 * Holds one instance per process. The context passed to the latest getInstance call is kept and
 * used for the dialog and for opening the store.
 */
public class VersionChecker {
    /**
     * Set once and never cleared, so every later getInstance returns the same object and the same
     * handler thread.
     */
    private static VersionChecker instance;
    private Handler handler = null;
    /**
     * Replaced on every getInstance call without locking, so the dialog uses whichever caller came
     * last.
     */
    private Context context;

    private VersionChecker(Context context){
        this.context = context;
        handler = new VersionHandler();
    }

    /**
     * Only the first call builds the instance. That call must run on a thread with a Looper,
     * because the Handler created in the constructor binds to the calling thread's Looper. Each
     * call keeps its context, so the dialog opens on the screen that asked.
     */
    public static VersionChecker getInstance(Context context){
        if (instance == null){
            synchronized (VersionChecker.class){
                if (instance == null) {
                    instance = new VersionChecker(context);
                }
            }
        }
        instance.context = context;
        return instance;
    }

    /**
     * Work is posted as message 2 so the check starts on the handler's thread.
     * Handler.sendEmptyMessage can be called from any thread.
     */
    public void requestVersionCheck(){
        if (handler != null){
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Message 1 carries a Bundle with the store version, and message 2 starts a check. Any other
     * code, including the 3 sent on a 404, falls to default and does nothing. Exceptions from the
     * dialog or the check are logged here and do not reach the Looper.
     */
    class VersionHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            try {
                Logger.info("VersionCheckTools", "handleMessage == " + message.what);
                switch (message.what) {
                    case 1: // 1: new version
                        onUpdateAvailable(message);
                        break;
                    case 2: // 2: start new version check
                        startVersionCheck();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.warn("VersionCheckTools", "MyHandler Exception", e);
            }
        }
    }
    /// version check

    private String getVersionName() {
        // Returns an empty string when versionName is null or empty, or when the package lookup
        // throws.
        String strRet = "";
        try {
            strRet = context.getPackageManager().getPackageInfo
                    (context.getPackageName(), 0).versionName;
            if (strRet == null || strRet.length() <= 0) {
                return "";
            }
        } catch (Exception ex) {}
        return strRet;
    }

    /**
     * A fresh thread keeps the client setup off the handler's thread. The request itself is then
     * queued asynchronously by OkHttp.
     */
    private void startVersionCheck() {
        new Thread( new Runnable() {
            public void run() {
                checkNewVersion();
            }
        } ).start();
    }

    private void checkNewVersion() {
        Logger.info("VersionCheckTools","====checkNewVersion by a child Thread====");

        // The store's server (scheme and host) is the "store.server" setting, by default the code's host.
        String url = System.getProperty("store.server", "https://play.google.com") + "/store/apps/details?id=com.cyrero.movetime";

        // Connect and read each time out after 2 seconds. A timeout reaches onFailure, which only
        // logs, so nothing retries until requestVersionCheck is called again.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(2000, TimeUnit.MILLISECONDS)
                .readTimeout(2000, TimeUnit.MILLISECONDS)
                .build();

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Callbacks run on OkHttp's own threads, not the handler's thread, so all UI work is sent
        // back through the handler.
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Logger.info("VersionCheckTools", "request onFailure ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                System.out.println("call = [" + call + "], response = [" + response + "]");
                // string() reads the whole body into memory and closes it. It runs before the
                // status check, so even a 404 page is read.
                final String body = response.body().string();
                Logger.info("VersionCheckTools", "response.code()==" + response.code());
                int nPos = 0;
                if(response.code() == 404){//404 error
                    handler.sendEmptyMessage(3);
                    return;
                }
                // The version is the text between the first '>' after the marker and the next '<'.
                // For a body containing softwareVersion">2.1</div>, strTag starts at the marker,
                // nStart points at '>', nEnd points at '<', and strVer is "2.1".
                nPos = body.indexOf("softwareVersion");
                Logger.info("VersionCheckTools", "nPos:" + nPos);
                if (nPos != -1) {
                    String strTag = body.substring(nPos);
                    Log.d("VersionCheckTools", "====" + strTag);
                    int nStart = strTag.indexOf(">");
                    int nEnd = strTag.indexOf("<", nStart + 1);
                    // If either bracket is missing, the check ends silently with no message.
                    if (nStart == -1 || nEnd == -1) {
                        return;
                    }
                    final String strVer = strTag.substring(nStart + 1, nEnd).trim();

                    Bundle versionInfo = new Bundle();
                    versionInfo.putString("version", strVer);

                    Logger.info("VersionCheckTools", "version:" + strVer);

                    // Dot-separated parts are compared numerically when both are digits. Installed
                    // "2.0" against store "2.1" is negative, so an update is offered. "1.9" against
                    // "1.10" is also negative.
                    if (compareVersions(getVersionName(), strVer) < 0) {
                        // need update
                        if (handler != null){
                            Logger.info("VersionCheckTools", "need update");
                            // obtainMessage(1, versionInfo) puts the Bundle in Message.obj, which
                            // is where onUpdateAvailable reads it.
                            Message message = handler.obtainMessage(1, versionInfo);
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        });

    }

    /**
     * Compares again on the handler thread, reading the installed version fresh. A missing
     * "version" entry leaves versionName empty.
     */
    private void onUpdateAvailable(Message message) {
        Bundle data = (Bundle) message.obj;
        String versionName = "";
        if (data.get("version") != null) {
            versionName = data.get("version").toString();
        }
        String curVersion = getVersionName();
        Logger.info("VersionCheckTools", "curVersion ==" + curVersion + "---- googleplay version==" + versionName );
        if (compareVersions(curVersion, versionName) < 0) { //google play有更新版本
            showUpdateDialog();
        }
    }

    /**
     * Missing trailing parts count as "0", so "1.2" against "1.2.0" returns 0. An empty string
     * splits to one empty part. So an installed version of "" compared with "2.1" gives "" against
     * "2", a text comparison, which is negative.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            // Only parts on both sides that are all digits are compared as numbers. BigInteger
            // keeps very long digit runs from overflowing.
            if (sa.matches("\\d+") && sb.matches("\\d+")) {
                c = new BigInteger(sa).compareTo(new BigInteger(sb));
            } else {
                // Otherwise the parts are compared as text, ignoring case. "2a" against "2" is
                // positive because the longer string sorts after its own prefix.
                c = sa.compareToIgnoreCase(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private void showUpdateDialog(){
        // A Dialog needs a context that can hold windows, such as an Activity, so the context
        // given to the latest getInstance must be one.
        final Dialog dialog = new Dialog(context, R.style.DefaultDialogStyle);
        // The layout is inflated with the application context kept by the Facebook SDK, while the
        // Dialog itself uses the stored context.
        View v = View.inflate(FacebookSdk.getApplicationContext(), R.layout.dialog_update,null);
        Button cancelBtn = (Button) v.findViewById(R.id.update_dlg_cancel_btn);
        Button okBtn = (Button) v.findViewById(R.id.update_dlg_ok_btn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store is opened before dismissing, so a failing startActivity leaves the
                // dialog showing.
                openMarket();
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        // Touching outside the dialog dismisses it, just like the cancel button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void openMarket(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: scheme is resolved by an installed store app. The package id is fixed, not
        // read from the context.
        intent.setData(Uri.parse( "market://details?id=" + "com.cyrero.movetime"));
        context.startActivity(intent);
    }
}
