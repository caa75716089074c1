package com.pingan.ai.face.manager.impl;

import com.pingan.ai.face.entity.PaFaceDetectFrame;

/**
 * Stand-in for the face detector SDK's listener; its calls come on the thread that passes the
 * frames.
 */
public interface OnPaFaceDetectorListener {
    void onDetectTips(int tip);

    void onDetectMotionType(int motionType);

    void onDetectMotionDone(int motionType, PaFaceDetectFrame frame);

    void onDetectComplete(int tip, PaFaceDetectFrame frame);

    void onDetectFaceInfo(int tag, PaFaceDetectFrame frame);
}
