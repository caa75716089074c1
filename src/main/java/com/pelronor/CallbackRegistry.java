package com.pelronor;

/**
 * The callback that the newest window opened with a callback registered, and the name of that
 * window's web view.
 */
public class CallbackRegistry {
    private static String sCallbackId;
    private static String sTargetName;

    public static void register(String callbackId, String targetName) {
        sCallbackId = callbackId;
        sTargetName = targetName;
    }

    public static String getCallbackId() {
        return sCallbackId;
    }

    public static String getTargetName() {
        return sTargetName;
    }
}
