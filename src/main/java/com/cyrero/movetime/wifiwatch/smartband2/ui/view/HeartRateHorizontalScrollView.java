/*
 * Adds two callbacks to a horizontal scroll view: one for touch-down and one for when the scroll
 * settles after the finger lifts. Touch-down posts its listener straight away. Lifting the finger
 * starts a 100 ms poll that compares the current scroll x with the last one seen. Once two
 * readings match, the scroll-end listener is posted after a further 100 ms. Both listeners are
 * optional, so each can be set to null.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HeartRateHorizontalScrollView extends HorizontalScrollView {

    private Runnable scrollEndListener;
    private Runnable touchDownListener;
    private int lastScrollX;
    /**
     * Created on the constructing thread's looper, and both listeners run on it.
     */
    private final Handler scrollHandler = new ScrollHandler();

    public void setOnTouchDown(Runnable listener) {
        touchDownListener = listener;
    }
    
    public void setScrollEnd(Runnable listener) {
        scrollEndListener = listener;
    }

    public HeartRateHorizontalScrollView(Context context) {
        super(context);
    }
    public HeartRateHorizontalScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public HeartRateHorizontalScrollView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == ev.ACTION_UP) {
            scrollHandler.sendEmptyMessage(0);
        } else if (ev.getAction() == ev.ACTION_DOWN) {
            if (touchDownListener != null) {
                // The listener is posted rather than called, so it runs after this touch event has
                // been dispatched.
                scrollHandler.post(touchDownListener);
            }
        }
        // Scrolling itself is still left to the superclass for every event.
        return super.onTouchEvent(ev);
    }

    // Polls the scroll position every 100 ms until it stops changing, then notifies the listener
    class ScrollHandler extends Handler {
        public void handleMessage(Message message) {
            if (message.what == 0) {
                // lastScrollX starts at 0 and keeps its value between gestures, so the first check
                // compares against the position where the previous poll ended.
                if (lastScrollX == getScrollX()) {
                    if (scrollEndListener != null) {
                        scrollHandler.postDelayed(scrollEndListener, 100);
                    }
                } else {
                    lastScrollX = getScrollX();
                    scrollHandler.sendEmptyMessageDelayed(0, 100);
                }
            }

        }
    }
}
