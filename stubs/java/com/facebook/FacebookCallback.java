/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookCallback (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
