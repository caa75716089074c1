/*
 * Copies density, scaledDensity and densityDpi from the system resources' metrics into the
 * activity's and the application's metrics. It changes those live objects in place, so later
 * dimension lookups and layouts through either resources use the copied values.
 */
package com.pingan.alivedemo.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * Puts the activity's and the application's display metrics back to the system's density.
     */
    public static void setDefault(Activity activity) {
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        DisplayMetrics[] targets = {activity.getResources().getDisplayMetrics(),
                activity.getApplication().getResources().getDisplayMetrics()};
        for (DisplayMetrics metrics : targets) {
            metrics.density = system.density;
            metrics.scaledDensity = system.scaledDensity;
            metrics.densityDpi = system.densityDpi;
        }
    }
}
