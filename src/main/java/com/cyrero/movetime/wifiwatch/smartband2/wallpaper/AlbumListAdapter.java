/*
 * Feeds a list of image albums, drawing a fixed camera tile at position 0 and each other album
 * with its name, count text and a thumbnail. Thumbnails come from an in-memory LRU cache keyed by
 * media id. On a miss the row shows a placeholder, and a background task fetches the media store's
 * MINI_KIND thumbnail, stores it in the cache and puts it into the row only if that row still
 * shows the same album.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlbumListAdapter extends BaseAdapter {

    private Context context;
    private LruCache<Integer, Bitmap> thumbnailCache; //image cache
    private List<AlbumInfo> albums;

    public AlbumListAdapter(Context context, List<AlbumInfo> data) {
        this.context = context;
        this.albums = data;
        initCache();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Inflates a row only when no recycled view is offered, and keeps the child views in a
        // holder stored as the row's tag so reuse skips the lookups.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.album_list_item, null);
            holder = new ViewHolder();
            holder.thumb = (ImageView) view.findViewById(R.id.album_dir_thumb);
            holder.name = (TextView) view.findViewById(R.id.album_dir_name);
            holder.count = (TextView) view.findViewById(R.id.album_dir_item_num);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Position 0 always draws the camera tile, so whatever album sits at index 0 of the list
        // is not shown, though getCount still includes it.
        if (position == 0) { // take photo
            Drawable drawable = context.getResources().getDrawable(R.drawable.default_camera);
            holder.thumb.setBackgroundColor(context.getResources().getColor(R.color.take_photo_background));
            holder.thumb.setImageDrawable(drawable);
            holder.name.setText(context.getResources().getString(R.string.smartband_setting_wallpaper_take_photo));
            holder.count.setVisibility(View.GONE); 
            // Clearing the tag makes any thumbnail task still running for this recycled row fail
            // its identity check, so it cannot overwrite the camera icon.
            holder.thumb.setTag(null);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            AlbumInfo bean = albums.get(position);
            // Scale type and count visibility are reset because a recycled row may come from the
            // camera tile, which changed both.
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The tag records which album this row currently shows; ThumbnailTask compares its own
            // album to it by reference before setting its result.
            holder.thumb.setTag(bean);
            holder.count.setVisibility(View.VISIBLE);
            Bitmap bitmap = getCachedBitmap(bean.getId());
            if (bitmap != null) {
                holder.thumb.setImageBitmap(bitmap);
            } else {
                Drawable drawable = context.getResources().getDrawable(R.drawable.empty_photo);
                holder.thumb.setImageDrawable(drawable);
                // Each miss starts a new task even if one for the same album is already running;
                // cacheBitmap keeps whichever result arrives first.
                new ThumbnailTask(context, bean, holder.thumb).execute();
            }
            holder.name.setText(bean.getName());
            holder.count.setText(bean.getItemCount());
        }
        return view;
    }

    private class ViewHolder {
        ImageView thumb;
        TextView name, count;
    }

    private void initCache() {
        //init memory cache size using LruCache
        int maxMemory = (int) Runtime.getRuntime().maxMemory() / 8;
        thumbnailCache = new LruCache<Integer, Bitmap>(maxMemory) {

            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                return entrySize(key, bitmap);
            }

            protected int entrySize(Integer key, Bitmap bitmap) {
                // Row stride times height, e.g. a 512x384 ARGB_8888 bitmap counts 2048 * 384 =
                // 786432 bytes.
                return (bitmap.getRowBytes() * bitmap.getHeight());
            }
        };
    }

    public void cacheBitmap(Integer key, Bitmap bitmap) {
        // The first bitmap stored for an id is kept and later ones are dropped.
        if (getCachedBitmap(key) != null) {
            return;
        }
        thumbnailCache.put(key, bitmap);
    }

    public Bitmap getCachedBitmap(Integer key) {
        return thumbnailCache.get(key);
    }

    private class ThumbnailTask extends AsyncTask<Object, Object, Bitmap> {

        private Context context;
        private AlbumInfo album;
        /**
         * Weak, so a pending task does not keep a discarded row alive.
         */
        private WeakReference<ImageView> imageViewRef;

        public ThumbnailTask(Context cxt, AlbumInfo bean, ImageView iv) {
            context = cxt;
            album = bean;
            imageViewRef = new WeakReference<ImageView>(iv);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        /**
         * Any failure is swallowed and gives null, which leaves the placeholder in place.
         */
        protected Bitmap loadThumbnail(Object... params) {
            Bitmap bmp = null;
            try {
                bmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                        album.getId(), MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
            } catch (Exception ex) {
            }
            return bmp;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                // Cached even when the row has moved on, so a later getView for this album hits
                // the cache.
                cacheBitmap(album.getId(), bitmap);
                if (imageViewRef != null) {
                    ImageView iv = imageViewRef.get();
                    if (iv != null && iv.getTag() == album) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }  
}
