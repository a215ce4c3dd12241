/*
 * Draws the points as red dots joined by lines, scaled into the padded area. Each draw re-reads
 * the list last passed to setValue. Every map needs both "time" and "value", since a missing key
 * unboxes null and the draw fails. The first and last points set the time span, so the list is
 * expected in time order.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Heart-rate line chart: the points given to setValue (maps with the keys "time" and "value"),
 * time across from the first point to the last, value up from 0 to the highest value.
 */
public class HeartRateChartPanel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Map<String, Long>> points;

    public HeartRateChartPanel(Context context) {
        this(context, null);
    }

    public HeartRateChartPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);
    }

    public void setValue(List<Map<String, Long>> points) {
        this.points = points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null || points.isEmpty()) {
            return;
        }
        long firstTime = points.get(0).get("time");
        // At least 1, so a single point or equal times cause no division by zero; for example,
        // times 1000 to 1600 give a span of 600, and a point at 1300 lands halfway across.
        long timeSpan = Math.max(1, points.get(points.size() - 1).get("time") - firstTime);
        // Starting at 1 keeps all-zero values from dividing by zero; with a highest value of 120,
        // a value of 60 sits halfway up.
        long maxValue = 1;
        for (Map<String, Long> point : points) {
            maxValue = Math.max(maxValue, point.get("value"));
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float lastX = 0, lastY = 0;
        for (int i = 0; i < points.size(); i++) {
            Map<String, Long> point = points.get(i);
            float x = getPaddingLeft() + width * (point.get("time") - firstTime) / (float) timeSpan;
            float y = getPaddingTop() + height - height * point.get("value") / (float) maxValue;
            // The first point has no predecessor, so it gets only its dot.
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            canvas.drawCircle(x, y, 4, paint);
            lastX = x;
            lastY = y;
        }
    }
}
