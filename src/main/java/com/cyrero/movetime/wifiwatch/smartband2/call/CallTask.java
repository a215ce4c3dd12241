/*
 * Bridges phone call state and the band in both directions. Telephony call-state callbacks and
 * phone-state broadcasts both feed handleCallState, which drops repeated states and, for a call
 * the band was told is ringing, reports accept or end to it. Band mute and reject keys come back
 * through the command listeners registered in onCreate. The ringing flag, lastCallState and the
 * static muted flag are the state these paths share, and onCreate must run before any event
 * arrives because it creates the helper and registers every listener.
 */
package com.cyrero.movetime.wifiwatch.smartband2.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.DataListener;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Forwards incoming call state to the band and handles call keys sent by the band.
 */
public class CallTask extends Task {
	private static final String TAG = "CallTask";

	private TelephonyManager telephonyManager;
	private CallStateListener callStateListener;
	private CallManagerClient callHelper;
	/**
	 * True only while the band has been sent SEND_CALL_STATE_RINGING for the current call; it
	 * gates the accepted and rejected reports to the band.
	 */
	private boolean ringing = false;
	/**
	 * Last state passed on to the switch in handleCallState; -1 matches no TelephonyManager state,
	 * so the first event after creation or after the HFP reset is always processed.
	 */
	private int lastCallState = -1;

	/**
	 * Static and set by the band's mute key; the next IDLE state calls restore() on the helper and
	 * clears it again.
	 */
	public static boolean muted = false;

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		Logger.log(TAG, "CallTask onCreate()-->");
		callHelper = new CallManagerClient(context);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		callStateListener = new CallStateListener();
		// Only call-state changes are requested here; the same changes also arrive through the
		// ACTION_PHONE_STATE_CHANGED broadcast registered below, and the lastCallState check in
		// handleCallState drops the second copy.
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		BandCommand.CALL_TO_MUTE.registerCallback(new CallToMuteListener());
		BandCommand.CALL_TO_REJECT.registerCallback(new CallToRejectListener());
		BandCommand.SEND_CALL_STATE_ACCEPTED.registerCallback(new AcceptedListener());
		BandCommand.SEND_CALL_STATE_REJECTED.registerCallback(new RejectedListener());
		BandCommand.SEND_CALL_STATE_RINGING.registerCallback(new RingingListener());
		BandCommand.SEND_CALL_UNPROCESSED.registerCallback(new UnprocessedListener());

		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentActions.SEND_SAVE_CONTACT_ACTION);
		filter.addAction(IntentActions.SEND_DELETE_CONTACT_ACTION);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ReceiverUtil.registerAppReceiver(context, callReceiver, filter);
	}

	@Override
	public void run() {
		update();
	}

	private Pair<String, String> parseContact(String str) {
		String name = str.substring("@name_".length(), str.indexOf("@number_"));
		String number = str.substring(str.indexOf("@number_") + "@number_".length(), str.length());
		return new Pair<String, String>(name.trim(), number.trim());
	}

	@Override
	protected void onDestroy() {
		context.unregisterReceiver(callReceiver);
		// Passing LISTEN_NONE stops the call-state callbacks registered in onCreate.
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	private void handleCallState(int state, String incomingNumber) {
        // system phone state is ignored while HFP is connected
        if ((new BleCmdService().isHfpConnected())) {
            // Forgetting the last state means the first system state seen after HFP disconnects is
            // handled even if it equals the one seen before.
            lastCallState = -1;
            return;
        }

		Logger.log(TAG, "state:" + state + "," + incomingNumber);

		// The listener and the broadcast receiver both report each change, so a state equal to the
		// previous one is dropped until a different state arrives.
		if (lastCallState == state) {
			Logger.log(TAG, "same state return");
			return;
		} else {
			lastCallState = state;
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE://0
            Logger.log(TAG, "CALL_STATE_IDLE:" + ringing);
            if (ringing) {
                // reverse call SEND_CALL_STATE_REJECTED when call ended
                CallManagerClient.sendBleCommand(BandCommand.SEND_CALL_STATE_REJECTED, null);
            }
            ringing = false;
            if (muted) {
                callHelper.restore();
                muted = false;
            }
            break;

		case TelephonyManager.CALL_STATE_RINGING://1
            // Cleared first so that an incoming call the band is not told about leaves the later
            // OFFHOOK and IDLE states silent.
            ringing = false;
            // The payload is built before the filter decision, and the same bytes are sent
            // whichever branch matches.
            byte[] dataInfor = callHelper.getIncomingCallInfo(incomingNumber).getBytes();
            Logger.log(TAG, "incommingCallInfor :" + new String(dataInfor));
            // if "remind all" is enabled or the incoming number is in contacts, send call
            // information.
            if (WatchSettings.getInstance(context).isCallRemindAll()) {
                ringing = true;
                CallManagerClient.sendBleCommand(BandCommand.SEND_CALL_STATE_RINGING, dataInfor);
            } else {
                HashSet<String> contactIds = (HashSet<String>) WatchSettings.getInstance(context)
                        .getCallingContactIds();
                // With remind-all off, a null or empty contact set means no incoming call reaches
                // the band. Each stored entry is parsed and compared with
                // PhoneNumberUtils.compare, which tolerates formatting differences; the first
                // match sends the ringing command and stops the loop.
                if (contactIds != null && contactIds.size() > 0) {
                    Iterator<String> contactIdsIterator = contactIds.iterator();
                    Logger.log(TAG, "mContactIDs:" + contactIds.size());
                    while (contactIdsIterator.hasNext()) {
                        String contactId = contactIdsIterator.next();
                        String phone = parseContact(contactId).second;
                        Logger.log(TAG, "incomingNumber:" + incomingNumber + "phone:" + phone);
                        if (PhoneNumberUtils.compare(incomingNumber, phone)) {
                            ringing = true;
                            CallManagerClient.sendBleCommand(BandCommand.SEND_CALL_STATE_RINGING,
                                    dataInfor);
                            break;
                        }
                    }
                }
            }
            break;

		case TelephonyManager.CALL_STATE_OFFHOOK://2
            // accepted
            Logger.log(TAG, "CALL_STATE_OFFHOOK:" + ringing);
            // Reported only for a call the band was ringing for; an outgoing call goes to OFFHOOK
            // without RINGING, so ringing stays false and nothing is sent.
            if (ringing) {
                CallManagerClient.sendBleCommand(BandCommand.SEND_CALL_STATE_ACCEPTED, null);
            }
            break;

		default:
			break;
        }
	}
	/**
	 * These four listeners answer the band's call-state echoes and the unprocessed notice; they
	 * read none of the arguments and report true.
	 */
	class UnprocessedListener implements DataListener {
		@Override
		public boolean onReceive(long bleAddress, int command, byte[] command_bytes) {
			return true;
		}
	}

	class RingingListener implements DataListener {
		@Override
		public boolean onReceive(long bleAddress, int command, byte[] command_bytes) {
            return true;
		}
	}

	class RejectedListener implements DataListener {
		@Override
		public boolean onReceive(long bleAddress, int command, byte[] command_bytes) {
            return true;
		}
	}

	class AcceptedListener implements DataListener {
		@Override
		public boolean onReceive(long bleAddress, int command, byte[] command_bytes) {
            return true;
        }
	}

	class CallToRejectListener implements DataListener {
		@Override
		public boolean onReceive(long bleAddress, int command, byte[] command_bytes) {
            Logger.log(TAG, "IncomingCallToRejectKey----Received");
            // Ends the current call through the helper, then echoes CALL_TO_REJECT back to the
            // band.
            callHelper.endCall();
            // return reject response even when no call exists
            CallManagerClient.sendBleCommand(BandCommand.CALL_TO_REJECT, null);
            return true;
		}
	}

	class CallToMuteListener implements DataListener {
		@Override
		public boolean onReceive(long bleAddress, int command, byte[] command_bytes) {
            Logger.log(TAG, "IncomingCallToMuteKey----Received");
            callHelper.mute();
            // Setting the static flag after mute() lets the IDLE branch restore the prior state
            // when the call ends.
            muted = true;
            CallManagerClient.sendBleCommand(BandCommand.CALL_TO_MUTE, null);
            return true;
		}
	}

	class CallStateListener extends PhoneStateListener {
		@Override
		public synchronized void onCallStateChanged(int state, String incomingNumber) {
            // Events without a number are dropped before the task instance is locked and
            // handleCallState runs, whatever the state, so an IDLE or OFFHOOK report with no
            // number also never reaches the band.
            super.onCallStateChanged(state, incomingNumber);
            Log.i(TAG, "onCallStateChanged: " + incomingNumber);
            synchronized (CallTask.this) {
                if (TextUtils.isEmpty(incomingNumber) || " ".equals(incomingNumber)) {
                    return;
                }

                handleCallState(state, incomingNumber);
            }
		}
	}

	private BroadcastReceiver callReceiver = new BroadcastReceiver() {

		@SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "CameraInforChangedReceiver intent:" + intent);
            if (IntentActions.SEND_SAVE_CONTACT_ACTION.equals(intent.getAction())) {
                ArrayList nameAndNumbers = intent
                        .getParcelableArrayListExtra(IntentActions.PHONE_NUMBER_LIST);
                boolean syncAll = intent.getBooleanExtra(IntentActions.PHONE_NUMBER_SYNC_LIST,
                        false);
                // The sync flag is stored on the helper before the send call, so that call sees
                // it.
                callHelper.suppressResult = syncAll;
                callHelper.sendSaveContacts(nameAndNumbers);
            } else if (IntentActions.SEND_DELETE_CONTACT_ACTION.equals(intent.getAction())) {
                ArrayList nameAndNumbers = intent
                        .getParcelableArrayListExtra(IntentActions.PHONE_NUMBER_LIST);
                boolean syncAll = intent.getBooleanExtra(IntentActions.PHONE_NUMBER_SYNC_LIST,
                        false);
                callHelper.suppressResult = syncAll;
                callHelper.sendDeleteContacts(nameAndNumbers);
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                // The state comes from getCallState() at the time of receipt rather than from the
                // intent; only the number is read from the intent, and an empty one ends handling.
                synchronized (CallTask.class) {
                    int state = ((TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
                    String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (TextUtils.isEmpty(number) || " ".equals(number)) {
                        return;
                    }
                    handleCallState(state, number);
                }
            }
        }
	};
}
