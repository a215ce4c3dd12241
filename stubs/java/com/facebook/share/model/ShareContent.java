/*
 * Stand-in for the Facebook SDK's com.facebook.share.model.ShareContent (the SDK talks to a service that can't be had here).
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
