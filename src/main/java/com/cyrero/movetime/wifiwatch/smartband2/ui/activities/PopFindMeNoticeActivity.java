/*
 * Shows a full-screen find-me alert that turns on the screen, rings through FindMeAlarm and cycles
 * through animation frames. It ends when the user taps the image or a cancel broadcast arrives,
 * and the back key is ignored. onResume starts the animation and takes a screen wake lock, and
 * ringing starts only when a new lock is taken. onPause releases the lock, stops ringing and drops
 * the image reference, which ends the frame loop. Tapping the image sends a find-me result command
 * to the watch, then stops ringing and closes.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.peripheral.FindMeAlarm;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class PopFindMeNoticeActivity extends BaseActivity {
    private static final String TAG = PopFindMeNoticeActivity.class.getSimpleName();
    private ImageView findMyPhoneImage;
    private PowerManager.WakeLock wakeLock;
    /**
     * frameSet1 serves watch type 1 and frameSet2 watch type 2; both hold the same four frames.
     */
    final int[] frameSet1 = {
            R.drawable.findmy_watch_1, R.drawable.findmy_watch_2, R.drawable.findmy_watch_3, R.drawable.findmy_watch_4
    };
    final int[] frameSet2 = {
            R.drawable.findmy_watch_1, R.drawable.findmy_watch_2, R.drawable.findmy_watch_3, R.drawable.findmy_watch_4
    };
    /**
     * Static, so the position is shared by every instance; startDrawAnimation resets it to 0.
     */
    public static int animationIndex;
    /**
     * Broadcast that dismisses the alert from elsewhere: the receiver stops the ringing and
     * finishes the activity.
     */
    public static final String cancelFindMeAction = IntentActions.ACTION_PREFIX + "ACTION_CANCEL_FINDME";
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (cancelFindMeAction.equals(action)) {
                releaseImage();
                FindMeAlarm.stopRinging(PopFindMeNoticeActivity.this);
                finish();
            }
        }
    };

    /**
     * Each message 0 draws one frame, and drawNextFrame posts the next after 200 ms. Each frame
     * shows for 200 ms, and four frames repeat every 800 ms.
     */
    private Handler animationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                drawNextFrame();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Added to the existing flags with |=, so the window shows over the lock screen, turns the
        // screen on and dismisses the keyguard.
        params.flags |= (WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);

        setContentView(R.layout.activity_find_my_phone);

        IntentFilter filter = new IntentFilter();
        filter.addAction(cancelFindMeAction);
        ReceiverUtil.registerAppReceiver(this, cancelReceiver, filter);

        findMyPhoneImage = (ImageView) findViewById(R.id.find_my_phone_img);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        startDrawAnimation();
        acquireWakeLock();
    }

    private void acquireWakeLock() {
        // The null check takes the lock and starts the ringing once per lock. After onPause
        // releases and clears the lock, the next onResume does both again.
        if (wakeLock == null) {
            Logger.info(TAG, "Activity begin start ");
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
            // keep the screen on while the alert is shown
            wakeLock.acquire();
            FindMeAlarm.startRinging(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseWakeLock();
        FindMeAlarm.stopRinging(this);
        releaseImage();
    }

    private void releaseWakeLock() {
        Logger.info(TAG, "Activity release start ");
        if (wakeLock != null && wakeLock.isHeld()) {
            //Release wake lock
            wakeLock.release();
            // Clearing the field lets the next acquireWakeLock create and take a new lock.
            wakeLock = null;
        }
    }

    public void onImageClick(View view) {
        //send command to watch
        BleCmdManager.getInstance();
        // The callbacks are empty, so the screen closes without waiting for the watch's reply, and
        // ringing stops whether or not the send succeeds.
        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_FINE_ME_RESULT,
                null, new CommandManager.CommandCallback() {

                    @Override
                    public void onSuccess(long id) {

                    }

                    @Override
                    public void onFailure(long id, int reason) {

                    }
                });
        releaseImage();
        FindMeAlarm.stopRinging(this);
        finish();
    }

    private void startDrawAnimation() {
        Logger.verbose("animationdebug", "---startDrawAnimation---");
        // Any queued frame is removed first, so a restart cannot leave two loops each posting its
        // own next frame.
        animationHandler.removeMessages(0);
        animationIndex = 0;
        drawNextFrame();
    }


    private void releaseImage() {
        findMyPhoneImage = null;
    }

    private void drawNextFrame() {
        Logger.verbose("animationdebug", "mAnimationIndex = " + animationIndex);
        // Only watch types 1 and 2 draw. Any other type draws nothing and schedules nothing.
        // Example: when animationIndex reaches 4 it wraps to 0 before drawing, so frames run 0, 1,
        // 2, 3, 0. A null image, after releaseImage, also stops rescheduling.
        if (2 == BtStateManager.getInstance().getWatchType()) {
            if (animationIndex >= frameSet2.length) {
                animationIndex = 0;
            }

            if (null != findMyPhoneImage) {
                findMyPhoneImage.setImageResource(frameSet2[animationIndex]);
                animationIndex++;
                animationHandler.sendEmptyMessageDelayed(0, 200);
            }
        } else if (1 == BtStateManager.getInstance().getWatchType()) {
            if (animationIndex >= frameSet1.length) {
                animationIndex = 0;
            }

            if (null != findMyPhoneImage) {
                findMyPhoneImage.setImageResource(frameSet1[animationIndex]);
                animationIndex++;
                animationHandler.sendEmptyMessageDelayed(0, 200);
            }
        }
    }

    @Override
    public void onBackPressed() {
    }
}
