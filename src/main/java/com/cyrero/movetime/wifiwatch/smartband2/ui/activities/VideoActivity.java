/*
 * Plays the video in the layout's VideoView, with a MediaController attached, starting in
 * onCreate. The activity finishes itself once playback completes. Exceptions during setup are
 * logged instead of thrown, and playback errors are logged and left to VideoView's default
 * handling.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

public class VideoActivity extends BaseActivity {
    private VideoView videoView;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = (VideoView) findViewById(R.id.help_video);
        mediaController = new MediaController(this);
        // Any exception while wiring the controller or starting playback is only logged, and
        // onCreate goes on to install the listeners.
        try {
            videoView.setMediaController(mediaController);
            mediaController.setMediaPlayer(videoView);
            videoView.start();
            videoView.requestFocus();
        } catch (Exception e) {
            Log.e("VideoActivity", "start video error!" + e);
        }
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // finish() only schedules the close, so the log line below still runs.
                finish();
                Log.i("VideoActivity", "video complete!");
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("VideoActivity", "video play error!");
                // Returning false marks the error as unhandled. VideoView's default handling then
                // runs, and by the MediaPlayer contract that ends in the completion listener,
                // which calls finish().
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
