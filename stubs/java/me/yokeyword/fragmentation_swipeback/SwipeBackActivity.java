package me.yokeyword.fragmentation_swipeback;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import me.yokeyword.fragmentation.SwipeBackLayout;

/**
 * Stand-in for the swipe-back library's activity: a FragmentActivity that a swipe from the left
 * edge across more than a third of the screen closes, while the swipe is enabled.
 */
public class SwipeBackActivity extends FragmentActivity {
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        swipeBackLayout = new SwipeBackLayout(this);
        super.onCreate(savedInstanceState);
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackLayout.setEnable(enable);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (swipeBackLayout.isSwipedBack(event, getWindow().getDecorView().getWidth())) {
            finish();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
