/*
 * Stand-in for the Facebook SDK's com.facebook.share.model.SharePhoto (the SDK talks to a service that can't be had here):
 * only the members the app calls.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public final class SharePhoto {
    private final Bitmap bitmap;

    private SharePhoto(Builder builder) {
        bitmap = builder.bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static final class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
