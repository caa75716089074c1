package com.pingan.alivedemo.cameraview.impl;

/**
 * Receives each NV21 preview frame of the camera view.
 */
public interface PreviewCallback {
    void onPreviewFrame(byte[] data);
}
