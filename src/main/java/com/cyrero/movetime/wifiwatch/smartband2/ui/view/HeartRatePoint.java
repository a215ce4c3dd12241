package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

/**
 * One heart-rate reading: beats per minute and the time it was taken.
 */
public class HeartRatePoint {
    private final int value;
    private final long time;

    public HeartRatePoint(int value, long time) {
        this.value = value;
        this.time = time;
    }

    public int getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }
}
