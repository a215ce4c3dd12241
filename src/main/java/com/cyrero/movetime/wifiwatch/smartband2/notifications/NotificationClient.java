package com.cyrero.movetime.wifiwatch.smartband2.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleUtils;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone side of notification forwarding: which watch type an app's notifications have, the
 * frames sent to the watch, the queue of notifications kept for the next connection, the on/off
 * state of each type and the type icons uploaded to the watch.
 * <p>
 * Types: 1 missed call, 7 SMS, the others from {@link #PACKAGE_TYPES}. A watch of type 1 shows
 * types up to 19 only and needs no icons.
 * <p>
 * Frames (numbers little endian, texts UTF-8 behind a one-byte length):
 * posted [type][id LE32][posted time in s LE32][title ≤64][text ≤200];
 * removed [type][id LE32];
 * status [n]{[type][1 on / 0 off]};
 * icon start [type][length LE32], icon data [offset LE32][bytes], icon end [type], order [n]{[type]}.
 * An icon is 40×40 RGB565.
 */
public class NotificationClient {
    private static final String TAG = "NotificationClient";

    private static final int MSG_DISMISS = 2;
    private static final int MSG_UPDATE_UI = 5;

    private static final int MAX_TITLE = 64;
    private static final int MAX_TEXT = 200;
    private static final int ICON_SIZE = 40;

    /** Package → watch notification type. */
    private static final Map<String, Integer> PACKAGE_TYPES = new HashMap<>();

    static {
        // The apps that NotificationsListener handles by name: the e-mail app (type 6) and the
        // two messengers whose notifications stay while another of theirs is shown.
        PACKAGE_TYPES.put("com.tct.email", 6);
        PACKAGE_TYPES.put("com.tencent.mm", 9);
        PACKAGE_TYPES.put("com.tencent.mobileqq", 19);
    }

    private final Context context;
    private final WatchSettings settings;
    private Handler uiHandler;
    private volatile List<AppInfo> sortedApps;
    /** The latest frame of each type not yet seen on the watch, in posting order. */
    private final Map<Integer, byte[]> pending = new LinkedHashMap<>();
    /** True once the icons of the switched-on types are on the watch. */
    private volatile boolean finishPicFlag;
    private final List<Integer> iconQueue = new ArrayList<>();
    private boolean uploading;

    private final BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int type = intent.getIntExtra("notification_send_selected_pic", -1);
            Logger.info(TAG, "send icon of type " + type);
            if (type > 0) {
                queueIcon(type);
            }
        }
    };

    public NotificationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = WatchSettings.getInstance(this.context);
    }

    /** Loads the app list off the caller's thread, then tells the handler to refresh. */
    public void initialize(Context context, Handler handler) {
        this.uiHandler = handler;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sortedApps = loadSortedApps();
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(MSG_UPDATE_UI);
                    uiHandler.sendEmptyMessage(MSG_DISMISS);
                }
            }
        }, "NotificationClientInit").start();
    }

    public void registerSelectionReceiver() {
        IntentFilter filter = new IntentFilter(IntentActions.NOTIFICATION_SEND_SELECTED_PIC_ACTION);
        ReceiverUtil.registerAppReceiver(context, selectionReceiver, filter);
    }

    public void unregisterSelectionReceiver() {
        try {
            context.unregisterReceiver(selectionReceiver);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "selection receiver was not registered");
        }
    }

    // Types.

    /** The type of the package's notifications, -1 for a package that has none. */
    public int getTypeForPackage(String pkg) {
        Integer type = pkg == null ? null : PACKAGE_TYPES.get(pkg);
        return type == null ? -1 : type;
    }

    /**
     * The type a posted notification of the package goes out as: calls and SMS have switches of
     * their own, any other app only when the user picked it (before any choice is stored, every
     * app counts as picked, as the app list shows it); -1 otherwise.
     */
    public int getNotificationType(String pkg) {
        int type = getTypeForPackage(pkg);
        if (type == 1 || type == 7 || type == -1) {
            return type;
        }
        Set<String> picked = settings.getNotificationApplicationIds();
        return picked == null || picked.contains(makeAppKey(pkg, pkg)) ? type : -1;
    }

    /** 1 when the phone has no default SMS app (SMS are then only counted from the store). */
    public int getSmsMode() {
        return Telephony.Sms.getDefaultSmsPackage(context) == null ? 1 : 0;
    }

    /** 7 for the default SMS app, -1 for any other. */
    public int getSmsAppType(String pkg) {
        return pkg != null && pkg.equals(Telephony.Sms.getDefaultSmsPackage(context)) ? 7 : -1;
    }

    public boolean isSmsNotificationEnabled() {
        return settings.isSnsReminder();
    }

    public boolean isNotificationEnabled() {
        return settings.isMessageOnWatch();
    }

    /** The type's entry in the stored "type:flag;" list is "type:1". */
    public boolean isTypeEnabled(int type) {
        return readCheckedStates().get(type) == Boolean.TRUE;
    }

    private Map<Integer, Boolean> readCheckedStates() {
        Map<Integer, Boolean> states = new LinkedHashMap<>();
        String info = settings.getNotificationAppInfo();
        if (info == null) {
            return states;
        }
        for (String entry : info.split(";")) {
            String[] parts = entry.split(":");
            if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
                try {
                    states.put(Integer.valueOf(parts[0]), "1".equals(parts[1]));
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "bad app info entry " + entry);
                }
            }
        }
        return states;
    }

    public void updateCheckedState(int type, boolean checked) {
        Map<Integer, Boolean> states = readCheckedStates();
        states.put(type, checked);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Boolean> e : states.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue() ? "1" : "0").append(';');
        }
        settings.setNotificationAppInfo(sb.toString());
    }

    /** Tells the watch which types are on. */
    public void sendCheckedStatus() {
        Map<Integer, Boolean> states = readCheckedStates();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(states.size());
        for (Map.Entry<Integer, Boolean> e : states.entrySet()) {
            out.write(e.getKey());
            out.write(e.getValue() ? 1 : 0);
        }
        sendPayload(BandCommand.SEND_STATUS_NOTIFICATIONS, out.toByteArray());
    }

    public String makeAppKey(String name, String number) {
        return "@name_" + name.trim() + "@number_" + number.trim();
    }

    // Phone state.

    /** The number of SIM slots. */
    public int getPhoneCount() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? 0 : tm.getPhoneCount();
    }

    /** Missed calls the user has not looked at yet. */
    public int getMissedCallCount() {
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID},
                CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=?",
                new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"}, null)) {
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            Logger.warn(TAG, "getMissedCallCount " + e);
            return 0;
        }
    }

    /** Unread SMS in the inbox. */
    public int getMissedSmsCount() {
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{Telephony.Sms._ID},
                Telephony.Sms.READ + "=?", new String[]{"0"}, null)) {
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            Logger.warn(TAG, "getMissedSmsCount " + e);
            return 0;
        }
    }

    /** The newest missed call as a type-1 notification, null without one. */
    public Bundle getMissedCallBundle(Context context) {
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE},
                CallLog.Calls.TYPE + "=?", new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE)},
                CallLog.Calls.DATE + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String number = cursor.getString(1);
            String name = cursor.getString(2);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            bundle.putInt("notificationId", (int) cursor.getLong(0));
            bundle.putLong("postedTime", cursor.getLong(3));
            bundle.putString("android.title", name != null && !name.isEmpty() ? name : number);
            bundle.putString("android.text", number);
            return bundle;
        } catch (Exception e) {
            Logger.warn(TAG, "getMissedCallBundle " + e);
            return null;
        }
    }

    // Notification texts.

    /** {title, content} from the ticker "title: content"; the ticker alone is the content. */
    public String[] getStatusBarContent(Notification notification) {
        if (notification == null || notification.tickerText == null) {
            return null;
        }
        String ticker = notification.tickerText.toString();
        int colon = ticker.indexOf(": ");
        if (colon > 0) {
            return new String[]{ticker.substring(0, colon), ticker.substring(colon + 2)};
        }
        return new String[]{" ", ticker};
    }

    /** {title, text, big text} of the notification's extras. */
    public String[] getNoticeContent(Notification notification) {
        if (notification == null || notification.extras == null) {
            return null;
        }
        Bundle extras = notification.extras;
        return new String[]{asString(extras.getCharSequence(Notification.EXTRA_TITLE)),
                asString(extras.getCharSequence(Notification.EXTRA_TEXT)),
                asString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT))};
    }

    private static String asString(CharSequence cs) {
        return cs == null ? null : cs.toString();
    }

    public String getTitle(String[] content) {
        return content == null ? null : content[0];
    }

    public String getContent(String[] content) {
        return content == null ? null : content[1];
    }

    /** Email (6) shows the big text where there is one; the others the text. */
    public String getContentOfType(int type, String[] content) {
        if (content == null) {
            return null;
        }
        if (type == 6 && content.length > 2 && content[2] != null) {
            return content[2];
        }
        return content[1];
    }

    // Frames.

    /** The posted frame of a notification bundle, null without one. */
    public byte[] toPayload(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bundle.getInt("type", -1));
        writeIntLe(out, bundle.getInt("notificationId", 0));
        writeIntLe(out, (int) (bundle.getLong("postedTime", System.currentTimeMillis()) / 1000));
        writeText(out, bundle.getString("android.title"), MAX_TITLE);
        writeText(out, bundle.getString("android.text"), MAX_TEXT);
        return out.toByteArray();
    }

    /** The removed frame of a notification bundle, null without one. */
    public byte[] buildPayload(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bundle.getInt("type", 0));
        writeIntLe(out, bundle.getInt("notificationId", 0));
        return out.toByteArray();
    }

    /**
     * An SMS notification's frame; sender and body come from the newest unread SMS where the
     * notification lacks them. Null when there is neither.
     */
    public byte[] buildSmsPayload(Context context, Bundle extras) {
        Bundle bundle = extras == null ? new Bundle() : new Bundle(extras);
        bundle.putInt("type", 7);
        if (bundle.getString("android.title") == null || bundle.getString("android.text") == null) {
            try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                    new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE},
                    Telephony.Sms.READ + "=?", new String[]{"0"}, Telephony.Sms.DATE + " DESC")) {
                if (cursor != null && cursor.moveToFirst()) {
                    if (bundle.getString("android.title") == null) {
                        bundle.putString("android.title", cursor.getString(0));
                    }
                    if (bundle.getString("android.text") == null) {
                        bundle.putString("android.text", cursor.getString(1));
                    }
                    if (!bundle.containsKey("postedTime")) {
                        bundle.putLong("postedTime", cursor.getLong(2));
                    }
                }
            } catch (Exception e) {
                Logger.warn(TAG, "buildSmsPayload " + e);
            }
        }
        if (bundle.getString("android.title") == null && bundle.getString("android.text") == null) {
            return null;
        }
        return toPayload(bundle);
    }

    private static void writeIntLe(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
        out.write((value >> 16) & 0xff);
        out.write((value >> 24) & 0xff);
    }

    private static void writeText(ByteArrayOutputStream out, String text, int max) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(bytes.length, max);
        while (len > 0 && len < bytes.length && (bytes[len] & 0xc0) == 0x80) {
            len--;
        }
        out.write(len);
        out.write(bytes, 0, len);
    }

    // Pending queue.

    public synchronized void addPending(int type, byte[] payload) {
        pending.remove(type);
        pending.put(type, payload);
    }

    public synchronized void removePending(int type) {
        pending.remove(type);
    }

    public synchronized Map<Integer, byte[]> getPending() {
        return new LinkedHashMap<>(pending);
    }

    /** Sends every queued frame the watch can show. */
    public void flushPending() {
        int watchType = getTrackerType();
        for (Map.Entry<Integer, byte[]> e : getPending().entrySet()) {
            if (watchType != 1 || e.getKey() <= 19) {
                sendPayload(BandCommand.SEND_POSTED_NOTIFICATIONS, e.getValue());
            }
        }
    }

    /**
     * On connecting a watch that needs icons: the states go first, then the icons of the switched-on
     * types the watch does not have yet; the queued frames follow once the icons are there.
     */
    public void startNotificationSync() {
        finishPicFlag = false;
        sendCheckedStatus();
        Set<String> sent = settings.getNotiSendedSns();
        for (Map.Entry<Integer, Boolean> e : readCheckedStates().entrySet()) {
            if (e.getValue() && (sent == null || !sent.contains(Integer.toString(e.getKey())))) {
                queueIcon(e.getKey());
            }
        }
        synchronized (iconQueue) {
            if (!uploading && iconQueue.isEmpty()) {
                finishPicFlag = true;
                flushPending();
            }
        }
    }

    public boolean getFinishPicFlag() {
        return finishPicFlag;
    }

    // Icons.

    private void queueIcon(int type) {
        synchronized (iconQueue) {
            if (!iconQueue.contains(type)) {
                iconQueue.add(type);
            }
            if (uploading) {
                return;
            }
            uploading = true;
        }
        broadcastDialog(1);
        uploadNextIcon();
    }

    private void uploadNextIcon() {
        int type;
        synchronized (iconQueue) {
            if (iconQueue.isEmpty()) {
                uploading = false;
                finishPicFlag = true;
                broadcastDialog(2);
                flushPending();
                return;
            }
            type = iconQueue.remove(0);
        }
        final byte[] icon = loadIcon(type);
        if (icon == null) {
            Logger.warn(TAG, "no icon for type " + type);
            uploadNextIcon();
            return;
        }
        final int iconType = type;
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        start.write(type);
        writeIntLe(start, icon.length);
        CommandManager.getInstance().sendCommand(BandCommand.SEND_NOTIFICATIONS_SNS_ICONS_START, start.toByteArray(),
                new IconStep(iconType, icon, 0));
    }

    /**
     * One step of an icon upload, run when the previous frame went through: the next chunk from
     * offset, the end frame once all is sent, and after the end (offset -1) the bookkeeping.
     */
    private class IconStep implements CommandManager.CommandCallback {
        private final int type;
        private final byte[] icon;
        private final int offset;

        IconStep(int type, byte[] icon, int offset) {
            this.type = type;
            this.icon = icon;
            this.offset = offset;
        }

        @Override
        public void onSuccess(long requestId) {
            if (offset < 0) {
                onIconSent(type);
            } else if (offset >= icon.length) {
                CommandManager.getInstance().sendCommand(BandCommand.SEND_NOTIFICATIONS_SNS_ICONS_END,
                        new byte[]{(byte) type}, new IconStep(type, icon, -1));
            } else {
                int chunk = Math.min(BleUtils.maxPayloadLength() - 4, icon.length - offset);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                writeIntLe(out, offset);
                out.write(icon, offset, chunk);
                CommandManager.getInstance().sendCommand(BandCommand.SEND_NOTIFICATIONS_SNS_ICONS, out.toByteArray(),
                        new IconStep(type, icon, offset + chunk));
            }
        }

        @Override
        public void onFailure(long requestId, int errorCode) {
            Logger.warn(TAG, "icon of type " + type + " failed: " + errorCode);
            uploadNextIcon();
        }
    }

    private void onIconSent(int type) {
        Set<String> stored = settings.getNotiSendedSns();
        Set<String> sent = stored == null ? new HashSet<String>() : new HashSet<>(stored);
        sent.add(Integer.toString(type));
        settings.setNotiSendedSns(sent);
        List<Integer> order = new ArrayList<>();
        for (String s : sent) {
            order.add(Integer.valueOf(s));
        }
        Collections.sort(order);
        byte[] payload = new byte[order.size() + 1];
        payload[0] = (byte) order.size();
        for (int i = 0; i < order.size(); i++) {
            payload[i + 1] = (byte) (int) order.get(i);
        }
        sendPayload(BandCommand.SEND_NOTIFICATIONS_SNS_ORDER, payload);
        uploadNextIcon();
    }

    private void broadcastDialog(int status) {
        Intent intent = new Intent(IntentActions.NOTIFICATION_UPDATE_DIALOG_ACTION);
        intent.putExtra("notification_update_dialog", status);
        context.sendBroadcast(intent);
    }

    /** The 40×40 RGB565 icon of the first installed app of the type, null without one. */
    private byte[] loadIcon(int type) {
        PackageManager pm = context.getPackageManager();
        for (Map.Entry<String, Integer> e : PACKAGE_TYPES.entrySet()) {
            if (e.getValue() != type) {
                continue;
            }
            try {
                Drawable drawable = pm.getApplicationIcon(e.getKey());
                Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.RGB_565);
                drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                drawable.draw(new Canvas(bitmap));
                byte[] bytes = new byte[ICON_SIZE * ICON_SIZE * 2];
                int i = 0;
                for (int y = 0; y < ICON_SIZE; y++) {
                    for (int x = 0; x < ICON_SIZE; x++) {
                        int c = bitmap.getPixel(x, y);
                        int rgb565 = ((c >> 8) & 0xf800) | ((c >> 5) & 0x07e0) | ((c >> 3) & 0x001f);
                        bytes[i++] = (byte) rgb565;
                        bytes[i++] = (byte) (rgb565 >> 8);
                    }
                }
                bitmap.recycle();
                return bytes;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed: try the next package of the type
            }
        }
        return null;
    }

    // Apps.

    /** The launchable apps that have a type, by type and label; null until initialize has loaded them. */
    public List<AppInfo> getSortedAppList() {
        return sortedApps;
    }

    private List<AppInfo> loadSortedApps() {
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> seen = new HashSet<>();
        List<AppInfo> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            int type = getTypeForPackage(pkg);
            if (type > 0 && seen.add(pkg)) {
                apps.add(new AppInfo(pkg, String.valueOf(info.loadLabel(pm)), info.loadIcon(pm), type));
            }
        }
        Collections.sort(apps);
        return apps;
    }

    // Watch.

    /** The bound watch's type. */
    public int getTrackerType() {
        return Tracker.getWatchType(context);
    }

    /** The connected watch's type, 0 while none is connected. */
    public int getConnectionState() {
        return BtStateManager.getInstance().getBleState() == 12 ? Tracker.getWatchType(context) : 0;
    }

    public static void sendPayload(BandCommand command, byte[] payload) {
        CommandManager.getInstance().sendCommandNoCallback(command, payload);
    }

    public static boolean hasListenerAccess(Context context, String listenerClass) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.isNotificationListenerAccessGranted(new ComponentName(context, listenerClass));
    }
}
