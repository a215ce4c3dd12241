/*
 * Keeps process-wide caches of bitmaps decoded from app resources, blank bitmaps allocated for
 * custom drawing, and activity, sleep and metric icons, and draws ring-shaped progress arcs onto
 * canvases. Icons and the bar bitmap are loaded through the resource cache, so the icon map holds
 * the same Bitmap objects as the resource map. Shape bitmaps are reused by key and cleared to
 * white on every fetch, and createArcBitmap combines that with drawArcProgress. recycleAll
 * recycles every cached bitmap and drops the maps; the next request of any kind rebuilds what it
 * needs, but bitmaps handed out earlier become unusable.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.bitmaps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.activity.ActivityType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.MetricType;
import com.cyrero.movetime.wifiwatch.smartband2.activity.SleepState;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Bitmap cache
 */
public class BitmapCache {

    /**
     * Decoded drawables keyed by the resource id widened to long; the map is created lazily on the
     * first load.
     */
    private static HashMap<Long, Bitmap> resourceCache;
    /**
     * Drawing surfaces keyed by the combined owner, size and id value built in getShapeBitmap.
     */
    private static HashMap<Long, Bitmap> shapeCache;
    /**
     * Icon bitmaps keyed by an enum constant name; the values are the same objects stored in
     * resourceCache.
     */
    private static HashMap<String, Bitmap> iconCache;
    private static Bitmap barBitmap;

    /**
     * Running sum of the byte counts of bitmaps added to the caches, used only in log lines and
     * reset by recycleAll; it is not reduced when a recycled shape bitmap is replaced.
     */
    private static int totalBytes;

    /**
     * Delegates to loadResourceBitmap, which decodes from the application context's resources.
     */
    public static synchronized Bitmap getResourceBitmap(Resources res, int id) {
        return loadResourceBitmap(id);
    }

    /**
     * Decodes a drawable once and returns the cached bitmap afterwards; unlike getShapeBitmap it
     * does not check whether the cached bitmap was recycled, so it depends on recycleAll clearing
     * the map.
     */
    public static synchronized Bitmap loadResourceBitmap(int id) {
        if (resourceCache == null) {
            resourceCache = new HashMap<Long, Bitmap>();
        }
        long hashCode = id;
        Bitmap bm = resourceCache.get(hashCode);
        if (bm == null) {
            bm = BitmapFactory.decodeResource(getResources(), id);
            totalBytes += bm.getByteCount();
            resourceCache.put(hashCode, bm);
            Logger.log("Bitmap", "getResourceBitmap " + Long.toHexString(hashCode) + " " + bm.toString() + " " + bm.getByteCount() + " " + resourceCache.size() + "/" + totalBytes);
        }
        return bm;
    }

    private static Resources getResources() {
        return WifiWatchApp.getApplication().getApplicationContext().getResources();
    }

    /**
     * Returns a reusable ARGB_8888 bitmap of the given size, filled with white on every call, so
     * callers that share a key get the same bitmap and erase what was drawn on it. A cached bitmap
     * that was recycled elsewhere is replaced with a new one.
     */
    public static synchronized Bitmap getShapeBitmap(Object owner, int width, int height, int id) {
            if (shapeCache == null) {
                shapeCache = new HashMap<Long, Bitmap>();
            }
            // The key puts the owner's hash code in the upper 32 bits and adds width shifted left
            // 18, height shifted left 4 and the id; for width 100, height 50 and id 3 the low part
            // is 26214400 + 800 + 3 = 26215203.
            Long hashCode = 0L;
            hashCode += ((long) owner.hashCode()) << 32;
            hashCode += width << 18;
            hashCode += height << 4;
            hashCode += id;
            Bitmap bm = shapeCache.get(hashCode);
            if (bm == null || bm.isRecycled()) {
                bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                totalBytes += bm.getByteCount();
                shapeCache.put(hashCode, bm);
                Logger.log("Bitmap", "HashCode " + Long.toHexString(hashCode) + " " + bm.toString() + " " + bm.getByteCount() + " " + shapeCache.size() + "/" + totalBytes);
            }
            Canvas c = new Canvas(bm);
            c.drawColor(Color.WHITE);
            return bm;
    }

    /**
     * Each map is recycled before being nulled so the next getter recreates it; barBitmap is also
     * an entry of resourceCache, so it is normally already recycled by this point and the
     * isRecycled check avoids recycling it twice.
     */
    public static synchronized void recycleAll() {
        if (shapeCache != null) {
            recycleBitmaps(shapeCache);
            shapeCache = null;
        }

        if (resourceCache != null) {
            recycleBitmaps(resourceCache);
            resourceCache = null;
        }

        if (iconCache != null) {
            recycleBitmaps(iconCache);
            iconCache = null;
        }

        if(barBitmap != null){
            if(!barBitmap.isRecycled()){
                barBitmap.recycle();
            }
            barBitmap = null;
        }

        totalBytes = 0;
    }

    /**
     * Because iconCache values are also resourceCache values, a bitmap may already be recycled
     * when reached here, which the isRecycled check tolerates.
     */
    private static void recycleBitmaps(HashMap hashmap) {
        Logger.log("Bitmap", "recycleBitmaps  " + hashmap.size());
        if (hashmap == null || hashmap.size() <= 0) {
            return;
        }
        Set ent = hashmap.entrySet();
        Iterator it = ent.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Bitmap bitmap = (Bitmap) entry.getValue();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            entry.setValue(null);
        }
        hashmap.clear();
    }

    /**
     * Pairs of cache key (an enum constant name) and drawable id; SIT and UNKNOWN share the idling
     * drawable.
     */
    private static final Object[][] iconMappings =
        {

            { ActivityType.RUN.name(), R.drawable.recent_popup_running },
            { ActivityType.WALK.name(), R.drawable.recent_popup_walking },
            { ActivityType.SIT.name(), R.drawable.recent_popup_idling},
            { ActivityType.UNKNOWN.name(), R.drawable.recent_popup_idling},
            { MetricType.HEALTH_RATE.name(), R.drawable.heart_2},
            { ActivityType.STAND.name(), R.drawable.recent_idling},
            { SleepState.DEEP.name(), R.drawable.recent_popup_deepsleep},
            { SleepState.LIGHT.name(), R.drawable.recent_popup_lightsleep},
            { SleepState.AWAKE.name(), R.drawable.recent_popup_snap}
        };

    /**
     * Loads the bar and every mapped icon through the resource cache, then fills iconCache in
     * iconMappings order, so a later duplicate key would overwrite an earlier one.
     */
    private static synchronized void initIcons(){
        barBitmap = getResourceBitmap(getResources(),R.drawable.bar);
        iconCache = new HashMap<>();
        for(int i = 0 ; i < iconMappings.length ; i++){
            Bitmap bitmap = getResourceBitmap(getResources(),(Integer) iconMappings[i][1]);
            iconCache.put((String) iconMappings[i][0],bitmap);
        }
    }

    /**
     * Resolves a tag in priority order: a recognised activity type other than UNKNOWN, then a
     * sleep state, then a metric, then the tag itself as a raw key. A tag matching nothing yields
     * null, as does any NullPointerException raised during lookup, which is caught and printed.
     */
    public static Bitmap getIconBitmap(String tag) {

        Context context = WifiWatchApp.getApplication().getApplicationContext();
        Bitmap bitmap = null;
        try{
            if(iconCache == null){
                initIcons();
            }

            ActivityType type = ActivityType.fromLocalizedName(context,tag);
            SleepState sleep = SleepState.fromName(tag);
            MetricType metric = MetricType.findByName(context,tag);

            if(type == null || type.equals(ActivityType.UNKNOWN)) {
                if (sleep != null) {
                    bitmap = iconCache.get(sleep.name());
                } else if (metric != null) {
                    bitmap = iconCache.get(metric.name());
                } else {
                    bitmap = iconCache.get(tag);
                }
            }else{
                bitmap = iconCache.get(type.name());
            }

        }catch(NullPointerException e){
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Lazily loads the bar together with all icons on first use, and again after recycleAll has
     * nulled it.
     */
    public static Bitmap getBarBitmap(){

        if(barBitmap == null){
            initIcons();
        }

        return barBitmap;
    }

    /**
     * Draws each non-null, unrecycled bitmap centred in the width by height area, then a filled
     * ring segment between inRadius and outRadius with rounded ends, starting at startAngle and
     * sweeping clockwise in degrees.
     */
    public static void drawArcProgress(Canvas canvas, int width, int height, float outRadius, float inRadius, float startAngle, float sweepAngle, int color, Bitmap... bitmaps) {
        float centerX = width / 2F;
        float centerY = height / 2F;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if(bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    canvas.drawBitmap(bitmap, centerX - w / 2, centerY - h / 2,paint);
                }
            }
        }
        // The sweep is kept below a full turn so the start and end caps stay distinct. A sweepAngle of
        // 0.1 or less draws no arc.
        if (sweepAngle >= 360) {
            sweepAngle = 359;
        }
        if (sweepAngle > 0.1F) {
            Path path = new Path();
            // The end caps sit on the ring's middle circle with a radius of half the ring width;
            // for outRadius 100 and inRadius 80, rr is 90 and each cap circle has radius 10.
            float rr = (outRadius + inRadius) / 2;
            float arcX1 = centerX + (float) (rr * Math.cos(Math.toRadians(startAngle)));
            float arcY1 = centerY + (float) (rr * Math.sin(Math.toRadians(startAngle)));
            float arcX2 = centerX + (float) (rr * Math.cos(Math.toRadians(startAngle + sweepAngle)));
            float arcY2 = centerY + (float) (rr * Math.sin(Math.toRadians(startAngle + sweepAngle)));

            float dr = outRadius - inRadius;
            path.addCircle(arcX1, arcY1, dr / 2f, Path.Direction.CW);
            path.addCircle(arcX2, arcY2, dr / 2f, Path.Direction.CW);

            // The outline runs along the outer arc to the end angle, across to the end cap centre,
            // back along the inner arc to the start angle, then across to the start cap centre;
            // the cos/sin points use the same y-down angle convention as arcTo.
            path.moveTo(arcX1, arcY1);
            path.arcTo(new RectF(centerX - outRadius, centerY - outRadius, centerX + outRadius, centerY + outRadius), startAngle, sweepAngle);
            path.lineTo(arcX2, arcY2);
            path.arcTo(new RectF(centerX - inRadius, centerY - inRadius, centerX + inRadius, centerY + inRadius), startAngle + sweepAngle, -sweepAngle);
            path.lineTo(arcX1, arcY1);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * The owner is always WifiWatchApp.class, so the cached bitmap is identified by the size and
     * the caller's hashCode argument, and repeat calls with the same values redraw onto the same
     * bitmap.
     */
    public static Bitmap createArcBitmap(int hashCode, int width, int height, float outRadius, float inRadius,
                                          float startAngle, float sweepAngle, int color, Bitmap... bitmaps) {
        Bitmap bitmap = getShapeBitmap(WifiWatchApp.class, width, height, hashCode);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawArcProgress(canvas, width, height, outRadius, inRadius, startAngle, sweepAngle, color, bitmaps);
        return bitmap;
    }
}
