/*
 * Scrolls a RecentTimeLineLayout, which it expects as its only child and casts from getChildAt(0),
 * and maps scroll positions to the timeline's items and timestamps. Adding items first saves an
 * anchor item with its offset from the scroll position. The next onLayout scrolls to the position
 * the anchor reports and clears it. Reaching either end of the scroll range asks the timeline to
 * show its wait view there, and every scroll change is passed on to an optional listener.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class RecentScrollView extends ScrollView {
    private final String tag = this.getClass().getSimpleName() + "Tag";
    private RecentItemLayout pendingTopView;

    private ScrollChangedListener scrollListener = null;

    public RecentScrollView(Context context) {
        super(context);
    }

    public RecentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecentScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super has placed the children, so the anchor's layout is current when its
        // position is read. Clearing the anchor lets the next add save a new one.
        if (pendingTopView != null) {
            scrollTo(0, pendingTopView.getShowPos());
            pendingTopView = null;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        int maxScrollY;
        int scrollY = getScrollY();
        int height = getHeight();

        RecentTimeLineLayout rtll = (RecentTimeLineLayout) getChildAt(0);
        maxScrollY = rtll.getMeasuredHeight();
        // The bottom counts as reached only when the visible bottom edge exactly equals the
        // timeline's measured height.
        if (scrollY == 0) {
            rtll.setWaitView(0);
        } else if (scrollY + height == maxScrollY) {
            rtll.setWaitView(maxScrollY);
        }
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    public interface ScrollChangedListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    public void setOnListenScrollChanged(ScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Returns null when the child is not a RecentTimeLineLayout or when no item is found within
     * the visible height. Probing goes one pixel at a time, so an item 5 pixels below the scroll
     * top is found at offset 5.
     */
    public RecentItemLayout getCurrentScrollYTopView() {
        RecentItemLayout item = null;

        View child = getChildAt(0);
        int offset = 0;
        int startY = getScrollY();
        int maxY = getHeight();

        if (child instanceof RecentTimeLineLayout) {
            RecentTimeLineLayout rtll = (RecentTimeLineLayout) child;
            // Probe downwards from the top of the visible area until an item is hit
            do {
                item = rtll.getTopItemAt(startY + offset);
            } while (item == null && ++offset < maxY);
        }

        return item;
    }

    /**
     * Only the first call before a layout stores an anchor, so several adds in a row keep the
     * original position. No anchor is stored when no item lies within the visible area.
     */
    public void saveScrollAnchor() {
        if (pendingTopView == null) {
            pendingTopView = getCurrentScrollYTopView();
            if (pendingTopView != null) {
                // Stores the scroll offset into the anchor item; for example, scroll 500 with the
                // item's top at 480 stores 20.
                pendingTopView.setShowPos(getScrollY() - pendingTopView.getTop());
            }
        }
    }

    public void addItem(RecentItemLayout.DataItem d, boolean last) {
        saveScrollAnchor();
        RecentTimeLineLayout rtll = (RecentTimeLineLayout) getChildAt(0);
        rtll.addItem(d, last);
    }

    public void appendItem(RecentItemLayout.DataItem d, boolean last) {
        saveScrollAnchor();
        RecentTimeLineLayout rtll = (RecentTimeLineLayout) getChildAt(0);
        rtll.appendItem(d, last);
    }

    public void finishPageLoad(int dir, boolean last) {
        RecentTimeLineLayout rtll = (RecentTimeLineLayout) getChildAt(0);
        rtll.finishPageLoad(dir, last);
    }

    public void removeWaitView() {
        RecentTimeLineLayout rtll = (RecentTimeLineLayout) getChildAt(0);
        rtll.removeWaitView();
    }

    /**
     * Returns 0 instead of failing when the timeline is missing, because a null child casts
     * without error and only the method call throws.
     */
    public long getTopTimestamp() {
        try {
            RecentTimeLineLayout rtll = (RecentTimeLineLayout) getChildAt(0);
            return rtll.getTopTimestamp();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Probes from the visible bottom edge up to one pixel below the scroll top. If nothing is hit,
     * the null item throws and 0 is returned.
     */
    public long getCurrentVisibleBottomTimestamp() {
        long timestamp = 0;

        try {
            View child = getChildAt(0);
            int startY = getScrollY();
            int maxY = getHeight();

            if (child instanceof RecentTimeLineLayout) {
                RecentTimeLineLayout rtll;
                RecentItemLayout rtil;

                rtll = (RecentTimeLineLayout) child;
                // Probe upwards from the bottom of the visible area until an item is hit
                do {
                    rtil = rtll.getBottomItemAt(startY + maxY);
                } while (rtil == null && --maxY > 0);
                timestamp = rtil.getTimeStamp();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }

        return timestamp;
    }

    /**
     * Uses the top visible item's timestamp, or 0 when there is no such item.
     */
    public long getCurrentTimestamp() {
        try {
            RecentItemLayout topItem = getCurrentScrollYTopView();
            return topItem.getTimeStamp();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getBottomTimestamp() {
        try {
            RecentTimeLineLayout rtll = (RecentTimeLineLayout) getChildAt(0);
            return rtll.getBottomTimestamp();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
