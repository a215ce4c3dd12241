package com.cyrero.movetime.wifiwatch.smartband2.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Builds the wheel's rows from an item layout. The row text goes into the TextView with the text
 * view id, or into the row itself when that id is 0. Subclasses give the count and the texts.
 */
public abstract class WheelArrayAdapter {
    protected final Context context;
    protected final LayoutInflater inflater;
    protected int itemResourceId;
    protected int textViewResourceId;

    protected WheelArrayAdapter(Context context, int itemResourceId, int textViewResourceId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResourceId;
        this.textViewResourceId = textViewResourceId;
    }

    public void setTextViewResourceId(int textViewResourceId) {
        this.textViewResourceId = textViewResourceId;
    }

    public int getTextViewResourceId() {
        return textViewResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * The row for index, or null when index is outside 0..getItemsCount()-1.
     */
    public View getItemView(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        TextView textView = (TextView) (textViewResourceId == 0 ? view : view.findViewById(textViewResourceId));
        if (textView != null) {
            textView.setText(getItemText(index));
        }
        return view;
    }
}
