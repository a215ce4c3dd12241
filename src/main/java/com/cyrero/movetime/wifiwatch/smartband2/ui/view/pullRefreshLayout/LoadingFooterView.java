/*
 * Footer view that inflates a progress bar and a label into itself and switches them between two
 * load states. setLoadStatus stores the state and redraws at once: the progress bar is hidden in
 * PULL_UP_LOAD and shown in LOADING, and each state has its own label text.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view.pullRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;

public class LoadingFooterView extends FrameLayout {
    private TextView label;
    private ProgressBar progressBar;

    public enum LoadStatus {
        PULL_UP_LOAD,
        LOADING
    }

    /**
     * The constructor never calls updateView, so until the first setLoadStatus the views look as
     * the inflated layout defines them.
     */
    private LoadStatus loadStatus = LoadStatus.PULL_UP_LOAD;

    public LoadingFooterView(Context context) {
        this(context, null);
    }

    public LoadingFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true makes the layout's views children of this
        // FrameLayout, so the findViewById calls below can find them.
        inflater.inflate(R.layout.layout_pull_up_loading, this, true);
        progressBar = (ProgressBar)findViewById(R.id.pb_loading);
        label = (TextView)findViewById(R.id.tv_load_label);
    }

    private void updateView() {
        if (loadStatus == LoadStatus.PULL_UP_LOAD) {
            progressBar.setVisibility(GONE);
            label.setText("上拉加载");
        } else if (loadStatus == LoadStatus.LOADING) {
            progressBar.setVisibility(View.VISIBLE);
            label.setText("正在加载数据");
        }
    }

    public void setLoadStatus(LoadStatus loadStatus) {
        this.loadStatus = loadStatus;
        updateView();
    }

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }
}
