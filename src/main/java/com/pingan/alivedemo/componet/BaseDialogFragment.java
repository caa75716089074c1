/*
 * Builds a dialog fragment from one subclass-supplied layout with no title bar, then resizes its
 * window on every start. The framework calls onCreate, then onCreateView, which inflates the
 * layout and passes it to initView for wiring. It then calls onStart, which gives the window's
 * current attributes and the screen metrics to getLayoutParams and applies what comes back.
 */
package com.pingan.alivedemo.componet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog of one layout, which the subclass sets up in initView and sizes in getLayoutParams.
 * Only its own buttons close it.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract int getLayoutResId();

    protected abstract WindowManager.LayoutParams getLayoutParams(WindowManager.LayoutParams params, DisplayMetrics dm);

    protected void initView(View rootView) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog exists; the fragment copies the flag to the dialog
        // once it is built, so back presses and outside taps never close it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before the dialog's content view is set, and the fragment sets it only after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // attachToRoot is false because the fragment puts the view into the dialog itself.
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Runs on each start, once the window exists; a subclass may edit and return the same
        // params object or return it untouched.
        window.setAttributes(getLayoutParams(window.getAttributes(), getResources().getDisplayMetrics()));
    }
}
