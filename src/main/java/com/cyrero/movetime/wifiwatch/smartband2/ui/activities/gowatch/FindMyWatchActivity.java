/*
 * Sends start and cancel commands that make the watch ring, and reflects the result on screen. The
 * ringing flag is only this screen's view of the state: it flips as soon as a command is sent,
 * with no reply awaited, and clears on a cancel or when the found broadcast arrives. The receiver
 * lives from onCreate to onDestroy, so a result that arrives while the screen is paused still
 * updates it.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

/**
 * Makes the watch ring: the button sends SEND_FINE_MY_WATCH_START (and, while it rings,
 * SEND_FINE_MY_WATCH_CANCEL). The watch's SEND_FINE_MY_WATCH_RESULT arrives from FindMeTask as
 * ACTION_FIND_MY_WATCH and means it was found.
 */
public class FindMyWatchActivity extends BaseActivity {
    public static final String ACTION_FIND_MY_WATCH = "com.cyrero.movetime.wifiwatch.action.FIND_MY_WATCH";

    private Button findButton;
    private TextView statusText;
    /**
     * True from a sent start until a cancel or a found broadcast; it decides what the button sends
     * next and whether onDestroy must cancel.
     */
    private boolean ringing;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action counts as found; the intent's contents are not read.
            setRinging(false);
            statusText.setText(R.string.find_my_watch_found);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_my_watch);
        statusText = (TextView) findViewById(R.id.find_my_watch_status);
        findButton = (Button) findViewById(R.id.find_my_watch_button);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ringing) {
                    // No callback is taken, so the label and status change at once, whatever the
                    // watch does with the command.
                    CommandManager.getInstance().sendCommandNoCallback(BandCommand.SEND_FINE_MY_WATCH_CANCEL, null);
                    setRinging(false);
                    statusText.setText("");
                } else {
                    CommandManager.getInstance().sendCommandNoCallback(BandCommand.SEND_FINE_MY_WATCH_START, null);
                    setRinging(true);
                    statusText.setText(R.string.find_my_watch_ringing);
                }
            }
        });
        ((ImageButton) findViewById(R.id.find_my_watch_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        IntentFilter filter = new IntentFilter(ACTION_FIND_MY_WATCH);
        ReceiverUtil.registerAppReceiver(this, resultReceiver, filter);
    }

    private void setRinging(boolean ringing) {
        this.ringing = ringing;
        findButton.setText(ringing ? R.string.find_my_watch_stop : R.string.find_my_watch_start);
    }

    @Override
    protected void onDestroy() {
        // Leaving mid-ring sends cancel, so the watch does not keep ringing with no screen left to
        // stop it.
        if (ringing) {
            CommandManager.getInstance().sendCommandNoCallback(BandCommand.SEND_FINE_MY_WATCH_CANCEL, null);
        }
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}
