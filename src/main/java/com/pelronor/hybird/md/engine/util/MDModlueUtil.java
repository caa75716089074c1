package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public class MDModlueUtil {
    /**
     * The photo browser a module has put over the top window, or null; Back closes it first.
     */
    public static View PHOTOBROWSER_VIEW = null;
    private static boolean sAppForeground;

    public static void setAppForeground(boolean foreground) {
        sAppForeground = foreground;
    }

    /**
     * The named third-party entry of the config as a JSON string, or null when there is none.
     */
    public static String getThirdConfigInfo(String name, Context context) {
        JSONObject third = MDConfigLoad.getThirdConfig();
        JSONObject entry = third == null ? null : third.optJSONObject(name);
        return entry == null ? null : entry.toString();
    }
}
