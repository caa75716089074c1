/*
 * Turns the face detector's integer codes into Chinese prompt strings with a single switch.
 */
package com.pingan.pafacedetectordemo100.common;

/**
 * The texts of the detector's codes: tips 1004 to 1022 and the motions 2000 to 2040. A code
 * without a text gives "".
 */
public class Tips {

    public static String getDescription(int code) {
        switch (code) {
            // Codes 1004 to 1007 share one prompt asking the user to look at the camera.
            case 1004:
            case 1005:
            case 1006:
            case 1007:
                return "请注视摄像头";
            case 1008:
                return "请向下点头";
            case 1009:
                return "请向上抬头";
            case 1010:
                return "当前环境过于昏暗";
            case 1011:
                return "当前环境过于明亮";
            case 1012:
                return "请保持摄像头清晰";
            case 1013:
                return "请离远一点";
            case 1014:
                return "请尽量靠近镜头";
            // 1015 has no case and falls to the default.
            case 1016:
                return "未检测到人脸，请注视摄像头";
            case 1017:
                return "请保证画面内只有一张脸";
            case 1018:
                return "未检测到合法人脸";
            case 1022:
                return "检测完成";
            // Motion codes go up in steps of 10: 2000 blink, 2010 open the mouth, 2020 shake the
            // head, 2030 turn right, 2040 turn left.
            case 2000:
                return "请眨眨眼睛";
            case 2010:
                return "请张张嘴";
            case 2020:
                return "请摇摇头";
            case 2030:
                return "请向右转头";
            case 2040:
                return "请向左转头";
            // 1019 to 1021, the codes between the motions, and anything else end here and give
            // empty text, never null.
            default:
                return "";
        }
    }
}
