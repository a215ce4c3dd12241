/*
 * Draws a vertical heart-rate range chart with one column per record and values from 0 to 220
 * running up the y axis. It shades a band between 40 and 160 and labels it with rotated text. Each
 * record gets a translucent bar and dots running from its level up to its kind. Under each column
 * it draws either a label or, for 24 records, hour marks with moon and noon icons. onDraw stores
 * the column spacing and value scale in fields, and hitTest reads them back later to map a tap to
 * a column. A hit on ACTION_UP sends the column index to the handler passed to the constructor. As
 * in the other chart, invalidate defers the redraw through a handler.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SportSummary;
import com.cyrero.smartings.util.DisplayUtil;

import java.util.List;

public class HeartRateHistoryChart2 extends View {


    private List<SportSummary.SummaryRecord> dataItems;
    /**
     * handler posts redraws and is always created here. messageTarget receives tap messages and is
     * set only by the two-argument constructor.
     */
    private Handler handler, messageTarget;

    private int minValue, maxValue, screenWidth;
    private int selectedMax = 0;
    private int selectedMin = 0;

    private long selectedStartTime = 0;
    private long selectedEndTime = 0;

    /**
     * Vertical range in data units: valueScale is the pixel height of one unit between topY and
     * baselineY.
     */
    private final int valueRange = 220;
    private float dotDiameter;
    private boolean touchHandled = false;

    public int count = 0;
    private PopupWindow popupWindow;

    /**
     * Clears the consumed-tap flag and resets highlightIndex to 0 before storing the list, so a
     * new data set starts unselected.
     */
    public boolean setData(List<SportSummary.SummaryRecord> records) {
        touchConsumed = false;
        highlightIndex = 0;
        if (records != null)
            dataItems = records;
        invalidate();
        return touchHandled;
    }

    private int highlightIndex = -1;

    /**
     * Any open popup is dismissed before the redraw so it never outlives a highlight change.
     */
    public boolean setHighlightIndex(int index) {
        highlightIndex = index;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        invalidate();
        return touchHandled;
    }

    @Override
    public void invalidate() {
        Log.i("HR_historyChart", "invalidate = ");
        Log.i("HR_historyChart", "mHandler = " + handler);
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
        Log.i("HR_historyChart", "superInvalidate = ");
    }

    /**
     * Column spacing and value scale are rewritten by each onDraw and read by hitTest, so taps
     * rely on the geometry of the last frame drawn.
     */
    private float intervalHorizontal = 0;
    private float valueScale = 0;
    private float dotRadius;
    public static final float horizontalPadding = WifiWatchApp.dpToPx(18);
    public static final float topPadding = WifiWatchApp.dpToPx(20);

    private int measuredWidth;
    private int measuredHeight;
    private boolean use12HourFormat;

    private float tickRadius = WifiWatchApp.dpToPx(1) / 2;
    private final float dayTextSize = WifiWatchApp.dpToPx(12);

    private final float dotSize = WifiWatchApp.dpToPx(9);

    /**
     * Field initialisers run after super(context), so getContext() is already available here.
     */
    private final float popupHeight = getContext().getResources().getDimensionPixelSize(R.dimen.heart_rate_popmenu_height);
    private final float popupWidth = getContext().getResources().getDimensionPixelSize(R.dimen.heart_rate_popmenu_width);
    private final float hourTextSize = WifiWatchApp.dpToPx(16);
    private final float smallTextSize = WifiWatchApp.dpToPx(10);
    /**
     * Static bitmaps are decoded on the first draw and then shared by every instance of the chart.
     */
    private static Bitmap noonBitmap, moonBitmap;
    private float leftOffset = 0;
    private float baselineY = 0;
    private float topY = 0;
    private final float bottomTextOffset = WifiWatchApp.dpToPx(4);

    public HeartRateHistoryChart2(Context context, Handler handler) {
        super(context);
        minValue = 0;
        maxValue = 220;
        dataItems = null;
        // new Handler() binds to the looper of the thread that builds the view, which for inflated
        // or UI-built views is the main thread.
        this.handler = new Handler();
        this.messageTarget = handler;
    }

    public HeartRateHistoryChart2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        minValue = 0;
        maxValue = 220;
        dataItems = null;
        // With this constructor messageTarget stays null, so taps are detected but no message is
        // sent.
        handler = new Handler();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        Log.i("HR_historyChart", "mMeasuredWidth = " + measuredWidth);
        Log.i("HR_historyChart", "mMeasuredHeight = " + measuredHeight);
        // Also records the display width. The chart layout itself uses only the measured view
        // size.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("HR_historyChart", "onDraw = ");
        if (dataItems == null || dataItems.size() == 0) {

            return;
        }

        // Read on every draw so that a change in the system clock setting shows up on the next
        // redraw.
        use12HourFormat = is12HourFormat();

        if (noonBitmap == null) {
            noonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barchat_noon);
        }
        if (moonBitmap == null) {
            moonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moon);
        }
        Log.i("HR_historyChart", "drawItemcount = " + (dataItems.size() + 2));
        List<SportSummary.SummaryRecord> mdataItemList = dataItems;
        // One more slot than there are records, so the columns keep a one-interval gap at each
        // side. For example, width 400, padding 36 and 24 records give (400 - 72) / 25 = 13.12 px,
        // with column i at 36 + 13.12 × (i + 1).
        int drawItemcount = mdataItemList.size() + 1;
        Paint drawPaint;

        drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPaint.reset();
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(0);

        intervalHorizontal = (measuredWidth - horizontalPadding * 2) / drawItemcount;
        topY = topPadding;
        // Integer arithmetic: a height of 260 gives a baseline at 240, where value 0 sits.
        baselineY = measuredHeight * 12 / 13;
        valueScale = (baselineY - topY) / valueRange;
        leftOffset = horizontalPadding + intervalHorizontal;
        dotDiameter = dotSize;
        dotRadius = dotDiameter / 2;

        final float SafeZoneRatioTop = 160f;
        final float SafeZoneRatioBottom = 40f;
        float safeZoneLeftTopCornerX, safeZoneLeftTopCornerY, safeZoneRightBottomCornerX, safeZoneRightBottomCornerY;
        safeZoneLeftTopCornerX = leftOffset;
        // Screen y grows downward, so the upper value 160 gives the smaller y and becomes the top
        // edge of the rectangle.
        safeZoneLeftTopCornerY = baselineY - SafeZoneRatioTop * valueScale;
        safeZoneRightBottomCornerX = measuredWidth - leftOffset;
        safeZoneRightBottomCornerY = baselineY - SafeZoneRatioBottom * valueScale;

        // The safe zone label is drawn vertically along the chart edge
        canvas.save();
        // After rotating -90° about the centre, x in the rotated frame runs along the vertical
        // axis and y maps back to a horizontal position. The text is therefore centred on the view
        // height and placed near one side edge.
        canvas.rotate(-90, measuredWidth / 2, measuredHeight / 2);
        drawPaint.setTextSize(dayTextSize);
        drawPaint.setTypeface(Typeface.create("Roboto Regular", Typeface.NORMAL));
        drawPaint.setARGB(255, 0xB7, 0xE3, 0xC3);
        String text = getContext().getString(R.string.string_heart_safe_zone);
        float textWidth = drawPaint.measureText(text);

        float textX = measuredWidth / 2;
        float textY = measuredHeight / 2 + measuredWidth / 2 - tickRadius * 8-horizontalPadding;
        canvas.drawText(text, textX - (textWidth / 2), textY, drawPaint);
        // restore() undoes the rotation before anything else is drawn, so the later drawing uses
        // normal coordinates.
        canvas.restore();

        drawPaint.setARGB(87, 0xB7, 0xE3, 0xC3);
        canvas.drawRect(safeZoneLeftTopCornerX, safeZoneLeftTopCornerY, safeZoneRightBottomCornerX, safeZoneRightBottomCornerY, drawPaint);

        // Grid dots every 20 units, from 0 to 220, at each column's x.
        for (int i = 0; i <= valueRange; i += 20) {

            Log.i("HR_historyChart", "draw text i = " + i);
            drawPaint.setARGB(255, 205, 211, 216);
            float tmpLeftX = leftOffset;

            int drawHRLineWidth = measuredWidth;
            float tmpRightX = leftOffset;
            float tmpY = baselineY - i * valueScale;

            float rectWidth = DisplayUtil.dip2pxFloat(getContext(), 1);

            tmpLeftX = leftOffset;
            for (int j = 0; j < (dataItems.size()); j++) {
                canvas.drawCircle(tmpLeftX, tmpY, rectWidth, drawPaint);
                tmpLeftX = leftOffset + (j + 1) * intervalHorizontal;
            }
        }
        for (int i = 0; i < mdataItemList.size(); i++) {
            Log.i("HR_historyChart", "i = " + i);
            drawPaint.setTextSize(dayTextSize);
            drawPaint.setTypeface(Typeface.create("Roboto Regular", Typeface.NORMAL));
            drawPaint.setARGB(255, 205, 211, 216);
            float textRightX = leftOffset + intervalHorizontal * i;
            String tickValStr = String.valueOf(i);
            textY = measuredHeight - bottomTextOffset;

            // Any list size other than 24 is treated as dated records with text labels, and active
            // records are drawn in the accent colour.
            if (mdataItemList.size() != 24) {
                if (mdataItemList.get(i).active) {
                    drawPaint.setARGB(255, 0xFF, 0x2C, 0x6D);
                }

                String dateStr = mdataItemList.get(i).label;
                float xshift = drawPaint.measureText(dateStr);
                canvas.drawText(dateStr, textRightX - xshift / 2, textY, drawPaint);
            } else {
                // With exactly 24 records, columns 0 and 23 get the moon icon and column 12 the
                // noon icon. Each icon is centred on its column and stands on the text baseline.
                if (i == 0 || 23 == i) {
                    float rectLeftX = textRightX - moonBitmap.getWidth() / 2;
                    float rectRightY = textY - moonBitmap.getHeight();
                    canvas.drawBitmap(moonBitmap, rectLeftX, rectRightY, drawPaint);
                } else if (12 == i) {
                    float rectLeftX = textRightX - noonBitmap.getWidth() / 2;
                    float rectRightY = textY - noonBitmap.getHeight();
                    canvas.drawBitmap(noonBitmap, rectLeftX, rectRightY, drawPaint);
                } else {
                    // Every third hour is labelled. In 12-hour mode the value is wrapped, so
                    // columns 15, 18 and 21 read 3, 6 and 9. Because 12 is a multiple of 3, the
                    // same columns are labelled in both modes.
                    if (use12HourFormat) {
                        int hour = i % 12;
                        if (hour % 3 == 0) {
                            tickValStr = String.valueOf(hour);
                            float xshift = drawPaint.measureText(tickValStr);
                            canvas.drawText(tickValStr, textRightX - xshift / 2, textY, drawPaint);
                        }
                    } else {
                        if (i % 3 == 0) {
                            canvas.drawText(tickValStr, textRightX - drawPaint.measureText(tickValStr) / 2, textY, drawPaint);
                        }
                    }
                }
            }

            minValue = mdataItemList.get(i).level;
            maxValue = mdataItemList.get(i).kind;
            Log.i("HR_historyChart", "minValue = " + minValue);
            Log.i("HR_historyChart", "maxValue = " + maxValue);
            // Records with either value at zero keep their label but get no bar or dots.
            if (minValue == 0 || maxValue == 0) {
                continue;
            }
            Log.i("HR_historyChart", "draw i = " + i);
            // Bar one dot diameter wide, with kind at the top and level at the bottom, drawn only
            // when they differ.
            float left = leftOffset + intervalHorizontal * i - dotRadius;
            float top = baselineY - maxValue * valueScale;
            float right = leftOffset + intervalHorizontal * i + dotRadius;
            float bottom = baselineY - minValue * valueScale;
            if (mdataItemList.get(i).level != mdataItemList.get(i).kind) {
                Log.i("HR_historyChart", "draw rect = ");
                drawPaint.setARGB(51, 0xFF, 0x2C, 0x6D);
                canvas.drawRect(left, top, right, bottom, drawPaint);

            }

            Log.i("HR_historyChart", "draw cycle = ");
            left = leftOffset + i * intervalHorizontal;
            top = baselineY - maxValue * valueScale;
            right = leftOffset + intervalHorizontal * i;
            bottom = baselineY - minValue * valueScale;
            drawPaint.setARGB(255, 0xFF, 0x2C, 0x6D);
            // The kind dot is always drawn, and the level dot only when the two values differ.
            canvas.drawCircle(left, top, dotRadius, drawPaint);
            if (mdataItemList.get(i).level != mdataItemList.get(i).kind) {
                Log.i("HR_historyChart", "draw cycle = ");
                canvas.drawCircle(right, bottom, dotRadius, drawPaint);

            }

        }

    }

    private boolean touchConsumed = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("HR_historyChart", "onTouchEvent");

        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:
            Log.i("HR_historyChart", "x = " + event.getX());
            Log.i("HR_historyChart", "y = " + event.getY());
            Log.i("HR_historyChart", "ACTION_DOWN");
            break;

        case MotionEvent.ACTION_MOVE:
            Log.i("HR_historyChart", "ACTION_MOVE");

            break;

        case MotionEvent.ACTION_UP:
            Log.i("HR_historyChart", "ACTION_UP");
            Log.i("HR_historyChart", "x = " + event.getX());
            Log.i("HR_historyChart", "y = " + event.getY());
            Log.i("HR_historyChart", "xCurrent:" + getScaleX());

            // A hit sends a message with what 1090 and the column index under KEY_TOUCH_POSITION,
            // then redraws.
            if (hitTest(event.getX(), event.getY())) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                int position = currentSeclectItem;
                msg.what = 1090;
                bundle.putInt("KEY_TOUCH_POSITION", position);
                msg.setData(bundle);
                if (messageTarget != null) {
                    messageTarget.sendMessage(msg);
                }
                touchConsumed = true;
                invalidate();

            }
            break;
        default:
            break;
        }
        return true; // indicate event was handled
    }

    private int currentSeclectItem;

    private boolean hitTest(float x, float y) {
        Log.i("HR_historyChart", " x:" + x);
        Log.i("HR_historyChart", "y:" + y);

        // Selection fields are cleared first, so they stay zero for every path that returns false.
        selectedMax = 0;
        selectedMin = 0;
        selectedStartTime = 0;
        selectedEndTime = 0;
        if (dataItems == null || dataItems.size() == 0) {
            Log.i("HR_historyChart", "ret:" + false);
            return false;
        }
        boolean ret = false;
        // temp is the tap's x distance from the left padding. Column k sits at temp = (k + 1) ×
        // interval, because of the extra leading slot.
        float temp = x - horizontalPadding;
        if (temp < 0) {
            temp = 0;
        }
        int n = (int) (temp / intervalHorizontal);
        Log.i("HR_historyChart", "n:" + n);
        Log.i("HR_historyChart", "intervalHorizontal:" + intervalHorizontal);
        float leftDelta = temp - n * intervalHorizontal;
        // A tap within one dot diameter of either slot edge selects the column at that edge. With
        // interval 20 and a diameter of 9, temp 41 gives n = 2 and selects column 1, temp 58
        // selects column 2, and temp 50 selects nothing.
        if (leftDelta < dotRadius * 2) {
            currentSeclectItem = n - 1;
        } else if (((n + 1) * intervalHorizontal - temp) < (dotRadius * 2)) {
            currentSeclectItem = n;
        } else {
            currentSeclectItem = -1;
        }
        Log.i("HR_historyChart", "currentSeclectItem:" + currentSeclectItem);

        // n - 1 becomes -1 for taps near the first edge, and n can go past the last column, so
        // both cases fall out here.
        if (currentSeclectItem == -1 || currentSeclectItem >= dataItems.size()) {
            Log.i("HR_historyChart", "ret:" + ret);
            return ret;
        }

        selectedMax = dataItems.get(currentSeclectItem).kind;
        selectedMin = dataItems.get(currentSeclectItem).level;
        selectedStartTime = dataItems.get(currentSeclectItem).startMillis;
        selectedEndTime = dataItems.get(currentSeclectItem).endMillis;

        // Records with kind below level, or with both values not positive, cannot be hit.
        if (selectedMax < selectedMin || (selectedMax <= 0 && selectedMin <= 0)) {
            Log.i("HR_historyChart", "ret:" + ret);
            return ret;
        }

        // The tap must also fall vertically between the kind dot and the level dot, widened by one
        // dot diameter at each end.
        if (y > baselineY - selectedMax * valueScale - dotRadius * 2
                && y < baselineY - selectedMin * valueScale + dotRadius * 2) {
            ret = true;
        }
        Log.i("HR_historyChart", "ret:" + ret);
        return ret;

    }

    /**
     * An unset TIME_12_24 value counts as 12-hour, "12" gives true, and any other value gives
     * false.
     */
    private boolean is12HourFormat() {
        String strTimeFormat = Settings.System.getString(getContext()
                .getContentResolver(), Settings.System.TIME_12_24);
        Log.d("HR_historyChart", "strTimeFormat:" + strTimeFormat);
        return strTimeFormat == null ? true
                : (strTimeFormat != null && strTimeFormat.equals("12")) ? true : false;
    }
}
