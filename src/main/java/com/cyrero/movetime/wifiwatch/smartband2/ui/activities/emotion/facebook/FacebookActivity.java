/*
 * Hosts the Facebook flow in a title-less screen and shows the login fragment at index 0 on a
 * fresh start. A loading dialog is shown on each resume and dismissed on pause, and cancelling it
 * closes the screen. A broadcast receiver sends the user to MoveActivity when system dialogs close
 * or the device is unlocked. Activity results pass through the base class to the fragments, which
 * run the Facebook SDK flows and finish this activity when they end.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.emotion.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.navigation.ActivityNavigator;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseFragmentActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.LoadingDialog;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;
import com.facebook.appevents.AppEventsLogger;

public class FacebookActivity extends BaseFragmentActivity {

    /**
     * Holds the login fragment at index 0 and the photo-share fragment at index 1; showFragment
     * creates both lazily.
     */
    private Fragment[] fragments = new Fragment[2];

    private LoadingDialog progressDialog;

    /**
     * Static, so it is shared by every instance; when true, onResume shows the loading dialog.
     */
    private static boolean dialogOnResume = true;

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.facebook_api);
        handler = new Handler();

        // A restored state already holds the fragments, so adding them again would stack
        // duplicates in the container.
        if (savedInstanceState == null) {
            showFragment(0, false);
        }

        progressDialog = LoadingDialog.create(this);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FacebookActivity.this.finish();
            }
        });

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // systemReceiver is a field initializer, so it already exists by the time onCreate
        // registers it here.
        ReceiverUtil.registerAppReceiver(this, systemReceiver, intentFilter);
    }

    private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("FBActivity", "onReceive:" + action);
            // ACTION_CLOSE_SYSTEM_DIALOGS is sent, for example, when the Home key is pressed, and
            // ACTION_USER_PRESENT is sent after unlock; both send the user to MoveActivity.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                Intent home = new Intent(FacebookActivity.this, MoveActivity.class);
                ActivityNavigator.startWithZoomAnimation(FacebookActivity.this,MoveActivity.class,home);
            }
        }
    };



    @Override
    public void onResume() {
        super.onResume();
        if (dialogOnResume) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // The support FragmentActivity passes the result on to the fragment that started the
        // request, which is how the login and share fragments get their Facebook results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(systemReceiver);
        if(progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * For index 0 on first use, fragment 0 is not yet added, so it is added to
     * R.id.fragment_container, and fragment 1 is skipped because it is not visible. A later call
     * with index 1 adds fragment 1 and hides fragment 0. With addToBackStack set, Back undoes the
     * switch.
     */
    private void showFragment(int fragmentIndex, boolean addToBackStack) {
        if (fragments[0] == null) {
            fragments[0] = new FacebookLoginFragment();
        }
        if (fragments[1] == null) {
            fragments[1] = new FacebookSharePhotoFragment();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == fragmentIndex) {
                if (fragments[i].isAdded()) {
                    transaction.show(fragments[i]);
                }
                else {
                    transaction.add(R.id.fragment_container, fragments[i]);
                }
            } else if (fragments[i].isVisible()) {
                transaction.hide(fragments[i]);
            }
        }

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }


}
