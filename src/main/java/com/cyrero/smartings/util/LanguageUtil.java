package com.cyrero.smartings.util;

import java.util.Locale;

public class LanguageUtil {

    /**
     * The locale the system is set to, used for the date formats in DataUti.
     */
    public static Locale getSystemLocal() {
        return Locale.getDefault();
    }
}
