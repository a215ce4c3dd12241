/*
 * Picks the binding class for a layout resource id and builds it around a view tree that has
 * already been inflated. getDataBinder tests the id against nine layouts in turn. On the first
 * match it returns a new binding over that root view, and the binding component is passed along.
 */
package com.cyrero.movetime;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.cyrero.movetime.common.models.account.databinding.ForgotEmailBinding;
import com.cyrero.movetime.common.models.account.databinding.ForgotNewPasswordBinding;
import com.cyrero.movetime.common.models.account.databinding.ForgotPhoneBinding;
import com.cyrero.movetime.common.models.account.databinding.LinkAccountBinding;
import com.cyrero.movetime.common.models.account.databinding.LoginBinding;
import com.cyrero.movetime.common.models.account.databinding.LoginContentBinding;
import com.cyrero.movetime.common.models.account.databinding.RegisterBinding;
import com.cyrero.movetime.common.models.account.databinding.RegisterFormBinding;
import com.cyrero.movetime.common.models.account.databinding.RetrievePasswordBinding;

/**
 * The layout-to-binding table that the data-binding compiler would generate: DataBindingUtil asks it
 * for the binding class of each layout it inflates.
 */
public class DataBinderMapper {

    /**
     * The pairs come only from this table, not from the names. For example, activity_login gives
     * LoginContentBinding, fragment_login gives LoginBinding, and fragment_link_account_input
     * gives RegisterFormBinding. Every call that matches builds a new binding object.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_login) {
            return new LoginContentBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.fragment_login) {
            return new LoginBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.activity_register) {
            return new RegisterBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.fragment_link_account_input) {
            return new RegisterFormBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.fragment_link_account) {
            return new LinkAccountBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.activity_retrieve_password) {
            return new RetrievePasswordBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.fragment_forgot_input_info) {
            return new ForgotEmailBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.find_password_by_phone) {
            return new ForgotPhoneBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.fragment_forgot_input_new) {
            return new ForgotNewPasswordBinding(bindingComponent, view);
        }
        // Any other layout id, zero included, falls through all nine tests and gets null.
        return null;
    }
}
