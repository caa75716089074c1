package me.yokeyword.fragmentation;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Stand-in for the swipe-back library's layout: it follows a swipe that starts at the chosen edge
 * and tells when it went far enough to close the screen.
 */
public class SwipeBackLayout {
    public static final int EDGE_LEFT = 1;
    private static final int EDGE_SIZE_DP = 20;
    private final float edgeSize;
    private boolean enable;
    private int edgeOrientation = EDGE_LEFT;
    private float downX = -1;

    public SwipeBackLayout(Context context) {
        edgeSize = EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEdgeOrientation(int orientation) {
        edgeOrientation = orientation;
    }

    /**
     * @return true when the event ends a swipe from the left edge across more than a third of
     * the width
     */
    public boolean isSwipedBack(MotionEvent event, int width) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean atEdge = enable && edgeOrientation == EDGE_LEFT && event.getX() <= edgeSize;
                downX = atEdge ? event.getX() : -1;
                return false;
            case MotionEvent.ACTION_UP:
                boolean swiped = downX >= 0 && event.getX() - downX > width / 3f;
                downX = -1;
                return swiped;
            case MotionEvent.ACTION_CANCEL:
                downX = -1;
                return false;
            default:
                return false;
        }
    }
}
