package com.cyrero.movetime.wifiwatch.ui.fragments;

/**
 * A dashboard-like tab of MoveActivity, driven by the period strip below it.
 */
public interface MoveFragment {

    /**
     * Sets the period (a DashboardFragment.Period name), how many periods back the selection is,
     * and whether the history panel is open.
     */
    void updateData(String periodName, int item, boolean showHistory);

    /**
     * Reloads the shown values from the data store.
     */
    void refresh();

    /**
     * The page has become the visible tab.
     */
    void onShown();

    /**
     * The colour of the page's header, strip and status bar.
     */
    int getBackgroundColor();

    /**
     * Run whenever the page changes its history state or colour, so the host can follow.
     */
    void setRefreshCallback(Runnable callback);

    boolean isShowHistory();
}
