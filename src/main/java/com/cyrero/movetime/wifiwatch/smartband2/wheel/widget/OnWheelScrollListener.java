package com.cyrero.movetime.wifiwatch.smartband2.wheel.widget;

/**
 * Told when the user starts moving the wheel and when it comes to rest on an item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
