package com.cyrero.movetime.wifiwatch.smartband2.camera.app;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * The on-screen controls of the remote camera (on the setting layer): a button that switches
 * between the back and the front camera.
 */
public class ControlPanel extends ViewListener {

    public interface ControlPanelListener {
        /** Returns true when the switch was handled. */
        boolean onSwitchCamera();
    }

    private ControlPanelListener listener;

    public ControlPanel(RemoteCamera camera) {
        super(camera, 3);
        initialize();
    }

    public void setListener(ControlPanelListener listener) {
        this.listener = listener;
    }

    @Override
    protected View createView() {
        ImageButton switchButton = new ImageButton(camera);
        switchButton.setImageResource(android.R.drawable.ic_menu_camera);
        switchButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSwitchCamera();
                }
            }
        });
        return switchButton;
    }

    @Override
    public void release() {
        super.release();
        listener = null;
    }
}
