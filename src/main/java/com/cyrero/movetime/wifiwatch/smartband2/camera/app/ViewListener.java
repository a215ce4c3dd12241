package com.cyrero.movetime.wifiwatch.smartband2.camera.app;

import android.view.View;

/**
 * A widget on one of RemoteCamera's view layers: it makes its view, puts it on the layer and takes
 * it off again.
 */
public abstract class ViewListener {
    protected final RemoteCamera camera;
    private final int layer;
    private View view;

    /** On the normal layer. */
    public ViewListener(RemoteCamera camera) {
        this(camera, 0);
    }

    /** On the given layer (-1 bottom, 0 normal, 1 top, 2 shutter, 3 setting, 4 overlay). */
    public ViewListener(RemoteCamera camera, int layer) {
        this.camera = camera;
        this.layer = layer;
    }

    protected abstract View createView();

    protected View inflate(int layoutId) {
        return camera.inflateLayout(layoutId, layer);
    }

    public void initialize() {
        view = createView();
        if (view != null) {
            camera.addViewToLayer(view, layer);
        }
        camera.addViewListener(this);
    }

    protected void release() {
        if (view != null) {
            camera.removeViewFromLayer(view, layer);
        }
        camera.removeViewListener(this);
    }

    public void setVisible(boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isShowing() {
        return view != null && view.getParent() != null && view.getVisibility() == View.VISIBLE;
    }
}
