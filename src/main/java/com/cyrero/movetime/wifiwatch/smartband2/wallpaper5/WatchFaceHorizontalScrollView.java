/*
 * HorizontalScrollView that can be told to jump to a saved X position on its next layout. The
 * pending positions and flags are static, so a request made through any instance is applied by
 * whichever instance carries the matching view id. Each request is used once.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.cyrero.movetime.wifiwatch.R;

public class WatchFaceHorizontalScrollView extends HorizontalScrollView {

    /**
     * These flags and positions are shared by all instances; scheduleScroll sets them and onLayout
     * clears them.
     */
    private static boolean wallpaperPending = false;
    private static boolean colorPending = false;
    private static boolean needlePending = false;
    private static int wallpaperScrollX = 0;
    private static int colorScrollX = 0;
    private static int needleScrollX = 0;

    public WatchFaceHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WatchFaceHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchFaceHorizontalScrollView(Context context) {
        super(context);
    }

    /**
     * Type 0 is the needle strip, 1 the wallpaper strip and 2 the colour strip; any other value is
     * ignored. A second call before layout overwrites the first position.
     */
    public void scheduleScroll(int x, int scrollType) {
        if (scrollType == 0) {
            //needle
            needleScrollX = x;
            needlePending = true;
        } else if (scrollType == 1) {
            //wallpaper
            wallpaperScrollX = x;
            wallpaperPending = true;
        } else if (scrollType == 2) {
            //color
            colorScrollX = x;
            colorPending = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The scroll happens after super.onLayout so the child has been laid out to its full
        // width. Only the view whose id matches a pending request consumes it; others leave it for
        // the right view.
        if (!needlePending && !wallpaperPending && !colorPending) {
            return;
        }
        if (needlePending && (getId() == R.id.scrollViewNeedle)) {
            needlePending = false;
            scrollTo(needleScrollX, 0);
        } else if (wallpaperPending && (getId() == R.id.scrollViewWatchWallpaper)) {
            wallpaperPending = false;
            scrollTo(wallpaperScrollX, 0);
        } else if (colorPending && (getId() == R.id.scrollViewWatchColor)) {
            colorPending = false;
            scrollTo(colorScrollX, 0);
        }
    }
}
