package com.pingan.reai.face.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the newer detector SDK's aurora view: it fills everything around the circle it was
 * given with its current colour, 0 being no light, and tells its listener each change.
 */
public class ReAuroraView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circleX;
    private int circleY;
    private int circleRadius;
    private int color;
    private AuroraColorChangeListener listener;

    public ReAuroraView(Context context) {
        this(context, null);
    }

    public ReAuroraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setCircleXY(int x, int y) {
        circleX = x;
        circleY = y;
    }

    public void setCircleRadius(int radius) {
        circleRadius = radius;
    }

    public void setAuroraColorChangeListener(AuroraColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Lights the view in the colour; 0 turns it off.
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
        if (listener != null) {
            listener.onDrawColor(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (color != 0) {
            // A ring from the circle's edge outwards, wide enough to reach every corner.
            float width = 2f * (getWidth() + getHeight());
            paint.setColor(color);
            paint.setStrokeWidth(width);
            canvas.drawCircle(circleX, circleY, circleRadius + width / 2, paint);
        }
    }

    public interface AuroraColorChangeListener {
        void onDrawColor(int color);
    }
}
