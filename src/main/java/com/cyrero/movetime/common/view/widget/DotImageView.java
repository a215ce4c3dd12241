package com.cyrero.movetime.common.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The dot of a step indicator; the bindings colour it for the step it stands for.
 */
public class DotImageView extends ImageView {

    public DotImageView(Context context) {
        super(context);
    }

    public DotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setDotColor(DotImageView view, int color) {
        view.setColorFilter(color);
    }
}
