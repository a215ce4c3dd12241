package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.List;

/**
 * The column of timeline rows inside RecentScrollView, newest at the top. Rows are pooled
 * RecentItemLayouts. An item that ends the timeline is marked by its show type: SHOW_NEWEST at
 * the top, SHOW_OLDEST at the bottom. While the user is at an edge that is not such an end, a
 * spinner (the wait view) shows there until the next page arrives or the host clears it.
 */
public class RecentTimeLineLayout extends LinearLayout {
    public static final int SHOW_NEWEST = 1;
    public static final int SHOW_OLDEST = 2;

    private final ProgressBar waitView;

    public RecentTimeLineLayout(Context context) {
        this(context, null);
    }

    public RecentTimeLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        waitView = new ProgressBar(context);
        waitView.setIndeterminate(true);
    }

    /**
     * Rows go back to the pool before they are removed.
     */
    @Override
    public void removeAllViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RecentItemLayout) {
                ((RecentItemLayout) child).recycle();
            }
        }
        super.removeAllViews();
    }

    /**
     * Appends the items in order. With newestFirst the first one is the newest of all; with
     * allLoaded the last one is the oldest of all.
     */
    public void addItems(List<RecentItemLayout.DataItem> items, boolean newestFirst, boolean allLoaded) {
        removeWaitView();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            RecentItemLayout.DataItem item = items.get(i);
            if (i == 0 && newestFirst) {
                item.setShowType(SHOW_NEWEST);
            } else if (i == size - 1 && allLoaded) {
                item.setShowType(SHOW_OLDEST);
            } else {
                item.setShowType(0);
            }
            addView(createRow(item));
        }
    }

    /**
     * The rows of a picked day: the same as addItems.
     */
    public void addItemsForDate(List<RecentItemLayout.DataItem> items, boolean newestFirst, boolean allLoaded) {
        addItems(items, newestFirst, allLoaded);
    }

    /**
     * Adds a newer item at the top; last marks it as the newest of all.
     */
    public void addItem(RecentItemLayout.DataItem item, boolean last) {
        removeWaitView();
        item.setShowType(last ? SHOW_NEWEST : 0);
        addView(createRow(item), 0);
    }

    /**
     * Adds an older item at the bottom; last marks it as the oldest of all.
     */
    public void appendItem(RecentItemLayout.DataItem item, boolean last) {
        removeWaitView();
        item.setShowType(last ? SHOW_OLDEST : 0);
        addView(createRow(item));
    }

    /**
     * Ends a page load at the top (dir 0) or bottom (dir 1): the wait view goes, and with last the
     * edge row is marked as the end of the timeline, so no wait view shows there again.
     */
    public void finishPageLoad(int dir, boolean last) {
        removeWaitView();
        if (!last) {
            return;
        }
        RecentItemLayout edge = dir == 0 ? firstRow() : lastRow();
        if (edge != null && edge.item != null) {
            edge.item.setShowType(dir == 0 ? SHOW_NEWEST : SHOW_OLDEST);
        }
    }

    /**
     * Removes the wait view.
     */
    public void removeWaitView() {
        if (waitView.getParent() == this) {
            removeView(waitView);
        }
    }

    /**
     * Shows the wait view at the top (y 0) or the bottom (any other y), unless the row at that edge
     * ends the timeline or there are no rows.
     */
    public void setWaitView(int y) {
        boolean top = y <= 0;
        RecentItemLayout edge = top ? firstRow() : lastRow();
        if (edge == null || edge.getShowType() == (top ? SHOW_NEWEST : SHOW_OLDEST)) {
            return;
        }
        removeWaitView();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        if (top) {
            addView(waitView, 0, params);
        } else {
            addView(waitView, params);
        }
    }

    /**
     * The first row from the top that covers y, or null.
     */
    public RecentItemLayout getTopItemAt(int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RecentItemLayout && ((RecentItemLayout) child).isVisibleAt(y)) {
                return (RecentItemLayout) child;
            }
        }
        return null;
    }

    /**
     * The first row from the bottom that covers y, or null.
     */
    public RecentItemLayout getBottomItemAt(int y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof RecentItemLayout && ((RecentItemLayout) child).isVisibleAt(y)) {
                return (RecentItemLayout) child;
            }
        }
        return null;
    }

    /**
     * Start time of the top row; a NullPointerException when there is none.
     */
    public long getTopTimestamp() {
        return firstRow().getTimeStamp();
    }

    /**
     * Start time of the bottom row; a NullPointerException when there is none.
     */
    public long getBottomTimestamp() {
        return lastRow().getTimeStamp();
    }

    private RecentItemLayout createRow(RecentItemLayout.DataItem item) {
        // Inflated without a parent: View.inflate with a parent would return the parent itself.
        RecentItemLayout row = RecentItemLayout.obtain(getContext(), null);
        row.setItem(item);
        return row;
    }

    private RecentItemLayout firstRow() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RecentItemLayout) {
                return (RecentItemLayout) getChildAt(i);
            }
        }
        return null;
    }

    private RecentItemLayout lastRow() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof RecentItemLayout) {
                return (RecentItemLayout) getChildAt(i);
            }
        }
        return null;
    }
}
