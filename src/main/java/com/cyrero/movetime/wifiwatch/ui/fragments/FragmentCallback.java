package com.cyrero.movetime.wifiwatch.ui.fragments;

/**
 * A tab page of MoveActivity that is told when it leaves the screen and when its data must be
 * loaded again.
 */
public interface FragmentCallback {

    /**
     * The page is no longer the visible tab.
     */
    void hide();

    /**
     * Reloads the page's data for the current selection.
     */
    void updateView();
}
