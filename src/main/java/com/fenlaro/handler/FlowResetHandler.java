/*
 * Resets the shared flags as soon as it is constructed, then clears cancelled and sets waiting.
 */
package com.fenlaro.handler;

import android.content.Context;

public class FlowResetHandler extends FenlaroHandler {

	public FlowResetHandler(Context context) {
		super(context);
		resetFlow();
		cancelled = false;
		waiting = true;
	}



}
