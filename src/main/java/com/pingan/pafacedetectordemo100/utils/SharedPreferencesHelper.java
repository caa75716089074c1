package com.pingan.pafacedetectordemo100.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads one preferences file.
 */
public class SharedPreferencesHelper {
    private final SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or defaultObject when the key has none.
     */
    public Object getSharedPreference(String key, Object defaultObject) {
        Object value = sharedPreferences.getAll().get(key);
        return value != null ? value : defaultObject;
    }
}
