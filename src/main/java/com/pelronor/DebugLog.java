/*
 * Writes debug-level messages to logcat under the MDDebug tag.
 */
package com.pelronor;

import android.util.Log;

public class DebugLog {
    public static final String TAG = "MDDebug";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
