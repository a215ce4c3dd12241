/*
 * Pages through a fixed list of prebuilt views, returning each view itself as the page's key
 * object.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewPagerAdapter (List<View> views){
        this.views = views;
    }

    /**
     * <p>Return the number of views available.</p>
     *
     * @return The number of views available.
     */
    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself.
        return view==(object);
    }

    @Override
    public Object instantiateItem(View container, int position) {

        Log.d("ViewPagerAdapter","instantiateItem is called"+"   "+position);
        // Positions wrap modulo the list size; an exception from addView, such as the view already
        // having a parent, is ignored and the view is still returned.
        try {
            ((ViewPager)container).addView(views.get(position % views.size()), 0);
        }catch (Exception e){

        }

        return views.get(position % views.size());
    }

    /**
     * Does nothing, so pages stay attached to the pager.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {

    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged rebuild all pages.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
