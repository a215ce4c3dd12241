/*
 * Lets a connected band remote-control whichever music app is active on the phone, and keeps the
 * band told of the phone's play state and music volume. Band commands such as play, pause, stop,
 * skip and volume become media-button key events. These go out through AudioManager or as
 * broadcasts aimed at one chosen player package, and a retry counter escalates to the targeted
 * form and then to a reminder notification when playback never starts. The target package is kept
 * in musicPackage and is re-chosen from running services, tasks, processes, launcher apps and
 * player broadcasts. State flows back to the band through sendToDevice, both from a 2-second
 * one-shot check after each command and from a polling monitor thread started by
 * startStateMonitor.
 */
package com.cyrero.movetime.wifiwatch.smartband2.music;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.notifications.NotificationsListener;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.NotificationUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.AppProcessUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerController {

    Context context;
    ActivityManager activityManager;
    AudioManager audioManager;
    /**
     * Raw payloads stored per command number by putCachedData and returned as-is by getCachedData;
     * an unknown command yields null.
     */
    private HashMap<Integer, byte[]> cachedData = new HashMap();

    /**
     * Play state last reported to the band; the monitor thread and the delayed sync compare it
     * with isPlaying() so a state is sent only when it changes.
     */
    boolean lastPlayState = false;
    /**
     * Loop condition of the monitor thread; volatile so that stopStateMonitor, called on another
     * thread, is seen by the loop on its next pass.
     */
    volatile boolean monitoring = true;
    /**
     * Last music volume sent to the band; -1 matches no real volume, so after a reset the next
     * monitor pass always sends the volume.
     */
    int lastVolume = -1;


    /**
     * Package that targeted key broadcasts are restricted to; null until a selection finds a
     * match, and replaced by selectMusicPackage, updateMusicPackage, handleIntent and the monitor
     * thread.
     */
    private String musicPackage = null;
    /**
     * Launcher package names captured by the last selectMusicPackage or selectKnownPackage call;
     * the constructor fills it, which updateMusicPackage relies on before reading it.
     */
    private List<String> knownPlayerPackages;

    /**
     * Set when onMetaChanged sees a track-change style action; cleared at the end of the same
     * call.
     */
    private boolean trackChanged;
    /**
     * Set by next and previous so the following onMetaChanged call can resume playback after a
     * skip; cleared by that call.
     */
    private boolean skipPending;

    /**
     * Snapshot of music services from the previous findActiveMusicService call, keyed by package,
     * used to spot newly started services and services whose activity time advanced.
     */
    private Map<String, ActivityManager.RunningServiceInfo> runningServiceCache;
    /**
     * Scratch map rebuilt on every findActiveMusicService call, mapping a package to whether its
     * service is in the foreground.
     */
    private Map<String, Boolean> foregroundCandidates;
    /**
     * Count of play or skip attempts that have not yet produced audible playback. It resets to 0
     * whenever audio is found active or a state change is reported. At 3 the code switches to
     * broadcasts aimed at musicPackage, and above 3 it re-selects the player and may show the
     * reminder notification.
     */
    private int playAttempts;
    /**
     * Set only by showRemindNotification; while it is null, isPlaying and isMusicPlaying skip
     * cancelling the reminder.
     */
    private NotificationManager notificationManager;

    /**
     * Fetches the audio and activity services and chooses an initial player package, which also
     * fills knownPlayerPackages before any command runs.
     */
    public MediaPlayerController(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        selectMusicPackage();
    }

    /**
     * Toggles playback: pauses if audio is active, otherwise presses play and re-checks after 2
     * seconds. Example from playAttempts 0 with a silent player: the first press goes through
     * AudioManager and the counter becomes 1, then the 2-second check finds no audio, presses
     * again and sets 2. A second call presses through AudioManager (3), and its check, now at 3,
     * sends a broadcast aimed at musicPackage (4). A third call is above 3, so it may show the
     * reminder and re-selects the player.
     */
    public void play() {
        Log.i("MediaStateManagerClient", "play "+playAttempts);

        // Audio already active means earlier attempts succeeded, so the failure count starts over.
        if(isPlaying()){
            playAttempts=0;
        }

        // The reminder is shown only when no audio is active and the chosen player's service is
        // not in the foreground.
        if(playAttempts>3){
            if(!isMusicPlaying()&&!AppProcessUtils.isServiceForeground(context,musicPackage)) {
                showRemindNotification(context);
            }
        }

        // Running service packages are read once here and reused by the delayed retry, which
        // therefore sees this snapshot rather than a fresh list.
        final List<String> packages = AppProcessUtils.getRunningServicePackageNames(context);

        // Re-choose the player if the current one has no running service or repeated attempts
        // failed.
        if (!packages.contains(musicPackage)||playAttempts>3) {
            selectMusicPackage();
        }


        Log.i("MediaStateManagerClient", "play "+isPlaying());

        if (isPlaying()) {
            // Pause is sent both through AudioManager and as a broadcast to musicPackage, so
            // either the system's current media target or the chosen app can act on it.
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
            sendKeyPress(KeyEvent.KEYCODE_MEDIA_PAUSE);

        } else {
            Log.i("MediaStateManagerClient", "onRemotePlayMediaPlayer: " + musicPackage);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                // From the third failed attempt on, the press is aimed at musicPackage directly
                // instead of going through AudioManager.
                if(playAttempts>=3) {
                    sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY);
                }else {
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
                }
                playAttempts++;
                // One-shot timer: its thread fires once after 2 seconds and is cancelled at the
                // end of run.
                final Timer retryTimer = new Timer();
                retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

					/* check if player running */
                        if (!isMusicPlaying()) {

                            Log.i("MediaStateManagerClient", "run: false");


                            if(playAttempts>=3) {
                                sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY);
                            }else {
                                // When that particular package has a running service, the
                                // AudioManager retry is not sent and the decrement cancels the
                                // increment below, so the counter stays as it was.
                                if (!packages.contains("com.turkcell.gncplay")) {
                                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
                                }else{
                                    playAttempts--;
                                }
                            }
                            playAttempts++;
                        }
                        retryTimer.cancel();
                    }
                }, 2000);
            } else {
                // Before KitKat the press goes out as an ordered, untargeted broadcast instead.
                sendOrderedKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY);
            }


            // Report the resulting state to the band once the player has had 2 seconds to react.
            schedulePlayStateSync();
        }
    }

    /**
     * Pauses if audio is active; otherwise it sends a play press instead, so it also acts as a
     * toggle and counts attempts the way play does. No reminder notification is shown here.
     */
    public void pause() {

        Log.i("MediaStateManagerClient", "pause "+playAttempts);

        if(isPlaying()){
            playAttempts=0;
        }

        final List<String> packages = AppProcessUtils.getRunningServicePackageNames(context);

        if (!packages.contains(musicPackage)||playAttempts>3) {
            selectMusicPackage();
        }


        Log.i("MediaStateManagerClient", "pause "+isPlaying());

        if (isPlaying()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));

                sendKeyPress(KeyEvent.KEYCODE_MEDIA_PAUSE);

            } else {
                sendOrderedKeyPress(KeyEvent.KEYCODE_MEDIA_PAUSE);
            }
        }  else {
            // With that package's service running and fewer than 3 attempts, nothing is sent and
            // the counter is not advanced.
            if(packages.contains("com.turkcell.gncplay") && playAttempts<3){

            }else {
                if(playAttempts>=3) {
                    sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY);
                }else {
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
                }
                playAttempts++;
            }
        }


        // Runs on both branches, so the band learns the outcome 2 seconds later.
        schedulePlayStateSync();

    }

    /**
     * Sends a stop press without touching playAttempts and without scheduling a state report, so
     * the band's play state updates only through the monitor thread.
     */
    public void stop() {

        final List<String> packages = AppProcessUtils.getRunningServicePackageNames(context);

        if (!packages.contains(musicPackage)||playAttempts>3) {
            selectMusicPackage();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
            sendKeyPress(KeyEvent.KEYCODE_MEDIA_STOP);
        } else {
            sendOrderedKeyPress(KeyEvent.KEYCODE_MEDIA_STOP);
        }


    }


    /**
     * Skips forward. The counter is reset before it is incremented, so a call while audio is
     * active leaves playAttempts at 1, and each call while silent adds 1.
     */
    public void next() {
        if (isPlaying()) {
            playAttempts=0;
        }
        playAttempts++;

        if(playAttempts>3){
            if(!isMusicPlaying()&&!AppProcessUtils.isServiceForeground(context,musicPackage)) {
                showRemindNotification(context);
            }
        }


        final List<String> packages = AppProcessUtils.getRunningServicePackageNames(context);

        if (!packages.contains(musicPackage)||playAttempts>3) {
            selectMusicPackage();
        }

        // Tells onMetaChanged that the next track-change broadcast follows a skip.
        skipPending = true;

        Log.i("MediaStateManagerClient", "onRemoteNextMediaPlayer: "+musicPackage);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Only when the counter is exactly 3, the press is also sent as a broadcast to
            // musicPackage; the AudioManager press below is sent on every call.
            if(playAttempts==3) {
                sendKeyPress(KeyEvent.KEYCODE_MEDIA_NEXT);
            }

            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        } else {
            sendOrderedKeyPress(KeyEvent.KEYCODE_MEDIA_NEXT);
        }


        schedulePlayStateSync();


    }

    /**
     * Skips backward. Unlike next, the counter is incremented before the reset, so a call while
     * audio is active leaves it at 0 rather than 1.
     */
    public void previous() {

        playAttempts++;

        if (isPlaying()) {
            playAttempts=0;
        }

        if(playAttempts>3){
            if(!isMusicPlaying()&&!AppProcessUtils.isServiceForeground(context,musicPackage)) {
                showRemindNotification(context);
            }
        }

        final List<String> packages = AppProcessUtils.getRunningServicePackageNames(context);

        if (!packages.contains(musicPackage)||playAttempts>3) {
            selectMusicPackage();
        }

        skipPending = true;

        Log.i("MediaStateManagerClient", "onRemotePreviousMediaPlayer: "+musicPackage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Same extra targeted press as in next, sent only when the counter is exactly 3.
            if(playAttempts==3) {
                sendKeyPress(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }

            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        } else {
            sendOrderedKeyPress(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }


        schedulePlayStateSync();

    }

    /**
     * Checks play state once, 2 seconds from now, on a new Timer thread, and sends a one-byte
     * state to the band only if it differs from lastPlayState. A change also clears playAttempts,
     * since the player has reacted. Each call creates its own timer, so rapid commands produce
     * several independent checks; a later check that finds lastPlayState already updated sends
     * nothing.
     */
    private void schedulePlayStateSync() {

        final Timer syncTimer = new Timer();
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (lastPlayState != isPlaying()) {
                    Log.i("MediaStateManagerClient", "sendPlayState: "+isPlaying());
                    lastPlayState = isPlaying();
                    playAttempts=0;
                    final byte[] data = buildPlayStatePayload();
                    sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_PLAYSTATE, data);
                }
                syncTimer.cancel();
            }
        }, 2000);

    }

    /**
     * Broadcasts a single key-down media button event restricted by setPackage to musicPackage, so
     * only receivers in that app get it.
     */
    private void sendKeyDown(int keyCode) {
        final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(musicPackage);
        Log.i("MediaStateManagerClient", "mMusicPlayerPKG Down ==="+musicPackage);
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Intent.EXTRA_KEY_EVENT, keyEvent);
        intent.putExtras(bundle);
        context.sendBroadcast(intent, null);
    }

    /**
     * Key-up counterpart of sendKeyDown, also restricted to musicPackage.
     */
    private void sendKeyUp(int keyCode) {
        final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(musicPackage);
        Log.i("MediaStateManagerClient", "mMusicPlayerPKG  UP ==="+musicPackage);
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Intent.EXTRA_KEY_EVENT, keyEvent);
        intent.putExtras(bundle);
        context.sendBroadcast(intent, null);
    }

    /**
     * The down event is always sent before the up event, as a physical button press would deliver
     * them.
     */
    private void sendKeyPress(int keyCode) {
        sendKeyDown(keyCode);
        sendKeyUp(keyCode);
    }

    /**
     * Unrestricted ordered broadcast: receivers get the key event one at a time in priority order,
     * and any of them may abort delivery to the rest. Used only before KitKat.
     */
    private void sendOrderedKeyDown(int keyCode) {
        final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Intent.EXTRA_KEY_EVENT, keyEvent);
        intent.putExtras(bundle);
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Key-up counterpart of sendOrderedKeyDown.
     */
    private void sendOrderedKeyUp(int keyCode) {
        final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Intent.EXTRA_KEY_EVENT, keyEvent);
        intent.putExtras(bundle);
        context.sendOrderedBroadcast(intent, null);
    }

    private void sendOrderedKeyPress(int keyCode) {
        sendOrderedKeyDown(keyCode);
        sendOrderedKeyUp(keyCode);
    }



    /**
     * Sets the music stream volume to the first byte of data and shows the system volume UI. The
     * byte is signed, so a value above 127 arrives negative; data must hold at least one byte.
     */
    public void setStreamVolume(byte[] data) {
        final int volume = (int) data[0];
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Same effect as setStreamVolume.
     */
    public void setStreamVolumeFromData(byte[] data) {
        int volume = data[0];
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Same effect as setStreamVolume.
     */
    public void applyStreamVolume(byte[] data) {
        int volume = data[0];
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Encodes artist and title as length-prefixed byte fields, [artist length][artist bytes][title
     * length][title bytes], writing a length of 0 and no bytes for a missing field. Example:
     * artist "AB" and title "Cde" give 7 bytes, 2,'A','B',3,'C','d','e'. No artist with title "Hi"
     * gives 0,2,'H','i', and neither field gives 0,0.
     */
    public byte[] encodeMediaInfo(Intent intent) {
        String artist = readArtist(intent);
        String title = readTitle(intent);

        if (artist != null && title != null) {
            // getBytes uses the platform default charset, and the length is cast to a byte, so a
            // field longer than 127 bytes gets a negative prefix and one of 256 bytes or more a
            // wrapped one.
            byte[] byteArtist = artist.getBytes();
            byte ArtistLength = (byte) byteArtist.length;
            byte[] byteTitle = title.getBytes();
            byte TitleLengh = (byte) byteTitle.length;
            ByteBuffer dataBuf = ByteBuffer.allocate(byteArtist.length + byteTitle.length + 2);
            dataBuf.put(ArtistLength);
            dataBuf.put(byteArtist);
            dataBuf.put(TitleLengh);
            dataBuf.put(byteTitle);
            return dataBuf.array();
        } else if (artist == null && title != null) {
            byte[] byteTitle = title.getBytes();
            byte TitleLengh = (byte) byteTitle.length;
            ByteBuffer dataBuf = ByteBuffer.allocate(byteTitle.length + 2);
            dataBuf.put((byte) 0);
            dataBuf.put(TitleLengh);
            dataBuf.put(byteTitle);
            return dataBuf.array();
        } else if (artist != null && title == null) {
            byte[] byteArtist = artist.getBytes();
            byte ArtistLength = (byte) byteArtist.length;
            ByteBuffer dataBuf = ByteBuffer.allocate(byteArtist.length + 2);
            dataBuf.put(ArtistLength);
            dataBuf.put(byteArtist);
            dataBuf.put((byte) 0);
            return dataBuf.array();
        } else {
            ByteBuffer dataBuf = ByteBuffer.allocate(2);
            dataBuf.put((byte) 0);
            dataBuf.put((byte) 0);
            return dataBuf.array();
        }
    }

    /**
     * Reads the artist from the intent's extras, trying several keys in turn and keeping the first
     * non-null value. Missing extras throw inside the try and yield null, as does any other
     * exception.
     */
    private String readArtist(Intent intent) {
        String mediaInfo = null;
        Log.i("MediaStateManagerClient", "intentmediaPlayerInfor getAction:"+intent.getAction());
        Bundle bundle = intent.getExtras();
        try {
            mediaInfo = bundle.getString("artist");
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("MUSIC_ARTISI");
            }
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("artist");
            }
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("notify_artistname");
            }
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("ARTIST_NAME");
            }
        } catch (Exception e) {
            Log.i("MediaStateManagerClient", "getMediaArtistInfor failed.");
            mediaInfo = null;
        }
        Log.i("MediaStateManagerClient", "artistInfor:"+mediaInfo);
        return mediaInfo;
    }

    /**
     * Reads the title the same way as readArtist, from its own list of keys in priority order;
     * returns null if none is set or the extras are missing.
     */
    private String readTitle(Intent intent) {
        String mediaInfo = null;
        Bundle bundle = intent.getExtras();
        try {
            mediaInfo = bundle.getString("track");
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("title");
            }
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("MUSIC_TITLE");
            }
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("song_name");
            }
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("notify_audioname");
            }
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("song_title");
            }
            if (mediaInfo == null) {
                mediaInfo = bundle.getString("TRACK_NAME");
            }
        } catch (Exception e) {
            Log.i("MediaStateManagerClient", "getMediaTitleInfor failed.");
            mediaInfo = null;
        }
        Log.i("MediaStateManagerClient", "titleInfor:"+mediaInfo);
        return mediaInfo;
    }


    /**
     * Whether music syncing is switched on in the watch settings. It is read fresh on each call,
     * so the monitor thread follows a change at its next pass.
     */
    public boolean isEnabled() {
        return WatchSettings.getInstance(context).isMusicReminder();
    }

    /**
     * Reports whether any app is playing music through AudioManager; as a side effect, active
     * audio cancels the reminder notification (id 99) if one was ever shown.
     */
    public boolean isMusicPlaying() {
        if(audioManager.isMusicActive()){
            if(notificationManager!=null){
                notificationManager.cancel(99);
            }
        }
        return audioManager.isMusicActive();
    }

    /**
     * Sends a command and payload to the band through CommandManager. The
     * BleCmdManager.getInstance() result is discarded, and the callbacks are empty, so success and
     * failure are not observed by callers.
     */
    public static void sendToDevice(BandProtocol.BandCommand command, byte[] data) {
        BleCmdManager.getInstance();
        CommandManager commandManager = CommandManager.getInstance();
        commandManager.sendCommand(command, data, new CommandManager.CommandCallback() {
            @Override
            public void onSuccess(long commandId) {
            }

            @Override
            public void onFailure(long commandId, int errorCode) {
            }
        });
    }

    /**
     * One byte: 1 when audio is active, 0 otherwise.
     */
    private byte[] buildPlayStatePayload() {
        final byte isPlaying = (byte) (this.isPlaying() ? 1 : 0);
        final ByteBuffer dataBuf = ByteBuffer.allocate(1);
        dataBuf.put(isPlaying);
        return dataBuf.array();
    }
    /**
     * Two bytes, maximum then current music volume; for example, a maximum of 15 at level 7 gives
     * 15,7.
     */
    private byte[] buildVolumePayload() {
        final byte maxVolume = (byte) this.getMaxVolume();
        final byte currentVolume = (byte) this.getCurrentVolume();
        final ByteBuffer dataBuf = ByteBuffer.allocate(2);
        dataBuf.put(maxVolume);
        dataBuf.put(currentVolume);
        return dataBuf.array();
    }


    /**
     * Same check and side effect as isMusicPlaying; callers use both names.
     */
    public boolean isPlaying() {
        if(audioManager.isMusicActive()){
            if(notificationManager!=null){
                notificationManager.cancel(99);
            }
        }
        return audioManager.isMusicActive();
    }
    private int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private int getCurrentVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Starts a background thread that every 2 seconds reports play-state and volume changes to the
     * band. When the notification listener service is not running, it also tracks the active
     * player through findActiveMusicService. The thread runs until stopStateMonitor clears
     * monitoring. Each call starts a new thread and resets lastVolume so the volume is sent again.
     */
    public void startStateMonitor(final MediaTaskHandler handler) {

        lastVolume = -1 ;
        monitoring = true;

        Log.i("MediaStateManagerClient", "startMediaPlayerRunningStateThread: ");
        Thread mStateMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (monitoring) {
                    // Report only changes, and only while syncing is enabled and the band is
                    // connected.
                    if (isEnabled() && handler.isConnected() && lastPlayState != isPlaying()) {
                        Log.i("MediaStateManagerClient", "mOldPlayState: " + lastPlayState + " mNewPlayState: " + isPlaying());
                        final byte[] data = buildPlayStatePayload();
                        sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_PLAYER_PLAYSTATE, data);
                        lastPlayState = isPlaying();
                        playAttempts=0;

                    } else if (!isEnabled() || !handler.isConnected()) {
                        // While disabled or disconnected, lastPlayState is held at the opposite of
                        // the current state, so the first pass after re-enabling sees a difference
                        // and sends the state. Example: music playing while disconnected sets it
                        // to false; on reconnection, false differs from true and a report goes
                        // out.
                        if(isPlaying()){
                            lastPlayState = false;
                        }else{
                            lastPlayState = true;
                        }

                    }

                    if (isEnabled() && handler.isConnected() && lastVolume != getCurrentVolume()) {
                        Log.i("MediaStateManagerClient", "mOldVolumeInfor: " + lastVolume + "mNewmVolumeInfor: " + (getCurrentVolume()));
                        final byte[] data = buildVolumePayload();
                        sendToDevice(BandProtocol.BandCommand.SEND_MEDIA_VOLUME_INFOR, data);
                        lastVolume = getCurrentVolume();
                    }else if (!isEnabled() || !handler.isConnected()) {
                        // -1 matches no real volume, so the volume is resent on reconnection.
                        lastVolume = -1;
                    }

					/* get current music player package */
                    if(!isNotificationListenerEnabled(context)) {
                        String latestMusicPackage = findActiveMusicService(context);
                        if (latestMusicPackage != null) {
                            musicPackage = latestMusicPackage;
                        }
                    }

                    try {
                        // Sets the poll interval. An interrupt only cuts one sleep short, and the
                        // loop keeps running while monitoring is true.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {

                    }
                }
            }
        });
        mStateMonitorThread.start();
    }

    /**
     * Ends the monitor loop after its current pass. The thread is not interrupted, so it may take
     * up to one 2-second sleep to exit.
     */
    public void stopStateMonitor() {
        monitoring = false;
    }

    /**
     * Builds a filter matching every action in MusicPlayerConstants.musicBroadcastActions.
     */
    public IntentFilter createMediaIntentFilter() {
        IntentFilter iFilter = new IntentFilter();
        int i = 0;
        for (i = 0; i < MusicPlayerConstants.musicBroadcastActions.length; i++) {
            iFilter.addAction(MusicPlayerConstants.musicBroadcastActions[i]);
        }
        return iFilter;
    }

    /**
     * Replaces any earlier payload stored for the same command.
     */
    public void putCachedData(int command, byte[] data) {
        cachedData.put(command, data);
    }

    public byte[] getCachedData(int command) {
        return cachedData.get(command);
    }

    /**
     * Chooses musicPackage afresh, clearing it first so it stays null when nothing matches. On API
     * 22 and above, it takes the first running music service whose package differs from the
     * previous choice, so a re-selection after failures tries another running player when one
     * exists, and otherwise falls back to the first known player among launcher apps. On older
     * releases it tries running tasks, then processes, then services, each filtered to known
     * players, and finally launcher apps.
     */
    private void selectMusicPackage() {

        knownPlayerPackages = AppProcessUtils.getLauncherPackageNames(context);

        List<String> thirdMusicPlayers = new ArrayList();
        List<String> systemMusicPlayers = new ArrayList();

        // Kept only to skip the current player when choosing among running services.
        String oldMusicPackage = musicPackage;

        musicPackage = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            List<String> runingServiceList = filterMusicPackages(AppProcessUtils.getRunningServicePackageNames(context));

            if (runingServiceList.size() > 0) {
                for (String pkg : runingServiceList) {
                    // If the previous choice is the only running music service, no package is
                    // taken here and the launcher fallback below decides.
                    if (pkg != null && !pkg.equals(oldMusicPackage)) {
                        musicPackage = pkg;
                        break;
                    }
                }
                if (musicPackage == null) {
                    selectFirstMusicPackage(knownPlayerPackages);
                }
            } else {
                selectFirstMusicPackage(knownPlayerPackages);
            }

        } else {


            List<String> runingTaskPackagesList = filterMusicPackages(AppProcessUtils.getRunningTaskPackageNames(context));

            if (runingTaskPackagesList.size() > 0) {
                musicPackage = runingTaskPackagesList.get(0);
            } else {

                List<String> runingProcessList = filterMusicPackages(AppProcessUtils.getRunningProcessNames(context));

                if (runingProcessList.size() > 0) {
                    musicPackage = runingProcessList.get(0);
                } else {

                    List<String> runingServiceList = filterMusicPackages(AppProcessUtils.getRunningServicePackageNames(context));
                    if (runingServiceList.size() > 0) {
                        musicPackage = runingServiceList.get(0);
                    } else {
                        selectFirstMusicPackage(knownPlayerPackages);
                    }
                }
            }
        }
    }

    /**
     * Picks a player from launcher apps matching known player names, keeping the last one that is
     * a system app; if none is, musicPackage is left unchanged.
     */
    private void selectKnownPackage() {

           knownPlayerPackages = AppProcessUtils.getLauncherPackageNames(context);
           List<String> thirdMusicPlayers = filterMusicPackages(knownPlayerPackages);

           for(String packName:thirdMusicPlayers){
                if(AppProcessUtils.isSystemApp(context,packName)){
                    musicPackage = packName;
                }
        }
    }

    /**
     * Keeps each name that contains any known player string as a substring; a name matching
     * several strings is added once per match. Entries must be non-null.
     */
    private List<String> filterMusicPackages(List<String> packageNames){

        List<String> musicPackages = new ArrayList<>();
        String[] filterPackages = MusicPlayerConstants.musicPlayerPackages;

        int filtersLen = filterPackages.length;

        for (String pkg : packageNames) {
            for (int i = 0; i < filtersLen; i++) {
                if (pkg.contains(filterPackages[i])) {
                    musicPackages.add(pkg);
                }
            }
        }
        return musicPackages;
    }

    /**
     * Sets musicPackage to the first known player string, in MusicPlayerConstants order, that
     * appears exactly in packageNames. An entry is skipped only when musicPackage already holds
     * that same String object. If none appears, musicPackage is unchanged.
     */
    private void selectFirstMusicPackage(List<String> packageNames) {

        String[] filterPackages = MusicPlayerConstants.musicPlayerPackages;

        int filtersLen = filterPackages.length;
        for (int i = 0; i < filtersLen; i++) {
            if (packageNames.contains(filterPackages[i])) {
                if (musicPackage != filterPackages[i]) {
                    musicPackage = filterPackages[i];
                    break;
                }
            }
        }
    }

    /**
     * Entry point for music app broadcasts: schedules a play-state check, then updates
     * musicPackage. The new package comes from the "pkg" extra of a musicAppNotification intent,
     * or is inferred from the action string otherwise.
     */
    public void handleIntent(Intent intent) {

        /* check music state */
        schedulePlayStateSync();
        if (intent != null && intent.getAction() != null) {
            if("musicAppNotification".equals(intent.getAction())){
                String pkg = intent.getStringExtra("pkg");
                // An empty or missing pkg extra leaves the current choice.
                if(!TextUtils.isEmpty(pkg)){
                    musicPackage = pkg;
                }
            }else {
                updateMusicPackage(intent.getAction());
            }
        }
    }

    /**
     * Infers the player from a broadcast action string. An action containing either of the two
     * prefixes checked first tries service detection, then falls back to a fixed package or to
     * selectKnownPackage. Other actions are matched by substring against known player names. On
     * the first match, a detected service wins; otherwise that name is used only if it appears in
     * knownPlayerPackages. Unmatched actions change nothing.
     */
    private void updateMusicPackage(String action) {
        String[] filterPackages = MusicPlayerConstants.musicPlayerPackages;
        int filtersLen = MusicPlayerConstants.musicPlayerPackages.length;

        if (action.contains("com.sec.android")||action.contains("com.cyrero.music5")) {
            String latestMusicPackage = findActiveMusicService(context);

            if (latestMusicPackage != null) {
                musicPackage = latestMusicPackage;
            } else {
                if (action.contains("com.sec.android")) {
                    musicPackage = "com.sec.android.app.music";
                } else {
                    selectKnownPackage();
                }
            }

            Log.i("MediaStateManagerClient", "setMusicPlayerApk: "+ musicPackage);
            return;
        }

        for (int i = 0; i < filtersLen; i++) {
            if (action.contains(filterPackages[i])) {

                String musicActivePackage = findActiveMusicService(context);

                if (musicActivePackage != null) {
                    musicPackage = musicActivePackage;
                } else {
                    if (knownPlayerPackages.contains(filterPackages[i])) {
                        musicPackage = filterPackages[i];
                    }
                }

                Log.i("MediaStateManagerClient", "setMusicPlayerApk: "+ musicPackage);

                break;
            }
        }
    }


    /**
     * Handles a metadata broadcast. When a skip is pending, the action is one of the listed
     * track-change actions and audio has stopped, a play press is sent to musicPackage, so the
     * skip also resumes playback. Otherwise, active audio just clears the attempt counter. Both
     * flags are cleared at the end, so only the first broadcast after a skip can trigger the
     * resume.
     */
    public void onMetaChanged(Intent intent) {

        String action = null;
        if(intent!=null)action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.android.music.metachanged":
                case "com.google.android.music.metachanged":
                case "com.jrdcom.music.metachanged":
                case "com.cyrero.music5.TRACK_HAS_CHANGED":
                case "com.spotify.music.metadatachanged":
                case "com.android.mediacenter.metachanged":
                case "com.lge.music.metachanged":
                case "com.htc.music.metachanged":
                case "com.sonyericsson.music.TRACK_TO_BE_PREPARED":
                case "com.lewa.player.metachanged":
                case "com.deezer.playerservice.action.TOGGLE_PLAYBACK":
                case "com.sec.android.music.state.PLAY_STATE_CHANGED":
                case "com.musixmatch.android.lyrify.metachanged":
                    trackChanged = true;
                    break;
            }
        }


        // trackChanged was set just above in this same call, so the pending skip is matched only
        // against this intent's action.
        if (skipPending && trackChanged) {
            if (!isMusicPlaying()) {
                sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY);
                playAttempts=0;
            }
        } else if (isMusicPlaying()) {
            playAttempts=0;
        }


        trackChanged=false;
        skipPending=false;

    }

    /**
     * Returns the package of a music service that just became active, or null, by comparing the
     * current music services with the snapshot from the previous call. A single newly started
     * service wins. Otherwise, a service whose last activity time advanced and that is in the
     * foreground, or just changed its foreground flag, becomes a candidate. One candidate is
     * returned; among several, the first foreground one in HashMap iteration order wins, and that
     * order is unspecified. The snapshot is replaced by the current list before every return.
     */
    private String findActiveMusicService(Context context) {

        // Locks on the class rather than the instance; both the monitor thread and intent handling
        // call this method and share the two maps.
        synchronized (MediaPlayerController.class) {

            if (runningServiceCache == null) {
                runningServiceCache = new HashMap<>();
            }
            if (foregroundCandidates == null) {
                foregroundCandidates = new HashMap<>();
            } else {
                foregroundCandidates.clear();
            }

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Up to 1000 running services are read. Only those whose class is a known music
            // service are kept, one per package, with a later service of the same package
            // replacing an earlier one.
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(1000);

            Map<String, ActivityManager.RunningServiceInfo> runningServices = new HashMap<>();
            for (ActivityManager.RunningServiceInfo service : services) {
                boolean liveService = isMusicServiceClass(service.service.getClassName());
                if (liveService) {
                    runningServices.put(service.service.getPackageName(), service);
                }
            }

            Set<Map.Entry<String, ActivityManager.RunningServiceInfo>> runningSet = runningServices.entrySet();

            // Look for any new music service, return service found (if any)
            for (Map.Entry<String, ActivityManager.RunningServiceInfo> entry : runningSet) {

                // Exactly one more service than last time marks a newly started player. Example:
                // snapshot {A}, now {A, B}; B is not in the snapshot, so B is returned. On the
                // first call the snapshot is empty, so a single running music service is returned
                // at once.
                if (runningServiceCache.size() < runningServices.size()
                        && runningServiceCache.size() + 1 == runningServices.size()) {
                    if (!runningServiceCache.containsKey(entry.getKey())) {
                        runningServiceCache.clear();
                        runningServiceCache.putAll(runningServices);
                        return entry.getKey();
                    }
                }
            }

            for (Map.Entry<String, ActivityManager.RunningServiceInfo> entry : runningSet) {

                if (runningServiceCache.get(entry.getKey()) != null) {

                    // lastActivityTime is compared only from KitKat on; older releases find no
                    // candidates here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Long.compare(runningServiceCache.get(entry.getKey()).lastActivityTime, entry.getValue().lastActivityTime) < 0) {
                        // A service becomes a candidate when its activity advanced and it is now
                        // in the foreground or its foreground flag changed, which also covers
                        // leaving the foreground.
                        if (runningServiceCache.get(entry.getKey()).foreground != entry.getValue().foreground ||
                                entry.getValue().foreground) {
                            Log.i("MediaStateManagerClient", "getLatestMusicApk: " + runningServiceCache.get(entry.getKey()).lastActivityTime +
                                    ", " + entry.getValue().lastActivityTime + " , " + runningServiceCache.get(entry.getKey()).foreground + " , " + entry.getValue().foreground + entry.getKey());
                            foregroundCandidates.put(entry.getKey(), entry.getValue().foreground);
                        }

                    }
                }
            }

            // A single candidate is returned whether or not it is in the foreground.
            if (foregroundCandidates.size() == 1) {
                runningServiceCache.clear();
                runningServiceCache.putAll(runningServices);
                for (Map.Entry<String, Boolean> entry : foregroundCandidates.entrySet()) {
                    runningServiceCache.clear();
                    runningServiceCache.putAll(runningServices);
                    return entry.getKey();
                }
            } else {

                /*
                 * check if any candidates left in foreground, if so, take
                 * first
                 */

                for (Map.Entry<String, Boolean> entry : foregroundCandidates.entrySet()) {
                    if (entry.getValue()) {
                        runningServiceCache.clear();
                        runningServiceCache.putAll(runningServices);
                        return entry.getKey();
                    }
                }

            }

            // Nothing new was found; refresh the snapshot so the next call compares against the
            // current state.
            runningServiceCache.clear();
            runningServiceCache.putAll(runningServices);
            return null;
        }

    }

    /**
     * Exact, case-sensitive match of a service class name against
     * MusicPlayerConstants.musicServiceClasses.
     */
    private boolean isMusicServiceClass(String classname) {
        boolean isService = false;
        for (final String s : MusicPlayerConstants.musicServiceClasses) {
            if (classname.equals(s)) {
                isService = true;
                break;
            }
        }
        return isService;
    }


    /**
     * Posts the reminder notification with id 99, the id that isPlaying and isMusicPlaying cancel
     * once audio starts; storing the manager here is what enables that cancel. Posting again
     * replaces the earlier reminder. It uses the default sound, vibration and lights and is
     * dismissed when tapped.
     */
    private void showRemindNotification(Context context) {


        notificationManager = NotificationUtil.getNotificationManager(context);

        NotificationCompat.Builder builder = NotificationUtil.createNotificationBuilder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher).
                setContentTitle(this.context.getResources().getString(R.string.setting_version_title)).
                setContentText(this.context.getResources().getString(R.string.muisic_open_remind));

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);




        Notification notification = builder.build();
        notificationManager.notify(99, notification);
    }


    /**
     * True when the app's NotificationsListener service appears among running service class names;
     * this checks that the service runs, not whether notification access is granted.
     */
    private boolean isNotificationListenerEnabled(Context context) {
        List<String> runningServiceClassNames = AppProcessUtils.getRunningServiceClassNames(context);
        if(runningServiceClassNames.contains(NotificationsListener.class.getName())){
            return true;
        }else{
            return false;
        }

    }
}
