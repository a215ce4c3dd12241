package com.cyrero.smartings.util;

import android.content.Context;

public class DisplayUtil {

    /**
     * Converts dip to pixels with the screen density of the given context.
     */
    public static float dip2pxFloat(Context context, float dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }
}
