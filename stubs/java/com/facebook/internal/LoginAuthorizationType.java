/*
 * Stand-in for the Facebook SDK's com.facebook.internal.LoginAuthorizationType (the SDK talks to a sign-in service that can't be had here):
 * only the members the app calls.
 */
package com.facebook.internal;

public enum LoginAuthorizationType {
    READ,
    PUBLISH
}
