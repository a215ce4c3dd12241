package com.cyrero.movetime.wifiwatch.smartband2.ui.view.pullRefreshLayout;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.cyrero.movetime.wifiwatch.R;

/**
 * Vertical scrollable view group enables pull to refresh and pull to load
 *
 * The header can be pulled when the content view is not able to scroll up (canChildScrollUp is false)
 * The footer can be pulled when the content view is not able to scroll down (canChildScrollDown is false)
 */
public class PullRefreshLayout extends ViewGroup {
    private View contentView = null;          // the scrollable view inside
    private RefreshHeaderView headerView = null;   // pull to refresh header view
    private LoadingFooterView footerView = null;   // pull to load view
    private RefreshListener refreshListener = null;
    private float lastY;                      // record y position of last motion event
    private float downX;                      // x of down motion event
    private float downY;                      // y of down motion event
    private boolean animatingRefresh;         // marks is refresh view is restoring
    private boolean animatingLoad;            // marks is load view is restoring
    private boolean loadingMore;              // marks is start pulling load view
    private boolean childTouchDispatched;     // whether a down event was already sent to the content view
    private float headerPullDistance;
    private float footerPullDistance;
    /**
     * Any other value, including the default 0 when the attribute is missing, disables both pulls.
     */
    private int mode; // refresh mode: 1 only header, 2 only footer, 3 both header and footer

    // different bases of logs on header and footer give them different resistance
    private final float headerLogBase = 20;   // logarithm base of dragging down effect, larger this value is, less resistance header gives
    /**
     * On-screen offset = pull / log_base(pull). A 400 px header pull gives 400 / 2 = 200 px; a 125
     * px footer pull gives 125 / 3, about 41 px.
     */
    private final float footerLogBase = 5; // logarithm base of dragging up effect, larger this value is, less resistance footer gives

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PullRefreshLayout);
        // Index 0 is the first attribute of the PullRefreshLayout styleable.
        if (ta.hasValue(0)) {
            mode = ta.getInteger(0, 0);
        }
        ta.recycle();

        // Header and footer are added here, before any XML children are inflated, so the content
        // view can only be found later.
        addHeader();
        addFooter();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Resolved lazily on the first measure, once the inflated children are present.
        if (contentView == null) {
            findContentView();
        }
        if (contentView == null) {
            return;
        }

        contentView.measure(
                // the width needs exact value
                MeasureSpec.makeMeasureSpec(
                        getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        getMeasuredHeight() - getPaddingTop() - getPaddingBottom(),
                        MeasureSpec.EXACTLY)
        );

        // measure header and footer
        measureChild(headerView);
        measureChild(footerView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (contentView == null) {
            return;
        }

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int width = getMeasuredWidth();
        int contentHeight = getMeasuredHeight() - paddingTop - paddingBottom;

        // The right edge works out to width - paddingRight, so the content fills the padded area.
        contentView.layout(
                paddingLeft,
                paddingTop,
                width - paddingLeft - paddingRight + paddingLeft,
                paddingTop + contentHeight);

        // header view is initially placed right above the top of the layout
        int headerHeight = headerView.getMeasuredHeight();
        int headerWidth = headerView.getMeasuredWidth() - paddingLeft - paddingRight;
        // scrollY = -headerHeight brings the whole header into view; that is the REFRESHING
        // position.
        headerView.layout(
                paddingLeft,
                -headerHeight,
                paddingLeft + headerWidth,
                0
        );

        int footerHeight = footerView.getMeasuredHeight();
        int footerWidth = footerView.getMeasuredWidth() - paddingLeft - paddingRight;
        // scrollY = footer height brings the whole footer into view; that is the limit that starts
        // a load.
        footerView.layout(
                paddingLeft,
                paddingTop + contentHeight,
                paddingLeft + footerWidth,
                paddingTop + contentHeight + footerHeight
        );
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Down is never intercepted, so the content sees it. The start point is kept for the
        // direction test on later moves.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            lastY = downY;
            return false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float distanceX = ev.getX() - downX;
            float distanceY = ev.getY() - downY;
            // while refreshing or loading, vertical move distance should be far enough before intercepting
            // otherwise the vertical move distance should be greater than horizontal move distance
            if ((headerView.getRefreshStatus() != RefreshHeaderView.RefreshStatus.REFRESHING && !loadingMore && Math.abs(distanceY) > Math.abs(distanceX))
                    || ((headerView.getRefreshStatus() == RefreshHeaderView.RefreshStatus.REFRESHING || loadingMore) && Math.abs(distanceY) > 5 )) {
                // After interception, moves arrive in onTouchEvent, which forwards them to the
                // content through dispatchToChild when the content should scroll.
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is consumed and dropped while the header or footer is animating back.
        if (animatingRefresh || animatingLoad) {
            return true;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // ignore if animating
                if (animatingLoad || animatingRefresh) {
                    break;
                }
                handleMove(ev);
                // lastY is updated after handleMove, because the delta there is measured from the
                // previous event.
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // the view is dragged to a position such that refresh can be performed
                RefreshHeaderView.RefreshStatus state = headerView.getRefreshStatus();
                // Releasing past the header height starts a refresh. A partial pull with the
                // header visible snaps back to 0.
                if (state == RefreshHeaderView.RefreshStatus.RELEASE_REFRESH) {
                    animateToStatus(RefreshHeaderView.RefreshStatus.REFRESHING);
                } else if (state == RefreshHeaderView.RefreshStatus.PULL_DOWN_REFRESH && getScrollY() < 0) {
                    // must ensure header view be visible by checking getScrollY() < 0, or else header view cannot be scrolled to intial position(getScrollY() = 0)
                    animateToStatus(state);
                }

                // A footer pulled part way without starting a load snaps back. While loading it
                // stays open until stopRefreshing.
                if (!loadingMore && getScrollY() > 0) {
                    animateBackToTop();
                }

                // Both accumulated pulls are reset, so the next drag starts the resistance curve
                // from zero.
                headerPullDistance = 0;
                footerPullDistance = 0;

                // The content gets the up or cancel that ends the gesture begun by the synthetic
                // down in dispatchToChild.
                if (childTouchDispatched) {
                    contentView.dispatchTouchEvent(ev);
                    childTouchDispatched = false;
                }
                break;
        }
        return true;
    }

    /**
     * motionDeltaY is positive when the finger moves up. There are three states: refreshing,
     * loading more, and idle.
     */
    private void handleMove(MotionEvent ev) {
        int scrollY = getScrollY();
        float motionDeltaY = lastY - ev.getY();

        if (headerView.getRefreshStatus() == RefreshHeaderView.RefreshStatus.REFRESHING) {
            if (scrollY == 0) {

                // pull down without header displayed
                // if the current view is not able to scroll up, pull the header
                // or else move event have to be dispatched to the view
                if (motionDeltaY < 0 && !canChildScrollUp()) {
                    // Clamped so scrollY stays within [-headerHeight, 0].
                    clampHeaderScroll((int) motionDeltaY, scrollY);
                } else {
                    dispatchToChild(ev);
                }

            } else {

                // header in refreshing state, scrollY between -headerHeight and 0
                // continue dragging header to move out of screen

                clampHeaderScroll((int) motionDeltaY, scrollY);
            }
        } else {
            if (loadingMore) {
                if (scrollY == 0) {

                    // pull up without footer displayed
                    // if the current view is not able to scroll down, pull the footer
                    // or else move event have to be dispatched to the view
                    if (motionDeltaY > 0 && !canChildScrollDown()) {
                        // Clamped so scrollY stays within [0, footerHeight].
                        clampFooterScroll((int) motionDeltaY, scrollY);
                    } else {
                        dispatchToChild(ev);
                    }
                } else {

                    // footer displayed, continue drag footer to move out of screen

                    clampFooterScroll((int) motionDeltaY, scrollY);
                }
            } else {
                // Pulls the header when the list is at its top and the finger moves down, or
                // whenever the header is already partly shown, so pushing up shrinks it.
                if ((motionDeltaY < 0 && !canChildScrollUp()) || getScrollY() < 0) {
                    if (mode == 1 || mode == 3) {
                        // Raw finger travel accumulates, and the resistance curve is applied to
                        // the total, not to each event.
                        headerPullDistance += -motionDeltaY;
                        if (headerPullDistance > 0) {
                            // For a total between 0 and 1 the log is negative, so max() holds the
                            // offset at 0.
                            float x = Math.min(headerPullDistance, Math.max(0, (float) (headerPullDistance / (Math.log(headerPullDistance) / Math.log(headerLogBase)))));
                            scrollTo(0, (int) -x);
                            // The threshold is the header's full height: with a 100 px header the
                            // shown offset must reach 100 px.
                            if (x >= headerView.getHeight()) {
                                headerView.setRefreshStatus(RefreshHeaderView.RefreshStatus.RELEASE_REFRESH);
                            } else {
                                headerView.setRefreshStatus(RefreshHeaderView.RefreshStatus.PULL_DOWN_REFRESH);
                            }
                        } else {
                            // The finger went back above the start point, so the header is hidden
                            // and the pull is reset.
                            scrollTo(0, 0);
                            headerPullDistance = 0;
                        }
                    }
                } else if ((motionDeltaY > 0 && !canChildScrollDown()) || getScrollY() > 0) { // pull up to load
                    // With the footer disabled the move is dropped here and does not reach the
                    // content.
                    if (!(mode == 2 || mode == 3)) {
                        return;
                    }
                    footerPullDistance += motionDeltaY;

                    if (footerPullDistance > 0) {
                        float x = Math.min(footerPullDistance, Math.max(0, (float) (footerPullDistance / (Math.log(footerPullDistance) / Math.log(footerLogBase)))));
                        // Capped at the footer height, so the footer never moves past fully shown.
                        x = Math.min(x, footerView.getHeight());

                        scrollTo(0, (int) x);
                        // The load starts only when the capped offset reaches the full height.
                        // loadingMore then sends later moves to the loading branch, so onLoadMore
                        // fires once per load.
                        if (x == footerView.getHeight()) {
                            footerView.setLoadStatus(LoadingFooterView.LoadStatus.LOADING);
                            loadingMore = true;
                            if (refreshListener != null) {
                                refreshListener.onLoadMore();
                            }
                        }
                    } else {
                        scrollTo(0, 0);
                        footerPullDistance = 0;
                    }
                } else if (canChildScrollDown() || !(motionDeltaY > 0)) {
                    dispatchToChild(ev);
                }
            }
        }
    }

    /**
     * REFRESHING animates to -headerHeight; any other status animates back to 0.
     */
    private void animateToStatus(final RefreshHeaderView.RefreshStatus status) {
        int newScrollY;
        newScrollY = status == RefreshHeaderView.RefreshStatus.REFRESHING ? -headerView.getHeight() : 0;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(getScrollY(), newScrollY);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                scrollTo(0, value);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animatingRefresh = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatingRefresh = false;
                // The header is set to REFRESHING before onRefresh runs, so a stopRefreshing call
                // made synchronously inside onRefresh finds the refresh to stop.
                headerView.setRefreshStatus(status);
                if (status == RefreshHeaderView.RefreshStatus.REFRESHING && refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animatingRefresh = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // 200 ms, starting slowly and speeding up (factor 3).
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new AccelerateInterpolator(3));
        valueAnimator.start();
    }

    private void animateBackToTop() {
        // Already at 0 with nothing to animate, so the load state is reset at once.
        if (getScrollY() != 0) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(getScrollY(), 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    scrollTo(0, value);
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animatingLoad = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animatingLoad = false;
                    // loadingMore is cleared only here; until then animatingLoad makes touches be
                    // dropped.
                    loadingMore = false;
                    footerView.setLoadStatus(LoadingFooterView.LoadStatus.PULL_UP_LOAD);

                    // scroll the content view a bit to show the newly loaded content
                    if (contentView instanceof AbsListView) {
                        ((AbsListView)contentView).smoothScrollBy(100, 200);
                    } else if (contentView instanceof ScrollView) {
                        ((ScrollView)contentView).smoothScrollBy(100, 200);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animatingLoad = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new AccelerateInterpolator(3));
            valueAnimator.start();
        } else {
            loadingMore = false;
            footerView.setLoadStatus(LoadingFooterView.LoadStatus.PULL_UP_LOAD);
        }
    }

    /**
     * Adds pull to refresh header view
     */
    private void addHeader() {
        headerView = new RefreshHeaderView(getContext());
        addView(headerView);
    }

    /**
     * Adds pull to load view
     */
    private void addFooter() {
        footerView = new LoadingFooterView(getContext());
        addView(footerView);
    }

    /**
     * Located the scrollable view which needs pull to refresh
     */
    private void findContentView() {
        if (contentView != null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The first child that is neither header nor footer becomes the content; later
            // children are neither measured nor laid out.
            if (child.equals(headerView) || child.equals(footerView)) {
                continue;
            }
            contentView = child;
            // disable overscroll from scrollable content, otherwise it brings unwanted visual effect when refreshing finished
            contentView.setOverScrollMode(OVER_SCROLL_NEVER);
            break;
        }
    }

    /**
     * Measures pull to refresh view according to it's layout params
     */
    private void measureChild(View child) {
        if (child == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childHeightSpec;
        // MATCH_PARENT, WRAP_CONTENT or 0 is measured UNSPECIFIED, so header and footer take their
        // natural height.
        if (layoutParams.height > 0) {
            childHeightSpec =
                    MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec =
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        child.measure(
                MeasureSpec.makeMeasureSpec(
                        getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                        MeasureSpec.EXACTLY),
                childHeightSpec
        );
    }

    /**
     * Indicates whether the child view can scroll up.
     *
     * @return true if child can scroll up otherwise false
     */
    public boolean canChildScrollUp() {
        if (contentView == null) {
            return false;
        }

        // Direction -1 means toward the start of the content. Below API 14, lists are judged by
        // their first child's position.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (contentView instanceof AbsListView) {
                AbsListView listView = (AbsListView)contentView;
                return listView.getChildCount() > 0
                        && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getPaddingTop());
            } else {
                return ViewCompat.canScrollVertically(contentView, -1) || contentView.getScrollY() > 0;
            }
        } else {
            return ViewCompat.canScrollVertically(contentView, -1);
        }
    }

    public boolean canChildScrollDown() {
        if (contentView == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (contentView instanceof AbsListView) {
                AbsListView listView = (AbsListView)contentView;
                if (listView.getChildCount() > 0) {
                    int lastChildBottom = listView.getChildAt(listView.getChildCount() - 1).getBottom();
                    return listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 && lastChildBottom <= listView.getMeasuredHeight();
                } else {
                    return false;
                }
            } else {
                return ViewCompat.canScrollVertically(contentView, 1) || contentView.getScrollY() > 0;
            }
        } else {
            return ViewCompat.canScrollVertically(contentView, 1);
        }
    }

    /* Forwards the move event to the scrollable child view, starting with a down event */
    private void dispatchToChild(MotionEvent ev) {
        // Once the layout intercepts, the content has already seen its gesture cancelled. A fresh
        // down at the current point restarts it, and that first event is only turned into the
        // down.
        if (childTouchDispatched) {
            contentView.dispatchTouchEvent(ev);
        } else {
            childTouchDispatched = true;
            MotionEvent down = MotionEvent.obtain(ev);
            down.setAction(MotionEvent.ACTION_DOWN);
            contentView.dispatchTouchEvent(down);
        }
    }

    /**
     * With a 100 px header and scrollY -80, a delta of -50 would reach -130, so it moves only -20
     * to -100. A delta of +100 stops at 0 (+80).
     */
    private void clampHeaderScroll(int delta, int scrollY) {
        int newScrollY = scrollY + delta;
        int targetDistance = 0;
        if (newScrollY < -headerView.getHeight()) {
            targetDistance = -headerView.getHeight() - scrollY;
        } else if (newScrollY > 0) {
            targetDistance = -scrollY;
        } else {
            targetDistance = delta;
        }
        scrollBy(0, targetDistance);
    }

    /**
     * With a 100 px footer and scrollY 80, a delta of 50 moves only 20 to 100. A delta of -100
     * stops at 0.
     */
    private void clampFooterScroll(int delta, int scrollY) {
        int newScrollY = scrollY + delta;
        int targetDistance = 0;
        if (newScrollY > footerView.getHeight()) {
            targetDistance = footerView.getHeight() - scrollY;
        } else if (newScrollY < 0) {
           targetDistance = -scrollY;
        } else {
            targetDistance = delta;
        }
        scrollBy(0, targetDistance);
    }

    /**
     * null is allowed; callbacks are then skipped.
     */
    public void setOnRefreshListener(final RefreshListener listener) {
        refreshListener = listener;
    }

    public void setMode(int mode) {
        // Takes effect on the next move event; uses the same values as the XML attribute.
        this.mode = mode;
    }

    /**
     * Ends whichever of refresh or load is active. A call made while that part is still animating
     * is ignored.
     */
    public void stopRefreshing() {
        if (headerView != null) {
            if (headerView.getRefreshStatus() == RefreshHeaderView.RefreshStatus.REFRESHING && !animatingRefresh) {
                animateToStatus(RefreshHeaderView.RefreshStatus.PULL_DOWN_REFRESH);
            }
        }

        if (loadingMore && !animatingLoad) {
            footerPullDistance = 0;
            animateBackToTop();
        }
    }
}
