/*
 * Maps integer status codes to user-facing tip strings from app resources, reading the context
 * from MDApplication.getContext() on each call. Codes 1001 to 1006 and NET_REQUEST select prompts
 * for the normal state, actions, aurora mode and the network step. Codes 2001 to 2022 select
 * prompts about face count, pose, lighting, blur, distance and covered features. The class offers
 * only static lookup; its private constructor throws, so even a reflective instantiation fails.
 */
package com.pingan.alivedemo.common;

import android.util.Log;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.mdpafacedetector.R;

public class Tips {

    /**
     * 0x3ff is 1023, which lies between the 1000s and 2000s codes, so it cannot collide with any
     * other case.
     */
    public static final int NET_REQUEST = 0x3ff;

    private Tips() {
        throw new UnsupportedOperationException();
    }

    public static String getDescription(int status) {
        // An unknown code matches no case and returns this empty string rather than null, so the
        // result can always be set on a view.
        String str = "";

        // Every lookup logs the raw code at info level, unknown codes included.
        Log.i("getDescription",  "" + status);
        switch (status) {
            case 1001:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_normal);
                break;
            case 1002:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_open_mouth);
                break;
            case 1003:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_blink_eye);
                break;
            case 1004:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_shake_head);
                break;
            case 1005:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_nod_head);
                break;
            case 1006:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_aurora);
                break;
            case NET_REQUEST:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_net_live);
                break;
            // 2001 shares the normal-state string with 1001, so both codes show the same text.
            case 2001:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_normal);
                break;
            case 2002:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_no_face);
                break;
            case 2003:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_multi_face);
                break;
            case 2004:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_center_no_face_error);
                break;
            case 2005:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_face_yaw_left);
                break;
            case 2006:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_face_yaw_right);
                break;
            case 2007:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_face_roll_left);
                break;
            case 2008:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_face_roll_right);
                break;
            case 2009:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_face_pitch_up);
                break;
            case 2010:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_face_pitch_down);
                break;
            case 2011:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_too_dark);
                break;
            case 2012:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_too_bright);
                break;
            case 2013:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_too_fuzzy);
                break;
            case 2014:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_too_close);
                break;
            case 2015:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_too_far);
                break;
            case 2016:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_open_mouth_error);
                break;
            case 2017:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_close_eye_error);
                break;
            case 2018:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_cover_eye);
                break;
            case 2019:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_cover_mouth);
                break;
            case 2020:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_cover_face);
                break;
            case 2021:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_gravity_pose_error);
                break;
            case 2022:
                str = MDApplication.getContext().getString(R.string.act_face_detect_tips_return_to_center);
                break;
        }
        return str;
    }


}
