/*
 * Shows a horizontally scrolling timeline of day, week, month or year labels, with the current
 * period at the right end and two blank padding cells at each end, and keeps one item centred and
 * highlighted as the selection. After init supplies the host's views and width, scheduleRefresh
 * reaches rebuildTimeLine through the handler; rebuildTimeLine inflates the items, and goToIndex
 * then scrolls to the selection. A touch-up starts a handler poll that waits until scrollX stops
 * changing, then snapToNearestItem picks the item nearest the centre slot and scrolls to it again.
 * Touch-down and scrolling dim the highlight; each settled selection highlights again and posts
 * the caller's update task. Layout is held back while items are rebuilt, and scrollTo is pinned to
 * a stored target.
 */
package com.cyrero.movetime.wifiwatch.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.TimeTagPopMenu;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.FontUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.ui.fragments.DashboardFragment;
import com.cyrero.movetime.wifiwatch.ui.fragments.DashboardFragment.Period;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DashboardHorizontalScrollView extends HorizontalScrollView {

    private static final String TAG  = "Move/" + DashboardHorizontalScrollView.class.getSimpleName();
    private Context            context;
    /**
     * scrollX seen at the last scroll-end poll; when a poll finds the same value, scrolling is
     * taken as finished.
     */
    private int                lastScrollX;
    /**
     * Child index of the selected item, counted from the left; real items occupy 2 to itemCount-3,
     * and itemCount-3 is the current period.
     */
    private int                currentIndex = 0;

    /**
     * Number of children: the real periods plus four blank padding cells, two at each end, so the
     * oldest and newest items can still scroll to the centre slot.
     */
    private int                itemCount;
    // 0 1 2 ... ?  ?+1  ---  ?+1  ?  ... 2 1 0
    //  |___0___|__1__|__2.....
    //              最前为当前时间
    private int itemWidth;
    private int extent;
    /**
     * Width passed to init; a fifth of it becomes itemWidth, so five items fill the view.
     */
    private int containerWidth;
    /**
     * Zero means not set, and getHighlightColor then uses the blue resource.
     */
    private int highlightColor;
    private int offColor;
    private ScrollListener scrollListener = null;

    /**
     * Runs message 1 (scroll-end polling), message 2 (refresh) and the posted scroll and update
     * runnables on the looper of the thread that created the view.
     */
    private final Handler handler;

    /**
     * lastPeriod and lastRefreshTime record what the current items were built for, so
     * rebuildTimeLine can skip the rebuild when neither has changed.
     */
    private Period period = Period.DAY;
    private Period lastPeriod = null;
    private long lastRefreshTime;

    /**
     * Each constructor creates the ScrollHandler; the timeline stays empty until init and a
     * refresh have run.
     */
    public DashboardHorizontalScrollView(Context context) {
        super(context);
        this.context = context;
        handler = new ScrollHandler();
    }

    public DashboardHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        handler = new ScrollHandler();
    }

    public DashboardHorizontalScrollView(Context context, AttributeSet attrs,
                                         int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        handler = new ScrollHandler();
    }

    private Runnable touchDownTask;

    /**
     * The task is posted on every ACTION_DOWN; init installs one that dims the highlight.
     */
    public void setOnTouchDown(Runnable touchDownTask) {
        this.touchDownTask = touchDownTask;
    }

    /**
     * True while the selection is highlighted; the scroll listener checks it, so the dimming pass
     * runs once per drag rather than on every scroll change.
     */
    private boolean timeLineActive;
    /**
     * Recolours the items for a settled (setFlag true) or moving (false) timeline: every real item
     * other than the current one is greyed, the current one gets the highlight or offColor, and
     * timeTagLayout follows setFlag. When setFlag is true, items more than one step right of the
     * selection, which are more recent periods, are hidden. Any exception, such as one from a call
     * before init or before items exist, is logged, and timeLineActive is still updated.
     */
    private void updateTimeLineColors(boolean setFlag) {
        try {
            LinearLayout scrollContentLayout = (LinearLayout)getChildAt(0);
            int childCount = scrollContentLayout.getChildCount();
            // Stopping at childCount-2 leaves the two right padding cells alone; the two left ones
            // get greyed but keep their visibility, since they fall outside 2 to itemCount-3.
            for (int i=0;i<childCount-2;i++) {
                if (i != currentIndex) {
                    ((TextView)scrollContentLayout.getChildAt(i).findViewById(R.id.date_text_view)).setTextColor(Color.argb(255, 222, 222, 222));
                    ((ImageView)scrollContentLayout.getChildAt(i).findViewById(R.id.line_image_view)).setBackgroundColor(offColor);
                }
                TextView dateTextView = (TextView)scrollContentLayout.getChildAt(i).findViewById(R.id.date_text_view);
                ImageView lineImageView = ((ImageView)scrollContentLayout.getChildAt(i).findViewById(R.id.line_image_view));
                // Example: DAY gives itemCount 11; with currentIndex 6, only child 8 (today) is
                // hidden, and children 2 to 7 stay visible.
                if (i >= 2 && i < itemCount - 2) {
                    if (setFlag && i > currentIndex + 1) {
                        dateTextView.setVisibility(INVISIBLE);
                        lineImageView.setVisibility(INVISIBLE);
                    } else {
                        dateTextView.setVisibility(VISIBLE);
                        lineImageView.setVisibility(VISIBLE);
                    }
                }
            }
            // Only indexes up to itemCount-3 are recoloured, and getChildAt can return null, so
            // both views are null-checked.
            if (currentIndex < itemCount - 2) {
                View currentChild = scrollContentLayout.getChildAt(currentIndex);
                TextView dateTextView = null;
                ImageView lineImageView = null;
                if (currentChild != null) {
                    dateTextView = (TextView)currentChild.findViewById(R.id.date_text_view);
                    lineImageView = ((ImageView)currentChild.findViewById(R.id.line_image_view));
                }
                if (setFlag) {
                    if (dateTextView != null) {
                        dateTextView.setTextColor(getHighlightColor());
                    }
                    if (lineImageView != null) {
                        lineImageView.setBackgroundColor(getHighlightColor());
                    }
                    timeTagLayout.setVisibility(VISIBLE);
                } else {
                    if (dateTextView != null) {
                        dateTextView.setTextColor(offColor);
                    }
                    if (lineImageView != null) {
                        lineImageView.setBackgroundColor(offColor);
                    }
                    timeTagLayout.setVisibility(INVISIBLE);
                }
            }

            // The go-to-today button shows whenever the selection is not today; the period button
            // shows only at today and only when history is enabled.
            if (currentIndex != itemCount - 3) {
                goToTodayLayout.setVisibility(VISIBLE);
                dateTagLayout.setVisibility(INVISIBLE);
            } else {
                goToTodayLayout.setVisibility(INVISIBLE);
                if (showHistory) {
                    dateTagLayout.setVisibility(VISIBLE);
                }
            }
        }catch (Exception e) {
            Logger.d(TAG, "changeTimeLineColor " + e.toString(), e);
        }
        // Set outside the try, so the flag follows the request even when recolouring threw.
        timeLineActive = setFlag;
    }

    /**
     * Stores the colour and queues message 2, which reaches rebuildTimeLine and then
     * updateTimeLineColors.
     */
    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
        scheduleRefresh();
    }

    /**
     * Because only a non-zero colour is returned, a fully transparent colour (0) reads as unset
     * and yields the blue resource.
     */
    private int getHighlightColor() {
        if (highlightColor != 0) {
            return highlightColor;
        }
        return getResources().getColor(R.color.blue);
    }

    /**
     * Returns the enum constant name, such as DAY.
     */
    public String getCurrentTimeTag() {
        return period.name();
    }

    /**
     * Converts the child index into periods back from now, so itemCount-3 (today) gives 0.
     * Example: DAY has itemCount 11, so currentIndex 6 gives 11-3-6 = 2, two days ago.
     */
    public int getCurrentItem() {
        return itemCount - 1 - 2 - currentIndex;
    }

    /**
     * Rebuilds the items only when the period or the day start differs from the last build;
     * otherwise it keeps oldIndex. A rebuild resets the selection to today. Either path ends by
     * highlighting and scrolling to currentIndex.
     */
    private void rebuildTimeLine(int oldIndex) {
        long currDayMills = DateTimeUtil.getCurrentDayStartMillis();
        if (lastPeriod == period && lastRefreshTime == currDayMills) {
            currentIndex = oldIndex;
        } else {
            lastRefreshTime = currDayMills;
            lastPeriod = period;
            // 0 1 2 ... ?  ?+1  ---  ?+1  ?  ... 2 1 0
            //  |___0|_1_|__2.....
            switch (period) {
                // Each count is the real periods plus four padding cells: 7 days, 5 weeks, 12
                // months or 5 years.
                case DAY:
                    itemCount = 4+7;
                    break;
                case WEEK:
                    itemCount = 4+5;
                    break;
                case MONTH:
                    itemCount = 4+12;
                    break;
                case YEAR:
                    itemCount = 4+5;
                    break;
            }
            currentIndex = itemCount-3;
            // With containerWidth 1000, itemWidth is 200 and five items show at once; integer
            // division drops any remainder.
            itemWidth = containerWidth/5;
            extent = itemCount+itemWidth;
            // Holds back layout while children are removed and inflated; the task posted by
            // goToIndex lifts this and restores the scroll.
            setScrollTarget(true, 0);

            LinearLayout scrollContentLayout = (LinearLayout)findViewById(R.id.time_line_scroll_layout);
            scrollContentLayout.removeAllViews();

            DateTimeUtil dateTimeUtil = DateTimeUtil.getInstance(context);
            // Each item is inserted at index 0, so the first inflated (n 0) ends up rightmost and
            // the order is reversed; the tag itemCount-1-n is therefore the item's own child
            // index, which onClickGoOneDay relies on.
            for (int n=0;n<itemCount;n++) {
                View item = View.inflate(context, R.layout.time_item, null);
                item.setTag(itemCount-1-n);

                TextView dateTextView = (TextView)item.findViewById(R.id.date_text_view);
                String itemText = "";
                dateTextView.setTextColor(offColor);
                ((ImageView)item.findViewById(R.id.line_image_view)).setBackgroundColor(offColor);
                // n 2 is the current period and larger n reach further back; n 0, n 1 and the last
                // two are padding with no text and a hidden line.
                if (n >= 2 && n < itemCount-2) {
                    switch (period) {
                        case DAY:
                            if (n == 2) {
                                itemText = getStringSafe(R.string.today);
                            } else {
                                itemText = dateTimeUtil.formatShortDate(DateTimeUtil.getMillisDaysAgo(n-2));
                            }
                            break;
                        case WEEK:
                            if (n == 2) {
                                itemText = getStringSafe(R.string.str_this_week);
                            } else {
                                long time;
                                // getWeekStartMillis gets 2 as its second argument for Chinese or
                                // Russian locales and 1 otherwise, so week starts, and the week
                                // numbers taken from them, follow the locale.
                                if (LocaleUtil.isChinese() || LocaleUtil.isRussian()) {
                                    time = DateTimeUtil.getWeekStartMillis(n - 2, 2);
                                } else {
                                    time = DateTimeUtil.getWeekStartMillis(n - 2, 1);
                                }
                                // a week that ends before this year's start belongs to last year
                                if (time + 604800000L < DateTimeUtil.getYearStartMillisAgo(0)) {
                                    // 604800000 ms is 7×24×60×60×1000, one week, so the test
                                    // compares the end of the week with the start of this year.
                                    itemText = String.format(getStringSafe(R.string.week_of_last_year), DateTimeUtil.getWeekOfYear(time));
                                } else {
                                    itemText = String.format(getStringSafe(R.string.week_of_year), DateTimeUtil.getWeekOfYear(time));
                                }
                            }
                            break;
                        case MONTH:
                            if (n == 2) {
                                itemText = getStringSafe(R.string.str_this_month);
                            } else {
                                itemText = dateTimeUtil.formatMonthYear(DateTimeUtil.getMonthStartMillisAgo(n-2));
                            }
                            break;
                        case YEAR:
                            if (n == 2) {
                                itemText = getStringSafe(R.string.str_this_year);
                            } else {
                                itemText = formatTime(DateTimeUtil.getYearStartMillisAgo(n-2), "yyyy");
                            }
                            break;
                    }
                } else {
                    item.findViewById(R.id.line_image_view).setVisibility(INVISIBLE);
                }
                dateTextView.setText(itemText);
                scrollContentLayout.addView(item, 0);

                // Layout params are read only after addView: the item was inflated with no parent,
                // so it has none until the layout assigns defaults.
                ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
                layoutParams.width = itemWidth;
                item.setLayoutParams(layoutParams);

            }
            FontUtil.applyFontRecursively(scrollContentLayout, context, 3);
        }
        // Runs on both paths, so even an unchanged timeline is highlighted and scrolled again.
        updateTimeLineColors(true);
        goToIndex(null, currentIndex);
    }

    /**
     * Posting makes the jump to today run after the current event finishes; goToIndex then posts
     * the scroll in turn.
     */
    public void onClickGoToday(View btn) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentIndex = itemCount-3;
                goToIndex(null, currentIndex);
            }
        }, 0);
    }

    /**
     * Index 0, a padding cell, is treated as today. setScrollTarget(false, …) also ends the layout
     * hold set by a rebuild, and scrollX (currentIndex-2)*itemWidth puts the chosen item in the
     * centre slot. Example: itemWidth 200 and currentIndex 8 give scrollX 1200, showing children 6
     * to 10.
     */
    private void goToIndex(View view, int index) {
        if (index == 0) {
            currentIndex = itemCount - 3;
        } else {
            currentIndex = index;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setScrollTarget(false, (currentIndex - 2)*itemWidth);
                scrollToPosition((currentIndex - 2) * itemWidth);
                updateTimeLineColors(true);
                runUpdateView(false);
                if (currentIndex != itemCount-3) {
                    goToTodayLayout.setVisibility(VISIBLE);
                }else {
                    goToTodayLayout.setVisibility(GONE);
                }
            }
        }, 0);
    }

    /**
     * The tapped item's Integer tag is its child index; taps on padding cells (below 2, or
     * itemCount-2 and up) change nothing but are still logged.
     */
    public void onClickGoOneDay(View btn) {
        int tappedIndex = (Integer)btn.getTag();
        if (tappedIndex < itemCount-2 && tappedIndex >= 2) {
            currentIndex = tappedIndex;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setScrollTarget(false, (currentIndex - 2)*itemWidth);
                    scrollToPosition((currentIndex - 2) * itemWidth);
                    updateTimeLineColors(true);
                    runUpdateView(false);                 // run update here
                }
            }, 0);
        }
        Logger.info(TAG, "onClickGoOneDay currentItem=" + currentIndex + ",n=" + tappedIndex);
    }

    /**
     * Builds a new SimpleDateFormat on each call with LocaleUtil's default locale; here it formats
     * the four-digit year labels.
     */
    public static String formatTime(long time, String pattern) {
        final Date date = new Date(time);
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern, LocaleUtil.getDefaultLocale());
        return sdf.format(date);
    }

    /**
     * A new period never matches lastPeriod, so this rebuilds and resets the selection to today;
     * setting the same period again on the same day keeps currentIndex.
     */
    private void setPeriod(Period period) {
        this.period = period;
        rebuildTimeLine(currentIndex);
    }
    /**
     * Receives every onScrollChanged call with the new and old scroll offsets.
     */
    public interface ScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    private Runnable                         scrollEndTask;
    private Runnable                         updateViewTask;
    private boolean 						 showHistory;
    private float density = WifiWatchApp.dpToPx(1);
    private ViewGroup dateTagLayout;
    private TimeTagPopMenu dateTagSelector;
    private TextView dateTagText;
    private View goToTodayLayout;

    private View timeTagLayout;
    /**
     * Must run before the timeline is used. It supplies the width the items are sized from,
     * offColor, and the activity views that updateTimeLineColors and setShowHistory touch, and it
     * wires the scroll, scroll-end and touch-down callbacks. itemWidth is containerWidth/5, so
     * snapToNearestItem needs a width of at least 5 and a built timeline.
     */
    public void init(Activity activity, int containerWidth){
        context = activity;
        this.containerWidth = containerWidth;
        offColor = getResources().getColor(R.color.dashboard_time_line_off);
        dateTagLayout = (ViewGroup) activity.findViewById(R.id.date_tag_button_layout);
        goToTodayLayout = activity.findViewById(R.id.goto_today_layout);
        timeTagLayout = activity.findViewById(R.id.time_tag_layout);
        dateTagLayout.setVisibility(View.INVISIBLE);
        dateTagText = (TextView) activity.findViewById(R.id.date_tag_button_text);
        // The callback maps the selected label back to a period by comparing it with the localized
        // strings; an unmatched label returns before the button text changes.
        dateTagSelector = new TimeTagPopMenu(context, dateTagLayout, new Runnable(){
            @Override
            public void run() {
                if (getStringSafe(R.string.str_day).equals(dateTagSelector.getSelectedText())) {
                    setPeriod(Period.DAY);
                }else if (getStringSafe(R.string.str_week).equals(dateTagSelector.getSelectedText())) {
                    setPeriod(Period.WEEK);
                }else if (getStringSafe(R.string.str_month).equals(dateTagSelector.getSelectedText())) {
                    setPeriod(Period.MONTH);
                }else if (getStringSafe(R.string.str_year).equals(dateTagSelector.getSelectedText())) {
                    setPeriod(Period.YEAR);
                }else {
                    return;
                }
                dateTagText.setText(dateTagSelector.getSelectedText());
            }
        });
        // The first scroll change after a settle dims the selection and clears timeLineActive, so
        // later changes in the same gesture skip the pass.
        this.setOnListenScrollChanged(new ScrollListener(){
            @Override
            public void onScrolled(int l, int t, int oldl, int oldt) {
                if (timeLineActive) {
                    updateTimeLineColors(false);
                }
            }
        });

        // Runs once the scroll-end poll in ScrollHandler finds scrollX unchanged.
        this.setScrollEnd(new Runnable(){
            @Override
            public void run() {
                snapToNearestItem(null);
            }
        });
        this.setOnTouchDown(new Runnable(){
            @Override
            public void run() {
                DashboardHorizontalScrollView.this.updateTimeLineColors(false);
            }
        });
    }

    /**
     * Adding two item widths turns scrollX into the left edge of the centre slot; the nearer of
     * the two item boundaries around it wins, and a tie goes to n+1. Example: itemWidth 200 and
     * scrollX 1130 give scrollNow 1530, n 7, x1 1400 (130 away) and x2 1600 (70 away), so
     * currentIndex becomes 8. The scroll to that item is posted 10 ms later.
     */
    public void snapToNearestItem(View view) {
        currentIndex = 0;
        final int scrollNow = getScrollX()+itemWidth*2;
        int n = scrollNow / itemWidth;
        final int x1 = itemWidth * n;
        final int x2 = itemWidth * (n+1);
        if (Math.abs(x1 - scrollNow) < Math.abs(x2 - scrollNow)) {
            // snap to n*width item
            currentIndex = n;
        } else {
            // snap to (n+1)*width item
            currentIndex = n+1;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setScrollTarget(false, (currentIndex - 2)*itemWidth);
                scrollToPosition((currentIndex - 2) * itemWidth);
                updateTimeLineColors(true);
                runUpdateView(false);
            }
        }, 10);
        Logger.info(TAG, "scrollX:" + scrollNow + " x1:" + x1 + " x2:" + x2 + " n:" + n + " currentItem:" + currentIndex);
    }

    /**
     * Returns an empty string when no context is set, so the label comparisons in the menu
     * callback find no match.
     */
    private String getStringSafe(int id) {
        if (context != null) {
            return context.getString(id);
        }
        return "";
    }

    public void setUpdateView(Runnable updateViewTask) {
        this.updateViewTask = updateViewTask;
    }

    /**
     * Posts updateViewTask, if set, so it runs after the current handler work.
     */
    private void runUpdateView(boolean post) {
        if (updateViewTask != null && handler != null) {
            handler.post(updateViewTask);
        }
    }

    /**
     * Sends message 2 at once; ScrollHandler then rebuilds the timeline and schedules the next
     * refresh.
     */
    public void scheduleRefresh() {
        if (handler != null) handler.sendEmptyMessage(2);
    }

    /**
     * Records a refresh that was queued when the view left the window, so onAttachedToWindow can
     * send it again.
     */
    private boolean refreshPending = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (refreshPending) {
            refreshPending = false;
            scheduleRefresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only message 2 is removed; scroll-end polling (message 1) and posted runnables stay
        // queued.
        if (handler != null) {
            refreshPending = refreshPending || handler.hasMessages(2);
            handler.removeMessages(2);
        }
        super.onDetachedFromWindow();
    }

    /**
     * While true, onLayout returns without laying out, so children added during a rebuild are not
     * positioned until it is cleared.
     */
    boolean suppressLayout = false;
    private boolean pendingScrollRestore = false;
    private int scrollTarget = 0;

    /**
     * Records the target offset. Going from held to released flags a pending restore and requests
     * layout, so the next onLayout scrolls to the target before laying out children.
     */
    public void setScrollTarget(boolean supressLayout, int target) {
        this.scrollTarget = target;
        if (this.suppressLayout && !supressLayout) {
            pendingScrollRestore = true;
            requestLayout();
        }
        this.suppressLayout = supressLayout;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (suppressLayout) {
            return;
        }
        if (pendingScrollRestore) {
            pendingScrollRestore = false;
            scrollTo(scrollTarget, 0);
        }
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * scrollTarget must be set first, because the overridden scrollTo ignores its x argument.
     */
    public void scrollToPosition(int scrollTarget) {
        this.scrollTarget = scrollTarget;
        this.scrollTo(scrollTarget, 0);
    }

    /**
     * Any scrollTo call on this view moves to scrollTarget whatever x it passes, so the layout
     * restore and other callers keep the view on the chosen item.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(scrollTarget, y);
    }

    /**
     * ACTION_UP starts the scroll-end poll with message 1, and ACTION_DOWN posts the touch-down
     * task; the event still goes to HorizontalScrollView for dragging and flinging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            handler.sendEmptyMessage(1);
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            handler.post(touchDownTask);
        }
        return super.onTouchEvent(ev);
    }

    public void setScrollEnd(Runnable task) {
        this.scrollEndTask = task;
    }

    /**
     * While a scroll-end poll is queued, each scroll change pushes it back by 100 ms, so a fling
     * counts as ended only once it stops moving.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (handler != null && handler.hasMessages(1)) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 100);
        }
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    public void setOnListenScrollChanged(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Message 1 polls for the end of scrolling: if scrollX matches the last poll, the scroll-end
     * task is posted; otherwise the value is stored and the poll repeats in 100 ms. Message 2
     * removes queued refreshes, schedules the next one for the time
     * DateTimeUtil.getMillisDaysAgo(-1) gives, then calls rebuildTimeLine, which rebuilds only if
     * the day start or period changed.
     */
    class ScrollHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1 :
                    if (lastScrollX == getScrollX()) {
                        if (scrollEndTask != null) {
                            handler.postDelayed(scrollEndTask, 0);
                        }
                    } else {
                        lastScrollX = getScrollX();
                        handler.sendEmptyMessageDelayed(1, 100);
                    }
                    break;
                case 2:
                    long delay = DateTimeUtil.getMillisDaysAgo(-1) - System.currentTimeMillis();
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, delay);
                    rebuildTimeLine(currentIndex);
                    break;
            }
        }
    }

    public boolean isShowHistory() {
        return showHistory;
    }

    /**
     * Turning history off forces the DAY period, resets the selector and its label to the first
     * entry, and hides the period button. Turning it on shows the go-to-today button when the
     * selection is not today; at today it shows the period button and resets the selector to the
     * day entry without calling setPeriod.
     */
    public void setShowHistory(boolean showHistory) {
        Logger.info(TAG, "setShowHistory = " + showHistory);
        this.showHistory = showHistory;
        if (!showHistory) {
            if (!DashboardFragment.Period.DAY.equals(period)) {
                setPeriod(Period.DAY);
                dateTagSelector.setSelectedIndex(0);
                dateTagText.setText(dateTagSelector.getSelectedText());
            }
            dateTagLayout.setVisibility(INVISIBLE);
        } else {
            if (currentIndex != itemCount-3) {
                goToTodayLayout.setVisibility(VISIBLE);
                dateTagLayout.setVisibility(INVISIBLE);
            } else {
                goToTodayLayout.setVisibility(INVISIBLE);
                if (showHistory) {
                    dateTagLayout.setVisibility(VISIBLE);
                }
                dateTagText.setText(getStringSafe(R.string.str_day));
                dateTagSelector.setSelectedIndex(0);
            }
        }
    }
}
