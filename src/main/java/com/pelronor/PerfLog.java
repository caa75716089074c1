/*
 * Writes info-level performance messages to logcat under the MDPerf tag.
 */
package com.pelronor;

import android.util.Log;

public class PerfLog {
    public static final String TAG = "MDPerf";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
