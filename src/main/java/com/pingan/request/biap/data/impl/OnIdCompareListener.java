package com.pingan.request.biap.data.impl;

/**
 * The method is spelled onIdComapre, and implementers must use exactly that name.
 */
public interface OnIdCompareListener {

    /**
     * 身份证人脸比对结果回调
     *
     * @param msg          返回信息
     * @param errorCode    错误码
     * @param bizId        流水号
     * @param detectScore  人脸检测分数
     * @param compareScore 人脸比对分数
     */
    void onIdComapre(String msg, int errorCode, String bizId, float detectScore, float compareScore);
}
