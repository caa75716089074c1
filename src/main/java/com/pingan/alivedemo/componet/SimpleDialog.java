/*
 * Shows a centered message dialog whose title, tip text and one or two buttons are chosen by an
 * integer tag passed to the constructor. initView looks up the layout's text views, fills them
 * from the branch that matches the tag, and then wires the click handlers. A left-button tap calls
 * the left listener and a right-button tap calls the confirm listener, and either tap then
 * dismisses the dialog. getLayoutParams makes the window 5/6 of the screen width for the
 * result-tips tag and 3/4 for every other tag. A dialog recreated by the system is dismissed at
 * once in onCreate.
 */
package com.pingan.alivedemo.componet;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelronor.mdpafacedetector.R;

/**
 * @description:错误弹框
 */
@SuppressLint("ValidFragment")
public class SimpleDialog extends BaseDialogFragment {

    /**
     * Tag codes for the constructor. initView compares the stored tag against each code in turn,
     * and the values are not contiguous (0, 1, 5–12, 21–26, 101), so they only need to stay
     * distinct from one another.
     */
    public static final int FACE_DETECT_TIME_OUT = 0;

    public static final int FACE_BACK = 1;

    public static final int CAMERE_OPEN_ERROR = 11;

    public static final int SDK_AUTH_ILLEGAL_ERROR = 5;

    public static final int SDK_AUTH_FAILED_ERROR = 6;

    public static final int SDK_INIT_FAILED_ERROR = 7;

    public static final int SDK_INIT_TOKEN_UNAVAILABLE = 8;

    public static final int SDK_TOKEN_TIME_OUT = 9;

    public static final int SDK_BIAP_NETWORK_ERROR = 10;

    public static final int SDK_BILLING_NETWORK_ERROR = 12;

    public static final int FACE_ATTACK = 21;

    public static final int FACE_DETECT_UNALIVE = 22;

    public static final int FACE_DETECT_AURORA_ERROR = 23;

    public static final int SDK_RESULT_TIPS = 101;
    /**
     * 拼接后图片质量检测不通过
     */
    public static final int FACE_DETECT_AURORA_DATA_INVALID = 24;
    /**
     * 拼接算法没有结果
     */
    public static final int FACE_SPLICE_ERROR = 25;
    /**
     * 动作识别算法没结果
     */
    public static final int FACE_ACTION_ERROR = 26;

    /**
     * Read at tap time, so it can be set any time before the button is pressed. While it is null,
     * tapping the right button does nothing and the dialog stays open.
     */
    private OnConfirmClickListener onConfirmListener;

    /**
     * Read at tap time like the confirm listener. While it is null, tapping the left button
     * neither calls anything nor dismisses the dialog.
     */
    private OnLeftButtonClickListener onLeftButtonClickListener;

    /**
     * Set only by the one-argument constructor. The no-argument constructor leaves it at 0, which
     * equals FACE_DETECT_TIME_OUT.
     */
    private int tag;

    public SimpleDialog(int tag) {
        super();
        this.tag = tag;
    }

    /**
     * For the system, which recreates a shown dialog without its tag and listeners.
     */
    public SimpleDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog has lost its screen's listeners, and the recreated screen starts over.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * All four views are looked up in initView, and initEvent attaches its handlers to them, so
     * initEvent has to run after those lookups.
     */
    private TextView tvExit;

    private TextView tvReStart;

    private TextView tvTitle;

    private TextView tvTips;

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_simple;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        tvExit = rootView.findViewById(R.id.tv_exit);
        tvTitle = rootView.findViewById(R.id.tv_title);
        tvTips = rootView.findViewById(R.id.tv_tips);
        tvReStart = rootView.findViewById(R.id.tv_re_start);
        // Each branch sets the title, the tips and the button labels. Where the right button is
        // hidden, its text is left as the layout gives it. FACE_ATTACK is the only case that hides
        // the left button and shows only a confirm button. A tag that matches no branch keeps the
        // layout's texts and visibilities but still gets click handlers.
        if (tag == FACE_ATTACK) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_attack_tips);
            tvExit.setText("");
            tvReStart.setText(R.string.warning_dialog_confirm);
            tvExit.setVisibility(View.GONE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_DETECT_TIME_OUT) {
            tvTitle.setText(R.string.warning_dialog_timeout_title);
            tvTips.setText(R.string.warning_dialog_detect_timeout_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_DETECT_UNALIVE) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_unalive_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_DETECT_AURORA_ERROR) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_aurora_error_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        }  else if (tag == FACE_DETECT_AURORA_DATA_INVALID) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_aurora_data_invalid_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        }  else if (tag == FACE_SPLICE_ERROR) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_splice_error_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        }  else if (tag == FACE_ACTION_ERROR) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_action_error_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_BACK) {
            tvTitle.setText(R.string.warning_dialog_exit_title);
            tvTips.setText(R.string.warning_dialog_exit_tips);
            tvExit.setText(R.string.warning_dialog_cancel);
            tvReStart.setText(R.string.warning_dialog_confirm);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == SDK_AUTH_ILLEGAL_ERROR) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_auth_illegal_tips);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_AUTH_FAILED_ERROR) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_auth_failed_tips);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_INIT_FAILED_ERROR) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_sdk_init_failed_tips);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_INIT_TOKEN_UNAVAILABLE) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_token_invaild_tips);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_RESULT_TIPS) {
            tvTitle.setText(R.string.act_result_detail_dialog_title);
            tvTips.setText(R.string.act_result_detail_dialog_tips);
            tvExit.setText(R.string.act_result_detail_dialog_confirm);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_TOKEN_TIME_OUT) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_token_time_out);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_BIAP_NETWORK_ERROR) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_biap_network_error);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == SDK_BILLING_NETWORK_ERROR) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_billing_network_error);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == CAMERE_OPEN_ERROR) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_camera_error);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        }
        // Runs last, because the handlers are attached to the views found above.
        initEvent();
    }

    /**
     * Adjusts the base class's window parameters. For example, on a screen 1080 px wide the
     * result-tips dialog gets 1080*5/6 = 900 px and any other tag gets 1080*3/4 = 810 px.
     * Multiplying before dividing keeps the integer result as close as possible.
     */
    @Override
    protected WindowManager.LayoutParams getLayoutParams(WindowManager.LayoutParams params, DisplayMetrics dm) {
        WindowManager.LayoutParams window;
        // With no incoming parameters, fresh defaults are returned, with no width or gravity
        // applied.
        if (params == null){
            window = new WindowManager.LayoutParams();
        }else {
            if (tag == SDK_RESULT_TIPS){
                window = params;
                window.width = dm.widthPixels * 5 / 6;
            } else {
                window = params;
                window.width = dm.widthPixels * 3 / 4;
            }

            window.gravity = Gravity.CENTER;
        }
        return window;
    }

    private void initEvent() {
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnLeftButtonClickListener(onLeftButtonClickListener);
                // The dialog is dismissed only when a listener exists. Otherwise the tap is
                // ignored.
                if (onLeftButtonClickListener != null) {
                    onLeftButtonClickListener.onLeftButtonClick();
                    // Dismisses after the callback returns, so the callback runs while the dialog
                    // is still showing.
                    SimpleDialog.this.dismiss();
                }
            }
        });
        tvReStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnConfirmClickListener(onConfirmListener);
                if (onConfirmListener != null) {
                    onConfirmListener.onConfirmClick();
                    SimpleDialog.this.dismiss();
                }
            }
        });

    }

    /**
     * Replaces any earlier listener. Passing null makes the left button inert.
     */
    public void setOnLeftButtonClickListener(OnLeftButtonClickListener listener) {
        onLeftButtonClickListener = listener;
    }


    /**
     * Replaces any earlier listener. Passing null makes the right button inert.
     */
    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        onConfirmListener = listener;
    }

    /**
     * Returns false whenever no Dialog object exists, so it is safe to call before the dialog is
     * shown.
     */
    public boolean isShowing() {
        if (getDialog() != null) {
            return getDialog().isShowing();
        }
        return false;
    }

    /**
     * Called for the left button, tvExit.
     */
    public interface OnLeftButtonClickListener {
        void onLeftButtonClick();
    }

    /**
     * Called for the right button, tvReStart.
     */
    public interface OnConfirmClickListener {
        void onConfirmClick();
    }

}
