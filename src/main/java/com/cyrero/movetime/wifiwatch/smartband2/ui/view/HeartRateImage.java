/*
 * Draws a horizontal heart-rate scale from 0 to 210 under the view's image. The scale has a dot
 * every 10 units and a label every 20. While beating is set, it also shows a shaded band with
 * round ends from startValue to endValue. onMeasure stores the spec sizes that onDraw scales every
 * position from, and the image is drawn last, on top.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HeartRateImage extends ImageView {
    private final int scaleWidth = 210;
    private final int scaleMin = 0;
    private final int scaleMax = 210;

    private int width;
    private int height;
    private int centerY;
    private int radius;
    private int lobeHeight;
    private int startValue = scaleMin;
    private int endValue = scaleMax;
    private boolean beating = false;

    public HeartRateImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes both spec sizes as they are, whatever the mode, so the view fills whatever it is
     * offered.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int barPadding = width / 20;
        int barWidth = width - barPadding * 2;
        int x;
        int y;
        int rectWidth;
        // Maps scale units to pixels. For example, width 420 gives padding 21, bar 378 and ratio
        // 1.8, so 0 sits at x 21 and 210 at x 399.
        float scaleRatio = (float) barWidth / (float) scaleWidth;
        int startX = barPadding + (int) (startValue * scaleRatio);
        int endX = barPadding + (int) (endValue * scaleRatio);
        Paint paint = new Paint();

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);

        centerY = height * 2 / 5;
        lobeHeight = height / 5;
        radius = lobeHeight / 2;
        if (beating) {
            x = startX;
            y = centerY - (lobeHeight / 2);
            rectWidth = endX - startX;
            paint.setARGB(0xFF, 0xFF, 0xD5, 0xE2);
            canvas.drawRect(x, y, x + rectWidth, centerY + (lobeHeight / 2), paint);
            paint.setARGB(0xFF, 0xFF, 0x2C, 0x6D);
            canvas.drawCircle(x, centerY, radius, paint);
            canvas.drawCircle(x + rectWidth, centerY, radius, paint);
        }
        paint.setARGB(0xFF, 0xBB, 0xC5, 0xCC);

        // The dot radius is twice the ratio, floored to at least 1. With ratio 1.8 it is 3, and
        // the labels use text size 9.
        int r = (int) (10 * scaleRatio / 5);
        if (r < 1) {
            r = 1;
        }
        y = height * 2 / 3;
        paint.setTextSize(r * 3);
        for (int i = scaleMin; i <= scaleMax; ++i) {
            if (i % 10 == 0) {
                // Each dot is shifted left by its radius, and its label is centred on that shifted
                // x, below the dot by the text size plus one diameter.
                x = (int) (barPadding + i * scaleRatio - r);
                canvas.drawCircle(x, y, r, paint);
                if (i % 20 == 0) {
                    String number = String.valueOf(i);
                    canvas.drawText(number, (int) (x - paint.measureText(number) / 2), (int) (y + paint.getTextSize() + r * 2), paint);
                }
            }
        }

        super.onDraw(canvas);
    }
}
