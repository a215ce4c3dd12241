/*
 * Reads fragment.password and fragment.name at the moment of each click, not at construction, so
 * the values sent are whatever the fragment holds then. The e-mail and phone handlers build
 * identical intents except for the "InterfaceType" value, and the back handler leaves navigation
 * to the fragment.
 */
package com.cyrero.movetime.common.models.account.viewmodel;

import android.content.Intent;
import android.view.View;

import com.cyrero.movetime.common.binding.BaseObservableModel;
import com.cyrero.movetime.common.models.account.databinding.LinkAccountBinding;
import com.cyrero.movetime.common.models.account.fragment.SelectValidateLinkFragment;
import com.cyrero.movetime.common.models.account.fragment.ValidateAccountFragment;
import com.cyrero.movetime.common.navigation.ActivityLauncher;

/**
 * Click handlers for choosing how to validate a new account. Both options open
 * ValidateAccountFragment with the password and name held by the fragment, under the keys
 * RegisterPresenter writes, and the InterfaceType chosen.
 */
public class SelectValidateLinkListeners extends BaseObservableModel {
    /**
     * ValidateAccountFragment shows the e-mail input for "Email" and the phone input otherwise.
     */
    private final String emailType = "Email";
    /**
     * The phone button's "InterfaceType" value; it and emailType are the only two values this
     * class sends under that key.
     */
    private final String phoneType = "Phone";

    /**
     * Serves both as the Context for each Intent and as the holder of the password and name passed
     * on.
     */
    private final SelectValidateLinkFragment fragment;
    private final LinkAccountBinding views;

    public SelectValidateLinkListeners(SelectValidateLinkFragment fragment, LinkAccountBinding views) {
        this.fragment = fragment;
        this.views = views;
    }

    public View.OnClickListener getBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is delegated to the fragment's own onBackPressed.
                fragment.onBackPressed();
            }
        };
    }

    public View.OnClickListener getEmailValidateListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extras go on an explicit Intent, and the target class is also passed separately
                // to ActivityLauncher.
                Intent intent = new Intent(fragment, ValidateAccountFragment.class);
                intent.putExtra("InterfaceType", emailType);
                intent.putExtra("strPassword", fragment.password);
                intent.putExtra("strName", fragment.name);
                ActivityLauncher.startActivityWithIntent(ValidateAccountFragment.class, intent);
            }
        };
    }

    public View.OnClickListener getPhoneValidateListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the e-mail handler except that phoneType is sent.
                Intent intent = new Intent(fragment, ValidateAccountFragment.class);
                intent.putExtra("InterfaceType", phoneType);
                intent.putExtra("strPassword", fragment.password);
                intent.putExtra("strName", fragment.name);
                ActivityLauncher.startActivityWithIntent(ValidateAccountFragment.class, intent);
            }
        };
    }
}
