/*
 * Draws a ring chart: colored arcs show each segment's share of the total, and the filled part of
 * the ring is that total over a maximum, capped at 359 degrees. setData sorts and stores the
 * segments and their sum under lock. It then either starts an ObjectAnimator that moves
 * animationPercent from 0 to 1, or posts a static render into an optional ImageView. Each
 * animation frame queues drawTask on a cached executor to draw into the surface, and onDraw and
 * the bitmap snapshots reuse drawContent. The setVisibility override keeps the view INVISIBLE and
 * only records the request in visible. ArcSegment pools up to 50 recycled instances.
 */
package com.cyrero.movetime.wifiwatch.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.ExecutorHolder;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.bitmaps.BitmapCache;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.Collections;
import java.util.List;

public class DashboardSummeryView extends SurfaceView implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, SurfaceHolder.Callback {

    public static final String TAG = "Move/" + DashboardSummeryView.class.getSimpleName();

    /**
     * Lets ObjectAnimator drive animationPercent through setAnimationPercent; on any view that is
     * not a DashboardSummeryView the getter returns 0 and the setter does nothing.
     */
    public static final Property<View, Float> ANIMATION_PERCENT = new Property<View, Float>(Float.class, "AnimationHigh") {

        @Override
        public Float get(View view) {
            return readPercent(view);
        }

        @Override
        public void set(View view, Float value) {
            writePercent(view, value);
        }

        public Float readPercent(View view) {
            if (view instanceof DashboardSummeryView) {
                return ((DashboardSummeryView) view).getAnimationPercent();
            }
            return 0f;
        }

        public void writePercent(View view, Float value) {
            if (view instanceof DashboardSummeryView) {
                ((DashboardSummeryView) view).setAnimationPercent(value);
            }
        }
    };

    /**
     * Replaced in the constructor by the dashboard_bg color; it fills the canvas before every
     * chart draw and is restored as the view background after an animation ends or is cancelled.
     */
    private int backgroundColor = Color.WHITE;

    /**
     * Sum of all segment values, recomputed under lock in setData; drawContent divides each
     * segment's value by it to get that segment's share of the filled span.
     */
    private double totalValue;

    private final int minSweepDegrees = 50;

    /**
     * Longest animation; startAnimation scales it by totalValue / maxValue, so a ratio of 0.4 runs
     * 200 ms and any ratio above 1 runs the full 500 ms.
     */
    private final int animationDurationMs = 500;

    private int width = 0;

    private int height = 0;

    /**
     * Defaults only; the constructor loads both radii from dimension resources and onMeasure
     * recomputes them from the measured width.
     */
    private float extCircleRadius = WifiWatchApp.dpToPx(98);

    private float interCircleRadius = WifiWatchApp.dpToPx(80);

    /**
     * Progress from 0 to 1 written by the animator; while animating, drawContent multiplies every
     * arc's start and sweep by it, so all arcs scale up from angle 0 together.
     */
    private float animationPercent = 0f;

    private boolean animating = false;

    /**
     * A segment total equal to this fills sweepDegrees; zero is treated as a ratio of 1.
     */
    private long maxValue = 1000l;

    private List<ArcSegment> segments = null;

    /**
     * Degrees filled when the total reaches maxValue, matching the 359-degree grey track drawn
     * beneath the arcs.
     */
    private float sweepDegrees = 359;

    /**
     * drawTask draws only while this is true and clears it afterwards, so several queued tasks
     * between updates produce one draw; setData, setAnimationPercent and surfaceChanged set it.
     */
    private boolean redrawNeeded = true;

    /**
     * Requested visibility, read by setData to decide whether to animate and by onDraw to choose
     * between the chart and a plain fill.
     */
    private boolean visible = true;

    /**
     * Created inside a runnable posted to handler; setData and cancelAnimation cancel it and drop
     * the reference.
     */
    private ObjectAnimator animator = null;

    private Runnable touchDownCallback;

    /**
     * Runs on an executor thread. It holds lock so segments, totals, size and radii cannot change
     * mid-draw, and posts the canvas in finally only when lockCanvas returned one. When
     * surfaceHolder is null nothing is drawn and redrawNeeded stays true for the next task.
     */
    private Runnable drawTask = new Runnable() {
        public void run() {
            try {
                synchronized (lock) {
                    if (redrawNeeded && surfaceHolder != null) {
                        Canvas canvas = null;
                        try {
                            canvas = surfaceHolder.lockCanvas();
                            drawContent(canvas);
                            redrawNeeded = false;
                        } catch (Exception e) {
                            Logger.d(TAG, "", e);
                        } finally {
                            if (canvas != null) {
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.d(TAG, "surfaceHolder " + e.toString(), e);
            }
        }
    };

    /**
     * Set by surfaceCreated and surfaceChanged and nulled by surfaceDestroyed; drawTask reads it
     * from the executor thread.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Guards segments, totalValue, width, height and both radii between the UI thread and
     * drawTask; also held around every bitmap snapshot.
     */
    private Object lock = new Object();

    private Paint paint = new Paint();

    private ImageView backgroundImage = null;

    /**
     * Created on the constructing thread and replaced by the handler passed to setData; it runs
     * the animator setup and snapshot renders, and receives messages 0 and 2 from drawContent.
     */
    private Handler handler = new Handler();

    public DashboardSummeryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_NONE, null);
        backgroundColor = getResources().getColor(R.color.dashboard_bg);
        // Goes through the override below, so visible starts false until onDraw or a caller passes
        // VISIBLE.
        setVisibility(INVISIBLE);
        getHolder().addCallback(this);
        Resources res = context.getResources();
        extCircleRadius = res.getDimension(R.dimen.dashboard_summary_view_ext_circle_radius);
        interCircleRadius = res.getDimension(R.dimen.dashboard_summary_view_inter_circle_radius);
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            visible = true;
            super.setVisibility(INVISIBLE);// 只记录可见状态，视图本身保持INVISIBLE
        } else {
            visible = false;
            // Restores the background the animation removed; cancelling runs onAnimationCancel,
            // which clears animating.
            if (isAnimating()) {
                setBackgroundColor(backgroundColor);
                cancelAnimation();
            }
            super.setVisibility(INVISIBLE);
        }
    }

    /**
     * Sorts the caller's list in place. The first runnable goes to the previous handler; later
     * posts use the handler given here. With animate true and the view visible the arcs animate
     * in, otherwise the final chart is rendered into backgroundImage; either way a surface draw
     * and an onDraw are requested.
     */
    public void setData(List<ArcSegment> segments, long maxValue, boolean animate, Handler handler) {
        final boolean restartAnimation = animate && visible;
        // Cancelling a running animator fires onAnimationCancel, which clears animating, so the
        // restart here is not blocked by startAnimation's guard.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                    animator = null;
                    if (restartAnimation) {
                        startAnimation();
                    }
                }

            }
        });
        // maxValue is written outside lock; segments and their sum are swapped together under it
        // so drawTask never pairs a list with a stale total.
        this.maxValue = maxValue;
        if (segments != null) {
            // 根据sortOrder排序
            Collections.sort(segments);
        }
        synchronized (lock) {
            this.segments = segments;
            totalValue = getTotalValue();
        }
        this.handler = handler;
        if (animate && visible) {
            startAnimation();
        } else {
            // The snapshot is skipped while an animation is still running or before the first
            // measure, since width and height stay 0 until then.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    setBackgroundColor(backgroundColor);
                    if (backgroundImage != null && !isAnimating()
                            && width > 0 && height > 0) {
                        synchronized (lock) {
                            // Renders the same chart into a cached bitmap sized to the view so the
                            // ImageView shows the final frame.
                            Bitmap bitmap = BitmapCache.getShapeBitmap(
                                    DashboardSummeryView.class, width,
                                    height, 0);
                            Canvas canvas = new Canvas(bitmap);
                            drawContent(canvas);
                            backgroundImage.setImageBitmap(bitmap);
                        }
                    }
                }
            });

        }
        // Marks the surface stale, queues drawTask and asks for onDraw; postInvalidate can be
        // called from any thread.
        redrawNeeded = true;
        scheduleDraw();
        postInvalidate();
    }

    /**
     * Returns at once while an animation is running, so repeated setData calls do not restart it.
     * animationPercent is zeroed before the animator exists, so a draw in between scales every arc
     * by 0.
     */
    private void startAnimation() {
        if (animating) {
            return;
        }
        animating = true;
        animationPercent = 0f;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
                animator = ObjectAnimator.ofFloat(DashboardSummeryView.this,
                        ANIMATION_PERCENT, 0f, 1f);
                // Duration follows how full the ring will be: maxValue 0 counts as full (500 ms),
                // a total of 300 against 1000 gives 150 ms, totals above the max are held to 500
                // ms, and a total of 0 gives a zero-length run.
                float value;
                if (maxValue == 0) {
                    value = 1f;
                } else {
                    value = (float) (totalValue / maxValue);
                }
                int duration;
                if (value > 1) {
                    duration = animationDurationMs;
                } else {
                    duration = (int) (value * animationDurationMs);
                }
                animator.setDuration(duration);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.addListener(DashboardSummeryView.this);
                animator.addUpdateListener(DashboardSummeryView.this);
                animator.start();
            }
        });
    }

    /**
     * Each call queues a task on the shared cached executor; tasks that find redrawNeeded false
     * return without drawing.
     */
    private void scheduleDraw() {
        ExecutorHolder.getCachedExecutor().execute(drawTask);
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Same sum as getTotalValue but read without lock; 0 when no segments are set.
     */
    public double getValue() {
        if (segments == null) {
            return 0d;
        }
        double value = 0d;
        for (ArcSegment arcSegment : segments) {
            value += arcSegment.value;
        }
        return value;
    }

    /**
     * Uses the spec's size whatever its mode. A width of 392 px gives an outer radius of 196 and
     * an inner one of 160 (196 × 80 / 98); the integer division drops half a pixel for odd widths.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度与宽度一致
        int measuredWidth = (int) (View.MeasureSpec.getSize(widthMeasureSpec) * 1.0f);
        Log.i(TAG, "onMeasure1111: " + (measuredWidth) + "----"
                        + (measuredWidth));

        // Fields change only when the size does, and under lock because drawTask reads them.
        if (this.width != measuredWidth || this.height != measuredWidth) {
            synchronized (lock) {
                this.width = measuredWidth;
                this.height = measuredWidth;
                extCircleRadius = (this.width / 2);
                interCircleRadius = extCircleRadius * 80f / 98f;

            }
        }

        setMeasuredDimension(width, height);
    }

    private double getTotalValue() {
        if (segments == null) {
            return 0;
        }
        double value = 0;
        for (ArcSegment segment : segments) {
            value += segment.value;
        }
        return value;
    }

    /**
     * Every caller in this class holds lock around it. It draws the grey track, then the segment
     * arcs, then notifies handler; exceptions are logged, not thrown.
     */
    private void drawContent(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        System.currentTimeMillis();
        try {
            Paint p = paint;
            canvas.drawColor(backgroundColor);
            p.reset();
            p.setAntiAlias(true);
            BitmapCache.drawArcProgress(canvas, width, height, extCircleRadius,
                    interCircleRadius, 0f, 359, Color.argb(255, 229, 229, 229), new Bitmap[0]);
            // 绘制弧
            if (segments != null && segments.size() > 0) {
                // Fraction of the ring to fill, capped at 1; a maxValue of 0 fills the whole
                // track.
                float xScale;
                if (maxValue == 0) {
                    xScale = 1f;
                } else {
                    xScale = (float) (totalValue / maxValue);
                }
                if (xScale > 1) {
                    xScale = 1;
                }
                float offsetAngle = 1f;
                // Arcs are laid out backward from the end of the filled span, last segment first.
                // For xScale 0.5 and values 30 and 10 (total 40) the span is 179.5 degrees:
                // segment 1 sweeps 44.875 from 134.625, then segment 0 sweeps 134.625 from 0.
                float startDegree = xScale * (sweepDegrees + 0);
                int size = segments.size();
                for (int i = size - 1; i >= 0; i--) {
                    ArcSegment segment = segments.get(i);
                    segment.setBounds(0, 0, width, height);
                    float sweepDegree = (float) (((xScale * sweepDegrees) * segment.value) / totalValue);
                    startDegree = startDegree - sweepDegree;
                    float start = startDegree;
                    float sweep = sweepDegree;
                    if (animating) {
                        start *= animationPercent;
                        sweep *= animationPercent;
                    }
                    // Rounding can leave the first segment's computed start slightly off 0; the
                    // residue is logged and added to its sweep.
                    if (i == 0) {
                        if (startDegree != 0) {
                            Logger.log(TAG, "startDegree:" + startDegree);
                        }
                        sweep += startDegree;
                        startDegree = 0;
                    }
                    // Each arc starts one degree early and sweeps one degree more, so it overlaps
                    // the arc ending at its start by a degree.
                    BitmapCache.drawArcProgress(canvas, width, height,
                            extCircleRadius, interCircleRadius, start - 90
                                    - offsetAngle, sweep + offsetAngle, segment.color, new Bitmap[0]);
                    // Stores the drawn angles, animated or not; setAngles flags the segment dirty
                    // if they changed.
                    segment.setAngles(start, sweep);
                }
            }
            // Message 0 follows every draw; message 2 follows only draws made while no animation
            // is running.
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            if (!animating) {
                handler.sendEmptyMessage(2);
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    /**
     * Clears the view background for the run; onAnimationEnd and onAnimationCancel restore
     * backgroundColor.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        setBackground(null);
    }

    /**
     * Clears animating first so the snapshot below draws arcs at full size, then renders the final
     * chart into backgroundImage.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        animating = false;
        setBackgroundColor(backgroundColor);
        if (backgroundImage != null && width > 0 && height > 0) {
            synchronized (lock) {
                Bitmap bitmap = BitmapCache.getShapeBitmap(DashboardSummeryView.class, width, height, 0);
                Canvas canvas = new Canvas(bitmap);
                drawContent(canvas);
                backgroundImage.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animating = false;
        setBackgroundColor(backgroundColor);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Only queues drawTask; the ANIMATION_PERCENT setter is what sets redrawNeeded for the new
     * value.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        scheduleDraw();
    }

    /**
     * Cancelling fires onAnimationCancel, which clears animating and restores the background.
     */
    public void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * One colored slice of the ring; sorting orders segments by sortOrder ascending, and
     * drawContent writes back the angles it drew.
     */
    public static class ArcSegment implements Comparable {

        private float startAngle = 0.0f;

        private float sweepAngle = 0.0f;

        private int color;

        private int sortOrder = 0;

        /**
         * Set when setAngles changes an angle; cleared only through markClean.
         */
        private boolean dirty = true;

        private String label;

        private double value;

        private ShapeDrawable drawable;

        ArcSegment() {
        }

        /**
         * Returns this for chaining; each call builds a new ShapeDrawable painted in the given
         * color.
         */
        public ArcSegment set(String label, int sortOrder, double value,
                int color) {
            this.label = label;
            drawable = new ShapeDrawable();
            this.value = value;
            this.color = color;
            this.sortOrder = sortOrder;
            drawable.getPaint().setColor(this.color);
            return this;
        }

        public int getColor() {
            return color;
        }

        public synchronized void setAngles(float startAngle, float sweepAngle) {
            if (this.startAngle != startAngle || this.sweepAngle != sweepAngle) {
                dirty = true;
            }
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
        }

        public synchronized boolean isDirty() {
            return dirty;
        }

        /**
         * Clears dirty only when both angles are within 1 degree of the stored ones: stored 10 and
         * 20 with (10.5, 19.2) clears it, (11.2, 20) does not.
         */
        public synchronized void markClean(float startAngle, float sweepAngle) {
            if (Math.abs(this.startAngle - startAngle) < 1f
                    && Math.abs(this.sweepAngle - sweepAngle) < 1f) {
                dirty = false;
            }
        }

        public float getStartAngle() {
            return startAngle;
        }

        public float getSweepAngle() {
            return sweepAngle;
        }

        public void setBounds(int left, int top, int right, int bottom) {
            if (drawable != null) {
                drawable.setBounds(left, top, right, bottom);
            }
        }

        public String getLabel() {
            return label;
        }

        public void addValue(double value) {
            this.value += value;
        }

        @Override
        public int compareTo(Object object) {
            return compareByOrder((ArcSegment) object);
        }

        /**
         * Equal orders compare as 0, so the stable Collections.sort keeps those segments in list
         * order.
         */
        public int compareByOrder(ArcSegment segment) {
            return sortOrder - segment.sortOrder;
        }

        /**
         * Bit 0 is set by recycleUnchecked and cleared by obtain; a new instance starts at 0.
         */
        int flags;

        /**
         * When true, recycling an instance whose bit 0 is set throws; when false, that call is
         * ignored.
         */
        private static boolean checkRecycle = true;

        /**
         * Head of a singly linked free list chained through next and guarded by sPoolLock;
         * poolSize counts its entries.
         */
        static ArcSegment sPool;

        private static Object sPoolLock = new Object();

        static int poolSize;

        ArcSegment next;

        /**
         * Pops the head of the free list and clears its flag, or returns a new instance when the
         * pool is empty; pooled fields were reset, so callers fill them with set.
         */
        public static ArcSegment obtain() {
            synchronized (sPoolLock) {
                if (sPool != null) {
                    ArcSegment segment = sPool;
                    sPool = segment.next;
                    segment.next = null;
                    segment.flags = 0; // clear in-use flag
                    poolSize--;
                    return segment;
                }
            }
            return new ArcSegment();
        }

        boolean isInUse() {
            return ((flags & (1 << 0)) == (1 << 0));
        }

        /**
         * Rejects an instance whose bit 0 is set, meaning it was recycled and not obtained since.
         */
        public void recycle() {
            if (isInUse()) {
                if (checkRecycle) {
                    throw new IllegalStateException("This message cannot be recycled because it "
                            + "is still in use.");
                }
                return;
            }

            recycleUnchecked();
        }

        /**
         * Resets every field and sets bit 0 before pooling. Once 50 instances are pooled, further
         * ones are not linked in, though they still carry bit 0.
         */
        void recycleUnchecked() {
            flags = (1 << 0);
            label = null;
            value = 0;
            startAngle = 0f;
            sweepAngle = 0f;
            drawable = null;
            color = 0;
            sortOrder = 0;
            dirty = false;

            synchronized (sPoolLock) {
                if (poolSize < 50) {
                    next = sPool;
                    sPool = this;
                    poolSize++;
                }
            }
        }
    }

    /**
     * Requests a translucent pixel format for the surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = getHolder();
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * A size or format change forces a full redraw on the new surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = getHolder();
        redrawNeeded = true;
        scheduleDraw();
    }

    /**
     * drawTask skips drawing until a new surface arrives, leaving redrawNeeded set.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    public void setBackgroundView(ImageView backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * extractAlpha yields an alpha-only copy of the input; drawing it with a colored paint fills
     * each non-transparent pixel with tintColor at the original alpha, into a BitmapCache bitmap
     * of the input's size.
     */
    public static Bitmap tintBitmap(Bitmap inBitmap, int tintColor) {
        Bitmap outBitmap = BitmapCache.getShapeBitmap(DashboardSummeryView.class,
                inBitmap.getWidth(), inBitmap.getHeight(), 0);
        Canvas canvas = new Canvas(outBitmap);

        Paint paint = new Paint();
        paint.setColor(tintColor);
        canvas.drawBitmap(inBitmap.extractAlpha(), 0, 0, paint);
        return outBitmap;
    }

    // 让touch消息传递下去
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so the ACTION_DOWN callback runs but later
        // events of the same gesture are not delivered to this view.
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchDownCallback != null) {
                touchDownCallback.run();
            }
        }
        return false;
    }

    public void setTouchEventDown(Runnable callback) {
        this.touchDownCallback = callback;
    }

    /**
     * Called by the animator through ANIMATION_PERCENT; the next drawTask picks up the value.
     */
    public void setAnimationPercent(Float percent) {
        animationPercent = percent;
        redrawNeeded = true;
    }

    public Float getAnimationPercent() {
        return animationPercent;
    }

    /**
     * While visible is false only the background color is drawn. The closing
     * setVisibility(VISIBLE) sets visible while the view stays INVISIBLE, so the first onDraw
     * enables the chart for later frames.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!visible) {
            canvas.drawColor(backgroundColor);
        } else {
            synchronized (lock) {
                drawContent(canvas);
            }
        }
        setVisibility(VISIBLE);
    }
}
