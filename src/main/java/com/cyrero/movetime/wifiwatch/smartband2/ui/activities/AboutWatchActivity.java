/*
 * Shows the static layout_about_watch screen; its only behavior is that tapping the back image
 * calls finish(), closing this activity and returning to the previous one.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

public class AboutWatchActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_watch);
		ImageView mImageBack = (ImageView) findViewById(R.id.cooperator_back);
		mImageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
