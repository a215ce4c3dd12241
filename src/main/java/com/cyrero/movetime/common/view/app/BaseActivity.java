package com.cyrero.movetime.common.view.app;

import android.databinding.ViewDataBinding;

/**
 * A screen built from a data-binding layout and the presenter bound to it. It keeps the runtime
 * permission and locale handling of the app's base activity.
 */
public class BaseActivity<VM, B extends ViewDataBinding>
        extends com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity {
    private B binding;
    private VM viewModel;

    public void setBinding(B binding) {
        this.binding = binding;
    }

    public B getBinding() {
        return binding;
    }

    public void setViewModel(VM viewModel) {
        this.viewModel = viewModel;
    }

    public VM getViewModel() {
        return viewModel;
    }
}
