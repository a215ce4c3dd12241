/*
 * Draws a bar chart of time-bucketed data points onto a SurfaceView, with a draggable dashed
 * cursor, time-axis labels and a grow-in animation. setSeries stores the list, updateRange picks
 * the starting cursor bar and the time span, and computeBarLayout turns the view size and values
 * into the bar width, the bar step and per-point bounds, which both drawing and hit-testing read.
 * drawChart does the painting and is reached from onDraw, or from drawRunnable on a background
 * executor while an ObjectAnimator drives animationHigh; the lock object guards layout and series
 * state across those threads. A touch moves the cursor, snapCursor maps it to a bar index and
 * sends a throttled handler message that runs the client callback, after which getters such as
 * getCursorTotalValue and getCursorTime report the selection. DataPoint is a pooled value holder
 * that also carries the bar bounds computed here.
 */
package com.cyrero.movetime.wifiwatch.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.ExecutorHolder;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.bitmaps.BitmapCache;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BarChartPanel extends SurfaceView implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, SurfaceHolder.Callback {
	private final String logTag = "Move/" + BarChartPanel.class.getSimpleName() + "/" + Integer.toHexString(hashCode());

	private int backgroundColor = Color.WHITE;

	/**
	 * Shared by onMeasure, onLayout, setSeries, snapCursor, drawChart and drawRunnable, because
	 * drawing can run on an executor thread while layout and touches run on the UI thread.
	 */
	private Object lock = new Object();
	private Handler handler;

	/**
	 * When false, drawCursor draws nothing; setSeries clears it, and updateRange or a touch sets
	 * it again.
	 */
	private boolean cursorDirty = true;
	/**
	 * While true, drawCursor keeps the cursor centred on the bar at cursorIndex if that bar falls
	 * on or after today's start; snapCursor clears it once the user has placed the cursor.
	 */
	private boolean cursorSnap = true;
	private double cursorTotal = -1;
	private int cursorIndex = 0;
	/**
	 * Share of the bar after cursorIndex that getCursorTotalValue adds in; snapCursor resets it to
	 * 0.
	 */
	private float cursorFraction = 0;

	private final int paddingUnit = 10;
	private final int maxBars = 300;
	private final int minBars = 20;

	// bar spacing left / right bounds
	private final float leftMargin = WifiWatchApp.dpToPx(11);
	private final float bottomMargin = WifiWatchApp.dpToPx(25);
	/**
	 * Left edge of the first bar; the right edge of the plot is plotLeft + plotWidth.
	 */
	private final float plotLeft = leftMargin;
	// bar width bounds
	private final float barWidthMin = (int) WifiWatchApp.dpToPx(13);
	/**
	 * Cap and floor applied to the computed bar width in computeBarLayout, each rounded down to an
	 * even pixel count so barWidth / 2 is exact.
	 */
	private final float barWidthMax = (int) WifiWatchApp.dpToPx(22);
	private final float barWidthFloor = (int) WifiWatchApp.dpToPx(7);
	// bar width
	private int barWidth = ((int) (barWidthMin / 2)) * 2;
	private final float textSize = WifiWatchApp.dpToPx(12);


	private float plotWidth, plotHeight;

	/**
	 * Horizontal distance between the left edges of neighbouring bars.
	 */
	private float barStep;

	/**
	 * Value range of the series; minValue starts at 0 and maxValue at 1, so an all-zero series
	 * still gives a nonzero range.
	 */
	private float minValue, maxValue;

	/**
	 * Time covered by the whole series, set by updateRange and used by getTimeAtX to map the
	 * cursor x to a time.
	 */
	private long spanMillis;

	private Typeface typeface;

	// ui properties
	private Paint paint = new Paint();
	private final String startLabel = "00:00";
	private final String endLabel = "24:00";
	private final String lastLabel = "23:59";
	private SurfaceHolder surfaceHolder;
	private final float dashGap = WifiWatchApp.dpToPx(1);
	private final float dashLength = WifiWatchApp.dpToPx(5);
	/**
	 * Dash pattern for the cursor line: a dash of dashLength, a gap of twice dashGap, repeated,
	 * starting one dashGap into the pattern.
	 */
	private final PathEffect dashEffect = new DashPathEffect(new float[]{
			dashLength, dashGap * 2, dashLength, dashGap * 2
	}, dashGap);

	private final boolean useAlpha = false;

	private List<DataPoint> series;

	private boolean layoutDirty = true;

	/**
	 * Current animated height in pixels of the tallest bar; drawChart scales every segment by
	 * animationHigh / animationTarget while the animator runs.
	 */
	private float animationHigh;

	/**
	 * Lets ObjectAnimator read and write animationHigh through setAnimationHigh, which also queues
	 * a redraw; any view that is not a BarChartPanel reads as 0 and ignores writes.
	 */
	public static final Property<View, Float> ANIMATION_HIGH = new Property(Float.class, "AnimationHigh") {
		@Override
		public Object get(Object object) {
			return readAnimationHigh((View) object);
		}

		@Override
		public void set(Object object, Object value) {
			writeAnimationHigh((View) object, (Float) value);
		}

		public Float readAnimationHigh(View view) {
			if (view instanceof BarChartPanel) {
				return ((BarChartPanel) view).getAnimationHigh();
			}

			return 0f;
		}

		public void writeAnimationHigh(View view, Float value) {
			if (view instanceof BarChartPanel) {
				((BarChartPanel) view).setAnimationHigh(value);
			}
		}
	};

	/**
	 * Bar-wide rectangle whose centre x is the cursor position; computeBarLayout builds it and
	 * updateRange drops it, so while it is null there is no cursor and no time labels.
	 */
	private Rect cursor;
	private ObjectAnimator animator = null;
	/**
	 * Pixel height of a bar holding maxValue, the end value of the animation.
	 */
	private float animationTarget;

	/**
	 * Draws onto the surface from an executor thread, but only while the animation runs, the view
	 * is visible, the surface exists and a redraw is pending; at other times drawing goes through
	 * onDraw. The canvas is posted in finally so a locked canvas is released even when drawChart
	 * throws.
	 */
	private Runnable drawRunnable = new Runnable() {
		public void run() {
			Canvas canvas = null;
			try {
				synchronized (lock) {
					if (needsRedraw && surfaceHolder != null && isAnimating() && visibleFlag) {
						canvas = surfaceHolder.lockCanvas();
						try {
							if (canvas != null) {
								drawChart(canvas);
							}
							needsRedraw = false;
						} catch (Throwable e) {
							throw e;
						}
					}
				}
			} catch (final Exception e) {
				Logger.e(logTag, "drawBitmapRunnable " + e.toString(), e);
			} finally {
				try {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				} catch (final Exception e) {
					Logger.e(logTag, "surfaceHolder " + e.toString(), e);
				}
			}
		}
	};

	/**
	 * Run on the UI thread by CallbackHandler after the cursor has snapped to a bar.
	 */
	private Runnable cursorCallback;
	private Runnable pressRunnable;
	private Runnable releaseRunnable;

	public BarChartPanel(
			final Context context) {
		this(context, (AttributeSet) null);
	}

	public BarChartPanel(
			final Context context,
			final AttributeSet attrs) {
		super(context, attrs);

		// Created with the no-argument Handler constructor, so it posts to the looper of the
		// thread that builds the view; startAnimation and the animator cancel in setSeries rely on
		// it to run on that thread.
		this.handler = new CallbackHandler();
		setLayerType(View.LAYER_TYPE_NONE, null);
		backgroundColor = getResources().getColor(R.color.dashboard_bg);
		setBackgroundColor(backgroundColor);
		getHolder().addCallback(this);

		// Release runs releaseRunnable; press and drag run pressRunnable, then move the cursor to
		// the bar under the finger and snap it. Returning true keeps the view receiving the rest
		// of the gesture.
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(
					final View v,
					final MotionEvent event) {
				try {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (releaseRunnable != null) {
							releaseRunnable.run();
						}
					} else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
						if (pressRunnable != null) {
							pressRunnable.run();
						}

						if (cursor != null) {
							final int idx;
							final float touchX = event.getX();

							int newLeft = 0;

							// Example with plotLeft 30 and barStep 20: a touch at x 55 gives idx
							// 2, so newLeft is 30 + 1 * 20 = 50, the left edge of the bar whose
							// slot holds x 55.
							idx = indexAt(0, series.size(), touchX);

							// Touches left of the plot pin the cursor to the first bar and touches
							// right of it pin the cursor to the last bar.
							if (touchX < plotLeft || touchX > plotLeft + plotWidth) {
								if (touchX < plotLeft) {
									newLeft = (int) plotLeft;
								} else {
									newLeft = (int) (plotLeft + (series.size() - 1) * barStep);
								}
							} else {
								newLeft = (int) (plotLeft + (idx - 1) * barStep);
							}

							// Also repaints when the cursor was hidden (cursorDirty false) even if
							// its position is unchanged, so the first touch after setSeries shows
							// it.
							if (cursor.left != newLeft || !cursorDirty) {
								cursor.offsetTo(newLeft, cursor.top);

								cursorDirty = true;

								snapCursor();
								needsRedraw = true;
								postDraw();
								postInvalidate();
							}
						}
					}
					return true;
				} catch (final Exception e) {
					Logger.d(logTag, e.toString(), e);
					return false;
				}
			}
		});

		context_ = context;
		// Reads the system 12/24-hour setting; a missing value counts as 12-hour. drawTimeLabels
		// reads it again on every draw.
		final String timeFormat = android.provider.Settings.System.getString(context_.getContentResolver(), android.provider.Settings.System.TIME_12_24);
		if (timeFormat == null || (timeFormat != null && timeFormat.equals("12"))) {
			use12Hour = true;
		}
	}

	public BarChartPanel(
			final Context context,
			final String type) {
		this(context);
	}

	/**
	 * Walks from plotLeft in barStep increments and counts the steps taken before reaching
	 * xPosition, so the result is one more than the index of the bar slot that holds x, and 0 for
	 * x at or left of plotLeft.
	 */
	private int indexAt(
			final int low,
			final int high,
			final float xPosition) {
		float step = plotLeft;

		int idx = 0;

		for (; xPosition > step; step += barStep, idx++) {
		}

		return idx;
	}

	private boolean needsRedraw = true;

	@Override
	protected void onMeasure(
			final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// The spec sizes are used whatever the measure mode; a change marks the layout dirty so
		// onLayout recomputes the bars.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		if (measuredWidth != width || measuredHeight != height) {
			synchronized (lock) {
				measuredWidth = width;
				measuredHeight = height;
				layoutDirty = true;
			}
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Replaces the data and recomputes range, cursor and layout under the lock. A running
	 * animation is cancelled on the handler thread, since the animator belongs there; with
	 * updateAnim and a live surface the bars grow in again, otherwise the background is restored
	 * and the view redrawn once.
	 */
	public void setSeries(
			final List<DataPoint> series,
			final boolean updateAnim) {
		synchronized (lock) {
			if (isAnimating()) {
				handler.post(new Runnable() {
					public void run() {
						if (animator != null && animator.isRunning()) {
							animator.cancel();
							animator = null;
						}
					}
				});
			}

			this.series = series;

			// Hides the cursor until updateRange decides otherwise; a null series returns here
			// with the previous layout still in place.
			cursorDirty = false;

			if (this.series == null) { return; }

			needsRedraw = true;
			updateRange();
			computeBarLayout();

			if (updateAnim && surfaceHolder != null) {
				startAnimation();
			} else {
				handler.post(new Runnable() {
					public void run() {
						setBackgroundColor(backgroundColor);
						postInvalidate();
					}
				});
			}
		}
	}

	public void setChickCallback(final Runnable cursorCallback) {
		this.cursorCallback = cursorCallback;
	}

	public void setTouchListeners(
			final Runnable pressRunnable,
			final Runnable releaseRunnable) {
		this.pressRunnable = pressRunnable;
		this.releaseRunnable = releaseRunnable;
	}

	public boolean isAnimating() {
		return animator != null && animator.isRunning();
	}

	public float getAnimationHigh() {
		return this.animationHigh;
	}

	/**
	 * Called by the animator on each frame; it only stores the value and queues drawRunnable,
	 * which paints with it.
	 */
	public void setAnimationHigh(
			final float value) {
		needsRedraw = true;
		this.animationHigh = value;
		postDraw();
	}

	/**
	 * @see android.animation.Animator.AnimatorListener#onAnimationStart(android.animation.Animator)
	 */
	public void onAnimationStart(
			final Animator anim) {
		// Bars start from zero height; the view background is removed for the animation, and
		// onAnimationEnd, onAnimationCancel and setVisibility restore it.
		animationHigh = 0;
		setBackground(null);
	}

	/**
	 * @see Animator.AnimatorListener#onAnimationRepeat(Animator)
	 */
	public void onAnimationRepeat(
			final Animator anim) {
	}

	/**
	 * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
	 */
	public void onAnimationEnd(
			final Animator anim) {
		synchronized (lock) {
			// Sets the last frame to exactly animationTarget so the bars finish at full height.
			setAnimationHigh(animationTarget);
			setBackgroundColor(backgroundColor);
		}
	}

	/**
	 * @see Animator.AnimatorListener#onAnimationCancel(Animator)
	 */
	public void onAnimationCancel(
			final Animator anim) {
		setBackgroundColor(backgroundColor);
	}

	/**
	 * @see android.animation.ValueAnimator.AnimatorUpdateListener#onAnimationUpdate(ValueAnimator)
	 */
	public void onAnimationUpdate(
			final ValueAnimator anim) {
	}

	/**
	 * Builds and starts the animator on the handler thread, taking animationHigh from 0 to
	 * animationTarget over 300 ms at constant speed; a call while an animation runs does nothing.
	 */
	private void startAnimation() {
		handler.post(new Runnable() {
			public void run() {
				if (isAnimating()) {
					return;
				}
				if (animator != null && animator.isRunning()) {
					animator.cancel();
				}
				animator = ObjectAnimator.ofFloat(BarChartPanel.this, ANIMATION_HIGH, 0.0f, animationTarget);
				animator.setDuration(300);
				animator.setInterpolator(new LinearInterpolator());
				animator.addListener(BarChartPanel.this);
				animator.addUpdateListener(BarChartPanel.this);
				animator.start();
			}
		});
	}

	/**
	 * Chooses where the cursor starts and how much time the series spans; an empty or null series
	 * leaves everything unchanged.
	 */
	public void updateRange() {
		if (series == null || series.size() == 0) { return; }

		cursor = null;
		cursorSnap = true;

		int cursorPos = 0;
		for (final DataPoint point : series) {
			if (point.hasValue) {
				cursorPos++;
			}
		}
		// cursorIndex becomes the number of points with a value minus one, which matches the last
		// such bar when the filled points come first; for 24 points with 10 filled it is 9, and
		// with none filled it is -1.
		cursorIndex = cursorPos - 1;

		// The cursor is shown if the start index is before the last bar or falls on today or
		// later; with no filled points it stays hidden.
		if (cursorIndex < series.size() - 1) {
			cursorDirty = true;
		}
		if (cursorIndex >= 0) {
			if (series.get(cursorIndex).getTime() >= DateTimeUtil.getCurrentDayStartMillis()) {
				cursorDirty = true;
			}
		} else {
			cursorDirty = false;
		}

		int dcount = series.size();

		if (dcount == 12 && series.get(0).getExtraTime() > -1875767324L) { // maybe year chart
			spanMillis = 31449600000L;
		} else {
			if (dcount < 2) {
				spanMillis = series.get(0).getExtraTime();
			} else {
				// Span from the first point's start to the end of the last point, minus one
				// millisecond; 24 hourly points each with an extra time of 3600000 give 23 *
				// 3600000 + 3600000 - 1 = 86399999.
				spanMillis = series.get(dcount - 1).getTime() - series.get(0).getTime() + series.get(dcount - 1).getExtraTime() - 1;
			}
		}

		postDraw();
	}

	/**
	 * Runs drawRunnable on a shared executor rather than the caller's thread; drawRunnable itself
	 * decides whether anything is painted.
	 */
	public void postDraw() {
		ExecutorHolder.getCachedExecutor().execute(drawRunnable);
	}

	/**
	 * @see View#invalidate()
	 */
	public void invalidate() {
		Logger.verbose(logTag, "invalidate");
		super.invalidate();
	}

	public int getCursorIndex() {
		return cursorIndex;
	}

	/**
	 * Sums the totals of bars 0 to cursorIndex, counting negatives as 0, then adds cursorFraction
	 * of the next bar. Example: totals 2, -1, 5, 4 with cursorIndex 2 give 2 + 0 + 5 = 7, plus 4 *
	 * cursorFraction. The result is also kept in cursorTotal.
	 */
	public double getCursorTotalValue() {
		if (series == null) { return 0; }

		double total = 0;

		int i = 0;

		for (; i < cursorIndex + 1 && i < series.size(); i++) {
			double x = series.get(i).getTotal();
			if (x < 0) {
				x = 0;
			}
			total += x;
		}

		if (i < series.size()) {
			double x = series.get(i).getTotal();
			if (x < 0) {
				x = 0;
			}
			total += (x * cursorFraction);
		}

		cursorTotal = total;

		return cursorTotal;
	}

	/**
	 * Returns 0 when there is no series or no valid cursor bar.
	 */
	public double getValueForAction(
			final int action) {
		if (series == null || cursorIndex < 0 || cursorIndex >= series.size()) { return 0; }

		return series.get(cursorIndex).getTotalForAction(action);
	}

	public double getMaxValue() {
		return maxValue;
	}

	/**
	 * The first nonzero unit found in the series, or 0 if every point has unit 0.
	 */
	public int getUnit() {
		if (series != null) {
			for (final DataPoint point : series) {
				if (point.getUnit() != 0) { return point.getUnit(); }
			}
		}

		return 0;
	}

	/**
	 * Axis label formats, chosen from the shape of the series by fromData; spacing is the label
	 * step that drawTimeLabels uses for Week.
	 */
	enum TimeScale {
		/**
		 * Hour of day, 12- or 24-hour from the static use12Hour flag; in an Arabic locale the
		 * formatter gets the fixed English locale.
		 */
		Day(6) {
			String format(
					final long millis) {
				final Date date = new Date(millis);
				DateFormat simpleDateFormat = null;

				if (LocaleUtil.isArabic()) {
					if (use12Hour) {
						simpleDateFormat = new SimpleDateFormat("h", locale);
					} else {
						simpleDateFormat = new SimpleDateFormat("H", locale);
					}
				} else {
					if (use12Hour) {
						simpleDateFormat = new SimpleDateFormat("h");
					} else {
						simpleDateFormat = new SimpleDateFormat("H");
					}
				}
				return simpleDateFormat.format(date);
			}
		},
		/**
		 * Short weekday name in the default locale.
		 */
		Week(1) {
			String format(
					final long millis) {
				final Date date = new Date(millis);
				final DateFormat simpleDateFormat = new SimpleDateFormat("E");
				return simpleDateFormat.format(date);
			}
		},
		/**
		 * Day of the month without a leading zero.
		 */
		Month(5) {
			String format(
					final long millis) {
				final Date date = new Date(millis);

				final Calendar cal = java.util.Calendar.getInstance();
				cal.setTime(date);

				DateFormat simpleDateFormat = null;

				if (cal.get(java.util.Calendar.DAY_OF_MONTH) > 9) {
					simpleDateFormat = new SimpleDateFormat("dd");
				} else {
					simpleDateFormat = new SimpleDateFormat("d");
				}

				return simpleDateFormat.format(date);
			}
		},
		/**
		 * Short month name in the default locale.
		 */
		Year(5) {
			String format(
					final long millis) {
				final Date date = new Date(millis);
				final DateFormat simpleDateFormat = new SimpleDateFormat("MMM");
				return simpleDateFormat.format(date);
			}
		};

		private int spacing;

		/**
		 * @param spacing label step
		 */
		private TimeScale(
				final int spacing) {
			this.spacing = spacing;
		}

		abstract String format(
				final long millis);

		/**
		 * Tests run in order: 7 points whose first extra time is at least one day minus one
		 * millisecond mean Week, 12 points pass the Year test, 28 to 31 points with day-long extra
		 * time mean Month, and anything else falls back to Day.
		 */
		static TimeScale fromData(
				final List<DataPoint> series) {
			if (series.size() == 7 && series.get(0).getExtraTime() >= 24 * 60 * 60 * 1000 - 1L) {
				return Week;
			}
			if (series.size() == 12 && series.get(0).getExtraTime() >= -1875767324L) {
				return Year;
			}
			if (series.size() >= 28 && series.size() <= 31 && series.get(0).getExtraTime() >= 24 * 60 * 60 * 1000 - 1L) {
				return Month;
			}

			return Day;
		}
	}

	/**
	 * Draws the bottom axis; without a cursor it only logs, because label positions use
	 * cursor.width(), which equals the bar width set by computeBarLayout.
	 */
	private void drawTimeLabels(
			final Canvas canvas) {
		if (cursor == null) {
			Logger.warn(logTag, "mCursor is null");
			return;
		}

		final String timeFormat = android.provider.Settings.System.getString(context_.getContentResolver(), android.provider.Settings.System.TIME_12_24);
		if (timeFormat == null || (timeFormat != null && timeFormat.equals("12"))) {
			use12Hour = true;
		} else {
			use12Hour = false;
		}

		if (series == null || series.size() < 0) { throw new IllegalStateException("mSeries is empty"); }

		// isDaily is true when the first point and one millisecond before the last point fall on
		// the same calendar day; it selects which icon goes at the ends and which in the middle.
		final boolean isDaily = DateTimeUtil.isSameDay(series.get(0).getTime(), series.get(series.size() - 1).getTime() - 1);
		TimeScale scale = TimeScale.fromData(series);

		// Text baselines: labels sit one and a half text heights below the plot, icons half a text
		// height below it.
		int lowerFontY = (int) (topPadding + plotHeight + textSize * 3 / 2);
		int upperFontY = (int) (topPadding + plotHeight + textSize / 2);

		// reset paint
		paint.reset();
		paint.setTextSize(textSize);
		if (typeface == null) {
			typeface = Typeface.create("light", Typeface.NORMAL);
		}

		paint.setTypeface(typeface);
		paint.setARGB(255, 0x87, 0x87, 0x87);

		// The Day scale puts icons under bars 0, 12 and 23 and hour labels under bars 3, 6, 9, 15,
		// 18 and 21, so it expects at least 24 points; each label is centred on its bar by
		// subtracting half its measured width.
		if (scale == TimeScale.Day) {
			Bitmap noon = BitmapCache.loadResourceBitmap(R.drawable.barchat_noon);
			Bitmap earth = BitmapCache.loadResourceBitmap(R.drawable.moon);

			if (isDaily) {
				canvas.drawBitmap(noon, plotLeft + barStep * 12 + cursor.width() / 2 - (noon.getWidth() / 2), upperFontY, paint);
				canvas.drawBitmap(earth, plotLeft + cursor.width() / 2 - earth.getWidth() / 2, upperFontY, paint);
				canvas.drawBitmap(earth, (int) (plotLeft + barStep * 23 + cursor.width() / 2 - (noon.getWidth() / 2)), upperFontY, paint);

				int[] indexs = {3, 6, 9, 15, 18, 21};
				indexs = Arrays.copyOf(indexs, indexs.length);
				for (int i : indexs) {
					String time = scale.format(series.get(i).getTime());
					if (time != null) {
						canvas.drawText(time, plotLeft + cursor.width() / 2 + barStep * i - paint.measureText(time, 0, time.length()) / 2, lowerFontY, paint);
					}
				}
			} else {
				// Same placement as the daily case with the two icons swapped.
				canvas.drawBitmap(earth, plotLeft + barStep * 12 + cursor.width() / 2 - (noon.getWidth() / 2), upperFontY, paint);
				canvas.drawBitmap(noon, plotLeft + cursor.width() / 2 - (earth.getWidth() / 2), upperFontY, paint);
				canvas.drawBitmap(noon, (int) (plotLeft + barStep * 23 + cursor.width() / 2 - (noon.getWidth() / 2)), upperFontY, paint);

				int[] indexs = {3, 6, 9, 15, 18, 21};
				indexs = Arrays.copyOf(indexs, indexs.length);
				for (int i : indexs) {
					String time = scale.format(series.get(i).getTime());
					if (time != null) {
						canvas.drawText(time, plotLeft + cursor.width() / 2 + barStep * i - paint.measureText(time, 0, time.length()) / 2, lowerFontY, paint);
					}
				}
			}
		} else if (scale == TimeScale.Week) {
			// Labels every bar, since Week has a spacing of 1.
			for (int i = 0, dcount = series.size(); i < dcount; i += scale.spacing) {
				final String time = scale.format(series.get(i).getTime());
				if (cursor != null) {
					canvas.drawText(time, plotLeft + cursor.width() / 2 + barStep * i - paint.measureText(time, 0, time.length()) / 2, lowerFontY, paint);
				}
			}
		} else {
			// Month and Year scales label only the first, middle and last bars; with 31 points
			// these are indexes 0, 15 and 30.
			int[] indexes = {0, series.size() / 2, series.size() - 1};
			indexes = Arrays.copyOf(indexes, indexes.length);
			for (int i : indexes) {
				final String time = scale.format(series.get(i).getTime());
				canvas.drawText(time, plotLeft + cursor.width() / 2 + barStep * i - paint.measureText(time, 0, time.length()) / 2, lowerFontY, paint);
			}
		}
	}

	private void drawCursor(
			final Canvas canvas) {
		// Draws nothing when the cursor is hidden or points outside the series.
		if (cursor == null || !cursorDirty || cursorIndex < 0 || cursorIndex >= series.size()) { return; }

		final DataPoint point = series.get(cursorIndex);
		final boolean cursorLiveMode = point.getTime() >= DateTimeUtil.getCurrentDayStartMillis();

		// In live mode the cursor follows the centre of the bar at cursorIndex until the user
		// moves it.
		if (cursorSnap && cursorLiveMode) {
			cursor.offsetTo(point.getBounds().centerX() - cursor.width() / 2, cursor.top);
		}

		paint.reset();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(181, 192, 200));

		// A vertical dashed line down the centre of the cursor rectangle, from its top to its
		// bottom.
		final Path pathCursor = new Path();
		pathCursor.moveTo(cursor.centerX(), cursor.top + 0);
		pathCursor.lineTo(cursor.centerX(), cursor.bottom);
		paint.setPathEffect(dashEffect);
		canvas.drawPath(pathCursor, paint);

		paint.reset();
		getTimeAtX(spanMillis);
	}

	public int getCurrentCursorPosX() {
		return cursor != null ? cursor.centerX() : 0;
	}

	/**
	 * x position of the present moment on a one-day axis; with plotWidth 600 and six hours past
	 * the day's start it is plotLeft + 150.
	 */
	public float getCurrentTimePosX() {
		final long curMillis = System.currentTimeMillis();
		final long periodStart = DateTimeUtil.getCurrentDayStartMillis();
		return plotLeft + (plotWidth * (curMillis - periodStart) / 86400000f);
	}

	/**
	 * Maps the cursor's centre x linearly onto the series start plus a share of spanMillis; x at
	 * or left of the plot gives the first point's time and x at or past the right edge gives the
	 * time plus the full span.
	 */
	public long getTimeAtX(
			final long spanMillis) {
		final long millis = series.get(0).getTime();
		if (cursor == null || cursor.centerX() <= plotLeft) { return millis; }
		if (cursor.centerX() >= (int) (plotLeft + plotWidth)) { return millis + spanMillis; }

		return millis + (long) (spanMillis * (cursor.centerX() - plotLeft) / (plotWidth));
	}

	/**
	 * Same mapping as getTimeAtX over a fixed one-day span, so the right edge gives the start plus
	 * 86399999 ms.
	 */
	public long getCursorTime() {
		final long millis = series.get(0).getTime();
		if (cursor == null || cursor.centerX() <= plotLeft) { return millis; }
		if (cursor.centerX() >= (int) (plotLeft + plotWidth)) { return millis + 86399999L; }

		return millis + (long) ((cursor.centerX() - plotLeft) * 86400000f / (plotWidth));
	}

	private void setCursor(
			final int x) {
		cursorIndex = x - 1;
	}

	private long lastCallbackTime = 0;

	/**
	 * Sets cursorIndex to the first bar whose slot, from its left edge to one barStep further,
	 * holds the cursor centre, turns off live snapping and clears cursorFraction.
	 */
	public void snapCursor() {
		synchronized (lock) {
			if (series == null || cursor == null) { return; }

			int i = 0;
			for (final BarChartPanel.DataPoint point : series) {
				final float x = point.getBounds().left;

				if (x <= cursor.centerX() && cursor.centerX() <= x + barStep) {
					cursorIndex = i;
					cursorSnap = false;
					cursorFraction = 0;
					if (handler != null) {
						// Throttles the cursor callback to roughly one per 100 ms: it is sent at
						// once if the last callback is older than that, otherwise delayed by the
						// remainder. Example: 40 ms after a callback the message is delayed 60 ms.
						final long delta = System.currentTimeMillis() - lastCallbackTime;
						final int timeThreashold = 100;
						if (delta > timeThreashold) {
							handler.sendEmptyMessage(2);
						} else {
							handler.sendEmptyMessageDelayed(2, (timeThreashold - delta));
						}
					}
					break;
				}

				i++;
			}
		}
	}

	/**
	 * Handles message 2 by dropping any other queued copies, so a burst of drags yields one
	 * callback, then records the time used by snapCursor's throttle and runs cursorCallback.
	 */
	private class CallbackHandler extends Handler {
		@Override
		public void handleMessage(
				final Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				removeMessages(2);
				if (cursorCallback != null) {
					lastCallbackTime = System.currentTimeMillis();
					cursorCallback.run();
				}
			}
		}
	}

	private int measuredWidth, measuredHeight;
	private float topPadding;

	/**
	 * Turns the measured size and the series into plot bounds, bar width, bar step, cursor
	 * rectangle, animation target and each point's bounds. The plot bounds are updated even when
	 * the series is null.
	 */
	public void computeBarLayout() {
		// calculate bar plot boundaries
		plotWidth = measuredWidth - leftMargin * 2;
		topPadding = measuredHeight * 0.1f;
		// shrink the plot height to account for the top area / bottom horizontal axis
		plotHeight = measuredHeight - topPadding - bottomMargin;

		if (series == null) { return; }

		// find the min and max range
		minValue = 0;
		maxValue = 1;
		for (final DataPoint p : series) {
			if (p.getTotal() > maxValue) {
				maxValue = (float) p.getTotal();
			}
			if (p.getTotal() < minValue) {
				minValue = (float) p.getTotal();
			}
		}
		// fit bars as best we can in the data plot area using both
		// the bar step value and the bar width
		int count = series.size();
		// Each bar takes two thirds of its share of the width, rounded down to an even count.
		// Example: plotWidth 698 and 24 points give 698 / 24 = 29.08, a third is 9.69, truncated
		// to 9 and doubled to 18.
		barWidth = ((int) ((plotWidth / count) / 3) * 2);
		if (barWidth > barWidthMax) {
			barWidth = (((int) barWidthMax) / 2) * 2;
		}
		if (barWidth < barWidthFloor) {
			barWidth = (((int) barWidthFloor) / 2) * 2;
		}

		// The step spreads the bars so the last one ends at the right edge of the plot; with the
		// example above (698 - 18) / 23 = 29.56. Math.max keeps a one-point series from dividing
		// by zero.
		barStep = (plotWidth - barWidth) / Math.max(1, series.size() - 1);

		if (cursorIndex >= 0 && cursorIndex < count) {
			float left = (plotLeft + barStep * cursorIndex);
			// The cursor is one bar wide, at the start bar, and ends half a bar width above the
			// plot bottom.
			cursor = new Rect((int) left, (int) topPadding, (int) (left + barWidth), (int) (topPadding + plotHeight - barWidth / 2));
		}

		// Height in pixels is value / a * plotHeightValue, that is value * (plotHeight - 2) /
		// (maxValue - minValue). Example: range 0 to 100 and plotHeight 202 give a = 5 and
		// plotHeightValue = 10, so a value of 50 becomes 100 px.
		final double a = (maxValue - minValue) / 20;
		final float plotHeightValue = (plotHeight - 2) / 20;
		animationTarget = (float) (maxValue / a * plotHeightValue);

		int i = 0;
		for (final DataPoint p : series) {
			float h;
			final float x = plotLeft + barStep * i++;
			final int color = p.getColor();
			paint.setColor(color);
			// Calculate rectangle (representing bar) position
			if (p.hasValue) {
				h = (int) (p.getTotal() / a * plotHeightValue);
			} else {
				// Points without a value get a fixed small height of one bar width plus one
				// twentieth of the plot.
				h = barWidth + plotHeightValue;
			}
			// Every bar stands on a baseline two pixels above the bottom of the plot.
			p.setBounds(new Rect((int) x, (int) (topPadding + plotHeight - 2 - h), (int) (x + barWidth), (int) (topPadding + plotHeight - 2)));
		}
	}

	@Override
	public void onLayout(
			final boolean changed,
			final int left,
			final int top,
			final int right,
			final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		synchronized (lock) {
			// Recomputes only after onMeasure saw a size change, and does it under the lock so a
			// background draw never sees half-updated layout.
			if (layoutDirty) {
				computeBarLayout();
				layoutDirty = false;
			}
		}
	}

	private Context context_;

	/**
	 * Mirrors setVisibility so the background draw and onDraw can test visibility without going
	 * through the view.
	 */
	private boolean visibleFlag = true;

	private RectF barRect = new RectF();

	/**
	 * Static, so the 12/24-hour choice is shared by every chart instance and by TimeScale.Day.
	 */
	private static boolean use12Hour;
	private static Locale locale = Locale.ENGLISH;

	/**
	 * Pooled data point of the chart
	 */
	public static class DataPoint {
		/**
		 * Head of a singly linked free list of recycled points, held to at most 50 entries and
		 * guarded by poolLock.
		 */
		static DataPoint pool;

		static int poolSize;

		private static boolean checkRecycle = true;

		private static Object poolLock = new Object();

		private int what;

		/* package */int flags;

		/* package */ DataPoint nextInPool;

		private String label;

		private double value;

		private int color;

		private boolean hasValue;

		private int unit;

		private List<Map<String, Double>> stackedValues;
		private long extraTime = 0;

		private Bitmap bitmap;

		private Rect bounds;

		private long time = 0;

		DataPoint() {
		}

		/**
		 * Pops the head of the free list and clears its flag, or creates a new point when the list
		 * is empty; reused points keep the values clearState left.
		 */
		public static DataPoint obtain() {
			synchronized (poolLock) {
				if (pool != null) {
					final DataPoint point = pool;
					pool = point.nextInPool;
					point.nextInPool = null;
					point.flags = 0; // clear in-use flag
					poolSize--;
					return point;
				}
			}
			return new DataPoint();
		}

		/**
		 * Bit 1 of flags is set by clearState when a point is recycled and cleared by obtain, so
		 * it marks a point that has already been recycled.
		 */
		boolean isInUse() {
			return (flags & 1) == 1;
		}

		/**
		 * Recycling a point that is already recycled throws while checkRecycle is true; otherwise
		 * the point is reset and offered to the pool.
		 */
		public void recycle() {
			if (isInUse()) {
				if (checkRecycle) { throw new IllegalStateException("This message cannot be recycled because it "
						+ "is still in use."); }
				return;
			}
			clearState();
		}

		/**
		 * Resets every field and keeps the bounds rectangle and the stacked-value list as empty
		 * objects for reuse; when the pool already holds 50 points this one is not added.
		 */
		void clearState() {
			flags = 1;
			what = 0;
			label = null;
			value = 0;
			color = Color.TRANSPARENT;
			hasValue = false;
			unit = 0;
			bitmap = null;
			time = 0;
			extraTime = 0;

			if (bounds != null) {
				bounds.setEmpty();
			}
			if (stackedValues != null) {
				stackedValues.clear();
			}

			synchronized (poolLock) {
				if (poolSize < 50) {
					nextInPool = pool;
					pool = this;
					poolSize++;
				}
				return;
			}
		}

		/**
		 * Fills a point that has a value; the colour is forced to gray. Extra time and stacked
		 * values are not touched here and are set with setExtraTime and addStackedValue.
		 */
		public DataPoint setFromBitmap(
				final int what,
				final long time,
				final String label,
				final double value,
				final int unit,
				final Bitmap bitmap) {
			this.what = what;
			this.label = label;
			this.value = value;
			this.bitmap = bitmap;
			this.color = Color.GRAY;
			this.hasValue = true;
			this.unit = unit;
			this.time = time;

			return this;
		}

		/**
		 * Fills a placeholder point with no value, which drawChart paints as a grey dot on the
		 * baseline.
		 */
		public DataPoint initEmpty(
				final int what,
				final long time,
				final int unit) {
			this.what = what;
			this.label = "";
			this.value = 0;
			this.color = Color.GRAY;
			this.hasValue = false;
			this.unit = unit;
			this.bitmap = null;
			this.time = time;

			return this;
		}

		public long getTime() {
			return time;
		}

		public int getUnit() {
			return unit;
		}

		public DataPoint setExtraTime(
				final long time) {
			extraTime = time;
			return this;
		}

		public Rect getBounds() {
			return bounds;
		}

		public void setBounds(
				final Rect bounds) {
			this.bounds = bounds;
		}

		/**
		 * With stacked segments the total is the sum of their "value" entries; otherwise it is the
		 * plain value.
		 */
		public double getTotal() {
			if (getStackCount() > 0) {
				double total = 0;
				for (final Map<String, Double> map : stackedValues) {
					total += map.get("value");
				}

				return total;
			}
			return value;
		}

		/**
		 * Adds only the segments whose "action" entry matches; a point without segments returns
		 * its value whatever the action.
		 */
		public double getTotalForAction(
				final int action) {
			if (getStackCount() > 0) {
				double total = 0;
				for (final Map<String, Double> map : stackedValues) {
					if (map.get("action").intValue() == action) {
						total += map.get("value");
					}
				}

				return total;
			}
			return value;
		}

		public int getColor() {
			return color;
		}

		/**
		 * Each map is one bar segment; drawChart reads "value" and "color" from it and
		 * getTotalForAction reads "action", all as Doubles.
		 */
		public void addStackedValue(
				final Map<String, Double> v) {
			if (stackedValues == null) {
				stackedValues = new ArrayList<Map<String, Double>>();
			}
			stackedValues.add(v);
		}

		public int getStackCount() {
			if (stackedValues == null) { return 0; }

			return stackedValues.size();
		}

		public List<Map<String, Double>> getStackedValues() {
			return stackedValues;
		}

		public long getExtraTime() {
			return extraTime;
		}
	}

	@Override
	public void surfaceCreated(
			final SurfaceHolder holder) {
		surfaceHolder = getHolder();
		// The holder is kept so drawRunnable can lock the surface; the format is set to
		// transparent.
		getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	/**
	 * A resized or recreated surface needs a full repaint.
	 */
	@Override
	public void surfaceChanged(
			final SurfaceHolder holder,
			final int format,
			final int width,
			final int height) {
		surfaceHolder = getHolder();
		needsRedraw = true;
		postDraw();
	}

	/**
	 * Clearing the holder makes drawRunnable skip drawing until a new surface exists.
	 */
	@Override
	public void surfaceDestroyed(
			final SurfaceHolder holder) {
		surfaceHolder = null;
	}

	public void cancelAnimation() {
		if (animator != null && animator.isRunning()) {
			animator.cancel();
			animator = null;
		}
	}

	@Override
	public void setVisibility(
			final int visibility) {
		if (visibility == View.VISIBLE) {
			visibleFlag = true;
			super.setVisibility(visibility);
		} else {
			// Hiding the view stops a running animation and puts the background back.
			visibleFlag = false;
			if (isAnimating()) {
				setBackgroundColor(backgroundColor);
				cancelAnimation();
			}
			super.setVisibility(visibility);
		}
	}

	/*
	 * @see View#onDraw(Canvas)
	 */
	@Override
	public void onDraw(
			final Canvas canvas) {
		// While hidden only the background is painted.
		if (!visibleFlag) {
			canvas.drawColor(backgroundColor);
		} else {
			drawChart(canvas);
		}
	}

	@Override
	public void setY(final float y) {
		super.setY(y);
	}

	/**
	 * Paints the background, the bars, the time labels and finally the cursor, under the lock;
	 * errors are logged rather than thrown and the shared paint is always reset.
	 */
	public void drawChart(final Canvas canvas) {
		synchronized (lock) {
			try {
				if (series == null || series.size() == 0 || canvas == null) { return; }

				boolean animating = isAnimating();

				int h;

				final float a = (maxValue - minValue) / 20;
				final float plotHeightValue = (plotHeight - 2) / 20;
				// Recomputed here from the current range so that the animation scaling below
				// divides by the same full height that computeBarLayout used.
				animationTarget = maxValue / a * plotHeightValue;

				List<BarChartPanel.DataPoint> plotCache = series;

				canvas.drawColor(backgroundColor);

				paint.reset();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(0);

				int leftFloat;
				int idx = 0;
				for (final BarChartPanel.DataPoint p : plotCache) {
					// set bar color
					leftFloat = (int) (plotLeft + barStep * idx++);
					final int color = p.getColor();
					paint.setColor(color);
					// Only points with a value, a positive total and at least one stacked segment
					// are drawn as bars; every other point becomes a grey dot on the baseline.
					if (p.hasValue && p.getTotal() > 0 && p.getStackCount() != 0) {
						if (p.getStackCount() > 0) {
							// bar is stacked, render given (custom) bars
							int stackHeight = 0;

							List<Map<String, Double>> stackMapList = p.getStackedValues();

							int i = 0;
							for (final Map<String, Double> val : stackMapList) {
								final double v = val.get("value");
								final int c = val.get("color").intValue();
								h = (int) (plotHeightValue * (v / a));
								// During the animation every segment is scaled by animationHigh /
								// animationTarget, so bars grow from 0 to full height together.
								if (animating && p.hasValue) {
									h = (int) ((double) h * animationHigh / animationTarget);
								}

								// set bar color
								paint.setColor(c);
								// A single segment is drawn as a capsule: a rectangle between two
								// circles of radius half the bar width. Example: baseline 200, h
								// 50, barWidth 18 give a rectangle from 159 to 191 and circle
								// centres there, covering 150 to 200, exactly h pixels. h is
								// raised to at least one radius.
								if (stackMapList.size() == 1) {
									if (h < barWidth / 2) {
										h = barWidth / 2;
									}
									final float top = plotHeight - stackHeight - 2 + topPadding - (h - barWidth / 2);
									final float bottom = plotHeight - stackHeight - 2 + topPadding - barWidth / 2;

									float left = leftFloat;
									float right = barWidth + leftFloat;
									float clampedTop = top > bottom ? bottom : top;
									barRect.set(left, clampedTop - 1f, right, bottom + 1f);

									// draw the round ends of the bar
									float cx = (left + right) / 2;
									float cy = bottom;
									int radius = barWidth / 2;
									canvas.drawCircle(cx, cy, radius, paint);
									cy = clampedTop;
									canvas.drawCircle(cx, cy, radius, paint);
								} else {
									// In a stack the bottom segment gets a round lower end, the
									// top segment a half-disc upper end, and middle segments are
									// plain rectangles.
									if (i == 0) {
										// 1st bar of stack
										if (h < barWidth / 2) {
											h = barWidth / 2;
										}
										final float top = plotHeight - stackHeight - 2 + topPadding - h;
										final float bottom = plotHeight - stackHeight - 2 + topPadding - barWidth / 2;

										float left = leftFloat;
										float right = barWidth + leftFloat;
										float clampedTop = top > bottom ? bottom : top;
										barRect.set(left, clampedTop - 1f, right, bottom + 1f);
										final float cx = (left + right) / 2;
										final float cy = bottom;
										final int radius = barWidth / 2;
										canvas.drawCircle(cx, cy, radius, paint);
									} else if (i == stackMapList.size() - 1) {
										// last bar of stack
										if (h < barWidth / 2) {
											h = barWidth / 2;
										}

										float left = leftFloat;
										float right = barWidth + leftFloat;
										// The top is lowered by one radius so the half-disc drawn
										// around it stays inside the segment height.
										final float top = plotHeight - stackHeight - 2 + topPadding - (h - barWidth / 2);
										final float bottom = topPadding + (plotHeight - stackHeight - 2);
										float clampedTop = top > bottom ? bottom : top;

										final int radius = barWidth / 2;
										ShapeDrawable round = new ShapeDrawable();
										round.setBounds((int) left, (int) (clampedTop - radius), (int) right, (int) (radius + clampedTop) + 1);

										Paint paint = round.getPaint();
										paint.setColor(c);
										// An arc from -180 degrees sweeping 180 degrees fills the
										// upper half of the bounds, the round top of the stack;
										// the drawable uses its own paint, set to the same segment
										// colour.
										round.setShape(new ArcShape(-180, 180));
										round.draw(canvas);
										barRect.set(left, clampedTop - 1f, right, bottom + 1f);
									} else {
										barRect.set(leftFloat, plotHeight - stackHeight - 2 + topPadding - h, barWidth
												+ leftFloat, plotHeight - stackHeight - 2 + topPadding);
									}
								}
								canvas.drawRect(barRect, paint);
								// Each segment starts where the previous one ended.
								stackHeight += h;
								i++;
							}
						}
					} else {
						// Placeholder dot centred on the bar, one radius above the baseline.
						paint.setARGB(255, 194, 194, 194);
						int radiusEmpty = barWidth / 2;
						float cx = (leftFloat + ((barWidth + leftFloat))) / 2f;
						int cy = (int) (topPadding + plotHeight - 2 - barWidth / 2);
						canvas.drawCircle(cx, cy, radiusEmpty, paint);
					}
				}

				// Labels and cursor are drawn after the bars so they are on top.
				drawTimeLabels(canvas);

				drawCursor(canvas);
			} catch (Exception e) {
				final String msg = "drawBitmap " + e.toString();
				Logger.d(logTag, msg, e);
			} finally {
				paint.reset();
			}
		}
	}
}
