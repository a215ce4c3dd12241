/*
 * Builds a static about screen: it sets the title to the app name, shows three tips numbered 1 to
 * 3, and wires four tappable views. The back image finishes the activity. The underlined website
 * text opens a fixed web address through whatever app handles ACTION_VIEW. Two other rows start
 * AboutPhoneListActivity and OneTouchMoveOnlineActivity. All work happens once in onCreate, and
 * nothing is kept between calls.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

public class AboutOnetouchActivity extends BaseActivity {
	/**
	 * Only onCreate uses these fields; it fills them once and no other method reads them.
	 */
	private TextView fitTip4;
	private TextView fitTip5;
	private TextView fitTip6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_onetouch_fit);
		ImageView mImageBack = (ImageView) findViewById(R.id.cooperator_back);
		TextView textView = (TextView) findViewById(R.id.onetouchfit);
		textView.setText(getResources().getString(R.string.app_name));
		fitTip4 = (TextView) findViewById(R.id.string_fit_tip4);
		fitTip5 = (TextView) findViewById(R.id.string_fit_tip5);
		fitTip6 = (TextView) findViewById(R.id.string_fit_tip6);
		// The tips stored as 4, 5 and 6 are shown numbered 1, 2 and 3, e.g. "1. " followed by the
		// text of string_onetouch_fit_tip4.
		fitTip4.setText("1" +". "+ getString(R.string.string_onetouch_fit_tip4));
		fitTip5.setText("2" +". "+ getString(R.string.string_onetouch_fit_tip5));
		fitTip6.setText("3" +". "+ getString(R.string.string_onetouch_fit_tip6));
		mImageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView onetouch_fit_website=(TextView) findViewById(R.id.onetouch_fit_website);
		// ORing in the underline bit keeps every flag already set on the paint and only adds
		// underlining.
		onetouch_fit_website.getPaint().setFlags(onetouch_fit_website.getPaint().getFlags() | Paint. UNDERLINE_TEXT_FLAG );
		onetouch_fit_website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://support.example/help");
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			}
		});
		findViewById(R.id.about_supported_phones).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutOnetouchActivity.this, AboutPhoneListActivity.class));
			}
		});
		findViewById(R.id.about_online).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutOnetouchActivity.this, OneTouchMoveOnlineActivity.class));
			}
		});
	}

}
