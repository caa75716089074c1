/*
 * Holds, in static fields shared across the app, the face detection frames that the detection
 * screen stores: one for the finished check and one for each completed action (eye, mouth, head
 * shake, left turn, right turn). The detection activity clears the per-action fields before every
 * run and fills them as actions finish, so a reader gets the frames of the latest run, or null for
 * actions that were not done. init configures the Biap framework once, guarded by whether the
 * application reference has been set. A boolean flag that starts true is read with getTag and
 * written with setag.
 */
package com.pingan.pafacedetectordemo100;

import android.app.Application;

import com.pingan.ai.face.entity.PaFaceDetectFrame;
import com.pingan.request.biap.Biap;
import com.pelronor.hybird.md.engine.context.MDApplication;

public class App {
    private static App sInstance;
    /**
     * Set only when detection completes with tip 1022, and not cleared when a new run starts, so
     * it can still hold the frame of an earlier successful run.
     */
    private static PaFaceDetectFrame faceInfo;
    private static PaFaceDetectFrame eyeFaceInfo;
    private static PaFaceDetectFrame headFaceInfo;
    private static PaFaceDetectFrame mouthFaceInfo;
    private static PaFaceDetectFrame leftHeadFaceInfo;
    private static PaFaceDetectFrame rightHeadFaceInfo;
    /**
     * Stays true until setag is called with false.
     */
    private static boolean  overdue = true ;
    private static Application mApplication;

    private static final String BIAP_APP_ID = "";
    private static final String BIAP_APP_KEY = "";

    /**
     * Only a call made while mApplication is null configures Biap, so later calls with different
     * credentials have no effect; while the field stays null, every call configures again.
     */
    public static void init(String appId, String appkey) {
        if (mApplication == null) {
            mApplication = MDApplication.getInstance();
            //初始化biap框架配置信息
            Biap.getInstance().setConfig(appId, appkey,true);
        }
    }

    public static App getApplication() {
        return sInstance;
    }


    public static void setAceFaceInfo(PaFaceDetectFrame paFaceDetectFrame){
        faceInfo = paFaceDetectFrame;
    }
    public static  PaFaceDetectFrame  getAceFaceInfo(){
        return faceInfo;
    }
    public static void setAceEyeFaceInfo(PaFaceDetectFrame paFaceDetectFrame){
        eyeFaceInfo = paFaceDetectFrame;
    }
    public static  PaFaceDetectFrame  getAceEyeFaceInfo(){
        return eyeFaceInfo;
    }
    public static void setAceHeadFaceInfo(PaFaceDetectFrame paFaceDetectFrame){
        headFaceInfo = paFaceDetectFrame;
    }
    public static  PaFaceDetectFrame  getHeadAceFaceInfo(){
        return headFaceInfo;
    }
    public static void setAceMouthFaceInfo(PaFaceDetectFrame paFaceDetectFrame){
        mouthFaceInfo = paFaceDetectFrame;
    }
    public static  PaFaceDetectFrame  getMouthAceFaceInfo(){
        return  mouthFaceInfo;
    }
    public static void setAceLeftHeadInfo(PaFaceDetectFrame paFaceDetectFrame){
        leftHeadFaceInfo = paFaceDetectFrame;
    }
    public static  PaFaceDetectFrame  getAceLeftHeadInfo(){
        return leftHeadFaceInfo;
    }
    public static void setAceRightHeadInfo(PaFaceDetectFrame paFaceDetectFrame){
        rightHeadFaceInfo = paFaceDetectFrame;
    }
    public static  PaFaceDetectFrame  getAceRightHeadInfo(){
        return rightHeadFaceInfo;
    }

    public  static  boolean  getTag(){
        return overdue ;
    }
    public  static void  setag(boolean isoverdue){
        overdue = isoverdue ;
    }

}
