/*
 * A window fragment that reads its WindowParam from its arguments. In onCreate it gets a pooled
 * main web view, binds that view to this window and loads the page. Each view creation places the
 * web view full-size in a fresh FrameLayout, and onDestroyView detaches it, so the same web view
 * survives view recreation. Frames and frame groups are maps kept here for callers to fill and
 * walk.
 */
package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelronor.CallbackRegistry;
import com.pelronor.WebViewRecycler;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.util.HashMap;

/**
 * One named window: a main web view that loads the window's page, and the frames and frame
 * groups beside it.
 */
public class MDWindow extends MDFragment {
    private static final String ARG_PARAM = "windowParam";
    private MDWebview mainWebview;
    private FrameLayout rootView;
    private final HashMap<String, MDBrowser> frames = new HashMap<>();
    private final HashMap<String, HashMap<String, MDBrowser>> frameGroups = new HashMap<>();

    public static MDWindow newInstance(WindowParam param) {
        MDWindow window = new MDWindow();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM, param);
        window.setArguments(args);
        return window;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowParam param = (WindowParam) getArguments().getSerializable(ARG_PARAM);
        // The web view is obtained in onCreate, not in onCreateView, so it outlives view teardown
        // while the fragment sits on the back stack.
        mainWebview = WebViewRecycler.obtain(getActivity());
        mainWebview.attach(this, param.name, param.progress);
        // Only a window opened with a callback id registers one, and it replaces whichever window
        // registered last.
        if (!MDTextUtil.isEmpty(param.callbackId)) {
            CallbackRegistry.register(param.callbackId, param.name);
        }
        mainWebview.loadUrl(param.url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new FrameLayout(getActivity());
        rootView.addView(mainWebview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching here lets the next onCreateView add the same web view to a new root without
        // the view still having a parent.
        rootView.removeView(mainWebview);
        super.onDestroyView();
    }

    public MDWebview getMainWebview() {
        return mainWebview;
    }

    public HashMap<String, MDBrowser> getFrames() {
        return frames;
    }

    public HashMap<String, HashMap<String, MDBrowser>> getFrameGroups() {
        return frameGroups;
    }

    public void removeViewFromCurWindow(View view) {
        rootView.removeView(view);
    }
}
