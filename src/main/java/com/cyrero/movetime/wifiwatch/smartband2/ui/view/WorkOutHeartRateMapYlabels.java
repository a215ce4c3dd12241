/*
 * Draws a fixed column of heart-rate axis labels from 220 at the top to 40 at the bottom, one per
 * equal row of the view's height.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;

public class WorkOutHeartRateMapYlabels extends View {

	private static final String[] yLabels = new String[] { "220", "200", "180",
			"160", "140", "120", "100", "80", "60", "40" };
	private static final float textSize = WifiWatchApp.dpToPx(8);
	private int viewHeight;
	private float rowHeight;
	private float baseline;
	private Paint paint = new Paint();
	private float textX = 0;

	public WorkOutHeartRateMapYlabels(Context context) {
		super(context);
	}

	public WorkOutHeartRateMapYlabels(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WorkOutHeartRateMapYlabels(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewHeight = this.getHeight();
		// Integer division: a height of 205 gives rows of 20, so baselines fall at 20, 40 and so
		// on up to 200, each at the bottom of its row.
		rowHeight = viewHeight / yLabels.length;
		paint.setColor(Color.parseColor("#b5c0c8"));
		paint.setTypeface(Typeface.create("sans-serif", 0));
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);

		for (int i = 0; i < yLabels.length; i++) {
			baseline = (rowHeight * i + rowHeight);
			// The last three labels are the two-digit ones and are shifted 4 dp right.
			if (i == yLabels.length - 1 || i == yLabels.length - 2
					|| i == yLabels.length - 3) {
				canvas.drawText(yLabels[i], textX + WifiWatchApp.dpToPx(4), baseline, paint);
			} else {
				canvas.drawText(yLabels[i], textX, baseline, paint);
			}
		}
	}
}
