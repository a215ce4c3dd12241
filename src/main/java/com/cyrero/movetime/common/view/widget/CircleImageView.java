/*
 * Clips the image to a circle centred in the padded content area, with a diameter equal to that
 * area's shorter side. The circle is rebuilt on each size change, and onDraw applies it only while
 * the image itself is drawn.
 */
package com.cyrero.movetime.common.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside the largest circle that fits its padded bounds, as avatars are shown.
 */
public class CircleImageView extends ImageView {
    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: at 100 by 80 with padding of 10 on every side, the content is 80 by 60, so the
        // circle has its centre at 50, 40 and a radius of 30.
        float contentW = w - getPaddingLeft() - getPaddingRight();
        float contentH = h - getPaddingTop() - getPaddingBottom();
        // Reset clears the circle from the previous size, so circles do not pile up.
        clipPath.reset();
        clipPath.addCircle(getPaddingLeft() + contentW / 2f, getPaddingTop() + contentH / 2f,
                Math.min(contentW, contentH) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring the canvas limits the clip to the image drawn by super.onDraw.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
