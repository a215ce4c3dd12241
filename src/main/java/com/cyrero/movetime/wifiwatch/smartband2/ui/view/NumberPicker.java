/*
 * Wraps the platform number picker so that its inner text field gets a fixed resource id and its
 * value-change callbacks name this subclass. The constructor searches the view tree the superclass
 * built for an EditText and renumbers it. setOnValueChangedListener adapts the app's listener
 * interface to the platform one.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrero.movetime.wifiwatch.R;

/**
 * The framework's number picker under the name the profile screens use. Its text field gets the
 * id R.id.np__numberpicker_input, and its value listener is told about this class.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The search runs after super has built the child views; if no EditText is found, no id is
        // changed.
        EditText input = findInput(this);
        if (input != null) {
            input.setId(R.id.np__numberpicker_input);
        }
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        // A null listener clears the platform listener rather than wrapping null.
        if (listener == null) {
            super.setOnValueChangedListener(null);
            return;
        }
        super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                // NumberPicker.this is passed instead of the platform's picker argument, so
                // listeners receive the subclass.
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }

    /**
     * The search is depth-first in child order, so an EditText nested inside an earlier child
     * group is returned before a later sibling EditText.
     */
    private static EditText findInput(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                EditText found = findInput((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
