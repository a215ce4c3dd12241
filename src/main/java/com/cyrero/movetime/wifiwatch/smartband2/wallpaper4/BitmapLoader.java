/*
 * Turns asset images, color strings and caller bitmaps into round-masked bitmaps, and loads them
 * into ImageViews off the main thread. displayImage first looks in a soft-reference cache keyed by
 * source; on a miss it shows a per-mode placeholder wrapped in a WorkerBitmapDrawable that points
 * at a LoadBitmapTask, then runs that task on a shared thread pool. The link from drawable to task
 * lets a later request for the same view cancel stale work, and lets the finished task check that
 * it still owns the view before setting its result. The static helpers scaleBitmap and roundBitmap
 * serve both the task and the one-shot drawable factories.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

import java.io.BufferedInputStream;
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

public class BitmapLoader {

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE = 1;
	/**
	 * Names worker threads "AsyncTask #1", "AsyncTask #2" and so on; the atomic counter keeps the
	 * numbers unique when several threads are created at once.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {

			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Idle threads beyond the five core threads live one second; because the work queue has no
	 * capacity bound, extra tasks wait in the queue for the core threads rather than starting new
	 * ones.
	 */
	private static final Executor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			sPoolWorkQueue, sThreadFactory);

	/**
	 * Maps a source string to its finished bitmap. Soft references let the system reclaim bitmaps
	 * under memory pressure, so a hit can still yield null and is treated as a miss. Every access
	 * locks this map, because background tasks write to it.
	 */
	private HashMap<String, SoftReference<Bitmap>> memoryCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Holds one placeholder bitmap per mode, built on first use in displayImage and recycled by
	 * clearCache.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Bitmap> colorCache =  new HashMap<Integer, Bitmap>();

	private Context context;	
	/**
	 * Shared decode settings: ARGB_8888 pixels, no dithering and the screen density from the
	 * constructor; used only for the placeholder decode.
	 */
	private BitmapFactory.Options decodeOptions;

	
	/**
	 * Creates a BitmapLoader that decodes images for the given {@link Context}
	 * using its display density.
	 */
	public BitmapLoader(Context context) {
		this.context = context;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScreenDensity = metrics.densityDpi;
		decodeOptions.inDither = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

	}

	/**
	 * Load an image specified by the source associated with the container
	 * image view.
	 * 
	 */
	public void displayImage(ImageView imageView, String source, int mode) {

		// Fast path: a live cached bitmap is shown directly and no task is started.
		synchronized (memoryCache) {
			if (memoryCache.containsKey(source)) {
				SoftReference<Bitmap> ref = memoryCache.get(source);
				if (ref != null) {
					Bitmap b = ref.get();
					if (b != null) {
						imageView.setImageBitmap(b);
						return;
					}
				}
			}
		}

		// False when this view is already loading the same source, so no duplicate task starts;
		// any other pending task on the view is cancelled first.
		if (cancelPotentialWork(source, imageView)) {
			final LoadBitmapTask task = new LoadBitmapTask(imageView, source, mode);
			
			// The placeholder is decoded, copied and clipped to the classic round shape once per
			// mode, then reused by later calls.
			if(!colorCache.containsKey(mode)) {
				InputStream in = context.getResources().openRawResource(R.drawable.default_picture);
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
				} finally {
					closeQuietly(in);
				}
				bitmap = scaleBitmap(bitmap, 0, 0);  
				if(bitmap != null) {  
					bitmap = roundBitmap(bitmap, true);  
				}  		 
				colorCache.put(mode, bitmap);
			}
			// The drawable that references the task must be on the view before the task runs,
			// because cancelPotentialWork and showBitmap find the task through it.
			WorkerBitmapDrawable downloadedDrawable = new WorkerBitmapDrawable(context.getResources(),colorCache.get(mode), task);
			imageView.setImageDrawable(downloadedDrawable);
			task.executeOnExecutor(sExecutor, source);
		}

	}

	/**
	 * Copies the bitmap at its own size and masks it with the arc shape, which is roundBitmap with
	 * classic false.
	 */
	public static Drawable toRoundDrawable(Bitmap b) {

		Bitmap bitmap = null;

		bitmap = scaleBitmap(b, 0, 0);

		if (bitmap != null) {
			bitmap = roundBitmap(bitmap, false);
		}
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Opens assetName plus ".png" from the assets, decodes it and masks it round (classic) or with
	 * the arc shape; any failure, such as a missing asset, returns null instead of throwing.
	 */
	public static Drawable loadAssetDrawable(Resources res, String assetName, boolean round) {
		try {
			InputStream in = res.getAssets().open(assetName + ".png");
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
			} finally {
				closeQuietly(in);
			}
			bitmap = scaleBitmap(bitmap, 0, 0);  
			if(bitmap != null) {  
				bitmap = roundBitmap(bitmap, round);  
			}  		 
			return new BitmapDrawable(bitmap);
		} catch(Exception e) {
			
		}
		return null;
	}
	
	/**
	 * Ignores an IOException so that cleanup in a finally block cannot replace the decode result
	 * with an exception.
	 */
	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Fills a 400 by 400 square with the color and masks it with the arc shape; returns null if
	 * any step throws.
	 */
	public static Drawable createColorDrawable(Resources res, int color) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(color);
			bitmap = scaleBitmap(bitmap, 0, 0);  
			if(bitmap != null) {  
				bitmap = roundBitmap(bitmap, false);  
			}
			return new BitmapDrawable(bitmap);
		} catch(Exception e) {
			
		}
		return null;
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap of the input's size in which only the masked area keeps the
	 * source pixels. With classic true the mask is a rounded rectangle whose corner radius is half
	 * the width, a circle for a square input (400 by 400 gives radius 200). Otherwise it is a
	 * filled arc starting at 137 degrees and sweeping 266 degrees, closed by its chord.
	 */
	public static Bitmap roundBitmap(Bitmap bitmap, boolean classic) {  
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
		Canvas canvas = new Canvas(output);  

		final int color = 0xff424242;  
		final Paint paint = new Paint();  
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
		final RectF rectF = new RectF(rect);  
		final float roundPx = bitmap.getWidth()/2;  

		paint.setAntiAlias(true); 
		// Clearing to full transparency keeps pixels outside the mask transparent after the SRC_IN
		// draw.
		canvas.drawARGB(0, 0, 0, 0);  
		paint.setColor(color);  
		if(classic) {
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		} else {
			canvas.drawArc(rectF, 137, 266, false, paint);
		}
		

		// SRC_IN keeps the source bitmap's pixels only where the mask already put alpha, so the
		// mask shape clips the image.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		canvas.drawBitmap(bitmap, rect, rect, paint);  
		
		// The outline reuses the same paint, so its color and the SRC_IN mode still apply to this
		// stroke.
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
		return output;  
	}  

	/**
	 * Draws the source into a new filtered ARGB_8888 bitmap of the requested size. A zero width or
	 * height keeps the source's own value, so scaleBitmap(b, 0, 0) on a 400 by 300 bitmap returns
	 * a 400 by 300 copy; the source is not recycled here.
	 */
	public static Bitmap scaleBitmap(Bitmap source, int reqWidth, int reqHeight) {  
		
		int width = source.getWidth();  
		int height = source.getHeight();  
				
		if(reqHeight == 0) {  
			reqHeight = height;  
		}  
		if(reqWidth == 0) {  
			reqWidth = width;  
		}  
		
		Bitmap output = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);  
		Canvas canvas = new Canvas(output);  

		Paint paint = new Paint();  
		paint.setDither(false);  
		paint.setFilterBitmap(true);  
		Rect mRectSrc = new Rect();  
		Rect mRectDst = new Rect();  
		mRectDst.set(0, 0, reqWidth, reqHeight);  
		mRectSrc.set(0, 0, width, height);  
		canvas.drawBitmap(source, mRectSrc, mRectDst, paint);
		return output;  
	}  

	/**
	 * True tells the caller to start a new task: either no task is attached to the view, or a task
	 * for another source was attached and has been asked to cancel with interruption.
	 */
	public static boolean cancelPotentialWork(String source, ImageView imageView) {
		final LoadBitmapTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			if (bitmapWorkerTask.source == source) {
				// The same work is already in progress
				return false;
			} else {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			}
		}
		// No task associated with the ImageView
		return true;
	}

	/**
	 * Finds the task through the view's current drawable; returns null for a null view, for any
	 * other drawable type, or once the task has been garbage collected.
	 */
	private static LoadBitmapTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof WorkerBitmapDrawable) {
				final WorkerBitmapDrawable downloadedDrawable = (WorkerBitmapDrawable) drawable;
				return downloadedDrawable.getWorkerTask();
			}
		}
		return null;
	}

	/**
	 * An inner class, so the task can use the loader's context and memoryCache; the view is held
	 * only weakly, so it can be collected while the task runs.
	 */
	class LoadBitmapTask extends AsyncTask<String, Integer, Bitmap> {
		private final WeakReference<ImageView> imageViewRef;
		private String source;	
		/**
		 * Mode 0 loads the asset named by source plus ".png", mode 1 parses source as a color
		 * string, and any other mode produces no bitmap.
		 */
		private int mode=0;
		
		public LoadBitmapTask(ImageView imageView, String source, int mode) {
			imageViewRef = new WeakReference<ImageView>(imageView);
			this.source =source;
			this.mode = mode;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(String... source) {
			// Runs on a pool thread; the first vararg becomes the cache key.
			return loadBitmap(source);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			reportProgress(progress);
		}
			
		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);

		}
			
		/**
		 * Any exception, such as a missing asset or a color string that Color.parseColor rejects,
		 * leaves bitmap null, so nothing is cached and the placeholder stays. The image comes from
		 * the source field while the key is the executor argument; displayImage passes the same
		 * string to both.
		 */
		protected Bitmap loadBitmap(String... source) {
			Bitmap bitmap = null;
			try {
				if(mode == 0) {
					InputStream in = context.getResources().getAssets().open(this.source + ".png");
					try {
						bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
					} finally {
						closeQuietly(in);
					}
					bitmap = scaleBitmap(bitmap, 0, 0);
					bitmap = roundBitmap(bitmap, true);
				} else if(mode == 1) {
					final int color = Color.parseColor(this.source);
					bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawColor(color);
					bitmap = BitmapLoader.scaleBitmap(bitmap, 0, 0);
					bitmap = BitmapLoader.roundBitmap(bitmap, true);  		 
				}
			} catch (Exception e) {

			}
			if (bitmap != null) {
				synchronized (memoryCache) {
					memoryCache.put(source[0], new SoftReference<Bitmap>(bitmap));
				}
			}
			return bitmap;
		}

		/**
		 * Forwards to AsyncTask's own onProgressUpdate.
		 */
		protected void reportProgress(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		/**
		 * Runs on the main thread. A cancelled task or a null result changes nothing, and the
		 * bitmap is set only if the view still exists and its drawable still points to this task,
		 * so a late result cannot overwrite a newer request.
		 */
		protected void showBitmap(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageViewRef != null && bitmap != null) {
				final ImageView imageView = imageViewRef.get();
				final LoadBitmapTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// Change bitmap only if this process is still associated with
				// it
				if (this == bitmapWorkerTask) {
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	/**
	 * A placeholder drawable that also records which task will fill its view; the weak reference
	 * keeps the drawable from holding a finished or cancelled task in memory.
	 */
	static class WorkerBitmapDrawable extends BitmapDrawable {
		private final WeakReference<LoadBitmapTask> taskRef;

		public WorkerBitmapDrawable(Resources res, Bitmap bitmap, LoadBitmapTask task) {
			super(res, bitmap);
			taskRef = new WeakReference<LoadBitmapTask>(task);
		}

		public LoadBitmapTask getWorkerTask() {
			if (taskRef.get() != null) {
				return taskRef.get();
			}
			return null;
		}
	}
	/** Clear image cache **/
	public void clearCache() {
		// Entries are dropped under the same lock the background tasks use to write results.
		synchronized (memoryCache) {
			memoryCache.clear();
		}
		// Placeholders are recycled, then dropped from the map, so the next displayImage rebuilds
		// them; afterwards a garbage collection is requested.
		for(Integer mode : colorCache.keySet()) {
			Bitmap bitmap = colorCache.get(mode);
			if(bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		
		colorCache.clear();
		System.gc();
	}

}
