/*
 * Builds a spinner-style progress dialog that a touch outside it does not close; the caller sets
 * its text and shows it.
 */
package com.pelronor;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogFactory {

    public static ProgressDialog create(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
