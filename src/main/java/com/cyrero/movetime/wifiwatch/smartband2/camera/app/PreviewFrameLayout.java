/*
 * Shrinks whichever side of the offered space is too long for the ratio and measures the children
 * at the result, so the preview is letterboxed rather than stretched.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds the camera preview at the preview's aspect ratio (long side over short side), as large as
 * it fits.
 */
public class PreviewFrameLayout extends RelativeLayout {
    private double aspectRatio = 4.0 / 3.0;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        if (ratio <= 0.0) {
            throw new IllegalArgumentException("ratio " + ratio);
        }
        // A ratio below 1 is inverted, so 0.75 and 4/3 give the same layout whatever the
        // orientation.
        if (ratio < 1.0) {
            ratio = 1.0 / ratio;
        }
        // Lays out again only on a change, which avoids a measure pass for each call.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // A zero width or height passes through unchanged.
        if (width > 0 && height > 0) {
            boolean portrait = height > width;
            int longSide = portrait ? height : width;
            int shortSide = portrait ? width : height;
            // Example with 1080×1920 and 4/3: the long side 1920 exceeds 1080×4/3 = 1440, so it
            // becomes 1440 and the view measures 1080×1440; the casts drop fractions.
            if (longSide > shortSide * aspectRatio) {
                longSide = (int) (shortSide * aspectRatio);
            } else {
                shortSide = (int) (longSide / aspectRatio);
            }
            width = portrait ? shortSide : longSide;
            height = portrait ? longSide : shortSide;
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
