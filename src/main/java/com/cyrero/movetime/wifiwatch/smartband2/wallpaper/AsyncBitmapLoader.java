/*
 * Loads thumbnails into ImageViews off the main thread, keyed by content Uri and a numeric type
 * that picks both the placeholder and the source: image micro or mini thumbnails, video
 * thumbnails, or audio album art. loadBitmap first checks a soft-reference cache. On a miss it
 * shows the type's placeholder inside an AsyncDrawable that points weakly at a new LoadImageTask,
 * then runs the task on a shared pool. That drawable links each view to its current task, so a new
 * request cancels an older one for a different Uri, and a finished task sets its bitmap only while
 * it is still the view's task.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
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

public class AsyncBitmapLoader {

    private Context context;
    private BitmapFactory.Options decodeOptions;
    /**
     * Pool threads store results here, so every access is synchronized on the map; soft references
     * let the VM drop entries under memory pressure.
     */
    private HashMap<Uri, SoftReference<Bitmap>> memoryCache = new HashMap<Uri, SoftReference<Bitmap>>();
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Bitmap> defaultBitmaps = new HashMap<Integer, Bitmap>();

    public AsyncBitmapLoader(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inScreenDensity = metrics.densityDpi;
        decodeOptions.inDither = false;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    public void loadBitmap(ImageView imageView, Uri uri, int origId, int type) {
        synchronized (memoryCache) {
            // A key can remain after its bitmap was collected; the request then falls through to a
            // fresh task.
            if (memoryCache.containsKey(uri)) {
                SoftReference<Bitmap> ref = memoryCache.get(uri);
                Bitmap bitmap = (ref != null) ? ref.get() : null;
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    return;
                }
            }
        }
        // False means this view already has a pending task for the same Uri, so nothing new is
        // started.
        if (cancelPotentialLoad(uri, imageView)) {
            LoadImageTask task = new LoadImageTask(imageView, uri, origId, type);

            // An unknown type decodes to null and that null is cached, so its placeholder drawable
            // holds no bitmap.
            if (!defaultBitmaps.containsKey(type)) {
                Bitmap bmp = getDefaultBitmap(type);
                defaultBitmaps.put(type, bmp);
            }
            AsyncDrawable drawable = new AsyncDrawable(context.getResources(),
                    defaultBitmaps.get(type), task);
            imageView.setImageDrawable(drawable);
            // The Uri becomes params[0] in doInBackground and is the cache key for the result.
            task.executeOnExecutor(executor, uri);
        }
    }

    private Bitmap getDefaultBitmap(int type) {
        Bitmap bmp = null;
        InputStream res = null;
        if (type == 1) {
            res = context.getResources().openRawResource(
                    R.drawable.default_camera);
        } else if (type == 2) {
            res = context.getResources().openRawResource(
                    R.drawable.default_picture);
        } else if (type == 3) {
            res = context.getResources().openRawResource(
                    R.drawable.default_video);
        } else if (type == 4) {
            res = context.getResources().openRawResource(
                    R.drawable.default_audio);
        }
        // decodeStream returns null for a null stream, so types outside 1 to 4 give null without
        // an exception.
        try {
            bmp = BitmapFactory.decodeStream(res, null, decodeOptions);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bmp;
    }


    public static boolean cancelPotentialLoad(Uri data, ImageView imageView) {
        LoadImageTask loadMediaTask = getLoadTask(imageView);
        if (loadMediaTask != null) {
            // Uri references are compared, so a different Uri instance for the same content
            // cancels the running task and starts a new one.
            if (loadMediaTask.uri == data) return false;
                else loadMediaTask.cancel(true);
        }
        return true;
    }

    /**
     * Names pool threads AsyncTask #1, #2 and so on; the counter is static, so numbering runs
     * across every loader instance.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    /**
     * With an unbounded queue the pool never grows past its 5 core threads; further loads wait in
     * the queue and the maximum of 128 is not reached.
     */
    private static final Executor executor = new ThreadPoolExecutor(5, 128, 1,
            TimeUnit.SECONDS, workQueue, threadFactory);

    /**
     * Gives null once the placeholder was replaced by a real bitmap or the task was collected, so
     * the next request starts fresh.
     */
    private static LoadImageTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable loadDrawable = (AsyncDrawable) drawable;
                return loadDrawable.getTask();
            }
        }
        return null;
    }

    class LoadImageTask extends AsyncTask<Uri, Integer, Bitmap> {

        private final WeakReference<ImageView> imageViewRef;
        private Uri uri;
        private int type;
        /**
         * -1 means unknown; loadMedia then looks the id up from the Uri.
         */
        private int mediaId = -1;

        public LoadImageTask(ImageView iv, Uri data, int id, int type) {
            imageViewRef = new WeakReference<>(iv);
            this.uri = data;
            this.type = type;
            this.mediaId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            return loadMedia(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            setImageIfCurrent(result);
        }

        protected Bitmap loadMedia(Uri... params) {
            Bitmap bmp = null;

            // audio: decode the album art
            if (type == 4) {
                if (uri != null) {

                    try {
                        // Reads the item's album art stream and shrinks it through
                        // decodeThumbnail; a missing file is logged and leaves bmp null.
                        Uri albumArtUri = Uri.parse(uri + "/albumart");
                        ParcelFileDescriptor pfd = context.getContentResolver()
                                .openFileDescriptor(albumArtUri, "r");
                        if (pfd != null) {
                            try {
                                FileDescriptor fd = pfd.getFileDescriptor();
                                bmp = decodeThumbnail(fd);
                            } finally {
                                try {
                                    pfd.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    } catch (IllegalStateException ex) {
                    } catch (FileNotFoundException e) {
                        Logger.error("AsyncBitmapLoader", "FileNotFoundException!");
                    }
                    if (bmp != null) {
                        synchronized (memoryCache) {
                            memoryCache.put(params[0],
                                    new SoftReference<Bitmap>(bmp));
                        }
                    }

                }
                return bmp;
            }

            String[] projection = new String[]{
                    ImageColumns._ID
            };
            // Takes the id from the first row of a query on the Uri; with no rows it stays -1 and
            // the task returns null.
            if (mediaId == -1) {
                Cursor cursor = context.getContentResolver().query(params[0],
                        projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int idColumnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                        mediaId = cursor.getInt(idColumnIndex);
                    }
                    cursor.close();
                }
            }
            if (mediaId == -1) {
                return null;
            }
            // Types 1 and 2 differ only in thumbnail size; any other type leaves bmp null, and
            // exceptions are logged and also give null.
            try {
                if (type == 1) {
                    bmp = MediaStore.Images.Thumbnails.getThumbnail(
                            context.getContentResolver(), mediaId,
                            MediaStore.Images.Thumbnails.MICRO_KIND,
                            decodeOptions);
                } else if (type == 2) {
                    bmp = MediaStore.Images.Thumbnails.getThumbnail(
                            context.getContentResolver(), mediaId,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            decodeOptions);
                } else if (type == 3) {
                    bmp = MediaStore.Video.Thumbnails.getThumbnail(
                            context.getContentResolver(), mediaId,
                            MediaStore.Images.Thumbnails.MICRO_KIND,
                            decodeOptions);
                }
            } catch (Exception ex) {
                Logger.error("AsyncBitmapLoader", "getThumbnail Exception!");
            }
            // Cached even if the task was cancelled meanwhile, so the next request for this Uri is
            // a cache hit.
            if (bmp != null) {
                synchronized (memoryCache) {
                    memoryCache.put(params[0], new SoftReference<Bitmap>(bmp));
                }
            }
            return bmp;
        }

        protected void updateProgress(Integer... params) {
            super.onProgressUpdate(params);
        }

        protected void setImageIfCurrent(Bitmap bitmap) {
            // A cancelled task never sets its result.
            if (isCancelled()) {
                bitmap = null;
            }
            if (imageViewRef != null && bitmap != null) {
                final ImageView iv = imageViewRef.get();
                final LoadImageTask lt = getLoadTask(iv);
                // Only the task still referenced by the view's AsyncDrawable may set the image; a
                // view reused for another Uri holds a different task.
                if (this == lt && iv != null) {
                    iv.setImageBitmap(bitmap);
                }
            }
        }
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder alone does not keep a finished or cancelled task reachable.
         */
        private final WeakReference<LoadImageTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             LoadImageTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<LoadImageTask>(task);
        }

        public LoadImageTask getTask() {
            if (taskReference.get() != null) {
                return taskReference.get();
            } else {
                return null;
            }
        }
    }

    private Bitmap decodeThumbnail(FileDescriptor fd) {
        if (fd == null) {
            return null;
        }
        BitmapFactory.Options opts = null;

        // Target box for choosing the sample size: 150 px, or 108 px in landscape.
        float imagew = 150;
        float imageh = 150;

        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            imagew = 108;
            imageh = 108;

            Logger.debug("AsyncBitmapLoader", "ORIENTATION_LANDSCAPE:imagew==" + imagew);

        } else {
            Logger.debug("AsyncBitmapLoader", "imagew==" + imagew);

        }
        opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions, which the sample size is then computed from.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, opts);

        // initial oversampling ratio
        int be = (int) Math.ceil(opts.outHeight / imageh);
        int mes = (int) Math.ceil(opts.outWidth / imagew);
        // Uses the larger ratio so both sides fit the box; in portrait a 600x450 source gives be =
        // ceil(450/150) = 3 and mes = ceil(600/150) = 4, so inSampleSize is 4.
        if (be > 1 || mes > 1) {
            if (be <= mes) {
                be = mes;
            }
        }
        // A failed bounds decode leaves outHeight at -1, so the ratio rounds up to 0 and is raised
        // to 1 here.
        if (be <= 0) {
            be = 1;
        }
        opts.inSampleSize = be;
        // decode again with computed oversampling ratio
        opts.inJustDecodeBounds = false;

        Bitmap bt = BitmapFactory.decodeFileDescriptor(fd, null, opts);

        int width = 96;
        int height = 96;

        // Crops and scales to a centered 96x96 thumbnail; the larger intermediate bitmap is
        // recycled afterwards.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bt, width, height);

        if (bt != null) {
            if (!bt.isRecycled()) {
                bt.recycle();
                System.gc();
            }
        }

        return thumb;
    }


    /**
     * Empties the Uri cache and recycles each placeholder; because the map is emptied too, the
     * next loadBitmap decodes fresh placeholders.
     */
    public void clearCache() {
        synchronized (memoryCache) {
            memoryCache.clear();
        }
        for (Integer key : defaultBitmaps.keySet()) {
            Bitmap bmp = defaultBitmaps.get(key);
            if (bmp != null) {
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        }
        defaultBitmaps.clear();
        System.gc();
    }

}
