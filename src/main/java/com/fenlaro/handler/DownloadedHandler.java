/*
 * Marks the shared flow as downloaded and no longer waiting, points the shared state at the __FUMO
 * file, and sends the accept event to BasicService.
 */
package com.fenlaro.handler;

import android.content.Context;
import android.util.Log;

import com.redbend.app.Event;

import java.io.File;

public class DownloadedHandler extends FenlaroHandler {

	public DownloadedHandler(Context context) {
		super(context);
	}

	@Override
	protected void genericHandler(Event event) {
		Log.i("DownloadedHandler", "do handler");
		downloaded = true;
		waiting = false;
		state.file = new File(ctx.getFilesDir(), "__FUMO");
		startBasicService(ctx, "DMA_MSG_FENLARO_ACCEPT");
	}

}
