package com.pingan.request.biap.data.impl;

/**
 * Face comparison callback that also carries the detection data and a detection score.
 */
public interface OnFaceCompareListener {

    /**
     * 人脸核身结果回调
     *
     * @param msg          返回信息
     * @param errorCode    错误码
     * @param compareScore 人脸比对分数
     */
    void onFaceCompare(String msg, int errorCode, String detectResultData, float compareScore, float detectScore);
}
