/*
 * Plays short voice prompts for the face-detection flow from one shared SoundPool, with all state
 * held in static fields. init must run first, because it builds the pool and loads every raw
 * prompt. play throttles prompts so a new one starts only after the previous one's length has
 * passed, and getSoundDuration supplies and caches that length. setEnable mutes or unmutes, and
 * releaseSoundPool frees the pool so that a later init reloads it.
 */
package com.pingan.alivedemo.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.pelronor.mdpafacedetector.R;

public class SoundPlayUtils {
    private static final String TAG = "SoundPlayUtils";
    /**
     * Singleton returned by init. setEnable is the only instance method, and it changes static
     * state.
     */
    public static SoundPlayUtils soundPlayUtils;
    private static Context mContext;
    public static SoundPool mSoundPlayer;
    /**
     * Holds the ID of the last prompt accepted by the throttle in play, and a repeat of that ID is
     * not replayed. 0 means none.
     */
    public static int sLastSoundId;
    /**
     * Holds the stream returned by the latest play call, which setEnable(false) stops.
     */
    private static int sStreamId;
    /**
     * Time of the last accepted play call; together with sSoundDuration it starts at 0, so the
     * first call is always accepted.
     */
    private static long sLastMills;
    private static long sSoundDuration;
    /**
     * When false, play still updates the throttle state but starts no sound.
     */
    private static boolean enable = true;

    //语音提示类型
    //请尽量先处理非法/攻击/多人脸的检测。
    public static final int WATCH_CAMERA = 1;                  //"请注视摄像头"
    public static final int BLINK_EYE = 2;                     //"请眨眨眼睛"
    public static final int DETECTION_MUlTI_FACE = 3;          //"请保证画面内只有一张脸",
    public static final int DETECTION_BLUR = 4;                //"请保持摄像头清晰",
    public static final int DETECTION_BRIGHT = 5;              //"当前环境过于明亮",
    public static final int DETECTION_DARK = 6;                //"当前环境过于昏暗",
    public static final int DETECTION_FAR = 7;                 //"请尽量靠近镜头",
    public static final int DETECTION_NEAR = 8;                //"请离远一点",
    public static final int DETECTION_ILLEGAL = 9;             //"未检测到合法人脸,攻击",
    public static final int LEFT_HEAD = 10;                    //"请向左转头",
    public static final int RIGHT_HEAD =11;                   //"请向右转头",
    public static final int LOWER_HEAD = 12;                   //"请向下点头",
    public static final int UPPER_HEAD = 13;                   //"请向上抬头",
    public static final int OPEN_MOUTH = 14;                    //"请张张嘴",
    public static final int SHAKE_HEAD = 15;                   //"请摇摇头",
    public static final int KEEP_POSE = 16;                    //"请保持正脸",
    public static final int TIME_OUT = 17;                     //"超时提醒"
    public static final int GRAVITY_POSE_ERROR = 18;           //"重力感应角度不合法",
    public static final int NOD_HEAD = 19;                    //"请点头",

    //攻击提示
    public static final int FEATURE_ATTACK = 20;             //攻击音
    //本地活体失败提示
    public static final int NATIVE_LIVE_FAILED = 21;

    /**
     * Caches prompt lengths in milliseconds, keyed by raw resource ID, and is filled lazily by
     * getSoundDuration.
     */
    private static SparseArray<Long> mPlayDurationMap = new SparseArray<>();

    /**
     * Holds the last ID passed to play, whether or not it sounded; releaseSoundPool unloads it.
     */
    private static int mCurrentSoundId;

    public static SoundPlayUtils init(Context context) {
        if (soundPlayUtils == null) {
            soundPlayUtils = new SoundPlayUtils();
        }
        // Every init re-enables sound, even when the pool already exists.
        enable = true;
        // A pool that exists holds the samples already; they are loaded again only after
        // releaseSoundPool.
        if (mSoundPlayer != null) {
            return soundPlayUtils;
        }
        createSoundPoolIfNeeded();
        // The application context is stored instead of the passed one, and getSoundDuration later
        // needs it to resolve resources.
        mContext = context.getApplicationContext();
        // The third argument of SoundPool.load is a priority, and the sample IDs it returns are
        // discarded. play later passes these constants as sample IDs, and the calls here run in
        // constant order 1 through 21 with one call per constant, so a new prompt belongs at the
        // end in the same order.
        mSoundPlayer.load(mContext, R.raw.detection_forward, WATCH_CAMERA);
        mSoundPlayer.load(mContext, R.raw.blink_eye, BLINK_EYE);
        mSoundPlayer.load(mContext, R.raw.detection_multi_face, DETECTION_MUlTI_FACE);
        mSoundPlayer.load(mContext, R.raw.detection_blurness, DETECTION_BLUR);
        mSoundPlayer.load(mContext, R.raw.detection_bright, DETECTION_BRIGHT);
        mSoundPlayer.load(mContext, R.raw.detection_dark, DETECTION_DARK);
        mSoundPlayer.load(mContext, R.raw.detection_far, DETECTION_FAR);
        mSoundPlayer.load(mContext, R.raw.detection_near, DETECTION_NEAR);
        mSoundPlayer.load(mContext, R.raw.detection_unlive, DETECTION_ILLEGAL);
        mSoundPlayer.load(mContext, R.raw.left_head, LEFT_HEAD);
        mSoundPlayer.load(mContext, R.raw.right_head, RIGHT_HEAD);
        mSoundPlayer.load(mContext, R.raw.lower_head, LOWER_HEAD);
        mSoundPlayer.load(mContext, R.raw.upper_head, UPPER_HEAD);
        mSoundPlayer.load(mContext, R.raw.open_mouth, OPEN_MOUTH);
        mSoundPlayer.load(mContext, R.raw.shake_head, SHAKE_HEAD);
        mSoundPlayer.load(mContext, R.raw.keep_pose, KEEP_POSE);
        mSoundPlayer.load(mContext, R.raw.time_out, TIME_OUT);
        mSoundPlayer.load(mContext, R.raw.gravity_illegal, GRAVITY_POSE_ERROR);
        mSoundPlayer.load(mContext, R.raw.nod_head, NOD_HEAD);
        mSoundPlayer.load(mContext, R.raw.attack, FEATURE_ATTACK);
        mSoundPlayer.load(mContext, R.raw.local_live_failed, NATIVE_LIVE_FAILED);

        return soundPlayUtils;
    }

    private static void createSoundPoolIfNeeded() {
        if (null == mSoundPlayer) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                // Allows only one playing stream at a time.
                builder.setMaxStreams(1);
                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                builder.setAudioAttributes(attrBuilder.build());
                SoundPlayUtils.mSoundPlayer = builder.build();
            } else {
                // Pre-Lollipop path with the same single stream, but on the system stream type
                // instead of music.
                SoundPlayUtils.mSoundPlayer = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
            }
        }
    }

    /**
     * Throttle example: BLINK_EYE is accepted at t=0 with a length of 1200 ms. LEFT_HEAD at t=800
     * is ignored, since 800 is not above 1200. LEFT_HEAD at t=1300 is accepted, plays, and opens a
     * new window based on its own length.
     */
    public static void play(int soundID) {
        mCurrentSoundId = soundID;

        long currentTime = System.currentTimeMillis();
        if(currentTime - sLastMills > sSoundDuration){
            sSoundDuration = getSoundDuration(soundID);
            sLastMills = System.currentTimeMillis();
            // A prompt equal to the last accepted one renews the window without sounding. A
            // repeated instruction therefore plays once until another prompt or setEnable(true)
            // changes sLastSoundId.
            if(sLastSoundId != soundID) {
                if(enable) {
                    sStreamId = mSoundPlayer.play(soundID, 1.0f, 1.0f, 0, 0, 1.0f);
                }
            }

            sLastSoundId = soundID;
        }

        // TIME_OUT bypasses the throttle and sounds on every call while enabled.
        if(soundID == TIME_OUT){
            if(enable) {
                sStreamId = mSoundPlayer.play(soundID, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }

    }

    /**
     * Maps a prompt ID to its raw resource and returns that resource's length in milliseconds,
     * falling back to 600 when the length cannot be read.
     */
    private static long getSoundDuration(int soundId) {
        int resId = 0;
        switch (soundId){
            case WATCH_CAMERA:
                resId = R.raw.detection_forward;
                break;
            case BLINK_EYE:
                resId = R.raw.blink_eye;
                break;
            case NOD_HEAD:
                resId = R.raw.nod_head;
                break;
            case DETECTION_MUlTI_FACE:
                resId = R.raw.detection_multi_face;
                break;
            case DETECTION_BLUR:
                resId = R.raw.detection_blurness;
                break;
            case DETECTION_BRIGHT:
                resId = R.raw.detection_bright;
                break;
            case DETECTION_DARK:
                resId = R.raw.detection_dark;
                break;
            case DETECTION_FAR:
                resId = R.raw.detection_far;
                break;
            case DETECTION_NEAR:
                resId = R.raw.detection_near;
                break;
            case DETECTION_ILLEGAL:
                resId = R.raw.detection_unlive;
                break;
            case LEFT_HEAD:
                resId = R.raw.left_head;
                break;
            case RIGHT_HEAD:
                resId = R.raw.right_head;
                break;
            case LOWER_HEAD:
                resId = R.raw.lower_head;
                break;
            case UPPER_HEAD:
                resId = R.raw.upper_head;
                break;
            case OPEN_MOUTH:
                resId = R.raw.open_mouth;
                break;
            case SHAKE_HEAD:
                resId = R.raw.shake_head;
                break;
            case KEEP_POSE:
                resId = R.raw.keep_pose;
                break;
            case TIME_OUT:
                resId = R.raw.time_out;
                break;
            case FEATURE_ATTACK:
                resId = R.raw.attack;
                break;
            case NATIVE_LIVE_FAILED:
                resId = R.raw.local_live_failed;
                break;


            case GRAVITY_POSE_ERROR:
                resId = R.raw.gravity_illegal;
                break;
        }
        // IDs not listed in the switch keep resource 0. Their lookup then falls back to this
        // default.
        long duration = 600; //default
        Long value = mPlayDurationMap.get(resId);
        Log.e(TAG, "value=" + value + ", rawId=" + resId);
        // Only successful reads are cached, so a failed lookup is retried on the next call.
        if(value == null){
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // Relies on mContext from init; without init, the NullPointerException is caught
                // below and 600 is returned. A missing duration makes Long.valueOf throw, which
                // also keeps the default.
                Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resId);
                mmr.setDataSource(mContext, uri);
                String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Long.valueOf(d);
                mPlayDurationMap.put(resId, duration);

            } catch (IllegalArgumentException illegalArgument) {
                Log.e(TAG, "getSoundDuration error.", illegalArgument);
            } catch (IllegalStateException illegalState){
                Log.e(TAG, "getSoundDuration error.", illegalState);
            } catch (Exception e) {
                Log.e(TAG, "getSoundDuration error.", e);
            } finally {
                try {
                    mmr.release();
                } catch (Exception e) {
                    Log.e(TAG, "getSoundDuration error.", e);
                }
            }
        }else {
            duration = value;
        }

        return duration;
    }

    /**
     * Disabling stops the current stream and needs the pool to exist. Enabling clears
     * sLastSoundId, so the next prompt sounds once the throttle accepts it, even if it is a
     * repeat.
     */
    public void setEnable(boolean enable) {
        SoundPlayUtils.enable = enable;
        if(enable){
            sLastSoundId = 0;
        }else {
            mSoundPlayer.stop(sStreamId);
        }
    }

    public static void releaseSoundPool() {
        if (mSoundPlayer != null) {
            // Pauses every active stream before unloading and releasing.
            mSoundPlayer.autoPause();
            // Only the last ID given to play is unloaded explicitly; release then frees the whole
            // pool.
            if( mCurrentSoundId != 0 ){
                mSoundPlayer.unload( mCurrentSoundId );
                mCurrentSoundId = 0;
            }
            mSoundPlayer.release();
            // Clearing the field lets the next init build a new pool and load all prompts again.
            mSoundPlayer = null;
        }
    }
}
