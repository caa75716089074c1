/*
 * Formats the current local time with a fixed US locale, so the digits stay ASCII whatever the
 * system language.
 */
package com.pingan.alivedemo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * Now, as yyyyMMdd_HHmmss, for file names.
     */
    public static String getNowDate() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
