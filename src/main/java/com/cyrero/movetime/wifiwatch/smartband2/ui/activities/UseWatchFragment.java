package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * One page of the how-to-use walkthrough. The page itself is empty: HowUseWatchActivity draws the
 * page's animation and caption over the pager, so the page only carries the swipe.
 */
public class UseWatchFragment extends Fragment {
    private int page;

    /**
     * The page goes through the arguments bundle so it survives the framework recreating the
     * fragment.
     */
    public static UseWatchFragment newInstance(int page) {
        UseWatchFragment fragment = new UseWatchFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setTag(page);
        return view;
    }
}
