/*
 * Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog (the SDK talks to a service that can't be had here):
 * only the members the app calls. No dialog is shown: showing it shares as ShareApi does.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Fragment fragment) {
    }

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        ShareApi.share(content, callback);
    }
}
