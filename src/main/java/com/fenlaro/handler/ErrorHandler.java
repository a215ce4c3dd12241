/*
 * Resets the shared flags and marks the flow running. It then takes an error code from the event
 * name, or else from DMA_VAR_ERROR, and posts a message chosen by that code.
 */
package com.fenlaro.handler;

import android.content.Context;
import android.util.Log;

import com.redbend.app.Event;

public class ErrorHandler extends FenlaroHandler {

	public ErrorHandler(Context context) {
		super(context);
	}

	@Override
	protected void genericHandler(Event event) {
		String action = event.getName();
		resetFlow();
		flowRunning = true;
		if (action.equals("DMA_MSG_FENLARO_DL_CONFIRM_UI"))
			showError(25480);
		else if (action.equals("DMA_MSG_DNLD_FAILURE"))
			showError(25472);
		else
			showError(event.getVarValue("DMA_VAR_ERROR"));

	}

	private void showError(int error) {
		Log.v(tag, "Showing m_error 0x" + Integer.toHexString(error));
		switch (error) {
		case 25472:
		case 25473:
		case 25475:
		case 25478:
			postMessage(-1, null);
			break;
		// Posts message 2, then falls through, so the flow also stops and -3 is posted.
		case 25476:
			postMessage(2, null);
			// falls through
		case 25480:
			flowRunning = false;
			postMessage(-3, null);
			break;
		default:
			postMessage(-2, null);
		}
	}

}
