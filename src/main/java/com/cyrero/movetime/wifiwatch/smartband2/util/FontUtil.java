/*
 * Sets one of four bundled typefaces, picked by a small integer index, on a single view or on
 * every leaf view under a view group. Loaded typefaces are kept in a shared static map keyed by
 * asset file name, so each font file is read from assets at most once while the map lives. The
 * recursive method walks the tree and hands each non-group child to the single-view method.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class FontUtil {

    /**
     * Created on the first call with a valid index and never cleared, so every loaded typeface
     * stays referenced for the life of the process.
     */
    public static HashMap<String, Typeface> typefaceCache;

    public static void applyFont(View view, Context ctx, int fontIndex) {
        String fontName = "";

        // Indexes 0 to 3 map to files under assets/fonts; any other index returns here, before the
        // cache is touched, and leaves the view unchanged.
        switch (fontIndex) {
            case 0:
                fontName = "Lohit-Tamil.ttf";
                break;
            case 1:
                fontName = "Padauk.ttf";
                break;
            case 2:
                fontName = "Roboto-Medium.ttf";
                break;
            case 3:
                fontName = "Roboto-Regular.ttf";
                break;
            default:
                return;
        }

        if (typefaceCache == null) {
            typefaceCache = new HashMap<String, Typeface>();
        }

        Typeface typeface = typefaceCache.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontName);
            typefaceCache.put(fontName, typeface);
        }

        // Views that are not text views, such as image views, are left as they are.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(typeface);
        } else if (view instanceof EditText) {
            ((EditText) view).setTypeface(typeface);
        }

    }

    public static void applyFontRecursively(ViewGroup viewTree, Context ctx, int fontIndex) {
        if (viewTree == null) {
            return;
        }

        for (int i = 0; i < viewTree.getChildCount(); i++) {
            View child = viewTree.getChildAt(i);
            // Groups are recursed into but never passed to applyFont themselves, so only leaf
            // views receive the typeface.
            if (child instanceof ViewGroup) {
                applyFontRecursively((ViewGroup) child, ctx, fontIndex);
            } else {
                applyFont(child, ctx, fontIndex);
            }
        }
    }
}
