/*
 * Resolves layout, id and mipmap resources by name in the app's own package, through the
 * application context; getIdentifier returns 0 when no resource has that name, so a result of 0
 * means not found.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * Looks up the app's resources by name.
 */
public class MDResourcesUtil {

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResMipmapID(String name) {
        return getResID(name, "mipmap");
    }

    private static int getResID(String name, String type) {
        Context context = MDApplication.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
