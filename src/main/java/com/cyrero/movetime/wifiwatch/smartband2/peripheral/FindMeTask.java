/*
 * Connects band commands to phone-side actions. onCreate stores the context and registers one
 * listener on each of four command types: find-me start opens the notice screen, find-me cancel
 * broadcasts the cancel action, SOS start hands off to SosCallHelper, and the find-my-watch result
 * is rebroadcast for FindMyWatchActivity. Each listener does nothing while context is null and
 * returns true after acting.
 */
package com.cyrero.movetime.wifiwatch.smartband2.peripheral;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.PopFindMeNoticeActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.FindMyWatchActivity;

public class FindMeTask extends Task {
    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        // The listeners read this field, so it must be set before any command arrives.
        this.context = context;

        // The listeners are inner classes, so they reach this task's context and helpers.
        BandProtocol.BandCommand.SEND_FINE_ME_START.registerCallback(new FindMeRingCallback());
        BandProtocol.BandCommand.SEND_FINE_ME_CANCEL.registerCallback(new FindMeCancelCallback());
        BandProtocol.BandCommand.SEND_SOS_CALL_START.registerCallback(new SosCallCallback());
        BandProtocol.BandCommand.SEND_FINE_MY_WATCH_RESULT.registerCallback(new FindMyWatchCallback());

    }

    @Override
    public void run() {
        update();
    }

    private void showFindMeNotice() {
        if (context != null) {
            Intent intent = new Intent(context, PopFindMeNoticeActivity.class);
            // NEW_TASK is needed since the stored context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void sendFindMeBroadcast() {
        if (context != null) {
            // Broadcasts the notice screen's cancel action when the band cancels the search.
            Intent intent = new Intent(PopFindMeNoticeActivity.cancelFindMeAction);
            context.sendBroadcast(intent);
        }
    }

    private void startSosCall() {
        if (context != null) {
            SosCallHelper.callEmergencyContact(context);
        }
    }

    public class FindMeRingCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long reqId, int errorCode, byte[] data) {
            Log.d("PerPheralActionTaskTag", "FindMeRinging IKeyCallback");
            showFindMeNotice();
            return true;
        }
    }

    public class FindMeCancelCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long reqId, int errorCode, byte[] data) {
            Log.d("PerPheralActionTaskTag", "FindMeRingingCancel IKeyCallback");
            sendFindMeBroadcast();
            return true;
        }
    }

    public class SosCallCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long reqId, int errorCode, byte[] data) {
            Log.d("PerPheralActionTaskTag", "SosCallContact IKeyCallback");
            startSosCall();
            return true;
        }
    }

    public class FindMyWatchCallback implements BandProtocol.DataListener {
        @Override
        public boolean onReceive(long reqId, int errorCode, byte[] data) {
            Log.d("PerPheralActionTaskTag", "FindMyWatchResult IKeyCallback");
            if (null != context) {
                // Broadcasts FindMyWatchActivity's action; the data bytes and error code are not
                // read.
                Intent findMyWatchIntent = new Intent(FindMyWatchActivity.ACTION_FIND_MY_WATCH);
                context.sendBroadcast(findMyWatchIntent);
            }
            return true;
        }
    }
}
