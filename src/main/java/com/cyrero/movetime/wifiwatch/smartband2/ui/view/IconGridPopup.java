/*
 * Shows a full-width popup whose content is a white three-column grid of icon-and-title cells
 * anchored to the bottom of its layout over a translucent dark background. The cells and their
 * click handling come from a TextImageAdapter built from the given titles, icons and listener;
 * updateItems swaps in a new adapter from new lists while keeping the same grid and popup.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.List;

public class IconGridPopup extends PopupWindow {
    private GridView gridView;

    public void setFocusOnShow(boolean focusOnShow) {
        this.focusOnShow = focusOnShow;
    }

    private boolean focusOnShow = false;

    private Context context;
    private TextImageAdapter adapter;
    private List<String> titles;
    private List<Drawable> icons;
    public IconGridPopup(Context context, List<String> titles, List<Drawable> icons, View.OnClickListener onItemClickListen, int column, DisplayMetrics metrics){
        super(context);
        this.context = context;
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.titles = titles;
        this.icons = icons;

        this.adapter = new TextImageAdapter(context,titles,icons,onItemClickListen);
        gridView = new GridView(context);
        // the grid always uses three columns
        gridView.setNumColumns(3);

        gridView.setPadding(8,40,8,40);
        gridView.setHorizontalSpacing(10);
        // 26 dp converted to pixels and rounded to nearest: at density 1.5 this is 39 + 0.5,
        // truncated to 39.
        gridView.setVerticalSpacing((int) (26 * metrics.density + 0.5f));
        gridView.setBackgroundColor(Color.WHITE);
        gridView.setAdapter(adapter);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Bottom alignment inside the match-parent layout keeps the grid at the foot of the
        // popup's content.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        gridView.setLayoutParams(params);

        relativeLayout.addView(gridView);

        this.setContentView(relativeLayout);
        // Full width, with the height following the grid's content.
        this.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Releases below API 19 are at most "4.4.2"; within API 19 the release names are compared
        // as text, so "4.4" and "4.4.1" are at most "4.4.2", while "4.4.4" and "5.0" are not;
        // only releases at or below it are made focusable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                && android.os.Build.VERSION.RELEASE.compareTo("4.4.2") <= 0)){
            this.setFocusable(true);
        }
        // Translucent black, alpha 0xb0 out of 0xff, drawn behind the content.
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));

    }


    public void updateItems(List<String> titles, List<Drawable> icons, View.OnClickListener onItemClickListen){
        this.adapter = new TextImageAdapter(context,titles,icons,onItemClickListen);
        // The new parameters carry no alignment rule, so after an update the grid fills its parent
        // instead of wrapping its content at the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setAdapter(this.adapter);
    }
}
