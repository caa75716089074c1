package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The engine's config, the asset md/config.json: the start page, the modules that pages may call
 * (name, class and the script that wraps them for pages) and the third-party entries.
 */
public class MDConfigLoad {
    public static final String CONFIG_ASSET = "md/config.json";
    private static JSONObject sConfig = new JSONObject();

    public static void load(Context context) {
        try {
            init(readAsset(context, CONFIG_ASSET));
        } catch (IOException | JSONException e) {
            Log.e("MDConfigLoad", "config not loaded", e);
        }
    }

    public static void init(String json) throws JSONException {
        sConfig = new JSONObject(json);
    }

    public static String readAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static String getStartPage() {
        return sConfig.optString("startPage");
    }

    public static JSONObject getThirdConfig() {
        return sConfig.optJSONObject("third");
    }

    /**
     * The class of the module that the config names, or null.
     */
    public static String getModuleClass(String moduleName) {
        JSONArray modules = sConfig.optJSONArray("modules");
        for (int i = 0; modules != null && i < modules.length(); i++) {
            JSONObject module = modules.optJSONObject(i);
            if (module != null && moduleName.equals(module.optString("name"))) {
                return module.optString("class");
            }
        }
        return null;
    }

    /**
     * The script asset of each module, in config order; null when the config names none.
     */
    public static ArrayList<String> getMdModles() {
        JSONArray modules = sConfig.optJSONArray("modules");
        if (modules == null || modules.length() == 0) {
            return null;
        }
        ArrayList<String> scripts = new ArrayList<>();
        for (int i = 0; i < modules.length(); i++) {
            scripts.add(modules.optJSONObject(i).optString("script"));
        }
        return scripts;
    }
}
