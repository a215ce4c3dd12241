/*
 * Shows a three-page swipeable tips screen above a row of three indicator dots. The adapter gives
 * page 0 a TipsFragment, page 1 a TipsBandFragment and page 2 a blank Fragment. A page-change
 * listener keeps the highlighted dot in step with the selected page and hides the dot row while
 * the blank page slides in. When the launching Intent's "previous_tag" extra equals
 * "TipsAndProfile", the pager opens straight on the blank page with the dots hidden.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseFragmentActivity;

public class TipsAndProfileActivity extends BaseFragmentActivity {

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Dot view ids in page order; the array length must match the three pages that getCount
     * reports.
     */
    private static final int[] indicatorIds = {R.id.indicator_0,
        R.id.indicator_1, R.id.indicator_2};
    private String previousTag, body;
    /**
     * Index of the dot currently highlighted, so onPageSelected can reset that dot before marking
     * the new one.
     */
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_and_profile);
        pager = (ViewPager) findViewById(R.id.pages);

        pagerAdapter = new TipsPagerAdapter(
                getFragmentManager());

        pager.setAdapter(pagerAdapter);

        final LinearLayout indicator = (LinearLayout) findViewById(R.id.indicator);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
                // Position is the page to the left of the scroll, so position 1 with an offset
                // above 0.5 means more than half of page 2 is showing. Dragging back under half
                // shows the dots again.
                if (position == 1) {
                    if (positionOffset > 0.5) {
                        indicator.setVisibility(View.INVISIBLE);
                    } else {
                        indicator.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the index inside the three entries of indicatorIds.
                if (position < 3) {
                    ImageView old = (ImageView) findViewById(indicatorIds[currentPage]);
                    old.setImageResource(R.drawable.dot_unchoosen);
                    currentPage = position;
                    ImageView cur = (ImageView) findViewById(indicatorIds[currentPage]);
                    cur.setImageResource(R.drawable.dot_choosen);
                }
            }

        });

        previousTag = getIntent().getStringExtra("previous_tag");
        body = getIntent().getStringExtra("body");

        // With the constant first, a missing extra (null) simply compares false.
        if ("TipsAndProfile"
                .equals(previousTag)) {
            pager.setCurrentItem(2);
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    private class TipsPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

        public TipsPagerAdapter(FragmentManager mgr) {
            super(mgr);
        }

        /**
         * Return the Fragment associated with a specified position.
         * The last page holds an empty fragment.
         */
        @Override
        public Fragment getItem(int position) {

            // Page 2 is a plain Fragment, which supplies no view of its own.
            if (position == 2) {
                return new Fragment();
            } else {

                if (position == 1) {
                    return new TipsBandFragment();
                } else {
                    // Only position 0 reaches this branch, because positions 1 and 2 are handled
                    // above.
                    return TipsFragment.newInstance(position);
                }
            }
        }

        /**
         * Return the number of pages for the ViewPager.
         */
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }
}
