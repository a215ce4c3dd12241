/*
 * Header that inflates its layout into itself and switches its label and spinner among three
 * pull-to-refresh states. The host sets the state with setRefreshStatus, which stores it and
 * updates the views at once. The initial state is PULL_DOWN_REFRESH, so a new header shows the
 * pull text with the spinner gone.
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

/**
 * Header shown above the pulled-down content: the counterpart of LoadingFooterView. Its label
 * follows the refresh status, and the progress bar shows while refreshing.
 */
public class RefreshHeaderView extends FrameLayout {
    private TextView label;
    private ProgressBar progressBar;

    public enum RefreshStatus {
        PULL_DOWN_REFRESH,
        RELEASE_REFRESH,
        REFRESHING
    }

    private RefreshStatus refreshStatus = RefreshStatus.PULL_DOWN_REFRESH;

    public RefreshHeaderView(Context context) {
        this(context, null);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated views to this frame, so the findViewById lookups
        // below find them. updateView must come after both lookups because it uses both fields.
        inflater.inflate(R.layout.layout_pull_down_refresh, this, true);
        progressBar = (ProgressBar)findViewById(R.id.pb_refreshing);
        label = (TextView)findViewById(R.id.tv_refresh_label);
        updateView();
    }

    /**
     * Only REFRESHING shows the spinner. A null status matches no branch and leaves the views as
     * they were.
     */
    private void updateView() {
        if (refreshStatus == RefreshStatus.PULL_DOWN_REFRESH) {
            progressBar.setVisibility(GONE);
            label.setText(R.string.pull_down_refresh);
        } else if (refreshStatus == RefreshStatus.RELEASE_REFRESH) {
            progressBar.setVisibility(GONE);
            label.setText(R.string.release_to_refresh);
        } else if (refreshStatus == RefreshStatus.REFRESHING) {
            progressBar.setVisibility(View.VISIBLE);
            label.setText(R.string.refreshing);
        }
    }

    /**
     * There is no change check, so setting the same status again only reapplies the same text and
     * visibility.
     */
    public void setRefreshStatus(RefreshStatus refreshStatus) {
        this.refreshStatus = refreshStatus;
        updateView();
    }

    public RefreshStatus getRefreshStatus() {
        return refreshStatus;
    }
}
