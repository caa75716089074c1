package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.HashMap;

/**
 * The page's way to the modules: mdBridge.call(module, method, param, callbackId) runs the public
 * method(param, callbackId) of a module that the config names, created once for this web view.
 */
public class MDBridge {
    public static final String NAME = "mdBridge";
    private static final String TAG = "MDBridge";
    private final MDWebview webview;
    private final HashMap<String, MDModule> modules = new HashMap<>();

    public MDBridge(MDWebview webview) {
        this.webview = webview;
    }

    @JavascriptInterface
    public void call(final String moduleName, final String method, final String param, final String callbackId) {
        // The page calls on the bridge's own thread; modules run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    MDModule module = modules.get(moduleName);
                    if (module == null) {
                        String className = MDConfigLoad.getModuleClass(moduleName);
                        if (className == null) {
                            Log.e(TAG, "no module " + moduleName);
                            return;
                        }
                        module = (MDModule) Class.forName(className)
                                .getConstructor(Context.class, MDWebview.class)
                                .newInstance(webview.getContext(), webview);
                        modules.put(moduleName, module);
                    }
                    module.getClass().getMethod(method, String.class, String.class).invoke(module, param, callbackId);
                } catch (Exception e) {
                    Log.e(TAG, "call " + moduleName + "." + method + " failed", e);
                }
            }
        });
    }
}
