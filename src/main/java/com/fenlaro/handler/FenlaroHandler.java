/*
 * Serves as the base for the download-flow handlers. Every subclass shares these static flags and
 * the single FenlaroState, and reports to the flow screen by posting Message codes to one static
 * Handler. resetFlow clears the running, waiting and downloaded flags. startBasicService turns an
 * event name into an intent for BasicService.
 */
package com.fenlaro.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.redbend.app.EventHandler;
import com.fenlaro.state.FenlaroState;

public class FenlaroHandler extends EventHandler {

	protected final String tag = getClass().getSimpleName();

	protected static boolean flowRunning = true;

	protected static FenlaroState state = new FenlaroState();

	private static FenlaroState.Listener listener;
	
	public static boolean cancelled = false;
	
	public static boolean waiting = false;
	
	public static boolean downloaded = false;

	public static boolean paused = false;
	
	public static boolean ready = false;

	private static Handler messageHandler;

	public FenlaroHandler(Context context) {
		super(context);

	}

	/**
	 * The handler of the screen that shows the flow, which gets the handlers' messages.
	 */
	public static void setMessageHandler(Handler handler) {
		messageHandler = handler;
	}

	/**
	 * Does nothing until setMessageHandler supplies a handler, so earlier messages are dropped.
	 */
	public void postMessage(int what, Object obj) {
		if (messageHandler == null)
			return;
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		messageHandler.sendMessage(message);
	}
	
	/**
	 * Leaves cancelled, paused and ready unchanged.
	 */
	public static void resetFlow()
	{
		Log.i("permit2start", "reset flow status");
		flowRunning = false;
		waiting = false;
		downloaded = false;
	}
	
	public static void startBasicService(Context context, String event)
	{	
		Log.i("GmBasicHandler", event);
		Intent intent = new com.redbend.app.Event(event).toIntent();
		intent.setComponent(new ComponentName(context,
				com.redbend.client.BasicService.class));
		context.startService(intent);
	}

}
