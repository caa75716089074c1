package com.pingan.request.biap.data.impl;

/**
 * Receives the face age and gender values along with a result code.
 */
public interface OnAceListener {

    /**
     * @param resultCode   返回码
     * @param ageValue     人脸年龄
     * @param genderNumber 性别
     */
    void onAce(int resultCode, double ageValue, double genderNumber);
}
