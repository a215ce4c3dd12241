/*
 * Clears waiting, marks the flow running and re-posts the shared state with message 2.
 */
package com.fenlaro.handler;

import android.content.Context;

import com.redbend.app.Event;

public class ResumeHandler extends FenlaroHandler {

	public ResumeHandler(Context context) {
		super(context);
	}

	@Override
	protected void genericHandler(Event event) {
		waiting = false;
		flowRunning = true;
		postMessage(2, state);
	}

}
