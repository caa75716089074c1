/*
 * Lets a web page run camera face detection and get back the captured face as JSON. The
 * constructor reads the "xjFace" configuration, fills in the detection library's authentication
 * constants, starts the library and sets up sound playback. detect asks for permissions, stores
 * the caller's callback id and opens the detection screen for a result; onActivityResult turns
 * that result into a FaceDetectResult. On success the image is encoded to base64 on a worker
 * thread before it is returned; a cancel returns code 4 at once; both answers go to the stored
 * callback id.
 */
package com.pelronor.hybird.module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pingan.ai.face.entity.PaFaceDetectFrame;
import com.pingan.alivedemo.utils.BitmapUtil;
import com.pingan.alivedemo.utils.SoundPlayUtils;
import com.pingan.pafacedetectordemo100.App;
import com.pingan.pafacedetectordemo100.activity.FaceDetectActivity;
import com.pingan.pafacedetectordemo100.common.Constants;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.common.ThreadManager;
import com.pelronor.hybird.module.model.FaceDetectInfo;
import com.pelronor.hybird.module.model.FaceDetectParams;
import com.pelronor.hybird.module.model.FaceDetectResult;
import com.pelronor.hybird.module.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetectModule extends MDModule {
    /**
     * Used for the configuration lookup, sound setup and the detection screen intent.
     */
    Context mContext;
    /**
     * Holds the callback id of the latest detect call only; a new call replaces it, so an earlier
     * pending call gets no answer.
     */
    public String faceDetectCallback;
    /**
     * Request code that starts the detection screen and is also checked when results come back.
     */
    public static final int FACEDETECTWHAT = 0x89;

    public static final int RESULTERRORWHAT = 0x03;

    public FaceDetectModule(Context pContext, MDWebview pWebView) {
        super(pContext, pWebView);
        mContext = pContext;
        init();
    }

    /**
     * With empty configuration the library is not started, but sound playback still is.
     */
    public void init() {
        String xjFace = MDModlueUtil.getThirdConfigInfo("xjFace", mContext);
        if (!TextUtils.isEmpty(xjFace)) {
            try {
                JSONObject jsonObject = new JSONObject(xjFace);
                // All three values are read before any constant is assigned, so a missing key
                // throws before the constants change and App.init is skipped.
                String androidUrl = jsonObject.getString("android_url");
                String android_api_key = jsonObject.getString("android_api_key");
                String android_api_id = jsonObject.getString("android_api_id");
                Constants.AUTH_APP_ID = android_api_id;
                Constants.AUTH_APP_KEY = android_api_key;
                Constants.AUTH_URL = androidUrl;
                App.init(Constants.AUTH_APP_ID, Constants.AUTH_APP_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SoundPlayUtils.init(mContext);
    }

    //拍照人脸检测
    public void detect(final String param, final String callbackId) {
        // Both permissions must be granted. On a denial only a dialog appears and no callback is
        // sent to the page.
        String[] perArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH};
        setPermiss(perArray, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // The callback id is stored only once permission is granted.
                faceDetectCallback = callbackId;
                FaceDetectParams faceDetectParams = MDGsonUtil.getInstance().fromJson(param, FaceDetectParams.class);
                Intent intent = new Intent(mContext, FaceDetectActivity.class);
                // An empty parameter parses to null and leaves the screen's default count.
                if (faceDetectParams != null) {
                    // The extra is added only when the parameter parses to an object.
                    intent.putExtra("detectNum", faceDetectParams.detectNum);
                }
                startActivityForResult(intent, FACEDETECTWHAT);
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog("拍照权限、蓝牙权限", "");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, and result codes other than OK and CANCELED
        // send no callback.
        if (requestCode == FACEDETECTWHAT) {
            if (resultCode == Activity.RESULT_OK) {
                FaceDetectResult faceDetectResult = new FaceDetectResult();
                FaceDetectInfo faceDetectInfo = new FaceDetectInfo();
                // The face image is rebuilt from the library's last captured frame, using its
                // width, height, data and orientation; the reported width and height come from the
                // resulting bitmap.
                PaFaceDetectFrame paFaceDetectFrame = App.getAceFaceInfo();
                Bitmap bitmap = BitmapUtil.getBitmap(paFaceDetectFrame.frmaeWidth, paFaceDetectFrame.frameHeight,
                        paFaceDetectFrame.frame, paFaceDetectFrame.frmaeOri, 100);
                faceDetectInfo.hasFace = true;
                faceDetectInfo.width = bitmap.getWidth();
                faceDetectInfo.height = bitmap.getHeight();
                // Code 0 means success and code 4 means cancel; these are the only codes this
                // module sends.
                faceDetectResult.code = 0;
                faceDetectResult.faceDetectInfo = faceDetectInfo;
                resultData(faceDetectResult, bitmap);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                FaceDetectResult faceDetectResult = new FaceDetectResult();
                faceDetectResult.code = 4;
                callback(faceDetectResult);

            }
        }
    }

    public void resultData(final FaceDetectResult faceDetectResult, final Bitmap bitmap) {
        // Base64 encoding runs off the calling thread, so the success callback is sent from the
        // worker thread.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A result without face info is dropped and sends no callback.
                if (faceDetectResult == null || faceDetectResult.faceDetectInfo == null) {
                    return;
                }
                faceDetectResult.faceDetectInfo.base64 = Utils.bitmapToBase64(bitmap);
                callback(faceDetectResult);
            }
        });
    }

    public void callback(FaceDetectResult pFaceDetectResult) {
        // The result is sent as JSON with an empty error string.
        String data = MDGsonUtil.getInstance().toJson(pFaceDetectResult);
        excuteCallback(faceDetectCallback, data, "");

    }

    @Override
    public void excuteCallback(String pCallbackId, String pData, String pError) {
        CallbackInfo pCallbackInfo = new CallbackInfo();
        pCallbackInfo.callbackId = pCallbackId;
        pCallbackInfo.data = pData;
        pCallbackInfo.error = pError;
        excuteCallback(pCallbackInfo);
    }
}
