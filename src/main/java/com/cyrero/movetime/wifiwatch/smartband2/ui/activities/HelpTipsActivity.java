/*
 * Shows a three-page swipeable tips screen with a row of three indicator dots beneath it. The
 * adapter builds each page on demand. The page-change listener keeps one dot lit: it dims the dot
 * stored in currentIndex, then lights the dot for the newly selected page.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseFragmentActivity;

public class HelpTipsActivity extends BaseFragmentActivity {
    private ViewPager pager;
    private PagerAdapter adapter;
    /**
     * Index into indicatorIds of the dot now drawn as chosen; it starts at 0 to match the first
     * page shown.
     */
    private int currentIndex = 0;
    private static final int[] indicatorIds = new int[]{R.id.indicator_0, R.id.indicator_1, R.id.indicator_2};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_tips);
        pager = (ViewPager) findViewById(R.id.pages);
        adapter = new TipsPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the lookup inside the three-entry indicatorIds array; getCount also
                // returns 3, so every real page passes this check.
                if (position < 3) {
                    ((ImageView) findViewById(indicatorIds[currentIndex])).setImageResource(R.drawable.dot_unchoosen);
                    currentIndex = position;
                    ((ImageView) findViewById(indicatorIds[currentIndex])).setImageResource(R.drawable.dot_choosen);
                }
            }
        });
    }

    private class TipsPagerAdapter extends FragmentPagerAdapter {

        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns the fragment for the given page
        @Override
        public Fragment getItem(int position) {
            // A static flag on TipsFragment, reset before any page is built here, including page
            // 1, which is not a TipsFragment.
            TipsFragment.setUseFirstLayout(false);
            // Page 1 is the band tips page; pages 0 and 2 are TipsFragment instances that receive
            // their own position.
            if (position == 1) {
                return new TipsBandFragment();
            } else {
                return TipsFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
