/*
 * Draws a horizontal range chart in which each record gets one row, stacked from the top by list
 * index. Each row shows its label at the left edge and a tick row across a 0 to 200 value axis. A
 * bar and end dots mark the span from the record's level to its kind. setData stores the list and
 * calls invalidate, which posts the redraw to the main looper. onMeasure stores the size that
 * onDraw uses for all layout maths. A separate branch draws only the axis when showEmpty is set,
 * and then clears the flag.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SportSummary;

import java.util.List;

public class HeartRateHistoryChart extends View {
    /**
     * Records to plot, one row each in list order. This stays null until setData gets a non-null
     * list, and while it is null or empty onDraw draws nothing.
     */
    private List<SportSummary.SummaryRecord> dataItems;
    private Handler handler;
    /**
     * Rewritten from the list size on each non-empty draw, so it reflects the last drawn list
     * rather than the list passed most recently.
     */
    public int itemCount = 0;

    /**
     * Scratch copies of the current row's level and kind, overwritten for each row inside onDraw.
     */
    private int minValue;
    private int maxValue;

    /**
     * Width of the value axis in data units: xScale converts a value in 0..200 into pixels from
     * midBase.
     */
    private final int valueRange = 200;
    private boolean pending = false;

    @Override
    public void invalidate() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    invalidateSuper();
                }
            });
        }
    }

    private void invalidateSuper() {
        super.invalidate();
    }

    private float xScale = 0;
    private float yStep = 0;
    private float barWidth, dotRadius;
    private final float marginStart = (int) WifiWatchApp.dpToPx(2);

    /**
     * When true, the next draw shows only the bottom axis. onDraw then sets it back to false, so
     * it affects a single frame.
     */
    private boolean showEmpty;

    private int measuredWidth;
    private int measuredHeight;

    public HeartRateHistoryChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new Handler(context.getMainLooper());
        minValue = 0;
        maxValue = 200;
        dataItems = null;
        showEmpty = false;
    }

    /** A null list keeps the previously set data. */
    public void setData(List<SportSummary.SummaryRecord> records) {
        if (records != null)
            dataItems = records;
        invalidate();
    }

    /**
     * Spec sizes are taken as given, whatever the measure mode, so the layout must give this view
     * real dimensions or every scale works out from zero.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private float tickRadius = WifiWatchApp.dpToPx(1) / 2;
    private final float tickTextSize = WifiWatchApp.dpToPx(10);
    private final float dayTextSize = WifiWatchApp.dpToPx(10);
    private final float largeDayTextSize = WifiWatchApp.dpToPx(8);
    private final float topOffset = WifiWatchApp.dpToPx(10);
    private final float largeMargin = (int) WifiWatchApp.dpToPx(13);
    private final float bottomMargin = (int) WifiWatchApp.dpToPx(22);
    private final float minBarHeight = (int) WifiWatchApp.dpToPx(7);

    @Override
    public void onDraw(Canvas canvas) {
        // With no records, not even the empty-axis branch runs.
        if (dataItems == null || dataItems.size() == 0) {
            return;
        }
        List<SportSummary.SummaryRecord> mdataItemList = dataItems;
        Paint drawPaint;

        drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPaint.reset();
        drawPaint.setAntiAlias(true);
        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setStrokeWidth(0);

        if (showEmpty == false) {

            itemCount = mdataItemList.size();

            drawPaint.setARGB(0xFF, 0xBB, 0xC5, 0xCC);
            int bottomBase = measuredHeight;
            // Left and right inset of the axis. With width 320 this is 20 plus marginStart, and
            // the integer division drops any remainder.
            float midBase = measuredWidth / 16 + marginStart;
            // Integer arithmetic runs before the float conversion: a height of 100 gives 1200 / 13
            // = 92, the y of the last row.
            float currentBottomMargin = measuredHeight * 12 / 13;
            xScale = (measuredWidth - midBase * 2) / valueRange;
            // Row spacing spreads the rows evenly from topOffset down to currentBottomMargin. With
            // one record the step is 0, so that row sits at topOffset.
            yStep = itemCount > 1 ? (currentBottomMargin - topOffset) / (itemCount - 1) : 0;
            // Bars are a quarter of the row spacing but never thinner than minBarHeight. The end
            // dots share that thickness as their diameter.
            barWidth = (yStep / 4) > minBarHeight ? yStep / 4 : minBarHeight;
            dotRadius = barWidth / 2;

            // Shaded band between values 40 and 160, reaching one pixel past the first and last
            // rows.
            float colorRectLeft = midBase + 40 * xScale;
            float colorRectTop = topOffset - 1;
            float colorRectBottom =  currentBottomMargin + 1;
            float colorRectRight = midBase + 160 * xScale;
            float textHeight;
            drawPaint.setARGB(87, 0xB7, 0xE3, 0xC3);
            canvas.drawRect(colorRectLeft, colorRectTop, colorRectRight, colorRectBottom, drawPaint);

            super.onDraw(canvas);

            Paint.FontMetrics fontMetrics;

            Log.i("heartchartdebug", "itemCount = " + itemCount);
            for (int i = 0; i < itemCount; i++) {
                minValue = mdataItemList.get(i).level;
                maxValue = mdataItemList.get(i).kind;
                Log.i("heartchartdebug", "minValue = " + minValue);
                Log.i("heartchartdebug", "maxValue = " + maxValue);
                Log.i("heartchartdebug", "i = " + i);
                // More than 12 rows switch the labels to the smaller size so they fit the tighter
                // spacing.
                if (itemCount > 12) {
                    drawPaint.setTextSize(largeDayTextSize);
                } else {
                    drawPaint.setTextSize(dayTextSize);
                }

                String daytext = mdataItemList.get(i).label;
                Log.i("heartchartdebug", "daytext = " + daytext);
                Paint.FontMetrics fontMetrics1 = drawPaint.getFontMetrics();
                Log.i("heartchartdebug1", "top = " + fontMetrics1.top);
                Log.i("heartchartdebug1", "bottom = " + fontMetrics1.bottom);
                // Offset that centres the label box on the row line. With top -10 and bottom 3 it
                // is 6.5 - 3 = 3.5, so the glyphs run from 6.5 above to 6.5 below the row y.
                textHeight = (fontMetrics1.bottom - fontMetrics1.top) / 2 - fontMetrics1.bottom;
                float tmpTopY = topOffset + yStep * i + textHeight;
                drawPaint.setARGB(0xFF, 0xBB, 0xC5, 0xCC);
                canvas.drawText(daytext, 0, tmpTopY, drawPaint);

                // One dot every 10 units along each row, from 0 through 200, for 21 dots.
                for (int tickVal = 0; tickVal <= valueRange; tickVal = tickVal + 10) {
                    if ((tickVal % 10) == 0) {
                        drawPaint.setTextSize(tickTextSize);
                        fontMetrics = drawPaint.getFontMetrics();
                        Log.i("heartchartdebug", "top = " + fontMetrics.top);
                        Log.i("heartchartdebug", "bottom = " + fontMetrics.bottom);
                        float xshift = tickVal * xScale;
                        float leftX = midBase + xshift;
                        drawPaint.setARGB(0xBE, 0x00, 0, 0);
                        canvas.drawCircle(leftX, topOffset + yStep * i, tickRadius, drawPaint);
                        // Value labels (0, 20, … 200) are drawn only while handling the first row.
                        // They sit at the bottom edge of the view, not on that row.
                        if (i == 0 && (tickVal % 20 == 0)) {
                            String tickValStr = String.valueOf(tickVal);
                            float textWidth = drawPaint.measureText(tickValStr);
                            float left = leftX - textWidth / 2;
                            float top = (bottomBase - tickRadius * 2);
                            drawPaint.setARGB(0xFF, 0xBB, 0xC5, 0xCC);
                            canvas.drawText(tickValStr, left, top, drawPaint);
                        }
                    }
                }

                // Rows with a zero level get labels and ticks but no bar or dots.
                if (minValue == 0 || minValue == 0) {
                    continue;
                }

                Log.i("heartchartdebug", "draw i = " + i);
				// Bar ends are placed by value: level sets the left x and kind the right x, both
				// measured from midBase.
				float leftRectX = midBase + xScale * mdataItemList.get(i).level;
				float leftCycleX=leftRectX;
				float leftRectY = topOffset + yStep * i-barWidth/2;
				float leftCycleY = topOffset + yStep * i;
				float rightRectX = midBase + xScale
						* mdataItemList.get(i).kind;
				float rightCycleX=rightRectX;
				float rightRectY = topOffset	+ yStep * i+barWidth/2;
				float rightCycleY = topOffset + yStep * i;
                Log.i("heartchartdebug", "mdataItemList.get(i).minValue = " + mdataItemList.get(i).level);
                Log.i("heartchartdebug", "mdataItemList.get(i).maxValue = " + mdataItemList.get(i).kind);
                // A bar is drawn only when the two values differ. When they are equal, the single
                // dot below marks the point.
                if (mdataItemList.get(i).level != mdataItemList.get(i).kind) {
                    Log.i("heartchartdebug", "draw rect = ");
					drawPaint.setARGB(0xFF, 0xFF, 0xD5, 0xE2);
					canvas.drawRect(leftRectX, leftRectY, rightRectX,
							rightRectY, drawPaint);
                }

                // The dot at the level end is always drawn, and the kind end gets a second dot
                // only when it differs.
                drawPaint.setARGB(0xFF, 0xFF, 0x2C, 0x6D);
                Log.i("heartchartdebug", "draw cycle = ");
				canvas.drawCircle(leftCycleX, leftCycleY, dotRadius, drawPaint);
                if (mdataItemList.get(i).level != mdataItemList.get(i).kind) {
                    Log.i("heartchartdebug", "draw cycle = ");
					canvas.drawCircle(rightCycleX, rightCycleY, dotRadius, drawPaint);
                }
            }
        } else {
            Log.i("heartchartdebug", "draw empty chart");

            int bottomBase = measuredHeight;
            // This branch uses a fixed 6-pixel inset instead of marginStart when working out the
            // axis position.
            int midBase = measuredWidth / 16 + 6;
            float currentBottomMargin = measuredHeight * 12 / 13;
            float divideParameter = 200f;
            Paint.FontMetrics fontMetrics;

            xScale = (measuredWidth - midBase * 2) / divideParameter;
            for (int tickVal = 0; tickVal <= 200; tickVal = tickVal + 10) {
                if ((tickVal % 10) == 0) {
                    drawPaint.setTextSize(tickTextSize);
                    fontMetrics = drawPaint.getFontMetrics();
                    Log.i("heartchartdebug", "top = " + fontMetrics.top);
                    Log.i("heartchartdebug", "bottom = " + fontMetrics.bottom);
                    float xshift = tickVal * xScale;
                    float leftX = midBase + xshift;
                    drawPaint.setARGB(0xFF, 0x00, 0, 0);
                    // Ticks here run along currentBottomMargin, the line where the last data row
                    // would sit.
                    canvas.drawCircle(leftX, currentBottomMargin, tickRadius, drawPaint);
                    if ((tickVal % 20) == 0) {
                        String tickValStr = String.valueOf(tickVal);
                        float textWidth = drawPaint.measureText(tickValStr);
                        float left = leftX - textWidth / 2;
                        float top = bottomBase - tickRadius * 2;
                        drawPaint.setARGB(0xFF, 0xBB, 0xC5, 0xCC);
                        canvas.drawText(tickValStr, left, top, drawPaint);
                    }
                }
            }
            // Clears the one-shot empty mode, so the next draw shows data again.
            showEmpty = false;
        }
    }
}
