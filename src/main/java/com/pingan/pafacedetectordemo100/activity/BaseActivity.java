/*
 * Base for the screens: onCreate hides the title bar, installs the layout returned by getLayoutId
 * when it is positive, and only then calls baseInit, so subclasses can look up their views in
 * baseInit. It also offers helpers to open another screen and a back key handler that finishes the
 * screen.
 */
package com.pingan.pafacedetectordemo100.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

/**
 * Activity基类
 */

public abstract class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutResId = getLayoutId();
        // Window features must be requested before setContentView, otherwise Android throws when
        // the title bar is removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A layout id of 0 or less skips setContentView, leaving the subclass to build its content
        // itself.
        if (layoutResId > 0){
            setContentView(layoutResId);
        }
        baseInit(savedInstanceState);
    }

    /**
     * 设置Activity的布局
     * @return Activity布局文件resId
     */
    protected abstract int getLayoutId();

    /**
     * 初始化数据
     * @param savedInstanceState 用于取出Bundle传递过来的数据
     */
    protected abstract void baseInit(Bundle savedInstanceState);

    protected void showShortToast(Context context,String message){
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
    }

    /**
     * 打开Activity
     */
    protected void openActivity(Class<? extends BaseActivity> toActivity){
        // A null bundle makes the other overload start the screen with no extras.
        openActivity(toActivity,null);
    }

    /**
     * 打开Activity
     */
    protected void openActivity(Class<? extends BaseActivity> toActivity, Bundle parameter){
        // Explicit intent aimed at the given class.
        Intent intent = new Intent(this,toActivity);
        if (parameter != null){
            intent.putExtras(parameter);
        }
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnVal = true;
        // Only the first press finishes the activity; held-down repeats fall through to super.
        // Returning true marks the event consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
        } else {
            returnVal = super.onKeyDown(keyCode, event);
        }
        return returnVal;
    }

}
