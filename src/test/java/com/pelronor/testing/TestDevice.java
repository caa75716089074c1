package com.pelronor.testing;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the liveness screens: a front camera that takes the run's own NV21 frames,
 * and the main looper.
 */
public final class TestDevice {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    private TestDevice() {
    }

    public static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * A frame whose luma falls from top to bottom around the level, with neutral colour.
     */
    public static byte[] frame(int luma) {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                frame[y * WIDTH + x] = (byte) Math.max(0, Math.min(255, luma + (HEIGHT / 2 - y) / 16));
            }
        }
        java.util.Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        return frame;
    }

    /**
     * Hands the frame, times over, to the preview callback of the screen's open camera.
     */
    public static void feed(Activity activity, int previewId, byte[] frame, int times) {
        Object cameraView = ((FrameLayout) activity.findViewById(previewId)).getChildAt(0);
        Camera camera = ReflectionHelpers.getField(cameraView, "camera");
        for (int i = 0; i < times; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    /**
     * Runs the main looper through the next frame; with the frames paused, plain idling would
     * leave work behind the frame's barrier.
     */
    public static void idle() {
        idleFor(17);
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * SoundPlayUtils takes a new prompt only after the last one's length, 600 ms when it is not
     * known, on the wall clock.
     */
    public static void waitForNextPrompt() throws InterruptedException {
        Thread.sleep(650);
    }

    /**
     * Runs the main looper until the condition holds, while work of other threads comes in.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; !condition.call(); tries++) {
            if (tries == 1000) {
                throw new AssertionError("condition not met");
            }
            Thread.sleep(10);
            idle();
        }
    }
}
