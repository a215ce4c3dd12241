/*
 * Shows the newest image as a clickable thumbnail on the camera screen and opens it in a gallery
 * when tapped. createView inflates the layout and gives the thumbnail a bottom margin equal to the
 * full display height minus the usable height. It then shows a cached bitmap or, if there is none,
 * starts a background task that finds the latest image id and loads its mini thumbnail.
 * loadThumbnail replaces the shown image for a content Uri and sends message 0, so the view
 * refresh runs on the handler's thread. The image id is shared by both loaders and the click
 * handler, and release recycles the held bitmap.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera.app;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyrero.movetime.wifiwatch.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class ThumbnailManager extends ViewListener implements View.OnClickListener {

    /**
     * Bitmap currently displayed, set by loadThumbnail or the load task and recycled in release.
     */
    private Bitmap thumbnail;
    private Context context;
    /**
     * MediaStore id of the shown image; zero means none is known, which makes openGallery launch
     * the gallery app rather than one image.
     */
    private long thumbnailId;
    private RotateImageView thumbnailView;
    /**
     * Holds at most one entry, under key 0, and its capacity is counted in bytes through sizeOf.
     */
    private LruCache<Integer, Bitmap> thumbnailCache;

    /**
     * Message 0 refreshes the view; the no-argument Handler binds to the looper of the thread that
     * creates the manager, so refreshes run there.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateThumbnailView();
                    break;
            }
        }
    };

    public ThumbnailManager(RemoteCamera camera) {
        super(camera);
        context = camera;

        // The cache is built before initialize so getThumbnail can be used by anything initialize
        // triggers.
        createCache();

        initialize();
    }

    @Override
    protected View createView() {
        View view = inflate(R.layout.thumbnail);

        thumbnailView = (RotateImageView) view.findViewById(R.id.thumbnail);
        thumbnailView.setOnClickListener(this);

        int widthImage_edge = (int) context.getResources().getDimension(R.dimen.thumbnail_image_size);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthImage_edge, widthImage_edge);

        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int realHeight = getRealHeight(mWindowManager);
        int desHeight = getDisplayHeight(mWindowManager);

        // Example: a real height of 1920 and a usable height of 1794 give a 126-pixel bottom
        // margin, keeping the thumbnail out of the strip the usable height excludes.
        layoutParams.setMargins(0, 0, 0, realHeight - desHeight);

        thumbnailView.setLayoutParams(layoutParams);

        Bitmap bitmap = getThumbnail();

        // A cached bitmap appears at once; otherwise a placeholder stays until the load task
        // delivers a result.
        if (bitmap != null) {
            thumbnailView.setImageBitmap(bitmap);
        } else {
            thumbnailView.setImageResource(R.drawable.empty_photo);

            new ThumbnailLoadTask(context, thumbnailView).execute();
        }

        return view;
    }

    private void createCache() {
        int maxMem = (int) Runtime.getRuntime().maxMemory();
        // Example: a 256 MB heap limit gives a 32 MB cache budget.
        int cacheSize = maxMem / 8;
        thumbnailCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                // Byte size: a 512-pixel-wide ARGB_8888 bitmap has 2048 row bytes, so 384 rows
                // count as 786432.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public void cacheThumbnail(Bitmap bitmap) {
        // Only the first bitmap is kept; later calls leave the entry unchanged while one is
        // cached.
        if (getThumbnail() == null) {
            thumbnailCache.put(0, bitmap);
        }
    }

    public Bitmap getThumbnail() {
        return thumbnailCache.get(0);
    }

    @Override
    public void onClick(View v) {
        try{
            // If starting the gallery throws, for example when no activity handles the intent, a
            // fixed album package is tried, and only a log line records a second failure.
            openGallery(context);
        }catch(Exception e){
            try{
                Intent intent;
                intent = context.getPackageManager().getLaunchIntentForPackage("com.htc.album");
                context.startActivity(intent);
            }
            catch(Exception e2)
            {
                Log.d("ThumbnailManager","open album failed--------");
            }
        }
    }

    @Override
    protected void release() {
        super.release();
        thumbnailView.setOnClickListener(null);

        if (thumbnail != null) {
            // The cache entry is dropped only when it is this same bitmap, so the cache never
            // returns a recycled bitmap.
            if (getThumbnail() == thumbnail) {
                thumbnailCache.remove(0);
            }
            thumbnail.recycle();
            thumbnail = null;
        }
    }

    public void openGallery(Context context) {
        // Launch intent VIEW in action with MediaStore.Images.Media.EXTERNAL_CONTENT_URI with current image selected by its id.
        Intent intent = new Intent();

        // Example: id 42 becomes the external images content URI ending in /42, opened with
        // ACTION_VIEW.
        if (thumbnailId != 0) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbnailId);

            Log.i("ThumbnailManager", "onThumbnailClicked: " + uri.getPath());
            intent.setDataAndType(uri, "image/*");
            intent.setAction(Intent.ACTION_VIEW);
        } else {
            // With no known id, the gallery app's main entry is launched instead.
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_GALLERY);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        context.startActivity(intent);
    }

    private void updateThumbnailView() {
        Log.d("ThumbnailManager", "updateThumbnailView() mThumbnailView=" + thumbnailView + ", mThumbnail=" + thumbnail + ", isShowing=" + isShowing());
        // The image is made visible only when the view exists, the listener is showing and a
        // bitmap is held; otherwise it is set INVISIBLE, which keeps its layout space.
        if (thumbnailView != null) {
            if (isShowing()) {
                if (thumbnail != null && thumbnail != null) {
                    thumbnailView.setBitmap(thumbnail);
                    thumbnailView.setVisibility(View.VISIBLE);
                } else {
                    thumbnailView.setBitmap(null);
                    thumbnailView.setVisibility(View.INVISIBLE);
                }
            } else {
                thumbnailView.setVisibility(View.INVISIBLE);
            }
            Log.d("ThumbnailManager", "updateThumbnailView() " + thumbnailView.getVisibility());
        }
    }

    public void loadThumbnail(Uri uri) {
        // The id is the number at the end of the Uri path and is also what openGallery opens
        // later.
        thumbnailId = ContentUris.parseId(uri);

        // The query blocks the calling thread and returns null when no thumbnail exists.
        thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailId, MediaStore.Images.Thumbnails.MINI_KIND, null);

        // Removing pending messages first collapses repeated loads into a single refresh.
        updateHandler.removeMessages(0);
        updateHandler.sendEmptyMessage(0);
    }

    /**
     * Looks up the latest image off the main thread and delivers it on the main thread through
     * onPostExecute.
     */
    private class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private Context context;
        /**
         * A weak reference, so the pending task does not keep the view alive.
         */
        private WeakReference<RotateImageView> viewRef;

        public ThumbnailLoadTask(Context context, RotateImageView thumbnailView) {
            this.context = context;
            this.viewRef = new WeakReference<>(thumbnailView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;

            try {
                // Any exception here leaves the bitmap null, and showThumbnail ignores null, so
                // the placeholder remains.
                thumbnailId = CameraHelper.getInstance().getLatestImageId(context);

                bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (Exception e) {
            }

            return bitmap;
        }

        protected void showThumbnail(Bitmap bitmap) {
            if (bitmap != null) {
                cacheThumbnail(bitmap);

                if (viewRef != null) {
                    thumbnail = bitmap;

                    updateThumbnailView();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            showThumbnail(bitmap);
        }
    }

    public int getRealHeight(WindowManager window) {
        // Full screen height including system bars, read through reflection
        // because getRawHeight and getRealSize are not available on every API level.
        Display display = window.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int realHightPixels = displayMetrics.heightPixels;
        // API 14 to 16 use getRawHeight and API 17 and later use getRealSize; older versions or a
        // failed call keep heightPixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method m = Display.class.getMethod("getRawHeight");
                realHightPixels = (Integer) m.invoke(display);
            } catch (Exception e) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(
                        display, realSize);
                realHightPixels = realSize.y;
            } catch (Exception e) {
            }
        }
        Log.e("realHightPixels-heightPixels", realHightPixels + "width");
        return realHightPixels;
    }

    private int getDisplayHeight(WindowManager window) {
        // This height excludes system decorations and is subtracted from getRealHeight in
        // createView.
        Display display = window.getDefaultDisplay();
        // 获取屏幕大小
        return display.getHeight();
    }
}
