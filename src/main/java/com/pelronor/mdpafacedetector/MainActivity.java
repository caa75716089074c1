package com.pelronor.mdpafacedetector;

import com.pelronor.hybird.md.engine.window.MDActivity;

/**
 * The launcher: the window host, with its windows in the content view.
 */
public class MainActivity extends MDActivity {

    @Override
    protected int setContainerViewId() {
        return android.R.id.content;
    }
}
