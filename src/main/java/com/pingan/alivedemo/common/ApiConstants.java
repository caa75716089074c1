/*
 * Process-wide static settings for the demo: an endpoint URL, a detection count and the current
 * detection mode, plus constant groups for mode ids, motion animation file names and tip colors.
 * Values set through the setters are shared by every reader, such as TipsActivity choosing its
 * texts by getMode().
 */
package com.pingan.alivedemo.common;

public class ApiConstants {
    public static final String BIAP_LIVENESS_URL = "https://auth-demo.example:10565/dev-auth-web/biap/demo/acticatecode/sdkbiodetect";
    private static int detectNum = 2;
    /**
     * Defaults to MODE_ACTION until setMode is called; setMode does no range check, so any int is
     * stored.
     */
    private static int sMode = DetectMode.MODE_ACTION;//设置默认的人脸检测模式

    public static int getMode(){
        return sMode;
    }

    public static void setDetectNum(int mdetectNum) {
        detectNum = mdetectNum;
    }

    public static int getDetectNum(){
        return detectNum;
    }


    public static void setMode(int mode){
        sMode = mode;
    }

    public final class MotionAnimPath {
        public static final String NORMAL = "";
        public static final String SHAKE = "shake.json";
        public static final String NOD = "nod.json";
        public static final String BLINK = "blink.json";
        public static final String MOUTH = "mouth.json";

    }

    public final class DetectMode {
        public static final int MODE_SILENCE = 0; //静默活检
        public static final int MODE_ACTION = 1; //配合活检
        /**
         * The ids are not in declaration order: CUSTOM is 3 and AURORA is 2.
         */
        public static final int MODE_CUSTOM = 3; //自定义活检
        public static final int MODE_AURORA = 2; //氛围活检

    }

    public final class DetectTipsColor {
        public static final int BLACK = 1;
        public static final int RED = 2;
    }
}
