/*
 * Shows an ArrayAdapter's views as plain children of a LinearLayout, with no scrolling or view
 * recycling; setAdapter stores the adapter and rebuilds the children at once.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class LapsLinearLayout extends LinearLayout {
    private ArrayAdapter<String> adapter;

    public LapsLinearLayout(Context context) {
        super(context);
    }

    public LapsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LapsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(ArrayAdapter<String> newAdapter) {
        adapter = newAdapter;
        refreshViews();
    }

    /**
     * Needs setAdapter first, because the adapter is read without a null check. Every child is
     * dropped and recreated, with null passed as both convertView and parent.
     */
    public void refreshViews() {
        int count = adapter.getCount();

        removeAllViews();
        for (int i = 0; i < count; ++i) {
            addView(adapter.getView(i, null, null), i);
        }
    }
}
