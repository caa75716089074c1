package com.pingan.ai.face.manager;

import android.app.Application;
import android.content.Context;

import com.pingan.ai.face.entity.PaFaceDetectFrame;
import com.pingan.ai.face.manager.impl.OnPaFaceDetectorListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the face detector SDK. It recognises no face and no motion: it works on the NV21
 * frames it is given by their mean luma. After startFaceDetect it announces the motions it was
 * set one after another; a run of FRAMES_PER_MOTION usable frames completes a motion, and after
 * the last one it completes with tip 1022 and the last frame. A very dark frame gives tip 1010, a
 * very bright one 1011. It keeps and uploads no log.
 */
public class PaFaceDetectorManager {
    private static final int FRAMES_PER_MOTION = 5;
    private static final int DARK_LUMA = 40;
    private static final int BRIGHT_LUMA = 220;
    private static PaFaceDetectorManager instance;
    private OnPaFaceDetectorListener listener;
    private List<Integer> motions = new ArrayList<>();
    private boolean detecting;
    private int motionIndex;
    private int usableFrames;

    public static synchronized PaFaceDetectorManager getInstance() {
        if (instance == null) {
            instance = new PaFaceDetectorManager();
        }
        return instance;
    }

    public boolean initFaceDetector(Context context) {
        return context != null;
    }

    public void setLoggerEnable(boolean enable) {
    }

    public void setOnFaceDetectorListener(OnPaFaceDetectorListener listener) {
        this.listener = listener;
    }

    public void addLogCollector(Application application, String packageName, String appId, String url, String dir) {
    }

    public void collectLog() {
    }

    public void setMotions(List<Integer> motions) {
        this.motions = new ArrayList<>(motions);
    }

    public void startFaceDetect() {
        motionIndex = 0;
        usableFrames = 0;
        detecting = !motions.isEmpty();
        if (detecting) {
            listener.onDetectMotionType(motions.get(0));
        }
    }

    public void stopFaceDetect() {
        detecting = false;
    }

    public void release() {
        detecting = false;
        listener = null;
    }

    public void detectPreviewFrame(int index, byte[] data, int cameraMode, int ori, int width, int height) {
        if (!detecting || listener == null) {
            return;
        }
        long sum = 0;
        for (int i = 0; i < width * height; i++) {
            sum += data[i] & 0xFF;
        }
        long luma = sum / (width * height);
        if (luma < DARK_LUMA || luma > BRIGHT_LUMA) {
            listener.onDetectTips(luma < DARK_LUMA ? 1010 : 1011);
            return;
        }
        if (++usableFrames < FRAMES_PER_MOTION) {
            return;
        }
        PaFaceDetectFrame frame = new PaFaceDetectFrame();
        frame.frame = data;
        frame.frmaeWidth = width;
        frame.frameHeight = height;
        frame.frmaeOri = ori;
        usableFrames = 0;
        listener.onDetectMotionDone(motions.get(motionIndex), frame);
        if (++motionIndex < motions.size()) {
            listener.onDetectMotionType(motions.get(motionIndex));
            return;
        }
        detecting = false;
        listener.onDetectComplete(1022, frame);
    }
}
