/*
 * Lays its children out in one row, centred horizontally and aligned to the top, in place of
 * LinearLayout's own placement.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ImageLinearLayout extends LinearLayout {
    public ImageLinearLayout(Context context) {
        super(context);
    }

    public ImageLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child;
        int count = getChildCount();

        if (count == 0) {
            return;
        }

        int parentWidth = getMeasuredWidth();

        for (int i = 0; i < count; ++i) {
            child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Centring assumes equal widths, since it uses each child's own width times the
                // total count. For example, parent 300, width 80 and three children give x 30 and
                // slots 30–110, 110–190 and 190–270. A GONE child is skipped but still counted, so
                // its slot is left empty.
                int x = (parentWidth - childWidth * count) / 2;
                child.layout(x + childWidth * i, 0, x + childWidth * (i + 1), 0 + childHeight);
            }
        }
    }
}
