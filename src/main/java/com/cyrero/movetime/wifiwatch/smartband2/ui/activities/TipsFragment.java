/*
 * Inflates one static tips layout, chosen by the page index passed through newInstance. Two layout
 * tables exist. A static flag, shared by every instance, picks which table is used for views
 * inflated after the flag is set.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.movetime.wifiwatch.R;

public class TipsFragment extends Fragment {
    /**
     * Indexed by page, so page must be 0, 1 or 2.
     */
    private static final int[] layoutIds = {R.layout.activity_tip_1, R.layout.activity_tip_adjust_band, R.layout.activity_tip_2};

    private static final int[] altLayoutIds = {R.layout.activity_tip_1, R.layout.activity_tip_adjust_band, R.layout.activity_tip_2};

    private int page;

    /**
     * Static, so setUseFirstLayout affects every TipsFragment, including ones already created, the
     * next time each inflates its view.
     */
    private static boolean useFirstLayout = true;

    public static TipsFragment newInstance(int page) {
        TipsFragment fragment = new TipsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment is created through newInstance; otherwise
        // getArguments() is null here.
        page = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        if (useFirstLayout) {
            view = inflater.inflate(layoutIds[page], container, false);
        } else {
            view = inflater.inflate(altLayoutIds[page], container, false);
        }

        return view;
    }

    public static void setUseFirstLayout(boolean isfirst) {
        useFirstLayout = isfirst;
    }
}
