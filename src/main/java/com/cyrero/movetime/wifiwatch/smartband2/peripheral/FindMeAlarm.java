/*
 * Rings the phone when the watch asks to find it: a bundled sound plays three times in a row on
 * the alarm stream at full volume while the device vibrates in a loop. All state is held in static
 * fields, so stopRinging, called from anywhere, can stop the players, restore the saved alarm
 * volume and cancel the vibration that startRinging set up. When the third play ends, the find-me
 * result is sent to the band, ringing stops, and the context, which must be an Activity, is
 * finished.
 */
package com.cyrero.movetime.wifiwatch.smartband2.peripheral;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.util.NotificationUtil;

import java.io.IOException;

public class FindMeAlarm {

    private static AudioManager audioManager;
    /**
     * -1 means no volume has been saved, so stopping restores nothing.
     */
    private static int savedVolume = -1;
    /**
     * Three players share one sound so it plays three times without a gap; stopSystemAlarm
     * releases them and sets them to null.
     */
    private static MediaPlayer firstPlayer;
    private static MediaPlayer secondPlayer;
    private static MediaPlayer thirdPlayer;
    public static Vibrator vibrator;

    public static void startRinging(Context context) {
        startSystemAlarm(context);
        startVibration(context);
    }

    public static void stopRinging(Context context) {
        stopSystemAlarm(context);
        stopVibration();
    }

    private static void startSystemAlarm(final Context context) {
        Log.v("FindmeRingTag", "callSystemAlarmRing start");
        // get the audio manager
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        firstPlayer = new MediaPlayer();
        secondPlayer = new MediaPlayer();
        thirdPlayer = new MediaPlayer();
        // One file descriptor feeds all three players and is closed right after; each player keeps
        // its own access once setDataSource returns.
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.smooth_buoy);
        try {
            firstPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            firstPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            firstPlayer.prepare();
            secondPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            secondPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            secondPlayer.prepare();
            thirdPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            thirdPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            thirdPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // save current volume
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            // raise the alarm volume to its maximum, only where stopSystemAlarm may set it back
            NotificationManager n = NotificationUtil.getNotificationManager(context);
            // Before Android N the volume may be changed freely; from N on only with notification
            // policy access, the same test stopSystemAlarm uses before restoring.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || n.isNotificationPolicyAccessGranted()) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 2);
            }
            // start play
            Log.v("FindmeRingTag", "mMediaPlayer:" + firstPlayer);
            if (firstPlayer != null) {
                // The release string is compared as text, so for example "4.4.4" sorts before
                // "5.0.0" and the player is stopped and prepared again before use.
                if (Build.VERSION.RELEASE.compareTo("5.0.0") < 0) {
                    firstPlayer.stop();
                    firstPlayer.prepare();
                }
                // Chaining makes the second and third players start as each previous one finishes.
                firstPlayer.setNextMediaPlayer(secondPlayer);
                secondPlayer.setNextMediaPlayer(thirdPlayer);
                firstPlayer.start();
                // Only the last player's completion ends the alarm.
                thirdPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                        BleCmdManager.getInstance();
                        CommandManager.getInstance().sendCommand(BandProtocol.BandCommand.SEND_FINE_ME_RESULT, null, new CommandManager.CommandCallback() {
                            @Override
                            public void onSuccess(long reqId) {

                            }

                            @Override
                            public void onFailure(long reqId, int errCode) {

                            }
                        });
                        stopRinging(context);
                        // The cast requires startRinging to have been given an Activity.
                        Activity activity = (Activity) context;
                        activity.finish();
                    }
                });
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void startVibration(Context context) {
        Log.d("FindmeRingTag", "callSystemDeviceVibration start");
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The first value is a wait, then on and off times alternate: 600 off, 800 on, 600 off,
        // 800 on, 600 off, repeating from index 0 until cancelled.
        long[] pauses = new long[]{600, 800, 600, 800, 600};
        vibrator.vibrate(pauses, 0);
    }

    private static void stopSystemAlarm(Context context) {
        Log.d("FindmeRingTag", "cancelSystemAlarmRing start");
        // Players are stopped only if all three exist and one is still playing, but each existing
        // one is released either way.
        if (null != firstPlayer && null != secondPlayer && null != thirdPlayer && (firstPlayer.isPlaying() || secondPlayer.isPlaying() || thirdPlayer.isPlaying() )) {
            Log.d("FindmeRingTag", "cancelSystemAlarmRing stop run");
            firstPlayer.stop();
            secondPlayer.stop();
            thirdPlayer.stop();
        }
        if (null != firstPlayer) firstPlayer.release();
        if (null != secondPlayer) secondPlayer.release();
        if (null != thirdPlayer) thirdPlayer.release();
        firstPlayer = null;
        secondPlayer =null;
        thirdPlayer = null;

        // Restoring needs a saved volume and a live audio manager; nulling the manager afterwards
        // keeps a second stop from restoring again.
        if (audioManager != null && savedVolume >= 0) {

            NotificationManager n = NotificationUtil.getNotificationManager(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    !n.isNotificationPolicyAccessGranted()) {
                // If we don't have permission to change the ringer mode, don't...
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 2);
            }

        }
        audioManager = null;
    }

    public static void stopVibration() {
        // Cancels only on hardware that has a vibrator, then drops the reference.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
        vibrator = null;
    }

}
