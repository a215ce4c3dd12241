/*
 * Holds the metric kinds, currently only HEALTH_RATE, each labelled by the heart rate string
 * resource. findByName returns the enabled constant whose name or display name equals the input
 * exactly, case-sensitive, or null.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.content.Context;

import com.cyrero.movetime.wifiwatch.R;

public enum MetricType {
    HEALTH_RATE;

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisplayName(Context context) {
        return context.getString(getNameResId());
    }

    public static MetricType findByName(Context context, String name) {
        for (MetricType metricTypes : values()) {
            if (metricTypes.enabled && (metricTypes.name().equals(name) || metricTypes.getDisplayName(context).equals(name))) {
                return metricTypes;
            }
        }
        return null;
    }
    
    public int getNameResId() {
        return R.string.heart_rate_name;
    }
}
