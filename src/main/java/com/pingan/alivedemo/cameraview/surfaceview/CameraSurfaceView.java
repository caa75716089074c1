/*
 * Opens one camera, preferring a front-facing one, and sets a 640x480 NV21 preview turned for
 * display. It draws the preview on this surface and passes each frame's bytes to the registered
 * PreviewCallback. The call order is openCamera, then startPreview, with stopPreview to pause and
 * release to free the camera; getCameraOri gives the rotation code that turns a frame upright.
 */
package com.pingan.alivedemo.cameraview.surfaceview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.pingan.alivedemo.cameraview.impl.PreviewCallback;
import com.pingan.alivedemo.utils.BitmapUtil;

import java.io.IOException;

/**
 * The preview of the front camera (the first camera when there is no front one), handing each
 * NV21 frame of PREVIEW_WIDTH x PREVIEW_HEIGHT to the PreviewCallback.
 */
public class CameraSurfaceView extends SurfaceView implements Camera.PreviewCallback {
    private static final String TAG = CameraSurfaceView.class.getSimpleName();
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    private Camera camera;
    private int cameraMode;
    private int cameraOrientation;
    private PreviewCallback previewCallback;

    public CameraSurfaceView(Context context) {
        super(context);
    }

    public void initPreview(FrameLayout parent, FrameLayout.LayoutParams layoutParams) {
        parent.addView(this, layoutParams);
    }

    public void setPreviewCallback(PreviewCallback callback) {
        previewCallback = callback;
    }

    /**
     * Opens the camera once; it stays open until release.
     *
     * @return false when there is no camera or it cannot be opened
     */
    public boolean openCamera() {
        // A second call keeps the camera that is already open, along with its settings.
        if (camera != null) {
            return true;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // The first camera seen is taken as a fallback, and any front camera replaces it: with
            // camera 0 facing back and camera 1 facing front, the choice is 1, and with only back
            // cameras it is 0.
            if (cameraId < 0 || info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                cameraMode = info.facing;
                cameraOrientation = info.orientation;
            }
        }
        // With no cameras the loop never runs, and cameraId stays -1.
        if (cameraId < 0) {
            return false;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // For a front camera the rotation is counted the other way: orientation 270 gives (360
            // - 270) % 360 = 90, and 0 stays 0 thanks to the modulo. A back camera uses its
            // orientation as it is.
            camera.setDisplayOrientation(cameraMode == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - cameraOrientation) % 360 : cameraOrientation);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "openCamera error.", e);
            // Clearing camera on failure lets a later openCamera try again instead of returning
            // true early.
            camera = null;
            return false;
        }
    }

    public void startPreview() {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(getHolder());
            } catch (IOException e) {
                Log.e(TAG, "setPreviewDisplay error.", e);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            // The callback is removed before stopping, so no later frame reaches previewCallback.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void release() {
        if (camera != null) {
            // stopPreview runs first, so frames stop before the camera is freed; camera is then
            // nulled so that openCamera can open it again.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (previewCallback != null) {
            previewCallback.onPreviewFrame(data);
        }
    }

    /**
     * The facing of the open camera, Camera.CameraInfo.CAMERA_FACING_*.
     */
    public int getCameraMode() {
        return cameraMode;
    }

    /**
     * How a frame turns upright, as BitmapUtil's CV_ROTATE_* code.
     */
    public int getCameraOri() {
        // Maps the sensor orientation to a BitmapUtil rotation code: 90 gives
        // CV_ROTATE_90_CLOCKWISE, 270 gives CV_ROTATE_90_COUNTERCLOCKWISE, and 0 or any other
        // value falls to CV_ROTATE_360.
        switch (cameraOrientation) {
            case 90:
                return BitmapUtil.CV_ROTATE_90_CLOCKWISE;
            case 180:
                return BitmapUtil.CV_ROTATE_180;
            case 270:
                return BitmapUtil.CV_ROTATE_90_COUNTERCLOCKWISE;
            default:
                return BitmapUtil.CV_ROTATE_360;
        }
    }

    public int getCameraWidth() {
        return PREVIEW_WIDTH;
    }

    public int getCameraHeight() {
        return PREVIEW_HEIGHT;
    }
}
