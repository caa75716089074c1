package com.pelronor;

import android.util.Log;

import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Runs the app's asset scripts, and sets values, in a web view's page.
 */
public class WebScriptInjector {

    /**
     * Runs the script asset, such as "md/base.js", in the page.
     */
    public static void inject(MDWebview webview, String scriptName) {
        try {
            String script = MDConfigLoad.readAsset(webview.getContext(), scriptName);
            DebugLog.log("inject " + scriptName + " into " + webview.getName());
            webview.evaluateJavascript(script, null);
        } catch (IOException e) {
            Log.e("WebScriptInjector", "no script " + scriptName, e);
        }
    }

    /**
     * Sets window[key] to the string value in the page.
     */
    public static void injectValue(MDWebview webview, String key, String value) {
        webview.evaluateJavascript("window[" + JSONObject.quote(key) + "]=" + JSONObject.quote(value) + ";", null);
    }
}
