/*
 * Shows three switches for music, camera and video gesture control. Each change is saved in
 * WatchSettings and then pushed through the matching SettingsSyncManager sync call. onCreate takes
 * both singletons before wiring the listeners, and onResume sets the switches from the stored
 * values each time the screen returns.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;

/**
 * Show the gesture function.include music control and camera control
 */
public class GesureActivity extends BaseActivity {

    private ImageButton backButton;
    private WatchSettings preferences;
    private Switch musicControlSwitch;
    private Switch cameraControlSwitch;
    private Switch videoControlSwitch;
    private SettingsSyncManager gestureController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesure);

        // Fetched before any listener is attached, because every listener and onResume use these
        // two fields.
        preferences = WatchSettings.getInstance(this);

        gestureController = SettingsSyncManager.getInstance(this);

        //Init back button
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        musicControlSwitch = (Switch) findViewById(R.id.gesure_music_control_switch);
        musicControlSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // This reads the same value as isChecked. The preference is written before
                        // the sync call.
                        boolean isCheck = musicControlSwitch.isChecked();
                        preferences.setMusicReminder(isCheck);
                        gestureController.syncMusicControl();
                    }
                });

        cameraControlSwitch = (Switch) findViewById(R.id.gesure_camera_control_switch);
        cameraControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isCheck = cameraControlSwitch.isChecked();
                // Same order as the music switch: store the camera flag, then call the camera
                // sync.
                preferences.setCameraReminder(isCheck);
                gestureController.syncCameraControl();
            }
        });

        videoControlSwitch = (Switch) findViewById(R.id.gesure_video_control_switch);
        videoControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isCheck = videoControlSwitch.isChecked();
                // Same order again for video: store the flag, then call syncVideoControl.
                preferences.setVideoReminder(isCheck);
                gestureController.syncVideoControl();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean enableMusicControl = preferences.isMusicReminder();
        // setChecked fires a listener only when the state changes. That listener writes the same
        // value back and triggers one sync for that switch.
        musicControlSwitch.setChecked(enableMusicControl);
        boolean enableCameraControl = preferences.isCameraReminder();
        cameraControlSwitch.setChecked(enableCameraControl);
        boolean enableVideoControl = preferences.isVideoReminder();
        videoControlSwitch.setChecked(enableVideoControl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


}
