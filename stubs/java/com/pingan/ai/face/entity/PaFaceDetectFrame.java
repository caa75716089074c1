package com.pingan.ai.face.entity;

/**
 * Stand-in for the face detector SDK's frame: the NV21 frame with its size and orientation, and
 * the top of the face's box, which the stand-in does not find.
 */
public class PaFaceDetectFrame {
    public byte[] frame;
    public int frmaeWidth;
    public int frameHeight;
    public int frmaeOri;
    public int rectY;
}
