/*
 * Gives each page-callable module its context and web view, plus helpers that request permissions,
 * explain a denial in a dialog, start an activity whose result comes back through
 * onActivityResult, and answer the page with a CallbackInfo sent to the web view.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pelronor.MDEngineManager;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;

/**
 * Base of the modules that pages call through the bridge; a module answers the page through
 * excuteCallback.
 */
public class MDModule {
    protected Context mContext;
    protected MDWebview mWebview;

    public MDModule(Context context, MDWebview webview) {
        mContext = context;
        mWebview = webview;
    }

    /**
     * Every result of the host reaches the module that asked for one; the module filters on the
     * request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * mContext must be a FragmentActivity, because the request goes through a fragment that
     * PermissionUtils adds to it.
     */
    public void setPermiss(String[] permissions, PermissionUtils.OnPermissionListener listener) {
        PermissionUtils.requestPermissions((FragmentActivity) mContext, permissions, listener);
    }

    public void showPermissionDialog(String permissionNames, String message) {
        new AlertDialog.Builder(mContext)
                .setTitle("权限申请")
                .setMessage("请在设置中开启" + permissionNames + message)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * The host is told about this module before the activity starts, so that the activity's result
     * reaches this module's onActivityResult.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        MDActivity activity = MDEngineManager.getInstance().getActivity();
        activity.registerAcitvityForResult(this);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Packs the three values into a CallbackInfo; the web view then runs the page callback on the
     * UI thread.
     */
    public void excuteCallback(String callbackId, String data, String error) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = error;
        excuteCallback(info);
    }

    public void excuteCallback(CallbackInfo info) {
        mWebview.excuteCallback(info);
    }
}
