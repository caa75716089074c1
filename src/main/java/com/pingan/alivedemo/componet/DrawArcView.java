/*
 * Draws a face-capture overlay: a white cover with a clear circle, a ring just outside that
 * circle, and a progress arc that starts at the top and runs clockwise. The circle's center starts
 * at half the screen width and 280 dp from the top, with a radius of 0.55 times that half width;
 * setCirclePosition can replace both. Callers feed a 0 to 1 progress through setProgress and can
 * recolor the ring. onDraw reschedules itself every 14 ms, so the arc animates continuously. While
 * progress is within 0 to 0.95, the arc's end swings back and forth by up to about 15 degrees with
 * a dot on its tip; outside that range a full ring is drawn.
 */
package com.pingan.alivedemo.componet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

public class DrawArcView extends View {
    private static final String TAG = DrawArcView.class.getSimpleName();
    /**
     * Degrees added to or removed from the swing offset each frame; a 0 to 15 swing takes 30
     * frames, about 420 ms at 14 ms per frame.
     */
    private static final float sStep = .5f; // 旋转步长
    public static final float S_screenCircleThr = 0.55f; // 屏幕内圆占屏幕比例阈值
    private static final float S_screenCircleStrokeWidth = 24f; // 大圆圈strokewidth
    private static final int S_screenDpY = 280;
    /**
     * Gap in px from the inner circle to the ring; also used as the radius of both progress dots.
     */
    private static final float S_screenCircleOut = 12f; // 大圆圈外侧
    private static final int startAngle = -90;
    private static final int sAngleRange = 15;
    private Paint paint;
    private float progress;
    private float circleX;
    private float circleY;
    private float circleRadius;
    private int forwardColor = Color.parseColor(COLOR_ORANGE);
    private int backwardColor = Color.parseColor(COLOR_TRAN);
    /**
     * Swing offset in degrees and its direction, carried from frame to frame.
     */
    private float add = 0;
    private boolean increase = true;
    private static final String COLOR_TRAN = "#08333333";
    private static final String COLOR_ORANGE = "#F05A23";
    /**
     * Written in drawArcView and read by drawRoundPoint, so the tip dot lands where the arc ends.
     */
    private int sweepAngle = 30;

    public DrawArcView(Context context) {
        super(context);
        paint = new Paint();
        init();
    }

    public DrawArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        init();
    }

    public DrawArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        init();
    }

    private void init() {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        float cx = outSize.x / 2f;

        // 距离顶部设置的Y，float
        float dpY = dp2px(S_screenDpY);

        setCirclePosition(cx, dpY);
    }

    public void setCirclePosition(float cx, float cy) {
        this.circleX = cx;
        this.circleY = cy;
        // The radius scales with cx only; cx 540 px gives 297 px, and cy has no effect.
        this.circleRadius = cx * S_screenCircleThr;

        Log.i(TAG, "圆心cx=" + cx + ", cy=" + cy + ", 内圆radius=" + circleRadius);
    }

    public void setProgressColor(int forwardColor, int backwardColor) {
        this.forwardColor = forwardColor;
        this.backwardColor = backwardColor;
    }

    public int getCircleX() {
        return (int) circleX;
    }

    public int getCircleY() {
        return (int) circleY;
    }

    public int getRadius() {
        // Adds the 24 px stroke width, so radius 297 reports 321; the int casts here and above
        // truncate.
        return (int) (circleRadius + S_screenCircleStrokeWidth);
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackgroundCover(canvas);
        // The cover is drawn first so that the ring and arc paint over it.
        drawArcView(canvas);
        //通过定期刷新重新绘制
        postInvalidateDelayed(14);
    }

    private void drawBackgroundCover(Canvas canvas) {
        paint.setAntiAlias(true);
        canvas.drawColor(Color.WHITE); //白色蒙版

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        // XOR of two opaque colors yields zero alpha, so the circle is cut out of the white cover
        // rather than painted black.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        //绘制黑色圆形, 内圆
        canvas.drawCircle(circleX, circleY, circleRadius, paint);
        // Cleared so the ring and arc that follow use normal blending.
        paint.setXfermode(null);
    }

    private void drawArcView(Canvas canvas) {
        paint.setAntiAlias(true);
        // 描边大圆 -> 0-100逆，绘圆
        paint.setColor(backwardColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(S_screenCircleStrokeWidth);
        float outRadius = circleRadius + S_screenCircleOut;
        canvas.drawCircle(circleX, circleY, outRadius, paint);

        // 当前点 - 打点
        paint.setColor(forwardColor);
        // The fixed dot at the top marks the arc's start; it is hidden only while progress is
        // exactly zero.
        if (progress != 0f) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(circleX, circleY - circleRadius - S_screenCircleOut,
                    S_screenCircleOut, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        // Forces the arc color fully opaque, whatever alpha forwardColor carries.
        paint.setAlpha(255);
        RectF oval = new RectF(circleX - outRadius, circleY - outRadius, circleX
                + outRadius, circleY + outRadius);
        // Any progress below 0 or above 0.95 counts as done: a whole ring, with no swing and no
        // tip dot.
        if (!(progress >= 0f && progress <= .95f)) {
            sweepAngle = 360;
            canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
        } else {
            // Progress 0.5 gives 180 degrees, drawn as 180 + add; progress exactly 0 uses 15
            // degrees, so a short arc still shows.
            sweepAngle = progress > 0f ? Math.round(360 * progress) : sAngleRange;
            canvas.drawArc(oval, startAngle, sweepAngle + add, false, paint);
            drawRoundPoint(circleX, circleY, circleRadius, canvas);
            // add climbs by 0.5 until it passes 15 (it peaks at 15.5), then falls until it reaches
            // 0, then climbs again.
            if (increase) {
                add += sStep;
                increase = add <= sAngleRange;
            } else {
                add -= sStep;
                increase = add <= 0;
            }
        }
    }

    private void drawRoundPoint(float cx, float cy, float radius, Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        PointF p1 = new PointF(cx, cy - radius - S_screenCircleOut);
        PointF pCenter = new PointF(cx, cy);
        // Rotating the top point by the drawn sweep puts the dot exactly on the arc's moving end.
        Point point2 = calcNewPoint(p1, pCenter, sweepAngle + add);
        canvas.drawCircle(point2.x, point2.y, S_screenCircleOut, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 计算p1点绕pCenter点,转angle角度后新的点
     *
     * @param p1
     * @param pCenter
     * @param angle
     * @return
     */
    private Point calcNewPoint(PointF p1, PointF pCenter, float angle) {
        float newX = 0;//新X坐标
        float newY = 0;//新Y坐标
        float sinx = (float) Math.sin((float) (angle * Math.PI / 180));
        float cosx = (float) Math.cos((float) (angle * Math.PI / 180));
        // 进行旋转然后的结果
        newX = (p1.x - pCenter.x) * cosx - (p1.y - pCenter.y) * sinx + pCenter.x;
        newY = (p1.x - pCenter.x) * sinx + (p1.y - pCenter.y) * cosx + pCenter.y;
        // Truncated to int pixels, so the dot can sit up to a pixel off the arc.
        return new Point((int) newX, (int) newY);
    }

    /**
     * dp转px
     *
     * @param value
     * @return
     */
    protected float dp2px(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
