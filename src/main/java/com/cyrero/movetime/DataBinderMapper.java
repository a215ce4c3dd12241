package com.cyrero.movetime;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.cyrero.movetime.common.models.account.databinding.LoginContentBinding;

/**
 * The layout-to-binding table that the data-binding compiler would generate: DataBindingUtil asks it
 * for the binding class of each layout it inflates.
 */
public class DataBinderMapper {

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_login) {
            return new LoginContentBinding(bindingComponent, view);
        }
        return null;
    }
}
