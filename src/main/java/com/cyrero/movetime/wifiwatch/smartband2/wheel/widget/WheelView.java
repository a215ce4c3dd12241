/*
 * Renders adapter rows into an offscreen vertical LinearLayout and paints it shifted by
 * scrollingOffset. Only visibleItems rows plus one spare row above and below are built. Drags call
 * doScroll directly; flings run a Scroller, whose positions animationStep feeds into doScroll
 * frame by frame. doScroll turns whole rows of offset into setCurrentItem calls, which notify
 * listeners and mark the rows dirty. justify then animates the remaining offset to zero, and
 * finishScrolling ends the gesture.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.adapters.WheelArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of rows from a WheelArrayAdapter. The current item sits in the middle band
 * (drawn over by the foreground); the rows above and below show the neighbours. Dragging or
 * flinging moves the wheel, and it always comes to rest on a whole item.
 */
public class WheelView extends View {
    /**
     * Milliseconds for the snap animation started by justify.
     */
    private static final int JUSTIFY_DURATION = 300;

    private WheelArrayAdapter adapter;
    private int visibleItems = 5;
    private int currentItem = 0;
    private boolean cyclic = false;
    private boolean drawShadows = true;
    private Drawable wheelBackground;
    private Drawable wheelForeground;
    /**
     * Gradient of the shadows over the top and bottom edges; the bottom one uses the same colours
     * in the reverse direction.
     */
    private int[] shadowColors = new int[]{0xFF111111, 0x00AAAAAA, 0x00AAAAAA};
    private int normalItemTextColor = 0xFF888888;
    private int customedItemTextColor = 0xFF000000;
    /**
     * Zero keeps the text size the adapter's row already has; styleRow applies a size only above
     * zero.
     */
    private int chosenTextSize = 0;
    private int normalTextSize = 0;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private LinearLayout itemsLayout;
    /**
     * Set by anything that changes what the rows show; onDraw rebuilds the rows only while it is
     * true.
     */
    private boolean itemsDirty = true;
    /**
     * Measured from the first adapter row on the first build that has items, then used for every
     * row.
     */
    private int itemHeight = 0;
    /**
     * Pixel shift of the rows from rest, positive moving them down. doScroll keeps it under one
     * row.
     */
    private int scrollingOffset = 0;

    private Scroller scroller;
    private GestureDetector gestureDetector;
    /**
     * True from the first drag or fling until finishScrolling; justify does nothing unless it is
     * set.
     */
    private boolean scrollingPerformed = false;
    /**
     * Last Scroller position read by animationStep. It is reset to 0 before each fling or snap,
     * because both start the Scroller at 0.
     */
    private int lastScrollY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch during a fling or snap stops the animation, so the finger takes over
                // from where the rows are.
                if (scrollingPerformed) {
                    scroller.forceFinished(true);
                    removeCallbacks(animationStep);
                }
                // Returning true claims the gesture; GestureDetector needs that to report the
                // later scroll and fling events.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the previous minus the current finger position, so it is negated to
                // make a downward drag a positive offset.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                lastScrollY = 0;
                // Starts at 0 with limits of the full int range, so only friction stops it;
                // animationStep handles the ends of a non-cyclic wheel.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
                postOnAnimation(animationStep);
                return true;
            }
        });
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        itemsDirty = true;
        requestLayout();
    }

    public void setWheelBackground(int resource) {
        wheelBackground = getResources().getDrawable(resource);
        invalidate();
    }

    public void setWheelForeground(int resource) {
        wheelForeground = getResources().getDrawable(resource);
        invalidate();
    }

    public void setShadowColors(int start, int middle, int end) {
        shadowColors = new int[]{start, middle, end};
        invalidate();
    }

    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        invalidate();
    }

    public void setNormalItemTextColor(int color) {
        normalItemTextColor = color;
        invalidateItems();
    }

    public void setCustomedItemTextColor(int color) {
        customedItemTextColor = color;
        invalidateItems();
    }

    public void setChosenTextSize(int size) {
        chosenTextSize = size;
        invalidateItems();
    }

    public void setNormalTextSize(int size) {
        normalTextSize = size;
        invalidateItems();
    }

    public void setInterpolator(Interpolator interpolator) {
        scroller.forceFinished(true);
        scroller = new Scroller(getContext(), interpolator);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidateItems();
    }

    public void setViewAdapter(WheelArrayAdapter adapter) {
        this.adapter = adapter;
        invalidateItems();
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves to index (wrapped when cyclic, else ignored when out of range) and tells the changing
     * listeners.
     */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            // No rows yet: keep the index for the adapter that comes next.
            currentItem = Math.max(index, 0);
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // Wraps indexes below and above the range alike: with 10 items, -1 becomes 9 and 12
            // becomes 2.
            index = ((index % count) + count) % count;
        }
        // Setting the same index again neither notifies nor rebuilds.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Listeners run after currentItem is updated, so getCurrentItem inside onChanged
            // already returns the new index.
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
            invalidateItems();
        }
    }

    /**
     * Rebuilds the rows so the new current item gets the chosen colour and size.
     */
    public void handleItemChanged(int oldValue, int newValue) {
        invalidateItems();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void invalidateItems() {
        itemsDirty = true;
        invalidate();
    }

    /**
     * One row above and below the visible ones, so a half-scrolled wheel has no gap.
     */
    private int firstRowIndex() {
        // With 5 visible items and current item 7 this gives 7 - 2 - 1 = 4, and buildItems makes
        // rows 4 to 10.
        return currentItem - visibleItems / 2 - 1;
    }

    private void buildItems(int widthSpec) {
        if (itemsLayout == null) {
            itemsLayout = new LinearLayout(getContext());
            itemsLayout.setOrientation(LinearLayout.VERTICAL);
        }
        itemsLayout.removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // Only the first build with items measures a sample row; later builds reuse itemHeight.
        if (count > 0 && itemHeight == 0) {
            View sample = adapter.getItemView(0, null, itemsLayout);
            sample.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = sample.getMeasuredHeight();
        }
        int first = firstRowIndex();
        // visibleItems + 2 rows, to include the spare row at each end.
        for (int i = first; i < first + visibleItems + 2; i++) {
            int index = i;
            if (cyclic && count > 0) {
                index = ((i % count) + count) % count;
            }
            // Rows before the first item and after the last (non-cyclic) stay blank.
            View row = index >= 0 && index < count ? adapter.getItemView(index, null, itemsLayout) : null;
            if (row == null) {
                row = new View(getContext());
            } else {
                styleRow(row, index == currentItem);
            }
            // Every row, blank or not, gets itemHeight, so row n always sits n rows below the
            // first.
            itemsLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        }
        // Measured with unspecified height so the layout is as tall as all its rows together, not
        // clipped to the view.
        itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsDirty = false;
    }

    private void styleRow(View row, boolean chosen) {
        int textId = adapter.getTextViewResourceId();
        // A text resource id of 0 means the row itself is the text view.
        View text = textId == 0 ? row : row.findViewById(textId);
        if (text instanceof TextView) {
            TextView textView = (TextView) text;
            textView.setTextColor(chosen ? customedItemTextColor : normalItemTextColor);
            int size = chosen ? chosenTextSize : normalTextSize;
            if (size > 0) {
                textView.setTextSize(size);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows are rebuilt at the offered width so that itemHeight is known before the height is
        // chosen.
        buildItems(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only for an inexact width does the view shrink to the rows' natural width.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && itemsLayout.getMeasuredWidth() > 0) {
            width = Math.min(width, itemsLayout.getMeasuredWidth());
        }
        // The natural height is visibleItems rows: 5 rows of 40 px give 200 px before the parent's
        // limits apply.
        int height = itemHeight * visibleItems;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (itemsDirty || itemsLayout == null) {
            buildItems(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }
        // The layout has no parent, so it is laid out by hand here before it is drawn.
        itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
        if (wheelBackground != null) {
            wheelBackground.setBounds(0, 0, width, height);
            wheelBackground.draw(canvas);
        }
        // Top of the middle band; both the current item and the foreground line up with it.
        int centerTop = height / 2 - itemHeight / 2;
        canvas.save();
        // The current item is row visibleItems / 2 + 1 of the layout, so this shift puts it in the
        // band. With 5 rows of 40 px in a 200 px view, centerTop is 80 and the shift is 80 - 120 =
        // -40 plus the scroll offset.
        canvas.translate(0, centerTop - (visibleItems / 2 + 1) * itemHeight + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
        if (wheelForeground != null) {
            wheelForeground.setBounds(0, centerTop, width, centerTop + itemHeight);
            wheelForeground.draw(canvas);
        }
        if (drawShadows && itemHeight > 0) {
            int shadowHeight = (int) (1.5 * itemHeight);
            GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
            top.setBounds(0, 0, width, shadowHeight);
            top.draw(canvas);
            GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
            bottom.setBounds(0, height - shadowHeight, width, height);
            bottom.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored when the wheel is disabled or has no items, so doScroll
        // and justify never take the modulo of a zero count.
        if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) {
            return true;
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A drag ends with the Scroller idle and snaps here. After a fling the Scroller is still
        // running, and animationStep snaps once it stops.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            justify();
        }
        return handled || true;
    }

    private void startScrolling() {
        // Listeners hear of the start only once per gesture, although onScroll calls this on every
        // move.
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
        // Runs whether or not a gesture was active, so any leftover offset is dropped and the rows
        // are redrawn at rest.
        scrollingOffset = 0;
        invalidate();
    }

    /**
     * Moves the rows by delta pixels (down is positive, toward earlier items) and steps the
     * current item for each whole row passed. A non-cyclic wheel stops at its first and last item.
     */
    private void doScroll(int delta) {
        // No row has been measured yet, so no offset can be turned into steps.
        if (itemHeight == 0) {
            return;
        }
        scrollingOffset += delta;
        int count = adapter.getItemsCount();
        // Integer division truncates toward zero, so both directions count whole rows: an offset
        // of 95 with 40 px rows is 2 steps toward earlier items.
        int steps = scrollingOffset / itemHeight;
        int pos = currentItem - steps;
        if (cyclic) {
            pos = ((pos % count) + count) % count;
        } else if (pos < 0) {
            // Past an end, steps is cut to what reaches that end; the surplus stays in the offset
            // and is clamped below.
            steps = currentItem;
            pos = 0;
        } else if (pos >= count) {
            steps = currentItem - count + 1;
            pos = count - 1;
        }
        int offset = scrollingOffset;
        if (pos != currentItem) {
            setCurrentItem(pos);
        }
        // Keeps only the part-row remainder: in the example, 95 - 2 * 40 = 15.
        scrollingOffset = offset - steps * itemHeight;
        if (!cyclic) {
            // At either end the rows may not be pulled further than part of one row.
            if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
                // With 40 px rows, the first or last item can be pulled at most 20 px past its
                // rest position.
                int limit = itemHeight / 2;
                scrollingOffset = Math.max(-limit, Math.min(limit, scrollingOffset));
            }
        }
        invalidate();
    }

    /**
     * Brings the rows back onto a whole item: past half a row it goes on to the next one.
     */
    private void justify() {
        if (!scrollingPerformed) {
            return;
        }
        int offset = scrollingOffset;
        int count = adapter.getItemsCount();
        // Past half a row the snap goes on to the neighbour. With 40 px rows an offset of 25
        // becomes 25 - 40 = -15, so the wheel scrolls 15 px further and lands one item earlier.
        if (Math.abs(offset) > itemHeight / 2) {
            // A non-cyclic wheel at its first or last item snaps back instead of moving past the
            // end.
            boolean canMove = cyclic || (offset > 0 ? currentItem > 0 : currentItem < count - 1);
            if (canMove) {
                offset += offset > 0 ? -itemHeight : itemHeight;
            }
        }
        // An offset of one pixel or less already counts as at rest.
        if (Math.abs(offset) > 1) {
            lastScrollY = 0;
            // Scrolling by -offset brings scrollingOffset to zero, because animationStep feeds
            // each Scroller change into doScroll.
            scroller.startScroll(0, 0, 0, -offset, JUSTIFY_DURATION);
            postOnAnimation(animationStep);
        } else {
            finishScrolling();
        }
    }

    /**
     * Runs once per animation frame for both flings and snaps, reposting itself while the Scroller
     * runs.
     */
    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                // Scroller positions count from its start, so only the change since the last frame
                // is passed on.
                int delta = y - lastScrollY;
                lastScrollY = y;
                if (delta != 0) {
                    doScroll(delta);
                }
                // A non-cyclic fling that has reached an end and been pulled the full half row
                // past it is stopped early and snapped back.
                boolean blocked = !cyclic && adapter != null
                        && ((currentItem == 0 && delta > 0) || (currentItem == adapter.getItemsCount() - 1 && delta < 0))
                        && Math.abs(scrollingOffset) >= itemHeight / 2;
                if (blocked) {
                    scroller.forceFinished(true);
                    justify();
                } else {
                    postOnAnimation(this);
                }
            } else if (Math.abs(scrollingOffset) > 1) {
                // The Scroller has stopped off a whole item, as after a fling, so the rows are
                // snapped.
                justify();
            } else {
                finishScrolling();
            }
        }
    };
}
