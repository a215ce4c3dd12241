/*
 * Marks the flow running and posts message -4, telling the flow screen a new flow can start.
 */
package com.fenlaro.handler;

import android.content.Context;

import com.redbend.app.Event;

public class FlowEndHandler extends FenlaroHandler {

	public FlowEndHandler(Context context) {
		super(context);
	}

	@Override
	protected void genericHandler(Event event) {
		flowRunning = true;
		postMessage(-4, "flow end you can start");	
	}

}
