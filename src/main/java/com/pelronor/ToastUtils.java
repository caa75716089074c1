/*
 * Shows a short toast through the application context, which needs MDApplication to have been
 * created first.
 */
package com.pelronor;

import android.widget.Toast;

import com.pelronor.hybird.md.engine.context.MDApplication;

public class ToastUtils {

    public static void show(String text) {
        Toast.makeText(MDApplication.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
