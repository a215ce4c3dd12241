/*
 * onCreate wires the title bars, help dialog and a broadcast receiver. Each onResume starts the
 * NotificationClient with this activity's handler, rebuilds the list and installs the row click
 * handler, then checks notification-listener access and tracks how it changed since the previous
 * resume. A click updates two WatchSettings records, the set of selected app keys and a
 * semicolon-separated type:flag string. It then asks the client to send the checked states and may
 * broadcast a picture request for the ticked type. Dialog and list updates go through the handler.
 */
package com.cyrero.movetime.wifiwatch.smartband2.notifications;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.LoadingDialog;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists the apps whose notifications can be forwarded and lets the user select them.
 */
public class chooseApplicationActivity extends BaseActivity {
    private ListView appListView;
    private NotificationClient appManager;

    private WatchSettings preferences;

    private NotificationsAdapter listAdapter;
    private AppPickerAdapter pickerAdapter;

    private LoadingDialog waitingDialog;

    private Context context;

    private AlertDialog listenerDialog;

    private UserPreferences reminderSettings;

    private int unusedCounter = 0;

    /**
     * Set during onResume when listener access differs from the state recorded at the previous
     * resume, whichever way it changed.
     */
    private boolean listenerJustEnabled = false;

    private static final int FIRST_TIME = 1;

    private static final int HAS_ENABLED = 2;

    private static final int DISABLED = 3;

    /**
     * Stays FIRST_TIME until the first onResume, then becomes HAS_ENABLED or DISABLED to match the
     * last access check.
     */
    private int listenerState = FIRST_TIME;

    private RelativeLayout titleStyle1Layout;
    private RelativeLayout titleStyle2Layout;
    private ImageButton backButton;
    private Button doneButton;


    private TextView helpButton;
    /**
     * Read from the launching intent; it decides what onBackPressed does after the screen closes.
     */
    private boolean fromWatchActivity = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_app_activity);

        // The handler field is built with the activity, so it can take this message already. The
        // dialog stays until a status-2 update broadcast or a connect status of 1 arrives, or the
        // user cancels it.
        handler.sendEmptyMessage(UPDATE_DIALOG_SHOW);

        context = this;
        appListView = (ListView) findViewById(R.id.lv0);
        appManager = new NotificationClient(getApplicationContext());

        listenerJustEnabled = false;
        listenerState = FIRST_TIME;

        titleStyle1Layout = (RelativeLayout) findViewById(R.id.notifications_settings_title_style1);
        titleStyle2Layout = (RelativeLayout) findViewById(R.id.notifications_settings_title_style2);
        backButton = (ImageButton) findViewById(R.id.notifications_settings_back);
        backButton.setOnClickListener(v -> finish());
        helpButton = (TextView) findViewById(R.id.notifications_settings_help);
        helpButton.setOnClickListener(v -> {
            AlertDialog helpDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.setting_notifications_Listener_dialog_title)
                    .setMessage(R.string.setting_notification_listener_remind)
                    .setPositiveButton(R.string.smartband_setting_wallpaper_ok, (dialog, which) -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }).create();
            helpDialog.setCanceledOnTouchOutside(true);
            helpDialog.show();
        });
        reminderSettings = UserPreferences.getInstance(this);

        preferences = WatchSettings.getInstance(this);

        // With this setting on, the second title bar is shown, and its done button closes this
        // screen and starts the move activity.
        if (WatchSettings.getInstance(this).isGifEnabled()) {
            doneButton = (Button) findViewById(R.id.notifications_settings_done);
            titleStyle1Layout.setVisibility(View.GONE);
            titleStyle2Layout.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseApplicationActivity.this.finish();
                    WifiWatchApp.startMoveActivity(chooseApplicationActivity.this);
                }
            });
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentActions.NOTIFICATION_UPDATE_DIALOG_ACTION);
        intentFilter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        // Paired with unregisterReceiver in onDestroy.
        ReceiverUtil.registerAppReceiver(this, receiver, intentFilter);

        fromWatchActivity = getIntent().getBooleanExtra("isFromWatchActivity", false);
    }

    /**
     * Message codes for the handler below; onCreate, the receiver and click handling send the
     * first two.
     */
    final int UPDATE_DIALOG_SHOW = 1;

    final int UPDATE_DIALOG_DISMISS = 2;

    final int UPDATE_UI = 5;

    /**
     * Built on the thread that creates the activity, so dialog and list changes made by its
     * messages happen on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_DIALOG_SHOW:
                    showWaitingDialog();
                    break;
                case UPDATE_DIALOG_DISMISS:
                    dismissWaitingDialog();
                    break;
                // reloadAppList replaces listAdapter, so the notify call that follows reaches the
                // new adapter.
                case UPDATE_UI:
                    reloadAppList();
                    listAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Re-initialized on each resume with this activity's handler, before the list is read from
        // the client.
        appManager.initialize(getApplicationContext(), handler);

        reloadAppList();
        // The listener reads the pickerAdapter and listAdapter fields at click time, so it sees
        // the latest list built by reloadAppList.
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                WatchSettings preferencs = WatchSettings.getInstance(chooseApplicationActivity.this);
                // Null here means no selection has ever been saved.
                Set<String> notifications = (HashSet<String>) preferencs.getNotificationApplicationIds();

                if (notifications == null) {
                    notifications = new HashSet<String>();
                    // Nothing picked yet: every listed app shows ticked, so the choice starts from
                    // all of them, each type on.
                    for (int i = 0; i < pickerAdapter.getCount(); i++) {
                        AppInfo app = (AppInfo) pickerAdapter.getItem(i);
                        notifications.add(appManager.makeAppKey(app.getPackageName(), app.getPackageName()));
                        appManager.updateCheckedState(app.getType(), true);
                    }
                }

                // The row's checkbox still shows the state from before this click.
                AppPickerAdapter.ViewHolder holder = (AppPickerAdapter.ViewHolder) view.getTag();

                // One extra slot is allowed unless the tracker type is 1
                int maxCount = 50;
                if (appManager.getTrackerType() != 1) {
                    maxCount = 51;
                }
                // The limit only stops ticking; unticking is always allowed. Example: with tracker
                // type 1 and 50 stored keys, tapping an unticked row shows the dialog and changes
                // nothing, while other tracker types accept a 51st key. The message always names
                // 50.
                if (!holder.checkbox.isChecked() && notifications.size() >= maxCount) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(chooseApplicationActivity.this);
                    builder.setMessage(getResources().getString(R.string.notification_selected_max_count,
                            50));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    return;
                }

                // Toggled first, so every later isChecked() call reads the new state.
                holder.checkbox.toggle();

                AppInfo item = (AppInfo) listAdapter.getItem(position);

                String selectKey = null;
                int type = 0;
                selectKey = appManager.makeAppKey(item.getPackageName(), item.getPackageName());

                // The type comes from the client by package name, not from the AppInfo. Only a
                // type above 0 leads to the stored type string being rewritten below.
                type = appManager.getTypeForPackage(item.getPackageName());

                Logger.info("ChooseApplicationAct",
                        "checkbox_selectKey: " + selectKey + " type: " + type);

                // Stored as "type:flag;" pairs. Example: "3:1;7:0;" with type 7 now ticked is
                // rebuilt as "3:1;7:1;". Pairs with an empty half or without exactly one colon are
                // dropped from the rebuilt string.
                String storedAppInfo = preferencs.getNotificationAppInfo();
                StringBuffer rebuiltAppInfo = new StringBuffer();
                String[] appStr = storedAppInfo.split(";");
                Set<String> notiSendedSns = (HashSet<String>) preferencs.getNotiSendedSns();

                boolean isAdded = true;
                for (String appitem : appStr) {
                    if (appitem == null) {
                        continue;
                    }
                    final String[] items = appitem.split(":");
                    if (items.length == 2 && !items[0].equals("") && !items[1].equals("")) {
                        int appType = Integer.valueOf(items[0]);
                        if (appType == type && type != -1) {
                            isAdded = false;
                            if (holder.checkbox.isChecked()) {
                                rebuiltAppInfo.append(Integer.toString(appType) + ":1;");
                            } else {
                                rebuiltAppInfo.append(Integer.toString(appType) + ":0;");
                            }
                        } else if (appType != type && type != -1) {
                            rebuiltAppInfo.append(appitem + ";");
                        }
                    }
                }

                // A type absent from the string is appended as "type:1;", and the client is then
                // asked to send the checked states.
                if (type > 0) {
                    if (isAdded) {
                        rebuiltAppInfo.append(Integer.toString(type) + ":1;");
                    }
                    preferencs.setNotificationAppInfo(rebuiltAppInfo.toString());
                    appManager.sendCheckedStatus();

                    // A picture request goes out only for a tick, and only while the client's
                    // connection state is neither 0 nor 1.
                    if (holder.checkbox.isChecked() && appManager.getConnectionState() != 1
                            && appManager.getConnectionState() != 0) {
                        // The sent set holds type numbers as strings, and a type already in it is
                        // not requested again. A missing set counts as empty.
                        if (notiSendedSns == null
                                || !notiSendedSns.contains(Integer.toString(type))) {
                            handler.sendEmptyMessage(UPDATE_DIALOG_SHOW);
                            // The waiting dialog shown just before stays up until an update
                            // broadcast with status 2 or a connect status of 1 arrives.
                            Intent intent = new Intent(IntentActions.NOTIFICATION_SEND_SELECTED_PIC_ACTION);
                            intent.putExtra("notification_send_selected_pic", type);
                            sendBroadcast(intent);
                        }
                    }
                }

                // The key set is changed to match the box, then saved whole after every click.
                if (holder.checkbox.isChecked()) {
                    holder.checkbox.setChecked(true);
                    if (!notifications.contains(selectKey)) {
                        notifications.add(selectKey);
                    }
                } else {
                    if (notifications.contains(selectKey)) {
                        notifications.remove(selectKey);
                    }
                }
                preferencs.setNotificationApplicationIds(notifications);
                Log.i("ChooseApplicationAct","notifications:"+notifications.size());
            }
        });

        // Checked on every resume, so coming back from the system settings screen picks up a new
        // grant.
        boolean hasEnabled = NotificationClient.hasListenerAccess(this,
                NotificationsListener.class.getName());
        // Example: the first resume without access sets DISABLED. After the user grants access and
        // comes back, DISABLED becomes HAS_ENABLED and listenerJustEnabled turns true. Losing
        // access flips HAS_ENABLED to DISABLED and also sets the flag.
        listenerJustEnabled = false;
        if (FIRST_TIME == listenerState) {
            listenerJustEnabled = false;
            if (hasEnabled) {
                listenerState = HAS_ENABLED;
            } else {
                listenerState = DISABLED;
            }
        } else if (HAS_ENABLED == listenerState) {
            if (!hasEnabled) {
                listenerJustEnabled = true;
                listenerState = DISABLED;
            }
        } else if (DISABLED == listenerState) {
            if (hasEnabled) {
                listenerJustEnabled = true;
                listenerState = HAS_ENABLED;
            }
        }

        // Only a change into the granted state turns on messages on the watch and the SNS reminder
        // and broadcasts the switch.
        if (listenerJustEnabled && hasEnabled) {
            WatchSettings.getInstance(this).setMessageOnWatch(true);
            WatchSettings.getInstance(this).setSnsReminder(true);
            sendBroadcast(new Intent(IntentActions.SNS_REMINDER_SWITCH_ACTION));
        }

        // The prompt is built once and reused on later resumes. It cannot be cancelled, so the
        // user must pick one of its two buttons.
        if (!hasEnabled) {
            if (listenerDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.setting_notifications_Listener_dialog_title);
                builder.setMessage(R.string.setting_notifications_Listener_dialog_content);

                builder.setNegativeButton(getResources().getString(
                        R.string.setting_notifications_Listener_dialog_nexttime),
                        (dialog, which) -> {
                            dialog.dismiss();
                            listenerDialog.dismiss();

                            // The next-time button closes the screen, and opens the move activity
                            // only when the GIF setting is on.
                            finish();
                            if (preferences.isGifEnabled()) {
                                WifiWatchApp.startMoveActivity(chooseApplicationActivity.this);
                            }
                        });

                builder.setPositiveButton(getResources().getString(
                        R.string.setting_notifications_Listener_dialog_ok),
                        (dialog, which) -> {
                            listenerDialog.dismiss();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            }
                            // This action string is the value of
                            // Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, the system screen
                            // where listener access is granted.
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            startActivity(intent);
                        });
                listenerDialog = builder.create();
                listenerDialog.show();
            } else {
                if (!listenerDialog.isShowing()) {
                    listenerDialog.show();
                }
            }
        }
    }

    /**
     * Builds fresh picker and wrapper adapters on each call and installs them on the list. With
     * connection state 1, only types up to 19 are kept, so types 3, 19 and 25 would show 3 and 19.
     * Any other state shows every app the client returns, and a null list shows none.
     */
    private void reloadAppList() {
        ArrayList<AppInfo> showAppList = new ArrayList<AppInfo>();

        int connectionState = appManager.getConnectionState();
        if (connectionState == 1) {
            if (appManager.getSortedAppList() != null) {
                int allAppCount = appManager.getSortedAppList().size();
                Logger.debug("ChooseApplicationAct", " getSortAppList().size() " + allAppCount);

                for (int i = 0; i < allAppCount; i++) {
                    AppInfo appinfo = appManager.getSortedAppList().get(i);
                    if (appinfo.getType() <= 19) {
                        showAppList.add(appinfo);
                    }
                }
            }
        } else {
            if (appManager.getSortedAppList() != null) {
                for (int i = 0; i < appManager.getSortedAppList().size(); i++) {
                    AppInfo appInfo = appManager.getSortedAppList().get(i);
                    showAppList.add(appInfo);
                }
            }
        }

        Logger.debug("ChooseApplicationAct", "NotiManageClient showAppList.size()=" + showAppList.size());
        pickerAdapter = new AppPickerAdapter(showAppList, this);
        listAdapter = new NotificationsAdapter();
        listAdapter.addAdapter(pickerAdapter);
        appListView.setAdapter(listAdapter);
        pickerAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        // A dialog still showing when the activity is destroyed would leak its window.
        if (null != waitingDialog) {
            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
            waitingDialog = null;
        }
    }

    /**
     * Update broadcasts with status 1 or 2 show or hide the waiting dialog, and other statuses are
     * ignored. A connect status of 1 hides the dialog and closes the screen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(IntentActions.NOTIFICATION_UPDATE_DIALOG_ACTION)) {
                int status = intent.getIntExtra("notification_update_dialog", 0);
                if (status == 1) {
                    handler.sendEmptyMessage(UPDATE_DIALOG_SHOW);
                } else if (status == 2) {
                    handler.sendEmptyMessage(UPDATE_DIALOG_DISMISS);
                }
            } else if (BtStateManager.ACTION_BLE_CONNECT_STATUS.equals(intent.getAction())) {
                int status = intent.getIntExtra("extra.connect.status", -1);
                if (status == 1) {
                    handler.sendEmptyMessage(UPDATE_DIALOG_DISMISS);
                    finish();
                }
            }
        }
    };

    private void dismissWaitingDialog() {
        Log.d("ChooseApplicationAct", "dissmiss dialog!");
        if (null != waitingDialog) {
            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
        // Cleared even when nothing was showing, so the next show builds a fresh dialog.
        waitingDialog = null;
    }

    /**
     * Reuses the current dialog if one exists. Cancelling it runs dismissWaitingDialog, which
     * drops it.
     */
    private void showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = LoadingDialog.create(this);
            waitingDialog.setOnCancelListener(dialog -> dismissWaitingDialog());
            waitingDialog.setCanceledOnTouchOutside(false);
        }
        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity. The branch below only decides
        // whether to open the move activity, which happens when the screen was not launched from
        // the watch screen and listener access is granted.
        super.onBackPressed();
        if (fromWatchActivity) {
            finish();
        } else {
            if (true == NotificationClient.hasListenerAccess(this, NotificationsListener.class.getName())) {
                WifiWatchApp.startMoveActivity(this);
            }
        }
    }
}
