/*
 * Holds static lookup tables for six watch-face types, each split into two sub-faces, plus bitmap
 * helpers and a tagged state-string format. Tables either have one entry per type (indexed 0–5) or
 * two rows per type, where rows 2*type and 2*type+1 belong to the same type; getFlatNeedleIndex
 * turns a type and sub-face number into that row. The bitmap loaders read an asset, a drawable, a
 * file under external storage or a flat colour, copy it through resizeBitmap and mask it with
 * toCircleBitmap. encodeState writes six numbers between fixed tags, and the parse methods read
 * each number back from between neighbouring tags.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import android.content.res.AssetManager;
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
import android.os.Environment;

import com.cyrero.movetime.wifiwatch.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * All members are static. Every row of typeDrawables holds two drawables; getTypeOffset sums these
 * lengths, so adding a third sub-face to one type would shift the flat row of every later type.
 */
public class WallpaperUtil {
    // Watchface types.
    public static int[][] typeDrawables = new int[][] {
            { R.drawable.watchface_type_11, R.drawable.watchface_type_12 },
            { R.drawable.watchface_type_21, R.drawable.watchface_type_22 },
            { R.drawable.watchface_type_31, R.drawable.watchface_type_32 },
            { R.drawable.watchface_type_41, R.drawable.watchface_type_42 },
            { R.drawable.watchface_type_51, R.drawable.watchface_type_52 },
            { R.drawable.watchface_type_61, R.drawable.watchface_type_62 }
    };

    // Needle slots.
    public static int[][] needleGroupSizes = {
            {0, 1, 2}, {3, 4}, // type 1
            {0, 1}, {2, 3, 4}, // type 2
            {0, 1, 2}, {3, 4}, // type 3
            {0, 1, 2}, {3, 4}, // type 4
            {0, 0}, {1, 1, 1}, // type 5
            {0, 1}, {2, 2, 2} // type 6
    };

    // Needle indexes.
    public static int[][][] needleIndexes = {
            { {0,1},{3} },
            { {0,1},{2,3,4} },
            { {0,1,2},{3,4} },
            { {0,1},{3} },
            { {0,1},{2,3,4} },
            { {0,1},{2,3,4} },
    };

    /**
     * Twelve rows, two per type, with the same nesting shape as wallpaperIds. Each number v is a
     * 1-based position into wallpaperBigByType for that type: for type 1 (rows 2 and 3) the value
     * 4 matches wallpaper24_big, the fourth entry of wallpaperBig2, just where wallpaperIds holds
     * 24.
     */
    public static int[][][] needleSlots = {
            { {1}, {2,3}}, { {4,5}},
            { {1}, {2}}, { {3}, {4}, {5}},
            { {1,2,3}}, { {4}, {5}},

            { {1}, {2,3}}, { {4,5}},
            { {1}, {1}}, { {2}, {2}, {2}},
            { {1}, {2}}, { {3}, {3}, {3}}
    };

    // Needle icon @drawable
    public static int[][] needleIcons = {
            { R.drawable.icon_watchface_type11_needle0, R.drawable.icon_watchface_type11_needle1 }, { R.drawable.icon_watchface_type12_needle0 },
            { R.drawable.icon_watchface_type21_needle0, R.drawable.icon_watchface_type21_needle1 }, { R.drawable.icon_watchface_type22_needle0, R.drawable.icon_watchface_type22_needle1, R.drawable.icon_watchface_type22_needle2 },
            { R.drawable.icon_watchface_type31_needle0 }, { R.drawable.icon_watchface_type32_needle0, R.drawable.icon_watchface_type32_needle1 },
            { R.drawable.icon_watchface_type41_needle0, R.drawable.icon_watchface_type41_needle1 }, { R.drawable.icon_watchface_type42_needle0 },
            { R.drawable.icon_watchface_type51_needle0, R.drawable.icon_watchface_type51_needle1 }, { R.drawable.icon_watchface_type52_needle0, R.drawable.icon_watchface_type52_needle1, R.drawable.icon_watchface_type52_needle2 },
            { R.drawable.icon_watchface_type61_needle0, R.drawable.icon_watchface_type61_needle1 }, { R.drawable.icon_watchface_type62_needle0, R.drawable.icon_watchface_type62_needle1, R.drawable.icon_watchface_type62_needle2 }
    };

    // Wallpaper ids (plain numbers, not resource ids)
    public static int[][][] wallpaperIds = {
            { {11}, {12,13} }, { {14,15} },
            { {21}, {22} }, { {23}, {24}, {25} },
            { {31,32,33} }, { {34}, {35} },
            { {41}, {42,43} }, { {44,45}, },
            { {51}, {51} }, { {52}, {52}, {52} },
            { {61}, {62} }, { {63}, {63}, {63} },
    };

    /**
     * Each bigNeedleSetN is the flattened form of the matching bigNeedleGroups entry: the first
     * sub-face's drawables followed by the second's, here two type-11 needles and then one type-12
     * needle.
     */
    public static int[] bigNeedleSet1 = {
            R.drawable.watchface_type_11_needle0_big, R.drawable.watchface_type_11_needle1_big, R.drawable.watchface_type_12_needle0_big,
    };
    public static int[] bigNeedleSet2 = {
            R.drawable.watchface_type_21_needle0_big, R.drawable.watchface_type_21_needle1_big, R.drawable.watchface_type_22_needle0_big, R.drawable.watchface_type_22_needle1_big, R.drawable.watchface_type_22_needle2_big,
    };
    public static int[] bigNeedleSet3 = {
            R.drawable.watchface_type_31_needle0_big, R.drawable.watchface_type_32_needle0_big, R.drawable.watchface_type_32_needle1_big,
    };
    public static int[] bigNeedleSet4 = {
            R.drawable.watchface_type_41_needle0_big, R.drawable.watchface_type_41_needle1_big, R.drawable.watchface_type_42_needle0_big,
    };
    public static int[] bigNeedleSet5 = {
            R.drawable.watchface_type_51_needle0_big, R.drawable.watchface_type_51_needle1_big, R.drawable.watchface_type_52_needle0_big, R.drawable.watchface_type_52_needle1_big, R.drawable.watchface_type_52_needle2_big,
    };
    public static int[] bigNeedleSet6 = {
            R.drawable.watchface_type_61_needle0_big, R.drawable.watchface_type_61_needle1_big, R.drawable.watchface_type_62_needle0_big, R.drawable.watchface_type_62_needle1_big, R.drawable.watchface_type_62_needle2_big,
    };
    /**
     * Indexed by type 0–5. The lengths differ (3, 5, 3, 3, 5, 5), so a position valid for one type
     * may be out of bounds for another.
     */
    public static int[][] bigNeedleSetsByType = {
            bigNeedleSet1,
            bigNeedleSet2,
            bigNeedleSet3,
            bigNeedleSet4,
            bigNeedleSet5,
            bigNeedleSet6,
    };



    /**
     * Same drawables as bigNeedleSetsByType but nested as [type][sub-face][needle], so the
     * sub-face decides which inner array applies.
     */
    public static int[][][] bigNeedleGroups = {
            { { R.drawable.watchface_type_11_needle0_big, R.drawable.watchface_type_11_needle1_big }, { R.drawable.watchface_type_12_needle0_big } },
            { { R.drawable.watchface_type_21_needle0_big, R.drawable.watchface_type_21_needle1_big }, { R.drawable.watchface_type_22_needle0_big, R.drawable.watchface_type_22_needle1_big, R.drawable.watchface_type_22_needle2_big } },
            { { R.drawable.watchface_type_31_needle0_big }, { R.drawable.watchface_type_32_needle0_big, R.drawable.watchface_type_32_needle1_big } },
            { { R.drawable.watchface_type_41_needle0_big, R.drawable.watchface_type_41_needle1_big }, { R.drawable.watchface_type_42_needle0_big } },
            { { R.drawable.watchface_type_51_needle0_big, R.drawable.watchface_type_51_needle1_big }, { R.drawable.watchface_type_52_needle0_big, R.drawable.watchface_type_52_needle1_big, R.drawable.watchface_type_52_needle2_big } },
            { { R.drawable.watchface_type_61_needle0_big, R.drawable.watchface_type_61_needle1_big }, { R.drawable.watchface_type_62_needle0_big, R.drawable.watchface_type_62_needle1_big, R.drawable.watchface_type_62_needle2_big } },
    };

    // Color and @arrays
    public static int[] wallpaperColorSet1 = {
            R.color.wallpaper_color18,
    };
    public static int[] wallpaperColorSet2 = {
            R.color.wallpaper_color18,
            R.color.wallpaper_color6,
            R.color.wallpaper_color8,
            R.color.wallpaper_color4,
            R.color.wallpaper_color10,
    };
    public static int[] wallpaperColorSet3 = {
            R.color.wallpaper_color7,
            R.color.wallpaper_color6,
            R.color.wallpaper_color4,
            R.color.wallpaper_color20,
            R.color.wallpaper_color10,
            R.color.wallpaper_color12,
            R.color.wallpaper_color11,
            R.color.wallpaper_color17,
            R.color.wallpaper_color14,
            R.color.wallpaper_color18,
    };
    public static int[] wallpaperColorSet4 = {
            R.color.wallpaper_color18,
            R.color.wallpaper_color6,
            R.color.wallpaper_color7,
            R.color.wallpaper_color8,
            R.color.wallpaper_color4,
            R.color.wallpaper_color10,
            R.color.wallpaper_color20,
            R.color.wallpaper_color9,
    };
    public static int[] wallpaperColorSet5 = {
            R.color.wallpaper_color0,
            R.color.wallpaper_color1,
            R.color.wallpaper_color2,
            R.color.wallpaper_color21,

            R.color.wallpaper_color6,
            R.color.wallpaper_color8,
            R.color.wallpaper_color4,
            R.color.wallpaper_color7,

            R.color.wallpaper_color12,
            R.color.wallpaper_color13,
            R.color.wallpaper_color11,
            R.color.wallpaper_color20,

            R.color.wallpaper_color17,
            R.color.wallpaper_color14,
            R.color.wallpaper_color15,
            R.color.wallpaper_color16,
    };
    public static int[] wallpaperColorSet6 = {
            R.color.wallpaper_color0,
            R.color.wallpaper_color1,
    };
    /**
     * One array resource per type, indexed 0–5 like the other per-type tables.
     */
    public static int[] wallpaperArrayRes = {
            R.array.watchface_type1_wallpaper,
            R.array.watchface_type2_wallpaper,
            R.array.watchface_type3_wallpaper,
            R.array.watchface_type4_wallpaper,
            R.array.watchface_type5_wallpaper,
            R.array.watchface_type6_wallpaper,
    };
    /**
     * Palette per type, indexed 0–5, with lengths 1, 5, 10, 8, 16 and 2. Entries are R.color
     * resource ids, not ARGB values; createColorBitmap passes its argument straight to
     * Canvas.drawColor, so an id taken from here has to be resolved through Resources first.
     */
    public static int[][] wallpaperColorSetsByType = {
            wallpaperColorSet1,
            wallpaperColorSet2,
            wallpaperColorSet3,
            wallpaperColorSet4,
            wallpaperColorSet5,
            wallpaperColorSet6,
    };

    // Big wallpaper @drawable per type
    public static int[] wallpaperBig1 = {
            R.drawable.wallpaper11_big,
            R.drawable.wallpaper12_big,
            R.drawable.wallpaper13_big,
            R.drawable.wallpaper14_big,
            R.drawable.wallpaper15_big,
    };
    public static int[] wallpaperBig2 = {
            R.drawable.wallpaper21_big,
            R.drawable.wallpaper22_big,
            R.drawable.wallpaper23_big,
            R.drawable.wallpaper24_big,
            R.drawable.wallpaper25_big,
    };
    public static int[] wallpaperBig3 = {
            R.drawable.wallpaper31_big,
            R.drawable.wallpaper32_big,
            R.drawable.wallpaper33_big,
            R.drawable.wallpaper34_big,
            R.drawable.wallpaper35_big,
    };
    public static int[] wallpaperBig4 = {
            R.drawable.wallpaper41_big,
            R.drawable.wallpaper42_big,
            R.drawable.wallpaper43_big,
            R.drawable.wallpaper44_big,
            R.drawable.wallpaper45_big,
    };
    public static int[] wallpaperBig5 = {
            R.drawable.wallpaper51_big,
            R.drawable.wallpaper52_big,
    };
    public static int[] wallpaperBig6 = {
            R.drawable.wallpaper61_big,
            R.drawable.wallpaper62_big,
            R.drawable.wallpaper63_big,
    };
    /**
     * Indexed by type; the lengths are 5, 5, 5, 5, 2 and 3, so index 4 only holds wallpaper51_big
     * and wallpaper52_big.
     */
    public static int[][] wallpaperBigByType = {
            wallpaperBig1,
            wallpaperBig2,
            wallpaperBig3,
            wallpaperBig4,
            wallpaperBig5,
            wallpaperBig6,
    };
    /**
     * Nested as [type][sub-face][slot][choice] and shaped like two consecutive rows of
     * wallpaperIds: wallpaperIds row 3 {{23},{24},{25}} corresponds to [1][1] here, which holds
     * wallpaper23_big to wallpaper25_big. For the last two types several slots repeat the same
     * drawable.
     */
    public static int[][][][] wallpaperBigGroups = {
            { { { R.drawable.wallpaper11_big }, { R.drawable.wallpaper12_big, R.drawable.wallpaper13_big } },
              { { R.drawable.wallpaper14_big, R.drawable.wallpaper15_big } } },

            { { { R.drawable.wallpaper21_big }, { R.drawable.wallpaper22_big } },
              { { R.drawable.wallpaper23_big }, { R.drawable.wallpaper24_big }, { R.drawable.wallpaper25_big } } },

            { { { R.drawable.wallpaper31_big, R.drawable.wallpaper32_big, R.drawable.wallpaper33_big } },
              { { R.drawable.wallpaper34_big }, { R.drawable.wallpaper35_big } } },

            { { { R.drawable.wallpaper41_big }, { R.drawable.wallpaper42_big, R.drawable.wallpaper43_big } },
              { { R.drawable.wallpaper44_big, R.drawable.wallpaper45_big } } },

            { { { R.drawable.wallpaper51_big }, { R.drawable.wallpaper51_big } },
              { { R.drawable.wallpaper52_big }, { R.drawable.wallpaper52_big }, { R.drawable.wallpaper52_big } } },

            { { { R.drawable.wallpaper61_big }, { R.drawable.wallpaper62_big } },
              { { R.drawable.wallpaper63_big }, { R.drawable.wallpaper63_big }, { R.drawable.wallpaper63_big } } },
    };


    // Styles.
    public static int[] styleNameRes = new int[] {
            R.string.gowatch_watchface_style_1,
            R.string.gowatch_watchface_style_2,
            R.string.gowatch_watchface_style_3,
            R.string.gowatch_watchface_style_4,
            R.string.gowatch_watchface_style_5,
            R.string.gowatch_watchface_style_6
    };
    /**
     * First column of typeDrawables, one drawable per type, in the same order as styleNameRes.
     */
    public static int[] typeThumbnails = new int[] {
            R.drawable.watchface_type_11,
            R.drawable.watchface_type_21,
            R.drawable.watchface_type_31,
            R.drawable.watchface_type_41,
            R.drawable.watchface_type_51,
            R.drawable.watchface_type_61,
    };


    // Wallpapers.
    public static Bitmap loadAssetBitmap(Resources res, int wallpaperId) {
        // The asset name is built from the id, so id 23 opens "watchface/wallpaper23_240.png".
        // Every exception is swallowed: a missing asset leaves the result null, and an undecodable
        // image also ends as null, because resizeBitmap then dereferences the null bitmap and that
        // exception is caught.
        Bitmap wallpaper = null;
        try {
            AssetManager am = res.getAssets();
            BufferedInputStream in = new BufferedInputStream(am.open("watchface/" + "wallpaper" + wallpaperId + "_" + 240 + ".png"));
            try {
                wallpaper = BitmapFactory.decodeStream(in);
            } finally {
                // Closing in finally releases the asset stream even when decoding throws.
                in.close();
            }
            // Width and height 0 keep the decoded size, so this only copies the image into a new
            // ARGB_8888 bitmap before the circle mask is applied.
            wallpaper = resizeBitmap(wallpaper, 0, 0);
            wallpaper = toCircleBitmap(wallpaper, true);
        } catch (Exception e) {}
        return wallpaper;
    }

    /**
     * Only a BitmapDrawable works; any other Drawable, or null, fails on the cast or the getBitmap
     * call and the method returns null. The drawable's own bitmap is only read; the returned
     * bitmap is a new one.
     */
    public static Bitmap bitmapFromDrawable(Drawable wallpaper) {
        Bitmap bitmap = null;
        try {
            bitmap = ((BitmapDrawable)wallpaper).getBitmap();
            bitmap = resizeBitmap(bitmap, 0, 0);
            bitmap = toCircleBitmap(bitmap, true);
        } catch (Exception e) {}
        return bitmap;
    }

    public static Bitmap loadExternalBitmap(String path) {
        // The path is relative to the external storage root and gets ".jpg" appended, so
        // "faces/blue" reads "<root>/faces/blue.jpg". Only FileNotFoundException is caught here;
        // an exception from resizing or masking reaches the caller.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + path + ".jpg");
        Bitmap wallpaper = null;
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                wallpaper = BitmapFactory.decodeStream(in);
            } finally {
                // A failure while closing is ignored, so it cannot discard the decoded bitmap.
                try { in.close(); } catch (IOException e) {}
            }
            // decodeStream returns null for data it cannot decode; returning here keeps
            // resizeBitmap from dereferencing null.
            if (wallpaper == null) return null;
            wallpaper = resizeBitmap(wallpaper, 0, 0);
            wallpaper = toCircleBitmap(wallpaper, true);
        } catch (FileNotFoundException  e) {}
        return wallpaper;
    }

    /**
     * Scaling to 332x332 first makes the corner radius of half the width produce a full circle
     * whatever the source's aspect ratio. A null bitmap is not handled and throws.
     */
    public static Drawable toCircleDrawable(Bitmap oval) {
        Bitmap bitmap = resizeBitmap(oval, 332, 332);
        bitmap = toCircleBitmap(bitmap, true);
        return new BitmapDrawable(bitmap);
    }

    /**
     * Width starts at 332 and height at 224; each branch overwrites the value that differs, giving
     * a square in both cases. Any failure is caught and yields null.
     */
    public static Bitmap createColorBitmap(int color, boolean isPreview) {
        // Preview is 224x224, otherwise 332x332
        int width = 332;
        int height = 224;
        if (isPreview) {
            width = 224;
        } else {
            height = 332;
        }

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // color must be an ARGB value; drawColor fills the whole bitmap with it.
            canvas.drawColor(color);

            // Passing 0,0 keeps the size, so this step only makes a second copy before masking.
            bitmap = resizeBitmap(bitmap, 0, 0);
            bitmap = toCircleBitmap(bitmap, isPreview);
        } catch (Exception e) {}
        return bitmap;
    }

    /**
     * Returns a new bitmap of the same size; the input is only read. A grey shape with a corner
     * radius of half the width is drawn as a mask, then the source is drawn with SRC_IN, which
     * keeps source pixels only where the mask is opaque and leaves the rest transparent. For a
     * square input such as 332x332 the radius is 166 and the mask is a full circle; for a
     * non-square input the radius follows the width only, so the shape is not a circle.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap, boolean isPreview) {
        Bitmap circleBitmap = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);

        final int color = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Integer division happens before the float conversion, so an odd width such as 333 gives
        // 166.0.
        final float roundPx = bitmap.getWidth() / 2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The outline is drawn with the same grey paint; since SRC_IN is still set, it only lands
        // where the masked image already has pixels, leaving a grey edge along the circle.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        return circleBitmap;
    }

    /**
     * A width or height of 0 keeps the source's value, and a new ARGB_8888 bitmap is always
     * returned, even at the same size. The axes scale independently, so aspect ratio is not kept:
     * 480x320 resized to 332x332 is squeezed horizontally and stretched vertically.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (newHeight == 0) newHeight = height;
        if (newWidth == 0) newWidth = width;

        Bitmap bmp = Bitmap.createBitmap(newWidth, newHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();

        paint.setDither(false);
        // Filtering smooths the scaled pixels instead of sampling the nearest one.
        paint.setFilterBitmap(true);
        Rect dst = new Rect();
        Rect src = new Rect();
        dst.set(0, 0, newWidth, newHeight);
        src.set(0, 0, width, height);
        canvas.drawBitmap(bitmap, src, dst, paint);

        return bmp;
    }

    // States.
    public static String encodeState(byte[] state) {
        // Reads exactly the first six bytes; a shorter array throws
        // ArrayIndexOutOfBoundsException, and extra bytes are ignored. Bytes are signed, so a
        // stored 200 prints as -56. For {1,3,0,2,0,1} the result is
        // "@watchfacetype_1@watchfaceneedle_3@wallpapertype_0@wallpaperindex_2@notificaicon_0@hometimestate_1".
        String a0 = String.valueOf(state[0]);
        String a1 = String.valueOf(state[1]);
        String a2 = String.valueOf(state[2]);
        String a3 = String.valueOf(state[3]);
        String a4 = String.valueOf(state[4]);
        String a5 = String.valueOf(state[5]);

        // The tag order is fixed: each parser takes the text between a tag and the next one in
        // this order, and the last field runs to the end of the string, so reordering or renaming
        // a tag breaks the matching parser.
        String prefix_0 = "@watchfacetype_";
        String prefix_1 = "@watchfaceneedle_";
        String prefix_2 = "@wallpapertype_";
        String prefix_3 = "@wallpaperindex_";
        String prefix_4 = "@notificaicon_";
        String prefix_5 = "@hometimestate_";

        return prefix_0 + a0.trim() + prefix_1 + a1.trim() + prefix_2 + a2.trim() + prefix_3 + a3.trim() + prefix_4 + a4.trim() + prefix_5 + a5.trim();
    }

    /**
     * Gives the flat row for a sub-face in the two-rows-per-type tables: with two drawables per
     * type the offset is 2 * type, so type 3, index 1 gives 7.
     */
    public static int getFlatNeedleIndex(int type, int index) {
        int offset = getTypeOffset(type);
        return offset + index;
    }

    /**
     * Sums the row lengths of all earlier types; a type above 6 runs past typeDrawables and
     * throws.
     */
    public static int getTypeOffset(int type) {
        int offset = 0;
        for (int i = 0; i < type; i++) {
            offset += typeDrawables[i].length;
        }
        return offset;
    }



    /**
     * Returns 0 for null. Everything after the tag up to the end of the string is parsed, so
     * "...@hometimestate_1" gives 1. Integer.valueOf throws NumberFormatException if that text is
     * not a plain integer, and if the tag is absent indexOf gives -1, so the substring starts at
     * the wrong offset.
     */
    public static int parseHomeTimeState(String state) {
        if (state == null) return 0;
        int flagSize = "@hometimestate_".length();
        int start = state.indexOf("@hometimestate_");
        String needle = state.substring(start + flagSize);
        return Integer.valueOf(needle);
    }

    public static int parseWatchfaceType(String state) {

        int flagSize = "@watchfacetype_".length();
        int end = state.indexOf("@watchfaceneedle_");
        String watchfaceType = state.substring(flagSize, end);
        int index = Integer.valueOf(watchfaceType);
        if (index < 0 || index > 8) {
            index = 0;
        }
        return index;
    }

    public static int parseWallpaperType(String state) {
        if (state == null) return 2;
        int flagSize = "@wallpapertype_".length();
        int start = state.indexOf("@wallpapertype_");
        int end = state.indexOf("@wallpaperindex_");
        String watchfaceType = state.substring(start + flagSize, end);
        return Integer.valueOf(watchfaceType);
    }

    public static int parseWallpaperIndex(String state) {
        if (state == null) return 0;
        int flagSize = "@wallpaperindex_".length();
        int start = state.indexOf("@wallpaperindex_");
        int end = state.indexOf("@notificaicon_");
        String watchfaceType = state.substring(start + flagSize, end);
        return Integer.valueOf(watchfaceType);
    }
    public static int parseWatchfaceNeedle(String state) {
        if (state == null) return 0;
        int flagSize = "@watchfaceneedle_".length();
        int start = state.indexOf("@watchfaceneedle_");
        int end = state.indexOf("@wallpapertype_");
        String needle = state.substring(start + flagSize, end);
        return Integer.valueOf(needle);
    }

    /**
     * Scans the rows of needleIndexes for the type and returns the row holding the needle, with
     * the first match winning. For type 1, with rows {0,1} and {2,3,4}, needle 3 gives 1. A needle
     * that is not found also returns 0, the same as one found in the first row; type must be 0–5.
     */
    public static int findNeedleGroup(int type, int needle) {
        int[][] indexes = needleIndexes[type];
        boolean found = false;
        int group = 0;
        for (int i = 0; i < indexes.length; i++) {
            int[] sub = indexes[i];
            for (int j = 0; j < sub.length; j++) {
                if (sub[j] == needle) {
                    found = true;
                    group = i;
                    // break only leaves the inner loop; the found check below returns right after
                    // it.
                    break;
                }
            }
            if (found) return group;
        }
        return group;
    }

    /**
     * Same scan as findNeedleGroup, but returns the position inside the matching row: type 1,
     * needle 3 gives 1, because row {2,3,4} holds 3 at position 1. A needle that is not found
     * gives 0.
     */
    public static int findNeedleIndex(int type, int needle) {
        int[][] indexes = needleIndexes[type];
        boolean found = false;
        int index = 0;
        for (int i = 0; i < indexes.length; i++) {
            int[] sub = indexes[i];
            for (int j = 0; j < sub.length; j++) {
                if (sub[j] == needle) {
                    found = true;
                    index = j;
                    break;
                }
            }
            if (found) return index;
        }
        return index;
    }


    /**
     * The value picks a row of needleGroupSizes directly, and that table has two rows per type, so
     * 0–11 are valid. Returns the first position holding index: row 1 {3,4} with index 4 gives 1,
     * row 8 {0,0} with index 0 gives 0 through the first match, and a value that is not present
     * gives 0.
     */
    public static int findNeedleSlotIndex(int type, int index) {
        int[] slots = needleGroupSizes[type];
        int findIndex = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == index) {
                findIndex = i;
                break;
            }
        }
        return findIndex;
    }

    /**
     * The loop variable lives outside the loop so its final value is returned: types 0–5 map to
     * themselves, and anything else returns 6, one past the last valid type.
     */
    public static int indexOfType(int type) {
        int[] types = new int[] { 0, 1, 2, 3, 4, 5 };
        int i = 0;
        for (i = 0; i < types.length; i++) {
            if (types[i] == type) break;
        }
        return i;
    }
}
