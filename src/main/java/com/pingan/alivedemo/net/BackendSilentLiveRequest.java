/*
 * Sends one face frame's Base64 JPEG and its digest to a remote silent-liveness endpoint as JSON,
 * then reports the verdict through the listener. requestSDKbiap sets the headers, getPostBody
 * builds the body, and the OkHttpManager callback either parses the reply into onSuccess(is_alive)
 * or turns any error into onFailed with a message.
 */
package com.pingan.alivedemo.net;

import android.util.Log;

import com.pingan.reai.face.entity.RePaFaceDetectFrame;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendSilentLiveRequest {
    private static final String TAG = BackendSilentLiveRequest.class.getSimpleName();

    /**
     * The listener may be null, and every result is then only logged and dropped. faceInfo must
     * not be null, because its image fields are read before any request is made.
     */
    public void requestSDKbiap(RePaFaceDetectFrame faceInfo, final OnBackengSilentLiveListener listener){
        Log.e(TAG, "SDKbiap request");
        // Both callbacks read this start time to log, in milliseconds, how long the request took
        // until they ran.
        final long requestStartTime = System.currentTimeMillis();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");
        headers.put("X-Timestamp", System.currentTimeMillis() + "");
        headers.put("X-Deviceid", "android");

        JSONObject bodyJson = getPostBody(faceInfo.imageBase64, faceInfo.imageDigest);
        OkHttpManager.getInstance().httpPost("https://auth-api.example:10565/dev-auth-web/biap/demo/acticatecode/sdkbiodetect",
                headers, bodyJson.toString(),
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void success(Response response) throws IOException {
                        long requestEndTime = System.currentTimeMillis();
                        Log.e(TAG, "requestSDKbiap success use time: " + (requestEndTime - requestStartTime));
                        try {
                            // The body is read once as a string. A missing code, msg or data field
                            // makes the JSON getters throw, and the catch below turns that into
                            // onFailed.
                            String jsonBody = response.body().string();
                            Log.e(TAG, "SDKbiap response, json=" + jsonBody);
                            JSONObject jsonObject = new JSONObject(jsonBody);
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            // Only code 0 counts as success. For example, code 1001 with msg
                            // "busy" reaches the listener as onFailed("错误码:1001, msg:busy").
                            if(code == 0){
                                JSONObject data = jsonObject.getJSONObject("data");
                                // A missing is_alive throws and is reported through onFailed, so
                                // onSuccess only ever receives a value read from the reply.
                                boolean isAlive = data.getBoolean("is_alive");
                                //回调外面，静默活体检测结果
                                if(listener!=null) {
                                    listener.onSuccess(isAlive);
                                }
                            } else {
                                if(listener!=null) {
                                    listener.onFailed("错误码:" + code + ", msg:" + msg);
                                }
                            }
                        } catch (Exception e) {
                            // This also catches anything thrown by the listener's own onSuccess,
                            // so a listener that throws receives onFailed right after.
                            if(listener!=null) {
                                listener.onFailed(e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void failed(IOException e) {
                        // This is a transport-level failure with no reply parsed, so only the
                        // exception message is forwarded, and that message may be null.
                        long requestEndTime = System.currentTimeMillis();
                        Log.e(TAG, "requestSDKbiap failed use time: " + (requestEndTime - requestStartTime));
                        Log.e(TAG, "failed,exception: " + e.getMessage());
                        if(listener!=null) {
                            listener.onFailed(e.getMessage());
                        }
                    }
                });

    }


    //post body
    private JSONObject getPostBody(String imageBase64, String imageDigest){
        // Builds {"request_id": random UUID, "file": {"type": "jpeg", "token": digest, "data":
        // Base64 image}}, with a new request_id on every call.
        JSONObject bodyJson = new JSONObject();
        try {
            JSONObject fileJson = new JSONObject();
            fileJson.put("type", "jpeg");
            fileJson.put("token", imageDigest);
            fileJson.put("data", imageBase64);
            bodyJson.put("request_id", UUID.randomUUID());
            bodyJson.put("file", fileJson);

        } catch (JSONException e) {
            // A JSONException leaves the fields that were already put, so the caller posts
            // whatever partial body exists instead of failing.
            e.printStackTrace();
        }
        return bodyJson;
    }
}
