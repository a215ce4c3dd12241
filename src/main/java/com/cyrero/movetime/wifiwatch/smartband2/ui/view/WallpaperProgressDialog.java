/*
 * Builds a centered dialog from the wallpaper-applying layout and forwards tip text and progress
 * values to the views inside it.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;

/**
 * Non-cancelable progress dialog. The setters act on this dialog and return it for chaining.
 */
public class WallpaperProgressDialog extends Dialog {

	private static WallpaperProgressDialog instance = null;
	
	public WallpaperProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static WallpaperProgressDialog create(Context context) {

		// Each call replaces the static instance with a new dialog; setting the content view here
		// is what lets the setters find their views.
		instance = new WallpaperProgressDialog(context, R.style.CustomProgressDialog);

		instance.setContentView(R.layout.wallpaper_applying_dialog);
		instance.getWindow().getAttributes().gravity = Gravity.CENTER;
		instance.setCancelable(false);
		return instance;
	}

	public WallpaperProgressDialog setTipText(String tipText) {
		// Looks the view up on every call; a view that is not found is skipped without error.
		TextView textViewTip = (TextView) findViewById(R.id.tipTextView);
		
		if (textViewTip != null) {
			textViewTip.setText(tipText);
		}

		return this;
	}
	
	public WallpaperProgressDialog setMaxProgress(int maxProgress) {
		
		RoundProgressBar roundProgressBar = (RoundProgressBar) findViewById(R.id.round_progress_bar);
		
		if (roundProgressBar != null) {
			roundProgressBar.setMax(maxProgress);
		}

		return this;
	}
	
	public WallpaperProgressDialog setProgress(int progress) {
		RoundProgressBar roundProgressBar = (RoundProgressBar) findViewById(R.id.round_progress_bar);
		
		if (roundProgressBar != null) {
			roundProgressBar.setProgress(progress);
		}

		return this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the static reference only if no later create has replaced it.
		if (instance == this) {
			instance = null;
		}
	}
}
