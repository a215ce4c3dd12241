package com.cyrero.movetime.common.view.app;

import android.databinding.ViewDataBinding;
import android.support.v4.app.Fragment;

/**
 * A fragment built from a data-binding layout and the view model bound to it.
 */
public class BaseBindingFragment<VM, B extends ViewDataBinding> extends Fragment {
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
