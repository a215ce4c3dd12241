/*
 * Supplies one view per wallpaper entry for an adapter-backed widget, inflating a layout and
 * keeping its four image views in a holder stored as the view's tag so that recycled views skip
 * the lookups. Each row's picture is drawn through the shared BitmapLoader from the entry's text
 * and type. The row whose position equals highlightIndex, fixed at construction, shows a selected
 * mask and watch-face overlay, and the other rows hide both.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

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
    private List<WallpaperInfo> items;
    private LayoutInflater inflater;
    private BitmapLoader loader;
    private int highlightIndex;

    public WallpaperAdapter(Context context, BitmapLoader loader, List<WallpaperInfo> items, int position, boolean needSelectFirst) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.loader = loader;
        if(needSelectFirst){
            // Only positions 0 to 3 can match, since the index is reduced modulo 4; for example,
            // position 6 highlights row 2.
            highlightIndex = position%4;
        }else{
            // -1 never equals a row position, so no row is highlighted.
            highlightIndex=-1;
        }
        
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, giving zero rows.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int id) {
        // The row position doubles as its id.
        return id;
    }


    class ViewHolder {
        ImageView paperImage;
        ImageView highlight;
        ImageView bgMask;
        ImageView watchface;

    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // A fresh view is inflated only when no recycled one is offered, and its tag then holds
        // the holder for later reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.source_view_pager_layout, null);
            holder.paperImage = (ImageView) convertView.findViewById(R.id.paper_image);
            holder.highlight = (ImageView) convertView.findViewById(R.id.wathface_highlight);
            holder.bgMask = (ImageView) convertView.findViewById(R.id.bg_mask);
            holder.watchface = (ImageView) convertView.findViewById(R.id.bg_watchface);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageView paperImage = holder.paperImage;
        ImageView highlight = holder.highlight;
        ImageView bgMask = holder.bgMask;
        ImageView watchface = holder.watchface;
        
        try {            
            if (items != null && items.size() > 0) {
                loader.displayImage(paperImage , items.get(pos).text , items.get(pos).type);
                // The selected row swaps in the selected mask and shows the watch-face overlay.
                if (pos == highlightIndex) { 
                    highlight.setVisibility(View.GONE);  
                    bgMask.setImageResource(R.drawable.bg_mask_sel2);  
                    bgMask.setVisibility(View.VISIBLE);
                    watchface.setVisibility(View.VISIBLE);
                    watchface.setImageResource(R.drawable.bg_watchface2);                    
                } else {
                    highlight.setVisibility(View.GONE);
                    bgMask.setImageResource(R.drawable.bg_mask_unsel);
                    // INVISIBLE rather than GONE keeps the overlay's space, so selected and
                    // unselected rows lay out alike.
                    bgMask.setVisibility(View.INVISIBLE);  
                    watchface.setVisibility(View.INVISIBLE);
                }  
            }
        } catch (Exception e) {
            // Any failure is only logged, and the view is returned in whatever state it had
            // reached.
            Log.d("WallpaperAdapter", "get view error!" , e);
        }

        return convertView;
    }

}
