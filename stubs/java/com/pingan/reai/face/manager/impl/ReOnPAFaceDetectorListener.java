package com.pingan.reai.face.manager.impl;

import com.pingan.reai.face.entity.RePaFaceDetectFrame;

import java.util.List;

/**
 * Stand-in for the newer detector SDK's listener. Its callbacks come on the thread that passes
 * the frames.
 */
public abstract class ReOnPAFaceDetectorListener {

    /**
     * A position or light tip for the frame; the stand-in keeps nothing of it.
     */
    public void onDetectTips(int tipCode, RePaFaceDetectFrame frame) {
    }

    public abstract void onDetectMotionTips(int motionType);

    public abstract void onDetectProgress(int progressType, float progress);

    public abstract void onDetectMotionDone(int motionType);

    public abstract void onDetectComplete(int tipCode, RePaFaceDetectFrame[] faceInfos);

    /**
     * Detection stopped; the frames so far come with it. The stand-in keeps nothing of them.
     */
    public void onInterruptError(int errorCode, List<RePaFaceDetectFrame> detectFrameList) {
    }
}
