package com.pingan.reai.face.entity;

import java.io.Serializable;

/**
 * Stand-in for the newer detector SDK's frame: the NV21 frame with its size and orientation and,
 * for the final frame, that frame as a JPEG with its base64 and SHA-256 digest.
 */
public class RePaFaceDetectFrame implements Serializable {
    public byte[] imageFrame;
    public String imageDigest;
    public String imageBase64;
    public byte[] frame;
    public int frameWidth;
    public int frameHeight;
    public int frameOri;
}
