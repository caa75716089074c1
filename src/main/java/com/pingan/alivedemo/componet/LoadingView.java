/*
 * Spinner of 14 white dots of growing size on a ring, redrawn every 75 ms. Each frame advances the
 * starting rotation by one dot's angle, so the pattern appears to spin. The view always measures
 * as a square of side width.
 */
package com.pingan.alivedemo.componet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pelronor.mdpafacedetector.R;

public class LoadingView extends View {
    private Context context;
    private Paint rectPaint;
    private int pos = 0;
    private int width;
    private int height;
    private static final String TAG = LoadingView.class.getSimpleName();

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public LoadingView(Context context) {
        this(context, null);
        this.context = context;
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init();
    }


    private void init() {
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.AT_MOST) {
            // Under any AT_MOST constraint the side is fixed at 200 px; height is not set here,
            // but only width is used later.
            width = 200;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
            // Otherwise the smaller size wins; 300 by 500 gives a 300 square.
            width = Math.min(width, height);
        }
        setMeasuredDimension(width, width);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        pos++;
        // pos cycles 0 to 13 and turns the whole pattern by pos times 360/14 degrees; pos 7 gives
        // 180.
        pos = pos % 14;
        canvas.rotate(pos * 360f / 14, width / 2, width / 2);
        // 绘制圆点
        for (int i = 0; i < 14; i++) {
            canvas.rotate(360f / 14, width / 2, width / 2);
            rectPaint.setColor(ContextCompat.getColor(context, R.color.color_white_FFFFFF));
            // With width 200 every dot center sits at y 62 (integer division), and dot i has
            // radius about 0.6 times i, so dot 0 has zero size.
            canvas.drawCircle(width / 2, width / 16 + width / 4, width / 24f / 14 * i, rectPaint);
        }
        postInvalidateDelayed(75);

    }
}
