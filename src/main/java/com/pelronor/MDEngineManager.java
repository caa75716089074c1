/*
 * Keeps, in one process-wide instance, a weak reference to the running MDActivity host, so that
 * modules can start activities from it without keeping it alive. register replaces the reference,
 * and getActivity returns null before the first register or after the host has been collected.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import java.lang.ref.WeakReference;

/**
 * Knows the running window host, which modules start their activities from.
 */
public class MDEngineManager {
    private static final MDEngineManager INSTANCE = new MDEngineManager();
    private WeakReference<MDActivity> activity = new WeakReference<>(null);

    public static MDEngineManager getInstance() {
        return INSTANCE;
    }

    public void register(MDActivity mdActivity) {
        activity = new WeakReference<>(mdActivity);
    }

    public MDActivity getActivity() {
        return activity.get();
    }

    public MDWebview findWebview(MDWindow window) {
        return window.getMainWebview();
    }
}
