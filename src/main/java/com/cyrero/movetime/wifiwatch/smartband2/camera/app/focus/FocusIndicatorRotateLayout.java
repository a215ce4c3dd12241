/*
 * Draws a focus ring as the view's background: showStart gives a white oval outline, showEnd turns
 * it green or red and posts clear to run reset after 800 ms, and reset drops the pending clear and
 * the background. One GradientDrawable is reused.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera.app.focus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The focus ring over the preview: white while the camera focuses, then green (focused) or red
 * (failed) for a moment.
 */
public class FocusIndicatorRotateLayout extends FrameLayout {
    private static final int SHOW_END_MS = 800;

    private final GradientDrawable ring = new GradientDrawable();
    private final Runnable clear = new Runnable() {
        @Override
        public void run() {
            reset();
        }
    };

    public FocusIndicatorRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
    }

    public void showStart() {
        // Cancels a clear left by an earlier showEnd, which would otherwise wipe this white ring.
        removeCallbacks(clear);
        ring.setStroke(4, Color.WHITE);
        setBackground(ring);
    }

    public void showEnd(boolean success) {
        ring.setStroke(4, success ? Color.GREEN : Color.RED);
        setBackground(ring);
        // Removing before posting restarts the 800 ms on repeated calls instead of stacking
        // timers.
        removeCallbacks(clear);
        postDelayed(clear, SHOW_END_MS);
    }

    public void reset() {
        removeCallbacks(clear);
        setBackground(null);
    }
}
