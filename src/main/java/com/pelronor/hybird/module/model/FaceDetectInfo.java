package com.pelronor.hybird.module.model;

/**
 * The captured face: whether there is one, its size and the JPEG in base64.
 */
public class FaceDetectInfo {
    public boolean hasFace;
    public int width;
    public int height;
    public String base64;
}
