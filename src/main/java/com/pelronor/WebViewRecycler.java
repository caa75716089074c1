/*
 * Holds a shared pool of idle MDWebview instances. A window obtains a pooled view before a new one
 * is built, and recycle returns a view detached, stopped and with its history cleared. destroy and
 * clear end views for good.
 */
package com.pelronor;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.LinkedList;

/**
 * Where windows get their web views and give them back; the host clears it when it goes.
 */
public class WebViewRecycler {
    private static final LinkedList<MDWebview> POOL = new LinkedList<>();

    public static MDWebview obtain(Context context) {
        // poll returns null on an empty pool, and only then is a new view built for the given
        // context.
        MDWebview webview = POOL.poll();
        return webview != null ? webview : new MDWebview(context);
    }

    public static void recycle(MDWebview webview) {
        detach(webview);
        webview.stopLoading();
        webview.clearHistory();
        POOL.add(webview);
    }

    public static void destroy(WebView webView) {
        POOL.remove(webView);
        detach(webView);
        webView.destroy();
    }

    public static void clear() {
        // Each destroy removes the head of the pool, so the loop ends once the pool is empty.
        while (!POOL.isEmpty()) {
            destroy(POOL.peek());
        }
    }

    private static void detach(WebView webView) {
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }
}
