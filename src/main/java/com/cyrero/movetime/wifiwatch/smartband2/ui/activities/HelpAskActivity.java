/*
 * Shows a help page bundled in the app's assets in a WebView. The page loads in onStart rather
 * than onCreate, so it reloads each time the screen becomes visible; if the layout lacks the
 * WebView, nothing is loaded.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

public class HelpAskActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_ask_webview);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WebView mWebView = (WebView) this.findViewById(R.id.help_ask_webview);
        if (mWebView != null) {
            String url;
            url = "file:///android_asset/Help_latest.htm";
            mWebView.loadUrl(url);
        }
    }
}
