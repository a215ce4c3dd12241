/*
 * Draws a circular progress indicator sized from the view's smaller side. A light grey full ring
 * is drawn first, then a blue arc clockwise from the top covering the done share, then the whole
 * percentage in the centre. max and progress are read and written under the object lock, and the
 * setters redraw through postInvalidate, which may be called from any thread.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress bar: a grey ring with the done part drawn over it as an arc from the top, and
 * the percentage in the middle.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * Lowering max also clamps progress to it; max 0 is allowed and draws 0%.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
        if (progress > max) {
            progress = max;
        }
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        // Values above max are clamped, so progress never exceeds max.
        this.progress = Math.min(progress, max);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the smaller side, at least 4 px. For example, a 240x300 view
        // gives stroke 20 and radius 100, so the ring's outer edge (110) stays inside the 120
        // half-width.
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);

        // The long product avoids int overflow, and the percent truncates: progress 2 of max 3
        // gives 66, so the arc sweeps 237.6 degrees.
        int percent = max > 0 ? (int) (progress * 100L / max) : 0;
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Android angles run clockwise from three o'clock, so -90 starts the arc at the top.
        canvas.drawArc(oval, -90, 360f * percent / 100f, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(radius / 2f);
        String text = percent + "%";
        // The text is centred horizontally by its measured width, and its baseline sits a third of
        // the text size below the centre.
        canvas.drawText(text, cx - paint.measureText(text) / 2f, cy + paint.getTextSize() / 3f, paint);
    }
}
