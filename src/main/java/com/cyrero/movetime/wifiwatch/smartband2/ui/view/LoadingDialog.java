/*
 * Creates a centered loading dialog from a fixed layout and starts the frame animation on its
 * image whenever the window's focus changes.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;

public class LoadingDialog extends Dialog {

	private static LoadingDialog instance = null;  
	private Context context = null;

	public LoadingDialog(Context context, int theme) { 
		super(context, theme); 
	}

	public static LoadingDialog create(Context context) { 

		// Each call builds a new dialog and records it as the static instance; the caller still
		// has to show it.
		instance = new LoadingDialog(context, R.style.CustomProgressDialog); 

		instance.setContentView(R.layout.customprogressdialog); 
		instance.getWindow().getAttributes().gravity = Gravity.CENTER; 
		return instance; 
	} 

	@Override
	public void onWindowFocusChanged(boolean hasFocus) { 

		// Reads the view from this dialog's own content.
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView); 
		if (imageView == null) {
			return; 
		} 
		// The image's background in the layout must be an AnimationDrawable, or this cast fails.
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground(); 
		animationDrawable.start(); 

	} 

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the static reference only while it still points at this dialog, so a newer dialog
		// keeps its entry.
		if (instance == this) {
			instance = null;
		}
	}
}
