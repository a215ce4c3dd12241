/*
 * Receives notification posts and removals, maps each package to a numeric type through
 * NotificationClient, filters by flags and per-type history, and rebroadcasts the rest inside this
 * app with type, title, text, ticker, id and post time. Type 1 posts are held until a call-log
 * observer sees the missed-call count rise and mainHandler releases them, while SMS/MMS observers
 * grant the allowances that limit type 7 broadcasts. removalHandler, keyed by type, holds removal
 * broadcasts back for 800 ms after a post of that type. Media tracking uses RemoteController below
 * Android N and session callbacks from N, forwarding player package, track text and play state.
 */
package com.cyrero.movetime.wifiwatch.smartband2.notifications;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.music.MediaPlayerController;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotificationsListener extends NotificationListenerService {
    /**
     * Last title, artist and album forwarded by onClientMetadataUpdate; a new broadcast goes out
     * only when one of the three differs, and since all start null the first complete track always
     * differs.
     */
    private String lastAlbum;
    private String lastArtist;
    /**
     * With lastMusicPackage, lets onClientChange skip a second report of the same player package
     * within 1000 ms of the previous one.
     */
    private long lastMusicUpdateTime;
    private String lastMusicPackage;
    private String lastTitle;

    /**
     * Watches the call log and, when the missed-call count rises together with a new newest
     * missed-call time, asks mainHandler to release the held type 1 notification after a delay.
     */
    private class CallLogObserver extends ContentObserver {
        private Handler handler = null;
        /**
         * Both start at 0, so the first change seen after the service starts treats any existing
         * missed calls as new; message 100 then broadcasts only if a call notification is pending.
         */
        private int lastMissedCount = 0;
        private long lastCallTime = 0;

        public CallLogObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Below Android M the permission is granted at install time; from M on the check must
            // return 0 (granted), otherwise the change is ignored and both counters stay
            // untouched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission("android.permission.READ_CALL_LOG") == 0) {
                int currentMissedCount = typeHelper.getMissedCallCount();
                int phoneCount = typeHelper.getPhoneCount();
                long currentMissCallTime = 0;
                // Reads only the date column of missed calls (call type 3), newest first; the
                // limit appended to the sort clause keeps just the latest row, whose date is then
                // compared with lastCallTime.
                Cursor cur = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{"date"}, "type=3", null, "date desc limit 1");
                if (cur != null && cur.moveToFirst()) {
                    currentMissCallTime = cur.getLong(0);
                }
                if (cur != null) {
                    cur.close();
                }
                Logger.info("NotificationsListener", "preMisscallcount:" + this.lastMissedCount + " ,missedCallCount:" + currentMissedCount + " ,missCallTime:" + currentMissCallTime);
                // The first clause passes whenever phoneCount is not 1, and when it is 1 it needs
                // type 1 enabled. Example: lastMissedCount 2, current 3, lastCallTime 1000 and
                // newest date 5000 posts message 100; if the count rose but the newest date is
                // still 1000, nothing is sent.
                if ((phoneCount != 1 || (phoneCount == 1 && typeHelper.isTypeEnabled(1))) && this.lastMissedCount < currentMissedCount && currentMissCallTime != this.lastCallTime) {
                    Message message = new Message();
                    message.what = 100;
                    // Case 100 runs 1500 ms later and sends only if onNotificationPosted has
                    // stored pendingCallNotification by then.
                    this.handler.sendMessageDelayed(message, 1500);
                }
                // Updated on every permitted change, even without a post, so a count that falls
                // and climbs back is compared with the latest value, not the peak: 3 to 2 and then
                // 2 to 3 counts as a rise.
                this.lastMissedCount = currentMissedCount;
                this.lastCallTime = currentMissCallTime;
            }
        }
    }

    /**
     * Same handling as SmsObserver, on the conversations URI; a message that notifies both URIs
     * raises smsCountdown once, because both observers run on mainHandler one after the other and
     * the second call sees previousSmsCount already equal to the new count.
     */
    private class MmsObserver extends ContentObserver {
        public MmsObserver(Handler handler) {
            super(handler);
            // Resets the shared previousSmsCount, so after onCreate builds both observers the next
            // change treats every unread message as new: going from 0 to 2 marks newMissedSms and
            // adds one to smsCountdown.
            previousSmsCount = 0;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateMissedSmsCount();
        }
    }

    /**
     * Built with no looper argument, so it runs on the looper of the thread constructing the
     * service; the content observers registered with it deliver onChange there too. msg.what
     * selects the job below.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new  Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Releases the call notification held by onNotificationPosted; this message is
                // queued by CallLogObserver.
                case 100:
                    Logger.info("NotificationsListener", "mSendPhoneNotification -->" + pendingCallNotification);
                    if (pendingCallNotification != null) {
                        int callState = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                                .getCallState();
                        Logger.info("NotificationsListener", callState+"");
                        // Broadcast only when TelephonyManager reports call state 0 (idle); during
                        // ringing or an active call the held notification is dropped.
                        if(callState == 0)
                            sendNotificationBroadcast(pendingCallNotification, "com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_POSTED",1);

                        // Cleared in both cases, so one missed-call rise releases at most one held
                        // notification.
                        pendingCallNotification = null;
                    }
                    break;
                // Sends the held SMS notification as type 7 and clears it;
                // sendNotificationBroadcast may still drop it through its SMS duplicate and
                // countdown checks.
                case 200:
                    Logger.info("NotificationsListener", "mSmsNotification -->" + pendingSmsNotification);
                    if (pendingSmsNotification != null) {
                        Logger.info("NotificationsListener", "post newMissedSms == " + newMissedSms);

                        sendNotificationBroadcast(pendingSmsNotification, "com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_POSTED",7);
                        pendingSmsNotification = null;
                    }
                    break;
                // Tells the app which package currently owns media playback; msg.obj must be a
                // String, and anything else is ignored.
                case 1002:
                    if(msg.obj instanceof String) {
                        String pkg = (String) msg.obj;
                        Intent intent = new Intent("musicAppNotification");
                        intent.setPackage(getPackageName());
                        intent.putExtra("pkg", pkg);
                        sendBroadcast(intent);
                    }

                    break;
                // Empties the SMS duplicate window and schedules itself again in 30 minutes;
                // removing pending 1009 messages first leaves a single timer queued after each
                // run.
                case 1009:
                    mainHandler.removeMessages(1009);
                    recentSmsTimes.clear();
                    mainHandler.sendEmptyMessageDelayed(1009,30*60*1000);
                    break;
            }
        }
    };
    private RemoteController remoteController;
    private MediaSessionManager.OnActiveSessionsChangedListener activeSessionsChangedListener;
    private int lastPlaybackState;
    /**
     * Unread SMS count seen at the last observer change; it starts at 0 and is reset to 0 whenever
     * an SMS or MMS observer is constructed.
     */
    private int previousSmsCount;

    private SmsObserver smsObserver = null;
    private MmsObserver mmsObserver = null;
    private CallLogObserver callLogObserver = null;
    /**
     * Last type 1 notification accepted by onNotificationPosted; consumed and cleared by
     * mainHandler case 100.
     */
    private StatusBarNotification pendingCallNotification;
    /**
     * Last type 7 notification; sendNotificationBroadcast clears it whenever it drops an SMS.
     */
    private StatusBarNotification pendingSmsNotification;
    private boolean newMissedSms = false;
    private boolean newMissedCall = false;
    /**
     * Types posted within the last 800 ms; while a type is listed, removal broadcasts for it are
     * held back or dropped by removalHandler.
     */
    private ArrayList<Integer> notRemovedTypes = new ArrayList<Integer>();
    /**
     * Read and cleared only by removalHandler case 4.
     */
    private StatusBarNotification pendingPhoneMessage;
    /**
     * what is the notification type and arg1 the action: 1 ends the post window, 2 starts it, 3
     * sends a removal broadcast, 4 queues a removal for pendingPhoneMessage. Example: a post of
     * type 5 at 0 ms lists 5 until 800 ms; a removal at 100 ms is queued for 500 ms and dropped
     * because 5 is still listed, while one at 1000 ms is queued for 1800 ms and sent.
     */
    private Handler removalHandler = new Handler() {
        public void handleMessage(Message msg) {
            int type = msg.what;
            switch (type) {
                // Type -1 messages are ignored whatever their arg1.
                case -1:
                    break;
                default:
                    switch (msg.arg1) {
                        case 1:
                            // Delayed end of the post window scheduled by case 2; once the type is
                            // removed, later removals of it are sent after 800 ms.
                            int index = notRemovedTypes.indexOf(type);
                            if (index >= 0) {
                                notRemovedTypes.remove(index);
                            }
                            Logger.debug("NotificationsListener", "[NEED_UPDATE_REMOVE] : needUpdateRemovedNotiTypesList" +
                                    " --> type = " + type);
                            break;
                        case 2:
                            // Drops every queued message for this type, including a pending window
                            // end and any removal broadcast queued with arg1 3, so a fresh post
                            // both cancels a pending removal and restarts the window.
                            removalHandler.removeMessages(type);
                            if (!notRemovedTypes.contains(type)) {
                                notRemovedTypes.add(type);
                            }
                            Logger.debug("NotificationsListener", "[NOT_UPDATE_REMOVE] : notUpdateRemovedNotiTypesList" +
                                    " --> type = " + type);
                            Message reupdateMessage = removalHandler.obtainMessage(type);
                            reupdateMessage.arg1 = 1;
                            // The window end is set 800 ms after the latest post of this type, so
                            // rapid posts keep the type listed.
                            removalHandler.sendMessageDelayed(reupdateMessage, 800);
                            break;
                        case 3:
                            Logger.info(LOG_TAG, "[DO_UPDATE_REMOVE] : doUpdateRemovedNotiTypesList" +
                                    " --> type = " + type);
                            // Checked again at delivery time: if the type is still or again listed
                            // when this runs, nothing is sent.
                            if (!notRemovedTypes.contains(type)) {
                                StatusBarNotification statusBarNotification = (StatusBarNotification) msg.obj;
                                if (statusBarNotification != null) {
                                    sendNotificationBroadcast(statusBarNotification, "com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_REMOVED",type);
                                }
                            }
                            break;
                        case 4:
                            // Same listing check as case 3, but the pending phone notification
                            // goes through queueRemovedNotification, so the broadcast itself comes
                            // from a later case 3 message.
                            if(!notRemovedTypes.contains(type)){
                                Log.i(LOG_TAG,"remove phonemessage:"+pendingPhoneMessage);
                                if (null != pendingPhoneMessage){
                                    queueRemovedNotification(pendingPhoneMessage, "com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_REMOVED", type);
                                    pendingPhoneMessage = null;
                                }
                            }

                            break;
                        default:
                            break;
                    }

            }
        }
    };
    private static final String LOG_TAG = "NotificationsListener";
    /**
     * Static, so shared by every instance of the service in the process; maps a type to recent
     * posted notifications as four strings (title, content, ticker, extra text) used by
     * isDuplicateOfLast. A removal of the type clears its list.
     */
    private static HashMap<Integer, List<String[]>> recentNotificationsByType = new HashMap();

    /**
     * Cap applied only to types 9, 12, 5, 44, 72 and 84; lists for the other recorded types grow
     * until a removal of that type clears them.
     */
    private static final int NOTIFICATION_MAX_COUNT = 5;
    /**
     * Set when a notification from the in-call UI is mapped to type 1, and reset by the next type
     * 1 removal that isClearedFromStatusBar accepts; while set, that removal sends nothing.
     */
    private boolean inCallUiActive = false;
    /**
     * Post time to text of recorded SMS posts, in insertion order; a same-text SMS within 12
     * seconds of a recorded one is dropped, and mainHandler case 1009 empties the map every 30
     * minutes.
     */
    private Map<Long, String> recentSmsTimes;
    /**
     * Number of SMS broadcasts still allowed: updateMissedSmsCount adds one per rise in the unread
     * count, each sent type 7 post uses one, and at zero the SMS is dropped.
     */
    private int smsCountdown;

    private Uri smsUri = Uri.parse("content://sms/");
    private ContentResolver contentResolver = null;

    /**
     * smsLock serializes sendNotificationBroadcast, musicLock guards the onClientChange debounce
     * and playbackLock guards lastPlaybackState.
     */
    private Object smsLock = new Object();
    private Object musicLock = new Object();
    private Object playbackLock = new Object();

    /**
     * Source of the type mapping, enablement settings, missed counts and notification text; it is
     * created in onCreate.
     */
    private NotificationClient typeHelper;

    /**
     * Lets Logger reload its settings when the app broadcasts Logger.ACTION_REFRESH.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Logger.ACTION_REFRESH.equals(action)) {
                Logger.refresh(context);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    @TargetApi(19)
    public void onCreate() {
        super.onCreate();
        Logger.info("NotificationsListener", "onCreate!");
        // Must exist before the observers are registered, since their onChange callbacks read it.
        typeHelper = new NotificationClient(getApplicationContext());
        this.contentResolver = getApplicationContext().getContentResolver();
        this.callLogObserver = new CallLogObserver(mainHandler);
        // Only the call log URI itself is watched (notifyForDescendants false); the SMS and
        // conversation registrations below also report changes on child URIs.
        this.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, false, this.callLogObserver);
        this.smsObserver = new SmsObserver(mainHandler);
        this.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, this.smsObserver);
        this.mmsObserver = new MmsObserver(mainHandler);
        this.contentResolver.registerContentObserver(Uri.parse("content://mms-sms/conversations/"),true,this.mmsObserver);

        ReceiverUtil.registerAppReceiver(this, refreshReceiver, new IntentFilter(Logger.ACTION_REFRESH));
        // RemoteController path for legacy media clients; its onClientChange acts only below
        // Android N, where the session listener registered further down is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {

                RemoteController.OnClientUpdateListener listener = new RemoteController.OnClientUpdateListener() {
                    @TargetApi(19)
                    public void onClientTransportControlUpdate(int transportControlFlags) {
                    }

                    @TargetApi(19)
                    public void onClientMetadataUpdate(RemoteController.MetadataEditor mediaMetaData) {
                        // Each media callback here does nothing unless BtStateManager reports BLE
                        // STATE_ON, so nothing is queued for the device while it is off.
                        if(BtStateManager.getInstance().getBleState()==BluetoothAdapter.STATE_ON) {
                            // Takes the class monitor, the same one onNotificationPosted holds, so
                            // notification handling waits while this block runs, including its 500
                            // ms sleep.
                            synchronized (NotificationsListener.class) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // Metadata keys 7, then 2 with 13 as fallback, then 1 fill
                                    // title, artist and album; missing values become the marker
                                    // "unKnown".
                                    String title = mediaMetaData.getString(7, "unKnown");
                                    String artist = mediaMetaData.getString(2, mediaMetaData.getString(13, "unKnown"));
                                    String album = mediaMetaData.getString(1, "unKnown");
                                    // A track is forwarded only when title and artist are both
                                    // known and at least one of title, artist or album changed
                                    // since the last broadcast.
                                    if (!title.equals("unKnown") && !artist.equals("unKnown")) {
                                        if (!title.equals(lastTitle)||!artist.equals(lastArtist)||!album.equals(lastAlbum)) {
                                            lastTitle = title;
                                            lastArtist=artist;
                                            lastAlbum=album;
                                            try {
                                                // Waits 500 ms on this callback's thread before
                                                // broadcasting; the intent's package comes from
                                                // reflection and is null when that lookup fails.
                                                Thread.sleep(500);
                                                Intent intent = new Intent("musicAppNotification");
                                                intent.setPackage(getPackageName());
                                                intent.putExtra("pkg", getRemoteControlClientPackage());
                                                intent.putExtra("title", title);
                                                intent.putExtra("artist", artist);
                                                sendBroadcast(intent);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            Log.i(LOG_TAG, "onClientMetadataUpdate: " + title);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @TargetApi(19)
                    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
                        Log.i(LOG_TAG, "onClientPlaybackStateUpdate2: " + state);
                        if(BtStateManager.getInstance().getBleState()==BluetoothAdapter.STATE_ON) {
                            synchronized (playbackLock) {
                                // Only a change of state is sent; lastPlaybackState starts at 0,
                                // so a first reported state of 0 sends nothing.
                                if (lastPlaybackState != state) {
                                    lastPlaybackState = state;
                                    // The device gets a single byte: 1 for PLAYSTATE_PLAYING, 0
                                    // for any other state, including paused, stopped and
                                    // buffering.
                                    byte playState = (byte) (state == RemoteControlClient.PLAYSTATE_PLAYING ? 0x01 : 0x00);
                                    ByteBuffer buffer = ByteBuffer.allocate(1);
                                    buffer.put(playState);
                                    MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_PLAYSTATE, buffer.array());
                                }

                            }
                        }
                    }

                    // Older callback form without position data; it shares lastPlaybackState with
                    // the four-argument form, so a state reported through both is sent once.
                    @TargetApi(18)
                    public void onClientPlaybackStateUpdate(int state) {
                        Log.i(LOG_TAG, "onClientPlaybackStateUpdate: " + state);
                        if(BtStateManager.getInstance().getBleState()==BluetoothAdapter.STATE_ON) {
                            synchronized (playbackLock) {
                                if (lastPlaybackState != state) {
                                    lastPlaybackState = state;
                                    byte playState = (byte) (state == RemoteControlClient.PLAYSTATE_PLAYING ? 0x01 : 0x00);
                                    ByteBuffer buffer = ByteBuffer.allocate(1);
                                    buffer.put(playState);
                                    MediaPlayerController.sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_PLAYSTATE, buffer.array());

                                }
                            }
                        }
                    }

                    public void onClientChange(boolean clearing) {
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                            synchronized (musicLock) {
                                if(BtStateManager.getInstance().getBleState()==BluetoothAdapter.STATE_ON) {
                                    Message message = mainHandler.obtainMessage(1002);
                                    String pkg = getRemoteControlClientPackage();
                                    // The same package reported again within 1000 ms of the last
                                    // accepted report is skipped. Example: package seen at 10000
                                    // ms, again at 10600 ms is dropped, at 11200 ms is queued.
                                    if (lastMusicPackage != null && lastMusicPackage.equals(pkg) && System.currentTimeMillis() - lastMusicUpdateTime < 1000) {
                                        return;
                                    }
                                    lastMusicUpdateTime = System.currentTimeMillis();
                                    lastMusicPackage=pkg;
                                    message.obj = pkg;
                                    // The package goes out through mainHandler case 1002 one
                                    // second later.
                                    mainHandler.sendMessageDelayed(message,1000);
                                }
                            }
                        }
                    }
                };
                // If the constructor throws, remoteController stays null, which onDestroy checks
                // before unregistering.
                this.remoteController = new RemoteController(this, listener);

                registerRemoteController(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // From Android N the active session list replaces the client-change path; this listener
        // component is passed so the session queries accept this service as an enabled
        // notification listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ComponentName component = new ComponentName(this, NotificationsListener.class);
            MediaSessionManager msm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            activeSessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override
                public void onActiveSessionsChanged(List<MediaController> list) {
                    if(BtStateManager.getInstance().getBleState()==BluetoothAdapter.STATE_ON) {
                        // An empty session list is ignored; otherwise the first controller's
                        // package is reported after 1000 ms through case 1002.
                        if (list.size() == 0) {
                            return;
                        }
                        MediaController mc = list.get(0);
                        Message message = mainHandler.obtainMessage(1002);
                        message.obj = mc.getPackageName();
                        mainHandler.sendMessageDelayed(message, 1000);

                        Log.i(LOG_TAG, "onActiveSessionsChanged: " + mc.getPackageName());
                    }
                }
            };
            msm.addOnActiveSessionsChangedListener(activeSessionsChangedListener, component);
            // Startup check: if the first active session is already playing, its package is
            // reported at once, without the one-second delay.
            List<MediaController> controllers = msm.getActiveSessions(component);
            if (controllers.size() > 0) {
                PlaybackState state = controllers.get(0).getPlaybackState();
                if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                    Message message = mainHandler.obtainMessage(1002);
                    message.obj = controllers.get(0).getPackageName();
                    mainHandler.sendMessage(message);
                }
            }
        }

        // No SMS broadcast is allowed until an observer sees the unread count rise.
        smsCountdown = 0;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // All posting runs under the class monitor shared with onClientMetadataUpdate, so posts
        // are handled one at a time.
        synchronized (NotificationsListener.class) {
            Logger.info(LOG_TAG, "===========onNotificationPosted===============");
            Notification mNotification = sbn.getNotification();
            // getNotificationType picks the type by package; a result of -1 is dropped below.
            int type = typeHelper.getNotificationType(sbn.getPackageName());
            Logger.info(LOG_TAG, "arg0.getPackageName():" +  sbn.getPackageName());
            Logger.info(LOG_TAG, "onNotificationPosted_type:" + type);
            // Unless SMS mode is 1, a package that getSmsAppType marks as 7 is forced to type 7
            // when SMS notifications are enabled and to -1 otherwise, overriding
            // getNotificationType.
            if (typeHelper.getSmsMode() != 1 && typeHelper.getSmsAppType(sbn.getPackageName()) == 7) {
                if (typeHelper.isSmsNotificationEnabled()) {
                    type = 7;
                } else {
                    type = -1;
                }
            }
            // The in-call UI gets type 1 here and sets inCallUiActive, which makes the next
            // accepted type 1 removal send nothing.
            if ("com.android.incallui".equals(sbn.getPackageName()) && type == -1) {
                inCallUiActive = true;
                type = 1;
            }
            // Type 1 is not broadcast here: it is only stored in pendingCallNotification and opens
            // the removal window; mainHandler case 100 decides later, after the call log changes.
            if (type == -1 || type == 1 || mNotification == null) {
                if (type == 1 && shouldPostNotification(type, mNotification, sbn.getPackageName())) {
                    pendingCallNotification = sbn;
                    Message message = removalHandler.obtainMessage(type);
                    message.arg1 = 2;
                    removalHandler.sendMessage(message);
                    return;
                }
                return;
            } else if (typeHelper.isNotificationEnabled() && shouldPostNotification(type, mNotification, sbn.getPackageName())) {
                if (type == 7) {
                    // Kept as pending so sendNotificationBroadcast can clear it when it drops the
                    // SMS as a duplicate or over the countdown.
                    pendingSmsNotification = sbn;
                    sendNotificationBroadcast(pendingSmsNotification, "com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_POSTED",7);
                } else {
                    sendNotificationBroadcast(sbn, "com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_POSTED",type);
                }
                // Every post accepted here opens an 800 ms window for its type, even if
                // sendNotificationBroadcast dropped it.
                Message message2 = removalHandler.obtainMessage(type);
                message2.arg1 = 2;
                removalHandler.sendMessage(message2);
                return;
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        Logger.info(LOG_TAG, "===========onNotificationRemoved===============");
        Notification mNotification = sbn.getNotification();
        // Uses the same mapping rules as onNotificationPosted, including the SMS override and the
        // in-call UI case.
        int type = typeHelper.getNotificationType(sbn.getPackageName());
        Logger.info(LOG_TAG, "onNotificationRemoved_package:" +  sbn.getPackageName());
        Logger.info(LOG_TAG, "onNotificationRemoved_type:" + type);
        Logger.info(LOG_TAG, "mNotification.flags:" + mNotification.flags);
        if (typeHelper.getSmsMode() != 1 && typeHelper.getSmsAppType(sbn.getPackageName()) == 7) {
            if (typeHelper.isSmsNotificationEnabled()) {

                type = 7;
            } else {

                type = -1;
            }
        }
        if ("com.android.incallui".equals(sbn.getPackageName()) && type == -1) {
            inCallUiActive = true;
            type = 1;
        }
        if (type == -1 || type == 1 || mNotification == null) {
            if (type == 1) {
                // A type 1 removal that isClearedFromStatusBar rejects is only logged and ends
                // here.
                if (isClearedFromStatusBar(type, sbn, mNotification)) {
                    // For the in-call UI, the removal itself sets inCallUiActive just above, so it
                    // is skipped here and the flag reset; a type 1 removal from another package is
                    // queued only if no in-call UI notification was seen since the last accepted
                    // one.
                    if (!this.inCallUiActive) {

                        // Only with call state 0 (idle); a removal during ringing or a call is not
                        // forwarded.
                        if (((TelephonyManager) getSystemService("phone")).getCallState() == 0) {
                            queueRemovedNotification(sbn, "com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_REMOVED", type);
                        }
                    }
                    this.inCallUiActive = false;
                    return;
                }

                Logger.info(LOG_TAG, "[type = MissCall] notification on status bar still exists --> return");
                return;
            }
            return;
        } else if (typeHelper.isNotificationEnabled()) {
            // For the three messenger packages in isClearedFromStatusBar, the removal is queued only
            // if none of their notifications is still active.
            if (isClearedFromStatusBar(type, sbn, mNotification)) {
                queueRemovedNotification(sbn, "com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_REMOVED", type);
                return;
            }

            Logger.info(LOG_TAG, "[type = MMS] notification on status bar still exists --> return");
            return;
        } else {
            return;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    // false while another notification of the same messenger package is still active
    private boolean isClearedFromStatusBar(int type, StatusBarNotification sbn, Notification notification) {
        boolean result = true;
        // An empty or null active list leaves result true without checking the package.
        StatusBarNotification[] allNotifications = getActiveNotifications();
        if (allNotifications != null && allNotifications.length > 0) {
            if (sbn.getPackageName().equals("com.tencent.mm") || sbn.getPackageName().equals("com.tencent.mobileqq") || sbn.getPackageName().equals("com.tencent.mtt")) {
                for (StatusBarNotification sbnItem : allNotifications) {
                    if (sbnItem.getPackageName().equals(sbn.getPackageName())) {

                        result = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        Logger.info(LOG_TAG, "onDestroy!");
        // Unregisters what onCreate set up, then toggles the listener component before the
        // superclass teardown.
        if (this.contentResolver != null) {
            if (this.callLogObserver != null) {
                this.contentResolver.unregisterContentObserver(this.callLogObserver);
                this.callLogObserver = null;
            }
            if (this.smsObserver != null) {
                this.contentResolver.unregisterContentObserver(this.smsObserver);
                this.smsObserver = null;
            }
            if (this.mmsObserver != null) {
                this.contentResolver.unregisterContentObserver(this.mmsObserver);
                this.mmsObserver = null;
            }
        }
        // Stops the 30-minute SMS window timer; other messages already queued on both handlers
        // stay queued.
        mainHandler.removeMessages(1009);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activeSessionsChangedListener != null) {
            ((MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE)).removeOnActiveSessionsChangedListener(activeSessionsChangedListener);
            activeSessionsChangedListener = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.remoteController != null) {
            ((AudioManager) getSystemService("audio")).unregisterRemoteController(this.remoteController);
        }
        unregisterReceiver(refreshReceiver);
        resetListenerComponent();
        super.onDestroy();
    }

    /**
     * Disables and then re-enables this listener component without killing the app, so it ends
     * enabled after a state change the package manager records.
     */
    private void resetListenerComponent() {
        Logger.info(LOG_TAG, "isNotificationListenerServiceEnabled toggle");
        PackageManager pm = getPackageManager();
        ComponentName componentName = new ComponentName(this, NotificationsListener.class);
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Schedules removalHandler action 3 for the type: unlisted types, and type 44 always, wait 800
     * ms; listed types wait 400 ms and are dropped by case 3 if still listed then; listed type 7
     * removals are not queued at all.
     */
    private void queueRemovedNotification(StatusBarNotification sbn, String action, int type) {
        Logger.info(LOG_TAG, "sendRemovedNotificationsInfors ...arg0.pkgname = " + sbn.getPackageName()+" type =="+type);
        Message message = removalHandler.obtainMessage(type);
        message.arg1 = 3;
        message.obj = sbn;
        if (!notRemovedTypes.contains(type) || type == 44) {
            removalHandler.sendMessageDelayed(message,  800);
        } else {
            Logger.info(LOG_TAG, "notRemovelist contains");
            if (type != 7) {
                removalHandler.sendMessageDelayed(message,  400);
            }
        }
    }

    /**
     * Builds the bundle for one notification and sends it as a posted or removed broadcast after
     * filtering out empty type 6 posts, type 9 summaries, repeats in the per-type history, and for
     * posted SMS same-text repeats within 12 seconds and posts beyond smsCountdown. Title and text
     * come from NotificationClient first and are overwritten by notification extras from Lollipop
     * on.
     */
    @SuppressLint({"NewApi"})
    private void sendNotificationBroadcast(StatusBarNotification sbn, String action, int type) {
        synchronized (this.smsLock) {
            String notifications_tickerText;
            Logger.info(LOG_TAG, "sendNotificationsInfors begin ... ");
            boolean isTrickNotification = false;
            // Type -1 skips everything and only logs.
            if (type != -1) {
                String notifications_title = null;
                String notifications_summaryText = null;
                String notifications_content = null;
                String notifications_trick = null;
                long notificationTime = sbn.getPostTime();
                try {
                    String[] statusBarContent = typeHelper.getStatusBarContent(sbn
                            .getNotification());
                    notifications_title = typeHelper.getTitle(statusBarContent);
                    notifications_content = typeHelper.getContent(statusBarContent);
                    // For types 6, 8, 9 and 19 the content comes from the notice text for the
                    // type, falling back to the status-bar text when null or a single space; the
                    // title falls back the other way, from status-bar to notice text.
                    if (type == 6 || type == 8 || type == 9 || type == 19) {
                        String[] noticeContent = typeHelper.getNoticeContent(sbn.getNotification());
                        notifications_content = typeHelper.getContentOfType(type, noticeContent);
                        if (notifications_content == null || notifications_content
                                .equals(" ")) {
                            notifications_content = typeHelper.getContent(statusBarContent);
                        }
                        if (notifications_title == null || notifications_title
                                .equals(" ")) {
                            notifications_title = typeHelper.getTitle(noticeContent);
                        }
                        // Type 9 takes the second notice string as extra text, others a single
                        // space; from Lollipop on this value is replaced below, so it only reaches
                        // the history on older releases.
                        notifications_trick = noticeContent != null && type == 9
                                ? noticeContent[1] : " ";
                    }
                } catch (Exception e) {
                    // A failure here keeps whatever title and content were set before it and
                    // clears the extra text.
                    Logger.error(LOG_TAG, "getNotificationException!");
                    notifications_trick = null;
                }
                // The ticker falls back to the empty string, which isTrickNotification treats as
                // empty.
                if (sbn.getNotification().tickerText != null) {
                    notifications_tickerText = sbn.getNotification().tickerText.toString();
                } else {
                    notifications_tickerText = "";
                }
                Bundle notificationsBundle = new Bundle();
                notificationsBundle.putInt("type", type);
                notificationsBundle.putLong("postedTime", notificationTime);
                // The bundle carries the notification's own ticker; the adjusted
                // notifications_tickerText only feeds the duplicate and trick checks below.
                notificationsBundle.putString("tickerText", sbn.getNotification().tickerText != null ? sbn.getNotification().tickerText.toString() : "");

                int id = sbn.getId();
                notificationsBundle.putInt("notificationId",id);
                // Non-null extras win over the helper's values: an android.title of "Meeting"
                // replaces the helper's title, while a missing android.text keeps the helper's
                // content.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bundle notificationsBundle21 = sbn.getNotification().extras;
                    Logger.info(LOG_TAG, "notificationsBundle21:" + notificationsBundle21);
                    CharSequence title = notificationsBundle21.getCharSequence("android.title");
                    if (title != null) {
                        notifications_title = title.toString();
                    }
                    CharSequence content = notificationsBundle21.getCharSequence("android.text");
                    if (content != null) {
                        notifications_content = content.toString();
                    }
                    CharSequence summaryText = notificationsBundle21.getCharSequence("android.summaryText");
                    if (summaryText != null) {
                        notifications_summaryText = summaryText.toString();
                    }
                    CharSequence tickerText = notificationsBundle21.getCharSequence("tickerText");
                    if (tickerText != null) {
                        notifications_tickerText = tickerText.toString();
                    }
                    // Types 6, 19 and 84 use the big text as extra text (the summary if it is
                    // absent) and their title as ticker; other types use the summary, which may be
                    // null.
                    if (type == 6 || type == 19 || type == 84) {
                        CharSequence content_bigText = notificationsBundle21.getCharSequence("android.bigText");
                        notifications_trick = content_bigText != null ? content_bigText.toString() : notifications_summaryText;
                        notifications_tickerText = notifications_title;
                    } else {
                        notifications_trick = notifications_summaryText;
                    }
                    Logger.info(LOG_TAG, "notifications_title:" + notifications_title);
                    Logger.info(LOG_TAG, "notifications_content:" + notifications_content);
                    Logger.info(LOG_TAG, "notifications_summaryText:" + notifications_summaryText);
                }
                // A type 6 notification whose title and content are both empty or a single space
                // sends nothing.
                if (type == 6 && ((TextUtils.isEmpty(notifications_title) || " "
                        .equals(notifications_title)) && (TextUtils.isEmpty(notifications_content) || " "
                        .equals(notifications_content)))) {
                    return;
                }
                if (notifications_title != null) {
                    notificationsBundle.putString("android.title", notifications_title);
                }
                if (notifications_content != null) {
                    notificationsBundle.putString("android.text", notifications_content);
                }

                Logger.info(LOG_TAG, "notificationsBundle:" + notificationsBundle);
                try {
                    // History and duplicate checks apply only to posted broadcasts of the listed
                    // types; other types go straight to sending.
                    if (action.equals("com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_POSTED")) {
                        if (type == 6 || type == 8 || type == 19 || type == 9 || type == 12 || type == 5 || type == 44 || type == 72 || type == 84) {
                            // On Lollipop and later a type 9 whose summary equals its content is
                            // dropped.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && type == 9 && notifications_summaryText != null) {
                                if (notifications_summaryText.equals(notifications_content)) {
                                    return;
                                }
                            }

                            String[] candidate = new String[]{notifications_title, notifications_content, notifications_tickerText, notifications_trick};
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (type == 9) {
                                    // For type 9 the last two slots are fixed strings, so its
                                    // repeats are judged on title and content only.
                                    candidate[2] = "trick";
                                    candidate[3] = "notifiCount";
                                }
                            }
                            // A repeat of any stored entry, or a type 9 with flags 98 and an empty
                            // ticker, is marked and not sent; anything else is appended to the
                            // type's history.
                            if (isDuplicateOfLast(type, candidate)) {
                                isTrickNotification = true;
                            } else {
                                isTrickNotification = isTrickNotification(type, sbn, notifications_tickerText);
                            }
                            if (!isTrickNotification) {
                                List<String[]> keepTypes = new ArrayList<>();
                                if (recentNotificationsByType.get(type) != null) {
                                    keepTypes = recentNotificationsByType.get(type);
                                }
                                // For the capped types the oldest entry goes first: with five
                                // stored, adding a sixth leaves entries two to six.
                                if (keepTypes.size() >= NOTIFICATION_MAX_COUNT && (type == 9 || type == 12 || type == 5 || type == 44 || type == 72 || type == 84)) {
                                    keepTypes.remove(0);
                                }
                                keepTypes.add(candidate);
                                recentNotificationsByType.put(type, keepTypes);
                            }
                        }
                    } else if (action.equals("com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_REMOVED")) {
                        if (type == 7) {
                            this.newMissedSms = false;
                        } else if (type == 1) {
                            this.newMissedCall = false;
                        }
                        // A removal resets the missed SMS or call flag and clears the type's
                        // history, so the same content posted again afterwards is sent.
                        recentNotificationsByType.remove(type);
                    }
                } catch (Exception e2) {
                }
                if (!isTrickNotification) {
                    // The SMS limits apply only to posted type 7 broadcasts.
                    if (type == 7 && action == "com.cyrero.movetime.smartband2.ACTION_NOTIFICATIONS_POSTED") {
                        // When the map is null or empty it is started with this SMS and the
                        // 30-minute clear is scheduled; otherwise the SMS is checked against every
                        // recorded entry first.
                        if (this.recentSmsTimes == null || this.recentSmsTimes.size() == 0) {
                            this.recentSmsTimes = new LinkedHashMap();
                            recentSmsTimes.put(notificationTime,
                                    notifications_content);
                            mainHandler.sendEmptyMessageDelayed(1009, 30 * 60 * 1000);
                        } else {
                            for (Map.Entry<Long, String> entry : this.recentSmsTimes.entrySet()) {
                                // Example: an SMS "OK" recorded at 100000 ms; another "OK" at
                                // 108000 ms is 8 s later and dropped, clearing
                                // pendingSmsNotification, while one at 115000 ms is recorded and
                                // goes on.
                                if (entry.getValue() != null && entry.getValue().equals(notifications_content) &&
                                        notificationTime - entry.getKey() < 12 * 1000) {
                                    this.pendingSmsNotification = null;
                                    return;
                                }
                            }
                            this.recentSmsTimes.put(notificationTime,
                                    notifications_content);
                        }
                        Log.i(LOG_TAG, "sendNotificationsInfors: " + smsCountdown);
                        // The SMS is already recorded in recentSmsTimes even if it is dropped
                        // here; with smsCountdown 0 nothing is sent, otherwise one allowance is
                        // used. Example: two rises in the unread count let two of three SMS posts
                        // through.
                        if (smsCountdown == 0) {
                            pendingSmsNotification = null;
                            return;
                        }
                        smsCountdown--;
                    }
                    Logger.error(LOG_TAG, "sendNotificationsInfors: " + sbn.getPostTime() + "," + sbn.getNotification()
                            .extras.getString("postedTime"));

                    // Explicit package, so only this app receives the broadcast.
                    Intent intent = new Intent(action);
                    intent.setPackage(getPackageName());
                    intent.putExtras(notificationsBundle);
                    sendBroadcast(intent);
                }
            }
            Logger.info(LOG_TAG, "sendNotificationsInfors  ... end ");
            return;
        }
    }

    /**
     * Compares the unread SMS count from typeHelper with the previous value to set newMissedSms
     * and grant SMS broadcast allowances; from Android M it needs READ_SMS granted.
     */
    private void updateMissedSmsCount() {
        int currentMissedSmsCount;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission("android.permission.READ_SMS") == 0) {
            currentMissedSmsCount = typeHelper.getMissedSmsCount();
            int i = typeHelper.getPhoneCount();
            Logger.info(LOG_TAG, " previousSmsCount:" + this.previousSmsCount + " ,currentMissedSmsCount:" + currentMissedSmsCount);
            // Acts only when phoneCount is not 1 or type 7 is enabled, but previousSmsCount is
            // stored in every permitted case, so a rise while disabled grants nothing later.
            if (i != 1 || typeHelper.isTypeEnabled(7)) {
                if (currentMissedSmsCount > previousSmsCount) {
                    newMissedSms = true;
                }
                if (currentMissedSmsCount == 0) {
                    this.newMissedSms = false;
                } else if (this.previousSmsCount < currentMissedSmsCount) {
                    smsCountdown++;
                }
            }
            this.previousSmsCount = currentMissedSmsCount;
        }
    }

    /**
     * Registered on the SMS provider URI with descendants; shares updateMissedSmsCount and the
     * previousSmsCount reset with MmsObserver.
     */
    private class SmsObserver extends ContentObserver {
        public SmsObserver(Handler handler) {
            super(handler);
            previousSmsCount = 0;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateMissedSmsCount();
        }
    }

    /**
     * Per-type filter on Notification.flags. Every type rejects flags equal to exactly 32
     * (FLAG_NO_CLEAR alone), and several also reject the ongoing bit 2; most tests compare the
     * whole value, so flags 48 passes the 32 test.
     */
    private boolean shouldPostNotification(int type, Notification mNotification, String pkg) {

        switch (type) {
            case 4:
                // Types 4 and 12 accept anything without bit 2 except 32: flags 16 passes, 34
                // fails.
                if (mNotification.flags != 32 && (mNotification.flags & 2) != 2) {
                    return true;
                }
                return false;
            case 5:
                // Type 5 also rejects flags 0.
                if (mNotification.flags != 32 && mNotification.flags != 0 && (mNotification.flags & 2) != 2) {
                    return true;
                }
                return false;
            case 3:
                // Types 3 and 18 need bit 1 set or flags exactly 16: 17 passes, 24 fails.
                if (mNotification.flags != 32 && ((mNotification.flags & 1) == 1 || mNotification.flags == 16)) {
                    return true;
                }
                return false;
            case 6:

                // Type 6 rejects 32, and for one email package on Lollipop and later accepts only
                // flags 16 or 17.
                if (mNotification.flags == 32 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pkg.equals("com.tct.email") && (mNotification.flags != 16 && mNotification.flags != 17))) {
                    return false;
                }
                return true;
            case 12:
                if (mNotification.flags != 32 && (mNotification.flags & 2) != 2) {
                    return true;
                }
                return false;
            case 13:
                // Type 13 on Lollipop and later also rejects the exact values 537 and 793.
                if (mNotification.flags != 32 && (mNotification.flags & 2) != 2 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || (mNotification.flags != 537 && mNotification.flags != 793))) {
                    return true;
                }
                return false;
            case 16:
                // Type 16 rejects 354 on Lollipop and later and 98 before.
                if (mNotification.flags != 32 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? mNotification.flags != 354 : mNotification.flags != 98)) {
                    return true;
                }
                return false;
            case 18:
                if (mNotification.flags != 32 && ((mNotification.flags & 1) == 1 || mNotification.flags == 16)) {
                    return true;
                }
                return false;
            case 19:
                // Type 19 before Lollipop accepts anything but 32; from Lollipop only 16, 17, 24
                // and 537.
                if (mNotification.flags != 32 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || (mNotification.flags == 16 || mNotification.flags == 17 || mNotification.flags == 24 || mNotification.flags == 537))) {
                    return true;
                }
                return false;
            case 2:
            case 23:
                // Types 2 and 23 need bit 1 set.
                if (mNotification.flags != 32 && (mNotification.flags & 1) == 1) {
                    return true;
                }
                return false;
            case 21:
                // Both branches compare with 529, so type 21 rejects 32 and 529 on every release.
                if (mNotification.flags != 32 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? mNotification.flags != 529 : mNotification.flags != 529)) {
                    return true;
                }
                return false;
            case 34:
                if (mNotification.flags != 32 && mNotification.flags != 513) {
                    return true;
                }
                return false;
            // Any other type, including 1 and 7, passes unless flags is exactly 32.
            default:
                if (mNotification.flags != 32) {
                    return true;
                }
                return false;
        }
    }

    /**
     * True only for type 9 with flags exactly 98 and a null or empty ticker; such a post is
     * neither recorded nor sent.
     */
    private boolean isTrickNotification(int type, StatusBarNotification sbn, String content) {
        return (type == 9 && 98 == sbn.getNotification().flags) && (content == null || content.equals(""));
    }

    /**
     * True when any stored entry for the type matches the candidate in all four slots, null
     * matching only null; for type 44 the content slot is compared ignoring digits. An exception
     * while comparing gives false, so the notification counts as new.
     */
    private boolean isDuplicateOfLast(int type, String[] candidate) {
        if (recentNotificationsByType.get(type) != null) {
            try {
                for (String[] noti : recentNotificationsByType.get(type)) {
                    if (noti != null) {

                        int i;
                        Log.i(LOG_TAG, "checkNotiFilter_lastnoti[0]:" + noti[0] + ",title:" + candidate[0]);
                        Log.i(LOG_TAG, "checkNotiFilter_lastnoti[1]:" + noti[1] + ",content:" + candidate[1]);
                        Log.i(LOG_TAG, "checkNotiFilter_lastnoti[2]:" + noti[2] + ",tricktext:" + candidate[2]);
                        Log.i(LOG_TAG, "checkNotiFilter_lastnoti[3]:" + noti[3] + ",notiCount:" + candidate[3]);
                        boolean isAllEqual = true;
                        for (i = 0; i < noti.length; i++) {
                            // Example for type 44: stored "You have 3 new items" and candidate
                            // "You have 12 new items" both lose their digits and match.
                            if (i == 1 && type == 44) {
                                if (!isSameTextIgnoringDigits(noti[i], candidate[i])) {
                                    isAllEqual = false;
                                }
                            } else if ((noti[i] != null && !noti[i].equals(candidate[i])) || (noti[i] == null && candidate[i] != null)) {
                                isAllEqual = false;
                                break;
                            }
                        }
                        if (isAllEqual) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "checkNotiFilter error!" + e);
            }
        }
        return false;
    }

    /**
     * Strips every digit and trims both strings before comparing; two nulls match, one null does
     * not.
     */
    private boolean isSameTextIgnoringDigits(String a, String b) {
        if (a != null && b != null) {
            return a.replaceAll("[0-9]", "").trim().equals(b.replaceAll("[0-9]", "").trim());
        } else if (a == b) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the current client package from RemoteController through a declared method found by
     * reflection, invoking it twice, once for the log; returns null when remoteController is null
     * or the lookup or call fails.
     */
    private String getRemoteControlClientPackage() {
        try {
            if (remoteController!=null) {
                Class<?> cls = remoteController.getClass();
                Method mMethod = cls.getDeclaredMethod("getRemoteControlClientPackageName");
                if (mMethod != null) {
                    Log.i(LOG_TAG, "onClientChange: " + mMethod.invoke(remoteController));
                    return (String) mMethod.invoke(remoteController);
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers remoteController with the AudioManager and turns on position sync only if that
     * succeeds; any exception is printed and swallowed.
     */
    @TargetApi(19)
    public void registerRemoteController(Context context) {
        try {
            if (!((AudioManager) context.getSystemService("audio")).registerRemoteController(this.remoteController)) {
                Logger.error(LOG_TAG, "Error while registering RemoteController!");
            } else {
                setPlaybackPositionSync(context, this.remoteController, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(19)
    private void setPlaybackPositionSync(Context context, RemoteController remoteController, int mode) {
        if (mode != 0 && mode != 1) {
            Logger.error(LOG_TAG, "Unknown synchronization mode " + mode);
        }
        Class<?> cls = null;

        try {
            cls = Class.forName("android.media.IRemoteControlDisplay");
        } catch (ClassNotFoundException e2) {
            Logger.error(LOG_TAG, "Class IRemoteControlDisplay doesn't exist, can't access it with reflection");
        }
        Method method = null;
        if (cls != null) {
            try {
                method = AudioManager.class
                        .getDeclaredMethod("remoteControlDisplayWantsPlaybackPositionSync", new Class[]{cls, Boolean.TYPE});
                method.setAccessible(true);
            } catch (NoSuchMethodException e3) {
                Logger.error(LOG_TAG, "Method remoteControlDisplayWantsPlaybackPositionSync() doesn't exist, can't access it with reflection");
            }
        }
        Object remoteControlDisplay = null;
        try {
            Field mRcdField = RemoteController.class.getDeclaredField("mRcd");
            mRcdField.setAccessible(true);
            remoteControlDisplay = mRcdField.get(remoteController);
        } catch (NoSuchFieldException e4) {
            Logger.error(LOG_TAG, "Field mRcd doesn't exist, can't access it with reflection");
        } catch (IllegalAccessException e5) {
            Logger.error(LOG_TAG, "Field mRcd can't be accessed - access denied");
        } catch (IllegalArgumentException e6) {
            Logger.error(LOG_TAG, "Field mRcd can't be accessed - invalid argument");
        }
        AudioManager mAudioManager = (AudioManager) context.getSystemService("audio");
        if (!(remoteControlDisplay == null || method == null || cls == null)) {
            try {
                method.invoke(mAudioManager, new Object[]{cls.cast(remoteControlDisplay), Boolean.valueOf(true)});
            } catch (IllegalAccessException e7) {
                Logger.error(LOG_TAG, "Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - access denied");
            } catch (IllegalArgumentException e8) {
                Logger.error(LOG_TAG, "Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - invalid arguments");
            } catch (InvocationTargetException e9) {
                Logger.error(LOG_TAG, "Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - invalid invocation target");
            }
        }
    }

    @TargetApi(24)
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // From Android N, asks the system to unbind and then rebind this listener after a
        // disconnect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestUnbind();
            requestRebind(new ComponentName(this, NotificationsListener.class));
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleUtil before attaching, so resources resolved by the
        // service use that locale.
        newBase = LocaleUtil.wrapContextLocale(newBase);
        super.attachBaseContext(newBase);
    }
}
