package com.pelronor.hybird.module.model;

/**
 * What the page gets: code 0 with the face, or 4 when the user cancelled.
 */
public class FaceDetectResult {
    public int code;
    public FaceDetectInfo faceDetectInfo;
}
