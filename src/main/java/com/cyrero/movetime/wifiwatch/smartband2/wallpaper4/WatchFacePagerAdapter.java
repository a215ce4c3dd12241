/*
 * Hands out prebuilt page views as they are instead of inflating rows. convertView is never
 * reused, so each call returns one of the View objects that was passed in.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Gallery adapter over ready-made watch-face pages: one page a position, shown as built.
 */
public class WatchFacePagerAdapter extends BaseAdapter {
    private final List<View> pages;

    public WatchFacePagerAdapter(Context context, List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public Object getItem(int position) {
        // The modulo keeps the index in range: with 3 pages, position 4 gives page 1.
        return pages.get(position % pages.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return pages.get(position % pages.size());
    }
}
