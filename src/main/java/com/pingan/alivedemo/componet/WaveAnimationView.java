/*
 * Wraps an inflated WaveLoadingAnimationView and drives its level through setK. Each layout
 * records the view's height and top margin in dp. changeStatus(START_ANIMATION) starts the wave at
 * height minus margin, and every draw callback runs rise, which lowers the level by 1 until it
 * reaches half the height and then holds in WAIT_ANIMATION. After changeStatus(FINISH_ANIMATION),
 * each callback lowers the level by 2 until it reaches 0, then stops the wave and notifies the
 * finish listener.
 */
package com.pingan.alivedemo.componet;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelronor.mdpafacedetector.R;

public class WaveAnimationView extends RelativeLayout {

    private static final String TAG = WaveAnimationView.class.getSimpleName();

    /**
     * changeStatus acts only on START_ANIMATION and FINISH_ANIMATION. WAIT_ANIMATION is entered
     * only from rise.
     */
    public static final int START_ANIMATION = 0;
    public static final int WAIT_ANIMATION = 1;
    public static final int FINISH_ANIMATION = 2;

    /**
     * Fraction of the height at which the rising phase stops and waiting begins.
     */
    public static final float DEFAULT_WAIT_PERCENTAGE = 0.5F;

    private WaveLoadingAnimationView waveView;

    /**
     * Starts as FINISH_ANIMATION so that the first START_ANIMATION request is accepted.
     */
    private int animationStatus = FINISH_ANIMATION;

    /**
     * height and marginTop are in dp and refreshed on every layout. waveHeight is the current
     * level passed to setK.
     */
    private int height;
    private int marginTop;
    private int waveHeight;

    public WaveAnimationView(Context context) {
        super(context);
        init();
    }

    public WaveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View inflate = View.inflate(getContext(), R.layout.view_wave_loading, this);
        waveView = inflate.findViewById(R.id.wav);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Before the first layout both values are 0, so a start at that point gives level 0, and
        // the first rise moves straight to WAIT_ANIMATION.
        height = px2dip(getContext(), getMeasuredHeight());
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Read only when the parent supplies RelativeLayout parameters. Otherwise marginTop keeps
        // its previous value, which is 0 at first.
        if (layoutParams instanceof LayoutParams) {
            marginTop = px2dip(getContext(), ((LayoutParams) layoutParams).topMargin);
        }

    }

    public int getAnimationStatus() {
        return animationStatus;
    }

    public void changeStatus(int status) {
        switch (status) {
            case START_ANIMATION:
                // Ignored unless the status is FINISH_ANIMATION, so a repeated start, or a start
                // during the wait, does not restart the wave.
                if (animationStatus == FINISH_ANIMATION) {
                    animationStatus = START_ANIMATION;
                    startWaveAnimation();
                }
                break;

            case FINISH_ANIMATION:
                // Stops nothing directly. The next draw callback sees this status and begins
                // draining the level through onWaveViewFinished.
                animationStatus = FINISH_ANIMATION;
                break;

            default:
                break;
        }
    }

    private void startWaveAnimation() {
        // For example, height 300 dp with a 40 dp top margin gives a starting level of 260.
        waveHeight = height - marginTop;
        waveView.setK(waveHeight);
        this.setVisibility(VISIBLE);
        waveView.startAnimation();
        Log.i(TAG, "height=" + height + ", marginTop=" + marginTop + ",waveHeight=" + waveHeight);
        waveView.setOnDrawCallback(new WaveLoadingAnimationView.onDrawCallback() {
            @Override
            public void onDrawBack(int k) {
                rise();
            }
        });
    }


    private void rise(){
        if (animationStatus == START_ANIMATION){
            // With height 300, the level falls by 1 per draw from 260 until it is at or below 150,
            // which takes 110 draws, and then the status becomes WAIT_ANIMATION.
            if (waveHeight <= DEFAULT_WAIT_PERCENTAGE * height){
                animationStatus = WAIT_ANIMATION;
            }else {
                waveHeight = waveHeight - 1;
                waveView.setK(waveHeight);
            }
        }else if (animationStatus == FINISH_ANIMATION){
            onWaveViewFinished();
        }
    }

    private void onWaveViewFinished() {
        // Drains faster than the rise. From 150 it takes 75 draws to reach 0, at which point the
        // wave is stopped and the listener is called.
        waveHeight = waveHeight - 2;
        waveView.setK(waveHeight);
        if (waveHeight <= 0) {
            waveView.stopAnimation();
            if (onFinishListener != null){
                onFinishListener.finish();
            }
        }
    }

    /**
     * Rounds to the nearest dp for non-negative input. For example, 301 px at density 2.0 gives
     * 150.5 + 0.5 = 151.0, which becomes 151.
     */
    public int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }



    public interface OnFinishWaveAnimationListener{
        void finish();
    }
    private OnFinishWaveAnimationListener onFinishListener;
    public void setOnFinishListener(OnFinishWaveAnimationListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }
}
