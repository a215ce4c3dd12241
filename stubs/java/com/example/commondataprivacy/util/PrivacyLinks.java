/*
 * Stands in for PrivacyLinks of the privacy and account-deletion module (com.example.commondataprivacy,
 * not served): the address of the privacy policy page on the help site, in the app's language.
 */
package com.example.commondataprivacy.util;

import android.content.Context;

import java.util.Locale;

public class PrivacyLinks {
    private static final String PRIVACY_PAGE = "http://www.watch-help.example/help/#/privacy_policy/";

    public static String getPrivacyUrl(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return PRIVACY_PAGE + locale.getLanguage();
    }
}
