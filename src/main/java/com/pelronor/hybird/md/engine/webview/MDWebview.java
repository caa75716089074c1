package com.pelronor.hybird.md.engine.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelronor.PageLoadWebViewClient;
import com.pelronor.WebScriptInjector;
import com.pelronor.hybird.md.engine.bridge.MDBridge;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.json.JSONObject;

/**
 * The web view of a window: loads through PageLoadWebViewClient, feeds it the page's progress and
 * lets the page call modules through the bridge.
 */
public class MDWebview extends WebView {
    private final PageLoadWebViewClient client = new PageLoadWebViewClient();
    private String name;
    private MDWindow window;
    private MDProgress mdProgress;

    public MDWebview(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(client);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                client.setProgress(newProgress);
            }
        });
        addJavascriptInterface(new MDBridge(this), MDBridge.NAME);
    }

    public void attach(MDWindow window, String name, MDProgress mdProgress) {
        this.window = window;
        this.name = name;
        this.mdProgress = mdProgress;
    }

    public String getName() {
        return name;
    }

    public MDWindow getWindow() {
        return window;
    }

    public MDProgress getMdProgress() {
        return mdProgress;
    }

    /**
     * The modules are injected: a page that finished loading after the scheme data came gets its
     * appParam too.
     */
    public void onPageFinished() {
        Context context = getContext();
        if (context instanceof MDActivity) {
            WebScriptInjector.injectValue(this, "appParam", ((MDActivity) context).getSchemeData());
        }
    }

    /**
     * Runs the page's callback, md.callback(id, data, error), on the UI thread.
     */
    public void excuteCallback(final CallbackInfo info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("md.callback(" + JSONObject.quote(info.callbackId) + ","
                        + JSONObject.quote(info.data) + "," + JSONObject.quote(info.error) + ");", null);
            }
        });
    }
}
