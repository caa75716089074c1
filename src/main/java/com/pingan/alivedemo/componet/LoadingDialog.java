/*
 * Plugs the dialog_loading layout into BaseDialogFragment and hands the window's attributes back
 * unchanged, so the dialog keeps the size its theme and layout give.
 */
package com.pingan.alivedemo.componet;

import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelronor.mdpafacedetector.R;

/**
 * A dialog that shows the LoadingView spinner.
 */
public class LoadingDialog extends BaseDialogFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_loading;
    }

    @Override
    protected WindowManager.LayoutParams getLayoutParams(WindowManager.LayoutParams params, DisplayMetrics dm) {
        return params;
    }
}
