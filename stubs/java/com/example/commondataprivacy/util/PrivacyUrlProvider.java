/*
 * Stands in for PrivacyUrlProvider of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): the address of the privacy statement the data-privacy
 * screen shows, the same page PrivacyLinks gives.
 */
package com.example.commondataprivacy.util;

import android.content.Context;

public class PrivacyUrlProvider {

    public static String getUrl(Context context) {
        return PrivacyLinks.getPrivacyUrl(context);
    }
}
