/*
 * Shows an instruction screen for the detection mode read from ApiConstants.getMode(), picking the
 * image, title and description per mode. The continue button opens FaceDetectActivity for a result
 * with request code FACEDETECTWHAT. Whatever comes back is copied onto this activity's own result
 * and the screen closes, so the caller of TipsActivity receives the detector's result code and
 * data. A three-second CountDownTimer can disable the button, show the remaining seconds and then
 * re-enable it.
 */
package com.pingan.alivedemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pingan.alivedemo.common.ApiConstants;
import com.pelronor.mdpafacedetector.R;

public class TipsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TipsActivity.class.getSimpleName();
    public static final String EXTRA_FROM_MAIN = "extra_from_main";
    public static final int FACEDETECTWHAT = 0x88;

    /**
     * Ticks once per second over 3000 ms; onTick shows whole seconds left by integer division,
     * e.g. 2999 ms gives "2".
     */
    private CountDownTimer timer = new CountDownTimer(3000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // The button is disabled again on every tick; only onFinish enables it and restores
            // the normal label.
            mContinueButton.setEnabled(false);
            mContinueButton.setText(getString(R.string.act_tips_btn_disable, String.valueOf(millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            mContinueButton.setEnabled(true);
            mContinueButton.setText(R.string.act_tips_btn);
        }
    };

    private Button mContinueButton;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_tips_new;
    }

    @Override
    protected void baseInit(Bundle savedInstanceState) {
        initView();

        getIntent().getBooleanExtra(EXTRA_FROM_MAIN, false);
        // The button starts enabled with its normal label, without waiting for the timer.
        mContinueButton.setEnabled(true);
        mContinueButton.setText(R.string.act_tips_btn);
    }

    @Override
    protected void initStatusBar() {
        findViewById(R.id.temp);
    }

    private void initView() {
        ImageView showIv = findViewById(R.id.iv_tips_show);
        TextView nameTv = findViewById(R.id.tv_tips_mode) ;
        TextView introductionTv = findViewById(R.id.tv_tips_introduction);
        TextView mBackTextView = findViewById(R.id.tv_back_tips);
        mContinueButton = findViewById(R.id.btn_continue);
        mBackTextView.setOnClickListener(this);
        mContinueButton.setOnClickListener(this);
        findViewById(R.id.iv_setting).setOnClickListener(this);
        // A mode with no case here, such as MODE_CUSTOM, keeps whatever image and texts the layout
        // defines.
        switch (ApiConstants.getMode()) {
            case ApiConstants.DetectMode.MODE_SILENCE:
                showIv.setImageResource(R.mipmap.tips_silence);
                nameTv.setText(R.string.act_tips_title_silence);
                introductionTv.setText(R.string.act_tips_info_silence);
                break;
            case ApiConstants.DetectMode.MODE_ACTION:
                showIv.setImageResource(R.mipmap.tips_action);
                nameTv.setText(R.string.act_tips_title_action);
                introductionTv.setText(R.string.act_tips_info_action);
                break;
            case ApiConstants.DetectMode.MODE_AURORA:
                showIv.setImageResource(R.mipmap.tips_aurora);
                nameTv.setText(R.string.act_tips_title_aurora);
                introductionTv.setText(R.string.act_tips_info_aurora);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_back_tips) {
            finish();
        } else if (id == R.id.btn_continue) {
            // Goes through the base debounce, so a double tap launches the detector only once.
            toNextActivity(FaceDetectActivity.class, true, FACEDETECTWHAT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the detector's result code and data unchanged, whatever the request code, then
        // closes so the caller sees them.
        setResult(resultCode, data);
        finish();
    }
}
