/*
 * Shows the bound watch's name and link state, and sends taps on its rows to the watch's screens.
 * onCreate wires every row once, each to an Intent built up front. onResume re-reads the name and
 * the current link state and starts listening for link changes, and onPause stops listening, so
 * the state shown is refreshed on every return. Only the screen-time-out row picks its target at
 * tap time, from the watch type held by BtStateManager. Back leads to the move screen rather than
 * to whatever opened this one.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.notifications.chooseApplicationActivity;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.FindMyWatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.WatchAntiLossActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch.WatchDisplayActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.menu.DrawerMenu;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper4.WallpaperActivity;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper5.WatchFaceActivity;

/**
 * The watch hub of the drawer: shows the bound watch and whether it is connected, and opens the
 * watch's own screens (settings, faces, notifications, the apps that notify it, its language,
 * pairing a watch). The pairing screen returns here on back.
 */
public class WatchActivity extends BaseActivity {
    /**
     * Poll counter of CurrentDeviceSyncTask's wait for the device check. The task counts it up and
     * never resets it, so it is shared by every run in the process.
     */
    public static int syncWaitCount = 0;

    private ImageView watchStateImage;
    private TextView watchNameText;
    private TextView watchStateText;

    /**
     * Registered only between onResume and onPause; changes made while paused are caught by the
     * re-read in onResume.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the state carried in the "extra.connect.status" extra; a broadcast without that
            // extra falls back to the state BtStateManager holds at that moment.
            showWatchState(intent.getIntExtra("extra.connect.status", BtStateManager.getInstance().getBleState()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch);

        // Looked up before anything uses them, because showWatchState and the receiver both write
        // to these views.
        watchStateImage = (ImageView) findViewById(R.id.watch_state_image);
        watchNameText = (TextView) findViewById(R.id.watch_name_text);
        watchStateText = (TextView) findViewById(R.id.watch_state_text);

        // Each Intent is built once here, and the same object is started on every tap of its row.
        openOnClick(R.id.watch_settings_layout, new Intent(this, GoWatchSettingsActivity.class));
        openOnClick(R.id.watch_face_layout, new Intent(this, WatchFaceActivity.class));
        openOnClick(R.id.watch_notifications_layout, new Intent(this, CommunicationActivity.class));
        // The extras tell the shared screens where they were opened from: the app chooser gets
        // isFromWatchActivity true, and the language screen gets "watch" under "watch_or_phone".
        openOnClick(R.id.watch_apps_layout, new Intent(this, chooseApplicationActivity.class)
                .putExtra("isFromWatchActivity", true));
        openOnClick(R.id.watch_language_layout, new Intent(this, LanguageSettingsActivity.class)
                .putExtra("watch_or_phone", "watch"));
        openOnClick(R.id.add_watch_layout, new Intent(this, AddDeviceGuidActivity_connect.class));
        // The screen time-out the bound watch's type takes (as SettingTask sends it): a type-2
        // watch's is set on the display screen.
        findViewById(R.id.watch_screen_timeout_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watch type is read on each tap, not at creation, so a watch bound or changed
                // after this screen opened still gets its own screen.
                startActivity(new Intent(WatchActivity.this, BtStateManager.getInstance().getWatchType() == 2
                        ? WatchDisplayActivity.class : ScreentimeoutActivity.class));
            }
        });
        openOnClick(R.id.watch_display_layout, new Intent(this, WatchDisplayActivity.class));
        openOnClick(R.id.watch_anti_loss_layout, new Intent(this, WatchAntiLossActivity.class));
        openOnClick(R.id.watch_gesture_layout, new Intent(this, GesureActivity.class));
        openOnClick(R.id.watch_call_remind_layout, new Intent(this, CallRemindActivity.class));
        openOnClick(R.id.watch_wallpaper_layout, new Intent(this, WallpaperActivity.class));
        openOnClick(R.id.watch_find_layout, new Intent(this, FindMyWatchActivity.class));
        openOnClick(R.id.watch_nfc_pair_layout, new Intent(this, NfcConnetActivity.class));
        openOnClick(R.id.watch_choose_device_layout, new Intent(this, ChooseDeviceActivity.class));
        openOnClick(R.id.watch_reconnect_tip_layout, new Intent(this, ReConnectTipActivity.class));
        openOnClick(R.id.watch_about_layout, new Intent(this, AboutWatchActivity.class));

        // The drawer is set up last, once the layout is in place.
        new DrawerMenu(this).setupViews();
    }

    /**
     * Every id passed here must be in activity_watch; findViewById returns null for a missing one,
     * and setting its listener then fails onCreate.
     */
    private void openOnClick(int layoutId, final Intent intent) {
        findViewById(layoutId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is registered exactly while the
        // screen is in front.
        ReceiverUtil.registerAppReceiver(this, stateReceiver, new IntentFilter(BtStateManager.ACTION_BLE_CONNECT_STATUS));
        // A null or empty name, as when no watch is bound, shows the no-watch text instead.
        String name = Tracker.getName(this);
        watchNameText.setText(TextUtils.isEmpty(name) ? getString(R.string.scr_no_watch_paired) : name);
        // Read directly, because a change that happened while the receiver was off sent no update
        // to this screen.
        showWatchState(BtStateManager.getInstance().getBleState());
    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume, since unregistering a receiver that
        // is not registered throws.
        unregisterReceiver(stateReceiver);
        super.onPause();
    }

    /**
     * State 12 is connected, as everywhere else in the app; any other state shows disconnected.
     */
    private void showWatchState(int state) {
        if (state == 12) {
            watchStateImage.setImageResource(R.drawable.watch_pressed);
            watchStateText.setText(R.string.scr_watch_connected);
        } else {
            watchStateImage.setImageResource(R.drawable.watch_disconnected_withe);
            watchStateText.setText(R.string.scr_watch_disconnected);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not simply close this screen; it starts the move
        // screen instead.
        WifiWatchApp.startMoveActivity(this);
    }
}
