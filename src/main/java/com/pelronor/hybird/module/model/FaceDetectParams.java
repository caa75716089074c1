package com.pelronor.hybird.module.model;

/**
 * The page's detect parameters: how many actions to ask for.
 */
public class FaceDetectParams {
    public int detectNum;
}
