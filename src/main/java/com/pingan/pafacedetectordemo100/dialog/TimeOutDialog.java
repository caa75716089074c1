/*
 * Shows the failure dialog in the dialog_simple layout, found by name through MDResourcesUtil. The
 * title is chosen from the error code, and the two buttons are labelled exit and retry in code.
 * Each button first dismisses the dialog and then calls its own listener, so the host must set
 * both listeners before the dialog is shown.
 */
package com.pingan.pafacedetectordemo100.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

/**
 * The dialog of a failed detection, 0 being the timeout: exit closes the screen, retry detects
 * again.
 */
@SuppressLint("ValidFragment")
public class TimeOutDialog extends DialogFragment {
    /**
     * 0 chooses the timeout title, and any other value the general failure title; the hint text is
     * the same for both.
     */
    private final int errCode;
    private onExitClickListener onExitClickListener;
    private onReDetectClickListener onReDetectClickListener;

    /**
     * The code is kept in a field, not in fragment arguments, so a recreated instance comes
     * through the no-argument constructor with 0.
     */
    public TimeOutDialog(int errCode) {
        this.errCode = errCode;
    }

    /**
     * For the system, which recreates a shown dialog without its code and listeners.
     */
    public TimeOutDialog() {
        this(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog has lost its screen's listeners, and the recreated screen starts over.
        if (savedInstanceState != null) {
            // Allowing state loss lets the dismiss go through even if the host has already saved
            // its state.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set here, before the framework copies the flag to the dialog, which happens after
        // onCreateView; back presses and outside taps are then ignored.
        setCancelable(false);
        // The layout and the ids tv_title, tv_tips, tv_exit and tv_re_start are all looked up by
        // name, so the resources must exist under exactly those names.
        View view = inflater.inflate(MDResourcesUtil.getResLayoutID("dialog_simple"), container, false);
        ((TextView) view.findViewById(MDResourcesUtil.getResIdID("tv_title"))).setText(errCode == 0 ? "检测超时" : "检测失败");
        ((TextView) view.findViewById(MDResourcesUtil.getResIdID("tv_tips"))).setText("请在规定时间内完成动作，重新检测");
        TextView exit = view.findViewById(MDResourcesUtil.getResIdID("tv_exit"));
        exit.setText("退出");
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so the host acts with the dialog already going;
                // if no exit listener was set, the tap throws a NullPointerException.
                dismiss();
                onExitClickListener.onExitClick();
            }
        });
        TextView reDetect = view.findViewById(MDResourcesUtil.getResIdID("tv_re_start"));
        reDetect.setText("重新检测");
        reDetect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Retry works the same way and needs its own listener set; the host starts
                // detection again from here.
                onReDetectClickListener.onReDetectClick();
            }
        });
        return view;
    }

    public void setOnExitClickListener(onExitClickListener listener) {
        onExitClickListener = listener;
    }

    public void setOnReDetectClickListener(onReDetectClickListener listener) {
        onReDetectClickListener = listener;
    }

    public interface onExitClickListener {
        void onExitClick();
    }

    public interface onReDetectClickListener {
        void onReDetectClick();
    }
}
