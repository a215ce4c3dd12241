package com.fenlaro.handler;

import android.content.Context;

import com.redbend.app.a_2;

public class ResumeHandler extends FenlaroHandler {

	public ResumeHandler(Context context) {
		super(context);
	}

	/**
	 * Reposts the current shared state with code 2, the same code the confirm handler uses.
	 */
	@Override
	protected void a(a_2 event) {
		waiting = false;
		flowRunning = true;
		postMessage(2, state);
	}

}
