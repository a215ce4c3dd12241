/*
 * Feeds a list of watch-face items to an adapter view. Each cell shows the item's image resource,
 * and only the cell at the selected index gets a visible highlight mask and overlay frame. The
 * selected index is fixed at construction, so moving the highlight means building a new adapter.
 * Cells are inflated once, and their three image views are cached in a holder stored as the view's
 * tag for reuse.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;

import java.util.List;

public class WallpaperAdapter extends BaseAdapter {

    private List<WatchFaceItem> items; // item列表

    /**
     * Compared against each position in getView; a value outside 0..count-1 leaves every cell
     * unhighlighted.
     */
    private int selectedIndex; // 选中项

    private LayoutInflater inflater;

    public WallpaperAdapter(Context context, List<WatchFaceItem> items, int selectedIndex) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the view never asks for cells.
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycled views must have their visibility set both ways, which is why the unselected branch
     * hides the mask and overlay explicitly; otherwise a view reused from the selected cell would
     * keep its highlight.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.watch_face_item_layout, null);
            holder.needle = (ImageView) convertView.findViewById(R.id.paper_needle_image);
            holder.background = (ImageView) convertView.findViewById(R.id.face_background1);
            holder.overlay = (ImageView) convertView.findViewById(R.id.face_background2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageView face = holder.needle;
        ImageView background = holder.background;
        ImageView overlay = holder.overlay;
        // Any exception while binding, such as a missing resource, is logged, and the cell is
        // returned with whatever images it already had.
        try {
            if (items != null && items.size() > 0) {
                face.setImageResource((items.get(position)).resourceId);
                if (position == selectedIndex) {
                    background.setImageResource(R.drawable.bg_mask_sel2);
                    background.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.VISIBLE);
                    overlay.setImageResource(R.drawable.bg_watchface2);
                } else {
                    background.setImageResource(R.drawable.bg_mask_unsel);
                    background.setVisibility(View.INVISIBLE);
                    overlay.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            Log.d("WallpaperAdapter", "get view error!", ex);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView needle;

        ImageView background;

        ImageView overlay;
    }
}
