/*
 * Shows the page named by the intent extra "url" in a WebView. initWebView sets zoom, JavaScript
 * and cache mode, starts the load, and installs a client that keeps links in the view, shows a
 * wait dialog and records failures. The client's two flags, mainUrlFailed and loadFailed, are
 * reset at every page start. In onKeyDown they decide whether Back reloads the start page, closes
 * the screen or falls back to default handling. Downloads are handed to another app.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;

public class AboutWebActivity extends BaseActivity {

	private WebView webView;
	private ProgressDialog progressDialog;
	private boolean isLoaded = false;
	/**
	 * Set when a page other than the start URL fails to load, and cleared at each page start.
	 */
	private boolean loadFailed;
	/**
	 * Set when the start URL itself fails; while it is set, onKeyDown leaves Back to the default
	 * handling.
	 */
	private boolean mainUrlFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		webView = (WebView) findViewById(R.id.about_web_more);
		LocaleUtil.setAppLanguage(this, WatchSettings.getInstance(this)
				.getAbbPhoneLanguage());
		initWebView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		String url = getIntent().getStringExtra("url");
		Logger.log("AboutWebActivity", "url=" + url);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		// This choice replaces the cache mode set above. Online, pages always come from the
		// network; offline, cached copies are used when present.
		if (NetworkUtil.isNetworkAvailable(this))
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		else
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setDownloadListener(new DownloadStarter());
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL with the "mailto" scheme goes to an email app. All other links stay in this
				// WebView, and returning true stops the WebView loading them a second time.
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no app available to handle the mail link
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadFailed = false;
				mainUrlFailed = false;
				// Only the first page start creates and shows the dialog. The field is never
				// cleared afterwards, so later page starts leave it as it is.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(AboutWebActivity.this,
							null,
							getResources().getString(R.string.please_wait));
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				webView.clearCache(true);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Distinguish a failure of the start page from a failure of a later page
				if (getIntent().getStringExtra("url").equals(failingUrl)) {
					mainUrlFailed = true;
				} else {
					loadFailed = true;
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back: reload the start page after a later page failed, otherwise close
		if ((keyCode == KeyEvent.KEYCODE_BACK) & webView.canGoBack()
				&& !mainUrlFailed) {
			if (loadFailed) {
				webView.loadUrl(getIntent().getStringExtra("url"));
			} else {
				finish();
			}
			return true;
		}
		// Reached when there is no history or the start page failed; the default handling closes
		// the activity on Back.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Passes any download link to another app through ACTION_VIEW instead of downloading inside
	 * the WebView; a null url is ignored.
	 */
	private class DownloadStarter implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			if (url != null) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
	}
}
