/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Result (the kit talks to a sign-in service
 * that can't be had here): only the members the app calls.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
