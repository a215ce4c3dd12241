/*
 * Bridges phone notifications to a band. Intent-driven broadcasts turn posted and removed
 * notifications into payloads through NotificationClient, report them to the cloud side, and
 * forward them to the band depending on watch type. BLE pairing, connect commands, ROM changes and
 * the SNS reminder switch reset or update notification state in WatchSettings. A second receiver
 * keeps the stored "type:state;" app list in step when apps are removed, added or replaced.
 * onCreate must run before onDestroy, and delayed work is posted on a private HandlerThread that
 * onDestroy shuts down.
 */
package com.cyrero.movetime.wifiwatch.smartband2.notifications;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.DataListener;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.BleSyncCloudReceiver;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.HashSet;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

public class NotificationsTask extends Task {
    /**
     * This handler is replaced in onCreate by one on a background looper, so all posted work then
     * runs off the creating thread.
     */
    private Handler handler = new Handler();
    /**
     * Created in onCreate before either receiver is registered, so both receivers can use it
     * without a null check.
     */
    private NotificationClient notificationsManager;
    private TelephonyManager telephonyManager;
    /**
     * Only ever set to true in this class, on pairing or on a ROM change, and then written to
     * WatchSettings.
     */
    private boolean blePaired = false;

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        this.context = context;
        Logger.info("NotificationsTask", "onCreate: ");

        // create message handler
        HandlerThread taskHand = new HandlerThread("NotificationsTasktaskHand");
        taskHand.start();
        handler = new Handler(taskHand.getLooper());

        // create notifications manager client
        notificationsManager = new NotificationClient(context);
        // The client gets the background handler, and the selection receiver is registered only
        // after initialization.
        notificationsManager.initialize(context, handler);
        notificationsManager.registerSelectionReceiver();

        // register data listener
        BandCommand.SEND_POSTED_NOTIFICATIONS.registerCallback(new PostedNotificationListener());
        BandCommand.SEND_REMOVED_NOTIFICATIONS.registerCallback(new RemovedNotificationListener());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_POSTED");
        filter.addAction("com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_REMOVED");
        filter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        filter.addAction(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        filter.addAction(IntentActions.SNS_REMINDER_SWITCH_ACTION);
        filter.addAction(BtStateManager.ACTION_WATCH_ROM_CHANGE);
        // From Android 13 a runtime receiver must say whether it is exported. Older versions
        // instead require senders to hold the app's broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(notificationsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(notificationsReceiver, filter, ReceiverUtil.APP_BROADCAST_PERMISSION, null);
        }
        IntentFilter pkg_filter = new IntentFilter();
        pkg_filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkg_filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkg_filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so the filter only matches them with this data
        // scheme.
        pkg_filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, pkg_filter);

    }

    @Override
    public void onDestroy() {
        // Both receivers are registered in onCreate. Unregistering one that was never registered
        // throws IllegalArgumentException, so this assumes onCreate ran.
        context.unregisterReceiver(notificationsReceiver);
        context.unregisterReceiver(packageReceiver);

        // Teardown order: receivers first so no new work is queued, then pending handler work is
        // cleared, then the looper is quit so the thread ends.
        if (notificationsManager != null)
            notificationsManager.unregisterSelectionReceiver();
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // After a one-second delay, a removal command with a null payload goes out first. Then
        // watch type 1 resends the stored pending payloads, and any other type starts a full sync
        // instead.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                NotificationClient.sendPayload(BandCommand.SEND_REMOVED_NOTIFICATIONS, (byte[]) null);
                int watchType = Tracker.getWatchType(NotificationsTask.this.context);
                Logger.info("NotificationsTask", "watchType: " + watchType);
                if (watchType == 1) {

                    notificationsManager.flushPending();
                } else {


                    notificationsManager.startNotificationSync();
                }
            }

        }, 1000);
    }

    /**
     * Only sets serviceBound. onDisconnect reads that flag to decide whether to unbind.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private boolean serviceBound = false;
    /**
     * Registered without a handler, so onReceive runs on the main thread rather than on the
     * background handler. Each action is handled by its own branch.
     */
    private BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("NotificationsTask", "NotificationsChangedReceiver intent:" + intent);
            Log.i("NotificationsTask", "BLE_STATE:==" + BtStateManager.getInstance().getBleState());
            if (intent.getAction().equals("com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_POSTED")) {
                // Both extras default to -1 when absent. The id is only used for the cloud event.
                int type = intent.getExtras().getInt("type", -1);
                int id = intent.getExtras().getInt("notificationId", -1);
                byte[] payload = null;
                // Type 1 is the missed-call case. Its payload comes from the client's missed-call
                // bundle, not from the intent, and nothing is sent while the missed-call count is
                // zero.
                if (type == 1) {

                    // only send the missed call once the phone is idle
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) return;
                    if (notificationsManager.getMissedCallCount() == 0)
                        return;

                    payload = notificationsManager.toPayload(notificationsManager.getMissedCallBundle(context));

                } else if (type == 7) {
                    payload = notificationsManager.buildSmsPayload(context, intent.getExtras());
                    if (payload == null) return;
                } else {
                    payload = notificationsManager.toPayload(intent.getExtras());
                }
                if (payload == null) return;
                // The cloud event is sent before any band check, so it goes out whether or not the
                // band will get the payload.
                sendCloudEvent(BleSyncCloudReceiver.eventSendNotification, payload, id);
                // Payloads are kept as pending only when a band address is stored, so onConnected
                // can later flush them for watch type 1.
                if (Tracker.hasAddress(NotificationsTask.this.context))
                    notificationsManager.addPending(type, payload);
                // Watch type 1 only receives types up to 19. Other watch types receive every type,
                // but only once the client's finish-picture flag is set.
                if (Tracker.getWatchType(NotificationsTask.this.context) == 1) {
                    if (type <= 19)
                        NotificationClient.sendPayload(BandCommand.SEND_POSTED_NOTIFICATIONS, payload);
                } else {
                    Logger.debug("NotificationsTask", "NotificationsManagerClient.getFinishPicFlag(): " + notificationsManager.getFinishPicFlag());
                    if (notificationsManager.getFinishPicFlag())
                        NotificationClient.sendPayload(BandCommand.SEND_POSTED_NOTIFICATIONS, payload);
                }
            } else if (intent.getAction().equals("com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_REMOVED")) {
                // The pending entry for the type is removed before the payload null check, so it
                // is dropped even when no removal payload can be built.
                byte[] payload = notificationsManager.buildPayload(intent.getExtras());
                int type = intent.getExtras().getInt("type");
                //remove pending sync
                notificationsManager.removePending(type);
                Logger.debug("NotificationsTask", "remove getNotificationsToLocal:" + notificationsManager.getPending());

                if (payload != null) {
                    // Removal events carry id -1 because no notification id is read in this
                    // branch.
                    sendCloudEvent(BleSyncCloudReceiver.eventRemoveNotification, payload, -1);
                    if (Tracker.getWatchType(NotificationsTask.this.context) == 1) {
                        if (type <= 19)
                            NotificationClient.sendPayload(BandCommand.SEND_REMOVED_NOTIFICATIONS, payload);
                    } else {
                        if (notificationsManager.getFinishPicFlag()) {
                            NotificationClient.sendPayload(BandCommand.SEND_REMOVED_NOTIFICATIONS, payload);
                        }
                    }
                }
            } else if (intent.getAction().equals(BtStateManager.ACTION_BLE_CONNECT_STATUS)) {
                int ble_status = intent.getIntExtra("extra.connect.status", -1);
                Logger.info("NotificationsTask", "ble_status: " + ble_status);
                // Only status 12 with reason 13 or 15 resets the sent set and marks the band
                // paired. A missing reason defaults to 16, which matches neither.
                if (12 == ble_status) {
                    int reason = intent.getIntExtra("extra.connect.reason", 16);
                    Logger.info("NotificationsTask", "reason: " + reason);
                    if (reason == 13 || reason == 15) {
                        WatchSettings watchSettings = WatchSettings.getInstance(context);
                        // Clearing the sent set means the reminder-switch branch will treat type 7
                        // as not yet sent.
                        watchSettings.setNotiSendedSns(null);
                        blePaired = true;
                        watchSettings.setNotiBlePair(blePaired);
                        Logger.debug("NotificationsTask", "IsBlePair: " + blePaired);
                    }
                }
            } else if (intent.getAction().equals(BtStateManager.ACTION_BLE_CONNECT_COMMAND)) {
                int command = intent.getIntExtra("extra.connect.command", -1);
                Logger.info("NotificationsTask", "command = " + command);
                // Only command 6 does anything: it clears the sent set. Every other command is
                // ignored.
                switch (command) {
                    case 6:
                        WatchSettings watchSettings = WatchSettings.getInstance(context);
                        watchSettings.setNotiSendedSns(null);
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals(IntentActions.SNS_REMINDER_SWITCH_ACTION)) {
                WatchSettings watchSettings = WatchSettings.getInstance(context);
                boolean mms_status = watchSettings.isSnsReminder();
                Logger.info("NotificationsTask", "mms_status: " + mms_status);
                HashSet<String> saved_sends_set = (HashSet<String>) watchSettings.getNotiSendedSns();
                // Type 7's checked state follows the reminder switch, and the new state is pushed
                // before the picture check.
                notificationsManager.updateCheckedState(7, mms_status);
                notificationsManager.sendCheckedStatus();
                if (mms_status) {
                    // When the switch is on and type 7 has not yet been recorded as sent, or no
                    // set exists, this asks for type 7's selected picture to be sent.
                    if (null == saved_sends_set || !saved_sends_set.contains(Integer.toString(7))) {
                        Intent send_pic = new Intent(IntentActions.NOTIFICATION_SEND_SELECTED_PIC_ACTION);
                        send_pic.putExtra("notification_send_selected_pic", 7);
                        NotificationsTask.this.context.sendBroadcast(send_pic);
                    }
                }
            } else if (intent.getAction().equals(BtStateManager.ACTION_WATCH_ROM_CHANGE)) {
                WatchSettings watchSettings = WatchSettings.getInstance(context);
                // Handled the same way as a pairing: the sent set is cleared and the band is
                // marked paired.
                watchSettings.setNotiSendedSns(null);
                blePaired = true;
                watchSettings.setNotiBlePair(blePaired);
                Logger.debug("NotificationsTask", "ver_changed_IsBlePair: " + blePaired);
            }

        }
    };

    /**
     * Tells the cloud side (BleSyncCloudReceiver) of a posted or removed notification's frame.
     */
    private void sendCloudEvent(String event, byte[] payload, int id) {
        // The intent is scoped to this app's package, so only its own receivers get the frame.
        Intent intent = new Intent(BleSyncCloudReceiver.actionCloudBleDataChange).setPackage(context.getPackageName());
        intent.putExtra(BleSyncCloudReceiver.extraEventName, event);
        intent.putExtra("NotificationInfo", payload);
        intent.putExtra("notificationId", id);
        context.sendBroadcast(intent);
    }

    /**
     * Both listeners return true for any payload and ignore the timestamp and command.
     */
    class PostedNotificationListener implements DataListener {
        @Override
        public boolean onReceive(long timestamp, int cmd, byte[] payload) {
            return true;
        }
    }

    class RemovedNotificationListener implements DataListener {
        @Override
        public boolean onReceive(long timestamp, int cmd, byte[] payload) {
            return true;
        }
    }

    @Override
    public void run() {
        // Each run of the task just calls the inherited update.
        update();
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Unbinds only when the connection callback reported a bind. Resetting the flag keeps a
        // second disconnect from unbinding again.
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        // These fields carry one app's state across broadcasts. On an app update Android sends
        // REMOVED, then ADDED, then REPLACED. Example: stored "3:1;5:0;" with type 3 removed
        // becomes "5:0;" and remembers "1". ADDED turns it into "5:0;3:0;", and REPLACED restores
        // "5:0;3:1;".
        int lastPackageType = -1;
        String lastPackageOpened;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                String removed_packageName = intent.getData().getSchemeSpecificPart();
                Log.d("NotificationsTask", "removed_packageName = " + removed_packageName);
                int type = notificationsManager.getTypeForPackage(removed_packageName);
                // Only packages the client maps to a type above 0 are handled. Others are ignored.
                if (type > 0) {
                    WatchSettings watchSettings = WatchSettings.getInstance(context);
                    HashSet<String> applicationIds = (HashSet<String>) watchSettings
                            .getNotificationApplicationIds();
                    // The key is built from the package name passed in both positions, and the
                    // same key is used when re-adding on replace.
                    String key = notificationsManager.makeAppKey(removed_packageName, removed_packageName);
                    String saved_appInfo = watchSettings.getNotificationAppInfo();
                    if (saved_appInfo != null) {
                        // app info is stored as "type:state;" entries; drop the removed type and remember its state
                        StringBuffer new_AppInfo = new StringBuffer();
                        String[] classInfo_array = saved_appInfo.split(";");
                        for (String classInfo_node : classInfo_array) {

                            if (classInfo_node != null) {
                                String[] class_elem = classInfo_node.split(":");
                                // Entries without exactly two non-empty parts are dropped, as are
                                // entries whose type is 0 or less. A non-numeric type makes
                                // Integer.valueOf throw NumberFormatException.
                                if (class_elem.length == 2 && !class_elem[0].equals("") && !class_elem[1].equals("")) {
                                    int appType = Integer.valueOf(class_elem[0]);
                                    if (appType != type) {
                                        if (appType > 0)
                                            new_AppInfo.append(classInfo_node + ";");
                                    } else if (appType == type) {
                                        // The removed type's state is remembered so a following
                                        // REPLACED can restore it.
                                        lastPackageType = type;
                                        lastPackageOpened = class_elem[1];
                                    }
                                }
                            }
                        }
                        // The rebuilt list is written even when nothing matched.
                        watchSettings.setNotificationAppInfo(new_AppInfo.toString());
                    }


                    // A missing id set is treated as empty and then saved, so a set always exists
                    // afterwards.
                    if (null == applicationIds)
                        applicationIds = new HashSet<String>();
                    if (applicationIds.contains(key))
                        applicationIds.remove(key);

                    watchSettings.setNotificationApplicationIds(applicationIds);
                    // The band is told the updated checked state after the settings change.
                    notificationsManager.sendCheckedStatus();

                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                String added_packageName = intent.getData().getSchemeSpecificPart();
                Log.d("NotificationsTask", "added_packageName = " + added_packageName);
                int type = notificationsManager.getTypeForPackage(added_packageName);
                if (type > 0) {
                    WatchSettings watchSettings = WatchSettings.getInstance(context);
                    String saved_appInfo = watchSettings.getNotificationAppInfo();
                    // Nothing is written when no app info is stored. Otherwise a new entry for the
                    // type starts closed ("0").
                    if (saved_appInfo != null) {
                        StringBuffer new_AppInfo = new StringBuffer();
                        new_AppInfo.append(saved_appInfo);
                        String open_close = "0";
                        new_AppInfo.append(Integer.toString(type) + ":" + open_close + ";");
                        watchSettings.setNotificationAppInfo(new_AppInfo.toString());

                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                String replaced_packageName = intent.getData().getSchemeSpecificPart();
                Logger.info("NotificationsTask", "replaced_packageName = " + replaced_packageName);
                Logger.info("NotificationsTask", "lastPackageType = " + lastPackageType + ",lastPackageOpened = " + lastPackageOpened);
                int type = notificationsManager.getTypeForPackage(replaced_packageName);
                // Restores only when this receiver remembered a removal of the same type.
                if (type > 0 && lastPackageType == type && lastPackageOpened != null) {

                    WatchSettings watchSettings = WatchSettings.getInstance(context);
                    String saved_appInfo = watchSettings.getNotificationAppInfo();
                    if (saved_appInfo != null) {
                        // restore the state remembered when the package was removed
                        StringBuffer new_AppInfo = new StringBuffer();
                        String[] classInfo_array = saved_appInfo.split(";");
                        for (String classInfo_node : classInfo_array) {

                            if (classInfo_node != null) {
                                String[] class_elem = classInfo_node.split(":");
                                if (class_elem.length == 2 && !class_elem[0].equals("") && !class_elem[1].equals("")) {
                                    int appType = Integer.valueOf(class_elem[0]);
                                    if (appType != type) {
                                        if (appType > 0)
                                            new_AppInfo.append(classInfo_node + ";");
                                    } else if (appType == type) {

                                        // Every entry of the matching type is rewritten with the
                                        // remembered state, which overrides the "0" appended by
                                        // ADDED.
                                        new_AppInfo.append(appType + ":" + lastPackageOpened + ";");
                                    }
                                }
                            }
                        }
                        watchSettings.setNotificationAppInfo(new_AppInfo.toString());
                    }
                    HashSet<String> applicationIds = (HashSet<String>) watchSettings
                            .getNotificationApplicationIds();
                    String key = notificationsManager.makeAppKey(replaced_packageName, replaced_packageName);

                    if (null == applicationIds)
                        applicationIds = new HashSet<String>();
                    // Only a remembered state of "1" re-adds the key. Other states leave the id
                    // set as it is.
                    if (lastPackageOpened.equals("1") && !applicationIds.contains(key))
                        applicationIds.add(key);
                    watchSettings.setNotificationApplicationIds(applicationIds);
                    notificationsManager.sendCheckedStatus();
                    // Cleared so that a later REPLACED with no preceding removal restores nothing.
                    lastPackageType = -1;
                    lastPackageOpened = null;

                }
            }

        }
    };
}
