/*
 * Loads bitmaps into ImageViews off the UI thread and keeps the results in a soft-reference cache
 * keyed by resource id. loadImage serves a cached bitmap at once. Otherwise it cancels any load
 * for a different resource on that view, shows a rounded placeholder wrapped in a LoadedDrawable
 * that points back to a new LoadTask, and runs the task on a shared pool. The task decodes by type
 * and caches the result. On completion it sets the bitmap only if the view still points to that
 * same task, so a reused view never gets a stale image. The static helpers scale bitmaps and crop
 * them round.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WallpaperImageLoader {

    /**
     * Names pool threads "AsyncTask #1", "AsyncTask #2" and so on; the counter is static, so
     * numbering runs across every loader instance in the process.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> taskQueue =
            new LinkedBlockingQueue<Runnable>();

    /**
     * The queue is unbounded, so the pool never grows past its 5 core threads; further tasks wait
     * in the queue, and the maximum of 128 and the 1 second keep-alive never take effect.
     */
    private static final Executor executor = new ThreadPoolExecutor(5, 128, 1,
            TimeUnit.SECONDS, taskQueue, threadFactory);

    private Context context;

    /**
     * Decoded bitmaps keyed by resource id. The system may clear a soft reference under memory
     * pressure; the key then stays in the map and is read as a miss. Background tasks write this
     * map and the UI thread reads it, so every access synchronizes on the map itself.
     */
    private HashMap<Integer, SoftReference<Bitmap>> softCache = new HashMap<Integer, SoftReference<Bitmap>>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Bitmap> defaultBitmaps = new HashMap<Integer, Bitmap>();

    private BitmapFactory.Options decodeOptions;

    /**
     * Decode options used only for the placeholder: tagged with the screen density, no dithering,
     * and a full 32-bit ARGB_8888 config.
     */
    public WallpaperImageLoader(Context context) {
        this.context = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inScreenDensity = dm.densityDpi;
        decodeOptions.inDither = false;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }
    /**
     * A raw AsyncTask whose single parameter array holds one Integer, the cache key. The work runs
     * in doInBackground on a pool thread; the result is applied in onPostExecute on the UI thread.
     */
    class LoadTask extends AsyncTask {
        /**
         * Held weakly so a pending load does not keep a destroyed view alive; showBitmap checks
         * for a cleared reference.
         */
        private final WeakReference<ImageView> imageViewRef;
        private int resourceId;
        private int type = 0;

        public LoadTask(ImageView imageView, int resourceId, int type) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.resourceId = resourceId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Type 1 loads an asset bitmap, types 0 and 3 render the drawable resource, and type 2
         * builds a bitmap filled with the resource's colour. Any other type leaves the bitmap
         * null, so nothing is cached and the placeholder stays.
         */
        protected Bitmap loadBitmap(Integer... args) {
            Bitmap bitmap = null;
            if (type == 1) {
                bitmap = WallpaperUtil.loadAssetBitmap(context.getResources(), this.resourceId);
            } else if (type == 0) {
                bitmap = WallpaperUtil.bitmapFromDrawable(context.getResources().getDrawable(this.resourceId));
            } else if (type == 2) {//color
                bitmap = WallpaperUtil.createColorBitmap(context.getResources().getColor(this.resourceId), true);
            } else if (type == 3) {
                bitmap = WallpaperUtil.bitmapFromDrawable(context.getResources().getDrawable(this.resourceId));
            }
            // A null result is not cached, so a later loadImage for the same id tries again.
            if (bitmap != null) {
                synchronized (softCache) {
                    // args[0] is the resourceId that loadImage passes to executeOnExecutor, so
                    // this key matches the lookup in loadImage.
                    softCache.put(args[0], new SoftReference<Bitmap>(bitmap));
                }
            }
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((Integer[])params);
        }

        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Integer[])values);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap)result);
        }

        protected void showBitmap(Bitmap bmp) {
            // A task cancelled by shouldLoad may still reach here; its bitmap is dropped so it
            // cannot overwrite the newer request.
            if (isCancelled()) {
                bmp = null;//clear drawable
            }
            if (imageViewRef != null && bmp != null) {
                final ImageView imageView = imageViewRef.get();
                final LoadTask bitmapTask = getLoadTask(imageView);
                // The view's current drawable must still point to this task. If the view has
                // started another load or has been garbage collected, the result is ignored,
                // although it is already cached.
                if (this == bitmapTask && imageView != null) {
                    imageView.setImageBitmap(bmp);
                }
            }
        }
    }

    /**
     * Must be called on the UI thread, because it sets the view's image directly and starts an
     * AsyncTask.
     */
    public void loadImage(ImageView imageView, final int resourceId, final int type) {
        synchronized (softCache) {
            if (softCache.containsKey(resourceId)) {
                SoftReference<Bitmap> softReference = softCache.get(resourceId);
                // A cleared soft reference falls through to a fresh load.
                if (softReference != null) {
                    Bitmap bitmap = softReference.get();
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        return;
                    }
                }
            }
        }

        // Returns false when this view already has a live task for the same id, so repeated calls
        // during a load do not start duplicate tasks.
        if (shouldLoad(resourceId, imageView)) {
            LoadTask loadTaskAsync = new LoadTask(imageView, resourceId, type);
            if (! defaultBitmaps.containsKey(type)) {
                InputStream is = context.getResources().openRawResource(R.drawable.default_picture);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                // Width and height 0 mean keep the source size, so this only copies the decoded
                // image into a new ARGB_8888 bitmap.
                bitmap = scaleBitmap(bitmap, 0, 0);
                if (bitmap != null) {
                    bitmap = makeRoundBitmap(bitmap, true);
                }
                defaultBitmaps.put(type, bitmap);
            }
            // The placeholder carries a weak link to the task; getLoadTask later finds the task
            // through the view's drawable.
            final LoadedDrawable loadedDrawable = new LoadedDrawable(context.getResources(), defaultBitmaps.get(type), loadTaskAsync);
            imageView.setImageDrawable(loadedDrawable);
            loadTaskAsync.executeOnExecutor(executor, new Integer[]{resourceId});
        }
    }

    /**
     * Draws a mask in opaque grey, then draws the bitmap through it with SRC_IN so only pixels
     * under the mask survive. With isOval the mask is a rounded rect whose corner radius is half
     * the width, which gives a circle for a square bitmap.
     */
    public static Bitmap makeRoundBitmap(Bitmap bitmap, boolean isOval) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Integer division happens before the cast, so a width of 101 gives a radius of 50.0, not
        // 50.5.
        final float roundPx = (float)(bitmap.getWidth()/2);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        if (isOval) {
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        } else {
            // The arc starts at 137 degrees and sweeps 266 degrees, ending at 43 degrees. The
            // uncovered span from 43 to 137 degrees is centred on 90 degrees, which is the bottom
            // in Android's clockwise angles.
            canvas.drawArc(rectF, 137f, 266f, false, paint);//draw gap arc
        }

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        return output;
    }

    /**
     * Stretches bmp onto a new canvas of the requested size with bitmap filtering on. A 0 for
     * either side keeps the source value, so (0, 0) returns a same-size copy.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int newWidth, int newHeight) {
        int srcWidth = bmp.getWidth();
        int srcHeight = bmp.getHeight();
        if (newHeight == 0) {
            newHeight = srcHeight;
        }
        if (newWidth == 0) {
            newWidth = srcWidth;
        }
        Bitmap scaledBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBmp);
        Paint paint = new Paint();
        paint.setDither(false);
        paint.setFilterBitmap(true);
        Rect dst = new Rect();
        Rect src = new Rect();
        dst.set(0, 0, newWidth, newHeight);
        src.set(0, 0, srcWidth, srcHeight);
        canvas.drawBitmap(bmp, src, dst, paint);
        return scaledBmp;
    }

    /**
     * Cancels the view's pending task when it is for a different resource, so a reused view does
     * not wait on an old load.
     */
    public static boolean shouldLoad(int resourceId, ImageView imageView) {
        LoadTask loadTask = getLoadTask(imageView);
        if (loadTask != null) {
            if (loadTask.resourceId == resourceId) {
                return false;//loading
            } else {
                loadTask.cancel(true);
            }
        }
        return true;
    }

    /**
     * Returns null for a null view, for a view whose drawable is not a LoadedDrawable, or for a
     * task that has already been collected.
     */
    private static LoadTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof LoadedDrawable) {
                final LoadedDrawable loadedDrawable = (LoadedDrawable) drawable;
                return loadedDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Placeholder drawable that ties a view to its in-flight LoadTask. The task is held weakly so
     * the drawable does not keep it alive.
     */
    static class LoadedDrawable extends BitmapDrawable {
        private final WeakReference<LoadTask> taskRef;

        public LoadedDrawable(Resources res, Bitmap bm, LoadTask loadTaskAsync) {
            super(res, bm);
            this.taskRef = new WeakReference<LoadTask>(loadTaskAsync);
        }

        public LoadTask getTask() {
            if (taskRef.get() != null) {
                return taskRef.get();
            } else {
                return null;
            }
        }
    }

    /**
     * Drops all cached bitmaps and recycles the placeholders, so the next loadImage decodes them
     * again. System.gc() is only a request to the runtime.
     */
    public void clearCache() {
        synchronized (softCache) {
            softCache.clear();
        }
        Bitmap bitmap;
        for (Integer key : defaultBitmaps.keySet()) {
            bitmap = defaultBitmaps.get(key);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        defaultBitmaps.clear();
        System.gc();
    }
}
