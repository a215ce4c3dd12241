/*
 * Hosts a third-party sign-in page in a WebView and returns its JSON result to the caller. Every
 * load, whether from the "url" extra or from a link the page follows, is posted as message 0 to
 * messageHandler, which makes all view changes on the main thread. Each page start arms a timeout
 * that swaps in a retry layout if the spinner is still up. When a page under the callback path on
 * the sign-in host finishes, injected JavaScript hands the body to ThirdWebBodyParser. If the
 * JSON's status is 1, the activity finishes with RESULT_OK and the JSON in the "body" extra.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudThirdWebActivity extends BaseActivity {
    private LinearLayout timeoutLayout;
    private Button refreshButton;
    private ProgressDialog loadingDialog;
    private WebView webView;
    private Timer timeoutTimer;
    /**
     * Per-page load limit of 60000 ms, counted from onPageStarted.
     */
    private long timeoutMillis = 60000;
    private String url = null;
    /**
     * JSON last cut from a callback page, empty until then; returnResult sends it as it is, so
     * leaving with the back key may return an empty body.
     */
    private String bodyResult = "";
    /**
     * Set by loadEntryUrl when the entry URL contains "type=2" and never cleared; when set, the
     * back key closes the screen instead of stepping back.
     */
    private boolean closeOnBack = false;
    /**
     * The sign-in host as the code writes it; the setting PREFERENCE_LOGIN_DOMAIN (host, or
     * host:port) replaces it.
     */
    public static final String LOGIN_HOST = "login.cloud-account.example";
    /**
     * Appended to the sign-in host by loginPage; a page whose address starts with the result
     * counts as the callback page.
     */
    private static final String CALLBACK_URL_PREFIX = "/account/thirdParty/callback";
    /**
     * Written by the WebView client on the main thread and read by the bridge on its own thread;
     * true from onPageFinished on a callback page until the next onPageStarted.
     */
    private volatile boolean onCallbackPage = false;
    /**
     * Built while the activity is constructed on the main thread, so its messages may touch views.
     * Codes: 0 shows the spinner and loads msg.obj, 1 hides the spinner, 2 shows the timeout
     * layout, 3 reads the body, 4 shows a failure toast and reloads, 5 shows the page.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case 0:
                    String url = msg.obj.toString();
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                    timeoutLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(url);
                    break;
                case 1:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 2:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Sent only by the timeout task; the timeout layout holds the refresh button.
                    webView.stopLoading();
                    webView.setVisibility(View.GONE);
                    timeoutLayout.setVisibility(View.VISIBLE);
                    break;
                case 3: {
                    // Pull the callback page body into the JavaScript bridge
                    webView.loadUrl("javascript:window.thirdWebViewBodyParse.wvBodyParse(document.body.innerHTML);");
                    // The page stays hidden while the bridge parses it; message 5 shows it again
                    // when no JSON is found.
                    webView.setVisibility(View.INVISIBLE);
                    break;
                }
                case 4:
                    Toast.makeText(CloudThirdWebActivity.this,
                            getResources().getString(R.string.str_3rd_login_fail),
                            Toast.LENGTH_SHORT).show();
                    // With history cleared, the back key after the reload cannot return to the
                    // failed callback page.
                    webView.clearHistory();
                    loadEntryUrl();
                    break;
                case 5:
                    webView.setVisibility(View.VISIBLE);
                    timeoutLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_layout);
        initViews();

        url = getIntent().getStringExtra("url");

        loadEntryUrl();

        ThirdWebBodyParser parser = new ThirdWebBodyParser();
        parser.wvBodyParse(null);
    }

    /**
     * Goes through message 0 so the handler's spinner and view switching apply. A null url loads
     * nothing, and the refresh button then does nothing either.
     */
    private void loadEntryUrl() {
        if (url != null) {
            Log.d("CloudThirdWebActivityTag", "onCreate loading..........." + url);
            messageHandler.sendMessage(messageHandler.obtainMessage(0, url));

            if (url.contains("type=2")) {
                closeOnBack = true;
            }
        }
    }

    /**
     * Exposed to page JavaScript as window.thirdWebViewBodyParse and called on a WebView
     * background thread, so it reaches the UI only through messageHandler or returnResult.
     */
    public class ThirdWebBodyParser {
        @JavascriptInterface
        public void wvBodyParse(String data) {
            Log.d("CloudThirdWebActivityTag", "ThirdWebViewBodyParse " + this.getClass().getSimpleName());
            Log.d("CloudThirdWebActivityTag", "wvBodyParse: data : " + data);
            // A call with null data, or one made while the current page is not the callback page,
            // is ignored.
            if (data != null && onCallbackPage) {
                // Keeps the text from the first '{' through the last '}': a body of
                // <pre>{"status":1}</pre> yields {"status":1}. Without such a pair, the page is
                // shown again.
                int start = data.indexOf('{');
                int end = data.lastIndexOf('}');
                if (start < 0 || end < start) {
                    messageHandler.sendEmptyMessage(5);
                    return;
                }
                bodyResult = data.substring(start, end + 1);
                Log.d("CloudThirdWebActivityTag", "wvBodyParse: result : " + bodyResult);

                try {
                    JSONObject jsonObj = new JSONObject(bodyResult);
                    // A missing or non-integer status throws and leads to message 5; any status
                    // other than 1 leads to message 4.
                    if (jsonObj != null && jsonObj.getInt("status") == 1) {
                        returnResult();
                    } else {
                        messageHandler.sendEmptyMessage(4);
                    }
                } catch (JSONException e) {
                    messageHandler.sendEmptyMessage(5);
                    e.printStackTrace();
                }
            }
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initViews() {
        timeoutLayout = (LinearLayout) findViewById(R.id.time_out_layout);
        refreshButton = (Button) findViewById(R.id.time_out_refresh);

        webView = (WebView) findViewById(R.id.wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ThirdWebBodyParser(), "thirdWebViewBodyParse");
        webView.setSaveEnabled(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String pageUrl)
            {
                Log.d("CloudThirdWebActivityTag", "start loading..........." + pageUrl);
                messageHandler.sendMessage(messageHandler.obtainMessage(0, pageUrl));
                return true;
            }

            @Override
            public void onPageStarted(WebView view, final String pageUrl, Bitmap favicon) {
                super.onPageStarted(view, pageUrl, favicon);
                onCallbackPage = false;
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
                // Each page gets a fresh Timer. The task posts message 2 only if its timer is
                // still the current one and the spinner still shows, so a superseded timer, or a
                // page that already reached 100 percent, does not trip it.
                final Timer timer = new Timer("CloudThirdWebActivityTag timer");
                timeoutTimer = timer;
                TimerTask timeoutTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (timer == timeoutTimer && loadingDialog != null && loadingDialog.isShowing()) {
                            Log.d("CloudThirdWebActivityTag", "timeout..........." + pageUrl);
                            messageHandler.sendEmptyMessage(2);
                        }
                        timer.cancel();
                        timer.purge();
                    }
                };
                timer.schedule(timeoutTimerTask, timeoutMillis);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl)
            {
                Log.d("CloudThirdWebActivityTag", "load completed" + pageUrl);
                webView.setVisibility(View.VISIBLE);
                if (pageUrl != null && pageUrl.startsWith(loginPage(CloudThirdWebActivity.this, CALLBACK_URL_PREFIX))) {
                    onCallbackPage = true;
                    messageHandler.sendEmptyMessage(3);
                } else {
                    onCallbackPage = false;
                }

                timeoutTimer.cancel();
                timeoutTimer.purge();
                super.onPageFinished(view, pageUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner hides half a second after progress reaches 100; the pending timeout
                // then finds it hidden and posts nothing.
                if (newProgress == 100) {
                    Log.d("CloudThirdWebActivityTag", "progress completed...........");
                    messageHandler.sendEmptyMessageDelayed(1, 500);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getResources().getString(R.string.str_loading_notice));

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null) {
                    messageHandler.sendMessage(messageHandler.obtainMessage(0, url));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It steps back in the WebView unless closeOnBack is set
        // or there is no history; otherwise it finishes through returnResult.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("CloudThirdWebActivityTag", "onKeyDown...........goBack");
            if (webView.canGoBack()) {
                if (closeOnBack) {
                    webView.clearHistory();
                    Log.d("CloudThirdWebActivityTag", "onKeyDown...........quit");
                    returnResult();
                } else {
                    webView.goBack();
                }
            } else {
                Log.d("CloudThirdWebActivityTag", "onKeyDown...........ConfirmExit");
                returnResult();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The address of a page (path and query) on the sign-in host. */
    public static String loginPage(Context context, String path) {
        return "https://" + MultProcessPrefrecenSharedUtil.read(context, ConstantsCommon.PREFERENCE_LOGIN_DOMAIN, LOGIN_HOST) + path;
    }

    public void returnResult() {
        // Posted to the UI thread because the bridge calls this from another thread; every path
        // returns RESULT_OK with bodyResult in "body".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("body", bodyResult);
                setResult(Activity.RESULT_OK, intent);
                CloudThirdWebActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps a late message 2 from arriving. If a delayed message 1 is
        // still queued, the handler's null checks cope with the dialog set to null here.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }

        super.onDestroy();
    }
}
