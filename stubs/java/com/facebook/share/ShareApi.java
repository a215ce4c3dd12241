/*
 * Stand-in for the Facebook SDK's com.facebook.share.ShareApi (the SDK talks to a service that can't be had here):
 * only the members the app calls. A share answers the callback at once: posted (a post id of this
 * process) while a user is signed in, else cancelled.
 */
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareContent;

import java.util.concurrent.atomic.AtomicInteger;

public final class ShareApi {
    private static final AtomicInteger posts = new AtomicInteger();

    private ShareApi() {
    }

    public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        if (callback == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && content != null) {
            callback.onSuccess(new Sharer.Result(token.getUserId() + "_" + posts.incrementAndGet()));
        } else {
            callback.onCancel();
        }
    }
}
