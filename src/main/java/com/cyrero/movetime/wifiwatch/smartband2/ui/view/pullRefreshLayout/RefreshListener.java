/*
 * Callbacks for a pull-down refresh and a footer pull that loads more.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view.pullRefreshLayout;

public interface RefreshListener {
    void onRefresh();

    void onLoadMore();
}
