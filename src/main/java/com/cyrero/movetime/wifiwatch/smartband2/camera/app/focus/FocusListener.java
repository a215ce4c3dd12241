/*
 * Callback that reports a focus result code and whether focusing succeeded.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera.app.focus;

public interface FocusListener {
    void onFocus(int code, boolean success);
}
