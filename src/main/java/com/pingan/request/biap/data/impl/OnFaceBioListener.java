/*
 * Receives a bio detection result: message, code, data, score and two pass flags.
 */
package com.pingan.request.biap.data.impl;

public interface OnFaceBioListener {

    void onBio(String msg, int errorCode, String detectResultData, float detectScore,
               boolean detectPass, boolean similarPass);
}
