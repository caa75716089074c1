/*
 * Draws a sine wave across the full width, with its midline k dp from the top and an amplitude of
 * 8 dp, and fills everything below it. startAnimation posts a runnable that adds 0.2 to the phase,
 * redraws, reports k to the callback and reposts itself every 16 ms. This repeats until
 * stopAnimation clears the flag and removes the runnable. setK moves the midline at any time, and
 * the next draw picks it up.
 */
package com.pingan.alivedemo.componet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A wave whose crest lies k dp from the top, filled below. While animating it moves on each frame
 * and reports k to the draw callback.
 */
public class WaveLoadingAnimationView extends View {
    /**
     * About one frame at 60 Hz.
     */
    private static final long FRAME_MILLIS = 16;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int k;
    /**
     * Phase shift in radians; it only grows, and since sine is periodic every value still draws a
     * whole wave.
     */
    private float phase;
    private boolean animating;
    private onDrawCallback drawCallback;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // stopAnimation clears the flag before removing the runnable, so a frame that still
            // runs returns without reposting.
            if (animating) {
                phase += 0.2f;
                invalidate();
                if (drawCallback != null) {
                    drawCallback.onDrawBack(k);
                }
                // Reposting keeps a single chain of frames alive; the flag check in startAnimation
                // stops a second chain from starting.
                postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    public WaveLoadingAnimationView(Context context) {
        this(context, null);
    }

    public WaveLoadingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#CCF05A23"));
    }

    public void setK(int k) {
        this.k = k;
        invalidate();
    }

    public void startAnimation() {
        if (!animating) {
            animating = true;
            post(frame);
        }
    }

    public void stopAnimation() {
        animating = false;
        removeCallbacks(frame);
    }

    public void setOnDrawCallback(onDrawCallback callback) {
        drawCallback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        // k is in dp; for example, k = 50 at density 2 puts the midline 100 px down.
        float top = k * density;
        float amplitude = 8 * density;
        int width = getWidth();
        path.reset();
        path.moveTo(0, top);
        // Samples every 8 px, and one sine period spans the width; Math.max avoids dividing by
        // zero when the width is 0. Example: width 400, x = 100, phase 0 gives sin(π/2) = 1, so
        // the point sits one amplitude below the midline.
        for (int x = 0; x <= width; x += 8) {
            path.lineTo(x, top + amplitude * (float) Math.sin(2 * Math.PI * x / Math.max(width, 1) + phase));
        }
        // These two lines go down the right edge and back along the bottom, so the closed path
        // fills the area under the wave even when the width is not a multiple of 8.
        path.lineTo(width, getHeight());
        path.lineTo(0, getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }

    public interface onDrawCallback {
        void onDrawBack(int k);
    }
}
