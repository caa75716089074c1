package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * A frame of a window: the container of one more web view beside the window's main one.
 */
public class MDBrowser extends FrameLayout {
    private final MDWebview mdWebview;

    public MDBrowser(Context context, MDWebview mdWebview) {
        super(context);
        this.mdWebview = mdWebview;
        addView(mdWebview);
    }

    public MDWebview getMdWebview() {
        return mdWebview;
    }
}
