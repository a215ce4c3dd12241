package com.cyrero.movetime.wifiwatch.smartband2.wallpaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the wallpaper source pages (predefined, colour, custom) in the wallpaper apply screen.
 */
public class WallpaperViewPager extends ViewPager {

    public WallpaperViewPager(Context context) {
        super(context);
    }

    public WallpaperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
