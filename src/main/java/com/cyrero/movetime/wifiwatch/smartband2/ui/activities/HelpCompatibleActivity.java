/*
 * Shows a page bundled in the app's assets in a WebView. Loading happens in onStart, so the page
 * reloads whenever the screen becomes visible again, and a layout without the WebView id leaves
 * the screen without content.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

public class HelpCompatibleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_compatible_webview);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WebView mWebView = (WebView) this.findViewById(R.id.help_compatible_webview);
        if (mWebView != null) {
            String url;
            url = "file:///android_asset/Compatible_Phone.htm";
            mWebView.loadUrl(url);
        }
    }
}
