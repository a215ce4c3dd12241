/*
 * Draws a heart-rate line chart over a background bitmap, with each point's clock time written
 * along the bottom edge. setData supplies the points and loads the bitmap, and onDraw recomputes
 * sizes from the current view every time it runs. Values map linearly so that 40 sits on the label
 * line and 200 at the top offset, and how points spread across the width depends on whether there
 * is one point, up to six, or more.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkOutHeartRateMapXlabels extends View {

	private static final float bottomOffset = WifiWatchApp.dpToPx(149);
	private static final float spacing = WifiWatchApp.dpToPx(44);
	private static final float labelPadding = WifiWatchApp.dpToPx(9);
	/**
	 * One tenth of 140 dp, the top margin of the plot area.
	 */
	private static final float topOffset = WifiWatchApp.dpToPx(140) / 10;
	private static final float labelTextSize = WifiWatchApp.dpToPx(8);

	private int originX = 0;
	private int viewHeight = 0;
	private float viewWidth;

	private float columnWidth = 1;
	private float scale = 1;
	private Paint labelPaint = new Paint();
	private Paint linePaint = new Paint();
	private List<HeartRatePoint> points = new ArrayList<HeartRatePoint>();
	private Bitmap background;
	private int pointCount;

	public WorkOutHeartRateMapXlabels(Context context) {
		super(context);
	}

	public WorkOutHeartRateMapXlabels(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WorkOutHeartRateMapXlabels(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before the first draw, since onDraw draws the background before checking for points
	 * and only this method loads it.
	 */
	public void setData(List<HeartRatePoint> points) {
		this.points = points;
		this.background = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bg);
		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(background, null, new Rect(0, (int) (topOffset), getWidth(), (int)(bottomOffset - labelPadding) ), null);
		viewHeight = this.getHeight();
		// Pixels per beat over a 160-beat span: y = value - 40 is drawn at viewHeight -
		// labelPadding - y * scale, so 40 lands on the label line and 200 on topOffset.
		scale = (viewHeight - labelPadding - topOffset) / 160;
		viewWidth = this.getWidth();
		if (points == null || points.isEmpty()) {
			return;
		}
		pointCount = points.size();
		columnWidth = (viewWidth+10) / 5;
		labelPaint.setAntiAlias(true);

		labelPaint.setTextSize(labelTextSize);
		labelPaint.setColor(Color.parseColor("#b5c0c8"));
		labelPaint.setTypeface(Typeface.create("sans-serif", 0));
		linePaint.setColor(Color.parseColor("#ff2c6d"));
		
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		// A single point gets one label and a dot two column widths from the left, with columns of
		// (viewWidth + 10) / 5.
		if(pointCount==1){
			canvas.drawText(DateTimeUtil.formatHourMinute(points.get(0).getTime()),
					originX + 2 * columnWidth, viewHeight, labelPaint);
			float y = points.get(0).getValue() - 40;
			canvas.drawCircle(originX + 2 * columnWidth, viewHeight - labelPadding - y * scale, 1, linePaint);
			return;
		}else if(pointCount<=6){
			float x = 0;
			float y = 0;
			// Up to six points spread evenly: at width 340 with 5 points, columns are 300 / 4 = 75
			// and points sit at 0, 75, 150, 225 and 300; views wider than 500 reserve 70 instead
			// of 40.
			columnWidth = (viewWidth -40)/(pointCount-1);
			int startIndex = 0;
			if(viewWidth>500){
				columnWidth = (viewWidth -70)/(pointCount-1);
			}
			int lastX = startIndex;
			// Starts at 0 so the first point only records its position; each later point draws a
			// segment from the previous one.
			float preY = 0;
			// Runs while x stays within the width but draws only for indexes below pointCount.
			for (int i = startIndex; x <= viewWidth; x = columnWidth * ++i) {
				try {
					if (i < pointCount) {
						Log.d("WorkOutHeartRateMap", points.get(i).getValue()+"");
						canvas.drawText(DateTimeUtil.formatHourMinute(points.get(i).getTime()),
								originX + i * columnWidth, viewHeight, labelPaint);
						y = points.get(i).getValue() - 40;
						if(preY!=0){
							canvas.drawLine(originX + lastX * columnWidth, viewHeight - labelPadding - preY * scale, originX + i * columnWidth, viewHeight - labelPadding - y * scale, linePaint);
						}
						lastX = i;
						preY = y;
						
					}
		
				}catch(Exception e){
					e.printStackTrace();
					Log.d("WorkOutHeartRateMap", e.toString());
				}
			}
			return;
			
		}
		columnWidth = (viewWidth+10) / 6;
		canvas.drawText(DateTimeUtil.formatHourMinute(points.get(0).getTime()),
				originX + 0 * columnWidth, viewHeight, labelPaint);
		// Six labels at evenly spaced indexes: with 11 points they show points 0, 2, 4, 6, 8 and
		// 10.
		canvas.drawText(DateTimeUtil.formatHourMinute(points.get((pointCount-1)/5).getTime()), originX + 1 * columnWidth, viewHeight, labelPaint);
		canvas.drawText(DateTimeUtil.formatHourMinute(points.get((pointCount-1)*2/5).getTime()), originX + 2 * columnWidth, viewHeight, labelPaint);
		canvas.drawText(DateTimeUtil.formatHourMinute(points.get((pointCount-1)*3/5).getTime()), originX + 3 * columnWidth, viewHeight, labelPaint);
		canvas.drawText(DateTimeUtil.formatHourMinute(points.get((pointCount-1)*4/5).getTime()), originX + 4 * columnWidth, viewHeight, labelPaint);
		canvas.drawText(DateTimeUtil.formatHourMinute(points.get(pointCount-1).getTime()), originX + 5 * columnWidth, viewHeight, labelPaint);
		// The line uses different columns from the labels, so the last point sits at viewWidth *
		// (n - 1) / n; with width 300 and 11 points each step is about 27.3.
		columnWidth = viewWidth / pointCount;
		float x = 0;
		float y = 0;
		int i = 0;
		int lastX = i;
		float lastY = 0;
		for (; x <= viewWidth; x = columnWidth * ++i) {
		
			try {
				if (i < pointCount) {
					y = points.get(i).getValue() - 40;
					if(lastY!=0){
						canvas.drawLine(originX + lastX * columnWidth, viewHeight - labelPadding - lastY * scale, originX + i * columnWidth, viewHeight - labelPadding - y * scale, linePaint);
					}
					lastX = i;
					lastY = y;
					
				}
	
			}catch(Exception e){
				
				Log.d("WorkOutHeartRateMap", e.toString());
				e.printStackTrace();
			}
		}

	}
}
