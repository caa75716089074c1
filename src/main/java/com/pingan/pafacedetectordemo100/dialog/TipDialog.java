/*
 * Shows the guide before detection in the same dialog_simple layout TimeOutDialog uses. The title
 * and hint are set in code, the exit button is hidden, and the retry button is relabelled to start
 * detection. A tap dismisses the guide and then calls OnCloseClickListener, which the host must
 * have set. A copy rebuilt from saved state dismisses itself in onCreate, so only the host's
 * freshly shown guide stays.
 */
package com.pingan.pafacedetectordemo100.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

/**
 * The guide shown before detection; closing it starts the detection.
 */
public class TipDialog extends DialogFragment {
    private OnCloseClickListener onCloseClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated guide has lost its listener; the recreated screen shows its own.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The framework copies this flag to the dialog after onCreateView, so only the start
        // button can close the guide.
        setCancelable(false);
        View view = inflater.inflate(MDResourcesUtil.getResLayoutID("dialog_simple"), container, false);
        ((TextView) view.findViewById(MDResourcesUtil.getResIdID("tv_title"))).setText("人脸检测");
        ((TextView) view.findViewById(MDResourcesUtil.getResIdID("tv_tips"))).setText("请正对摄像头，保持光线充足，按提示完成动作");
        // GONE, not INVISIBLE, so the hidden exit button also gives up its space in the layout.
        view.findViewById(MDResourcesUtil.getResIdID("tv_exit")).setVisibility(View.GONE);
        // The layout's retry button is reused as the single start button.
        TextView close = view.findViewById(MDResourcesUtil.getResIdID("tv_re_start"));
        close.setText("开始检测");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the guide is gone when detection starts; if no listener
                // was set, the tap throws a NullPointerException.
                dismiss();
                onCloseClickListener.onCloseClick();
            }
        });
        return view;
    }

    public void setOnCloseClickListener(OnCloseClickListener listener) {
        onCloseClickListener = listener;
    }

    public interface OnCloseClickListener {
        void onCloseClick();
    }
}
