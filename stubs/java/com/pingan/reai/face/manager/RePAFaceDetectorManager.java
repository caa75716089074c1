package com.pingan.reai.face.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;

import com.pingan.reai.face.entity.RePaFaceDetectFrame;
import com.pingan.reai.face.manager.impl.ReOnPAFaceDetectorListener;
import com.pingan.reai.face.view.ReAuroraView;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the newer face detector SDK. It recognises no face and no motion: it works on the
 * NV21 frames it is given by their mean luma. After startFaceDetect it asks for the motions it was
 * set, one after another; each usable frame moves the progress on, and a run of FRAMES_PER_MOTION
 * of them completes the motion. The aurora step (1006) lights the aurora view in a few colours,
 * one a frame, and turns it off again. A very dark frame gives tip 2011, a very bright one 2012,
 * and a black frame in the middle of a motion is a lost face (interrupt 3003). After the last
 * motion it completes with the last usable frame, encoded as a JPEG.
 */
public class RePAFaceDetectorManager {
    private static final String VERSION = "stub-1.0.0";
    private static final int FRAMES_PER_MOTION = 5;
    private static final int AURORA = 1006;
    private static final int BLACK_LUMA = 8;
    private static final int DARK_LUMA = 40;
    private static final int BRIGHT_LUMA = 220;
    private static final int[] AURORA_COLORS = {Color.GREEN, Color.BLUE, Color.RED, Color.MAGENTA};
    private static RePAFaceDetectorManager instance;
    private ReOnPAFaceDetectorListener listener;
    private ReAuroraView auroraView;
    private List<Integer> motions = new ArrayList<>();
    private final List<RePaFaceDetectFrame> frames = new ArrayList<>();
    private boolean detecting;
    private int motionIndex;
    private int usableFrames;

    public static synchronized RePAFaceDetectorManager getInstance() {
        if (instance == null) {
            instance = new RePAFaceDetectorManager();
        }
        return instance;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * The stand-in writes no log.
     */
    public void setLoggerEnable(boolean enable) {
    }

    public boolean initFaceDetector(Context context) {
        return context != null;
    }

    public void setOnFaceDetectorListener(ReOnPAFaceDetectorListener listener) {
        this.listener = listener;
    }

    public void setMotions(List<Integer> motions) {
        this.motions = new ArrayList<>(motions);
    }

    public void setAuroraBg(ReAuroraView auroraView) {
        this.auroraView = auroraView;
    }

    public void startFaceDetect() {
        frames.clear();
        motionIndex = 0;
        usableFrames = 0;
        detecting = !motions.isEmpty();
        if (detecting) {
            listener.onDetectMotionTips(motions.get(0));
        }
    }

    public void stopFaceDetect() {
        detecting = false;
        if (auroraView != null) {
            auroraView.setColor(0);
        }
    }

    public void release() {
        stopFaceDetect();
        listener = null;
        auroraView = null;
    }

    public void detectPreviewFrame(int index, byte[] data, int cameraMode, int ori, int width, int height) {
        if (!detecting || listener == null) {
            return;
        }
        RePaFaceDetectFrame frame = new RePaFaceDetectFrame();
        frame.frame = data;
        frame.frameWidth = width;
        frame.frameHeight = height;
        frame.frameOri = ori;
        int luma = meanLuma(data, width * height);
        if (luma < BLACK_LUMA && usableFrames > 0) {
            detecting = false;
            frames.add(frame);
            listener.onInterruptError(3003, new ArrayList<>(frames));
            return;
        }
        if (luma < DARK_LUMA || luma > BRIGHT_LUMA) {
            listener.onDetectTips(luma < DARK_LUMA ? 2011 : 2012, frame);
            return;
        }
        frames.add(frame);
        int motion = motions.get(motionIndex);
        usableFrames++;
        if (motion == AURORA && auroraView != null) {
            auroraView.setColor(usableFrames < FRAMES_PER_MOTION ? AURORA_COLORS[usableFrames - 1] : 0);
        }
        listener.onDetectProgress(motion, (motionIndex + usableFrames / (float) FRAMES_PER_MOTION) / motions.size());
        if (usableFrames < FRAMES_PER_MOTION) {
            return;
        }
        listener.onDetectMotionDone(motion);
        usableFrames = 0;
        motionIndex++;
        if (motionIndex < motions.size()) {
            listener.onDetectMotionTips(motions.get(motionIndex));
            return;
        }
        detecting = false;
        encode(frame);
        listener.onDetectComplete(0, new RePaFaceDetectFrame[]{frame});
    }

    private static int meanLuma(byte[] data, int pixels) {
        long sum = 0;
        for (int i = 0; i < pixels; i++) {
            sum += data[i] & 0xFF;
        }
        return (int) (sum / pixels);
    }

    private static void encode(RePaFaceDetectFrame frame) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(frame.frame, ImageFormat.NV21, frame.frameWidth, frame.frameHeight, null)
                .compressToJpeg(new Rect(0, 0, frame.frameWidth, frame.frameHeight), 90, jpeg);
        frame.imageFrame = jpeg.toByteArray();
        frame.imageBase64 = Base64.encodeToString(frame.imageFrame, Base64.NO_WRAP);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(frame.imageFrame)) {
                hex.append(String.format("%02x", b));
            }
            frame.imageDigest = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
