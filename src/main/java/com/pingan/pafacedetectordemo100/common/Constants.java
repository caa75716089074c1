package com.pingan.pafacedetectordemo100.common;

/**
 * The detector's settings. The AUTH_* values come from the engine's xjFace entry; APP_ID and URL
 * name the detector's log collector, and stay empty in this build.
 */
public class Constants {
    public static String APP_ID = "";
    public static String URL = "";
    public static String AUTH_APP_ID = "";
    public static String AUTH_APP_KEY = "";
    public static String AUTH_URL = "";
}
