package com.fenlaro.handler;

import android.content.Context;
import android.util.Log;

import com.redbend.app.a_2;

import java.io.File;

public class DownloadedHandler extends FenlaroHandler {

	public DownloadedHandler(Context context) {
		super(context);
	}

	/**
	 * Sets downloaded before starting the accept service, and clears waiting.
	 */
	@Override
	protected void a(a_2 event) {
		Log.i("DownloadedHandler", "do handler");
		downloaded = true;
		waiting = false;
		// The package path is fixed as "__FUMO" inside the app files directory.
		state.file = new File(j.getFilesDir(), "__FUMO");
		startBasicService(j, "DMA_MSG_FENLARO_ACCEPT");
	}

}
