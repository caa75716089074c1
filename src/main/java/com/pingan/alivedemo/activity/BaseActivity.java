/*
 * Base for the demo's activities. onCreate turns on left-edge swipe-back, inflates the subclass
 * layout and creates a LoadingDialog, then calls the subclass hooks baseInit and initStatusBar in
 * that order, so both hooks can already find views. toNextActivity guards navigation with the
 * isClick flag: the first launch sets it and only onResume clears it, so repeated taps before this
 * activity is back in front open a single screen. The back key finishes the activity directly.
 */
package com.pingan.alivedemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pingan.alivedemo.componet.LoadingDialog;
import com.pingan.alivedemo.utils.ScreenUtils;
import com.pelronor.hybird.md.engine.context.MDApplication;

import me.yokeyword.fragmentation.SwipeBackLayout;
import me.yokeyword.fragmentation_swipeback.SwipeBackActivity;

/**
 * 所有Activity的基类
 */
public abstract class BaseActivity extends SwipeBackActivity {
    /**
     * Debounce flag for toNextActivity; true from a launch until the next onResume.
     */
    private boolean isClick = false;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setDefault(this);
        setSwipeBackEnable(true);
        SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setEdgeOrientation(SwipeBackLayout.EDGE_LEFT);
        int layoutId = getLayoutId();
        // A zero or negative id skips setContentView, so a subclass can build its own content in
        // baseInit.
        if (layoutId > 0) {
            setContentView(layoutId);
        }
        mLoadingDialog = new LoadingDialog();
        baseInit(savedInstanceState);
        initStatusBar();
    }

    protected void showShortToast(String msg) {
        Toast.makeText(MDApplication.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is consumed; auto-repeat events (repeat count above zero)
        // fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected abstract void initStatusBar();//状态栏

    protected abstract void baseInit(Bundle savedInstanceState);

    protected abstract int getLayoutId();

    public LoadingDialog getLoadingDialog() {
        return mLoadingDialog;
    }

    protected synchronized void toNextActivity(Class<? extends BaseActivity> toActivity, boolean finish, int requstCode) {
        toNextActivity(toActivity, null, finish, requstCode);
    }

    protected synchronized void toNextActivity(Class<? extends BaseActivity> toActivity, Bundle bundle, boolean finish, int requstCode) {
        // While isClick is true, every further call is dropped silently, even one with a different
        // target.
        if (!isClick) {
            isClick = true;
            openActivity(toActivity, bundle,  requstCode);
        }
    }


    protected void openActivity(Class<? extends BaseActivity> toActivity, Bundle parameter) {
        Intent intent = new Intent(BaseActivity.this, toActivity);
        if (parameter != null) {
            intent.putExtras(parameter);
        }

        startActivity(intent);
    }

    protected void openActivity(Class<? extends BaseActivity> toActivity, Bundle parameter, int requstCode) {
        Intent intent = new Intent(BaseActivity.this, toActivity);
        if (parameter != null) {
            intent.putExtras(parameter);
        }

        startActivityForResult(intent, requstCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms toNextActivity once this activity is visible again, for example after the
        // launched activity returns.
        isClick = false;
    }
}
