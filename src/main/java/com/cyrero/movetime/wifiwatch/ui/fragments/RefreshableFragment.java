package com.cyrero.movetime.wifiwatch.ui.fragments;

/**
 * A page whose content can be reloaded and emptied by its host.
 */
public interface RefreshableFragment {

    void updateView();

    /**
     * Drops the shown items, so the next updateView starts from an empty page.
     */
    void clearView();
}
