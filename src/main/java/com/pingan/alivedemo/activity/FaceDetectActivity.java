/*
 * Runs a face liveness check screen. Camera preview frames go to a face detector, which drives
 * tips, voice prompts, action animations and an arc progress view through a listener. When
 * detection completes, the first result frame is sent to a backend liveness request, and the
 * outcome goes back to the caller through setResult. The detector is initialised on a background
 * executor, and frames are ignored until both that init and the camera are ready. A 25-second
 * countdown starts with detection and restarts after each finished motion; it is cancelled on
 * completion, pause, dialogs and the network wait, and when it runs out the activity ends with a
 * timeout error.
 */
package com.pingan.alivedemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.pingan.alivedemo.cameraview.impl.PreviewCallback;
import com.pingan.alivedemo.cameraview.surfaceview.CameraSurfaceView;
import com.pingan.alivedemo.common.ApiConstants;
import com.pingan.alivedemo.common.Tips;
import com.pingan.alivedemo.componet.DrawArcView;
import com.pingan.alivedemo.componet.SimpleDialog;
import com.pingan.alivedemo.componet.WaveAnimationView;
import com.pingan.alivedemo.net.BackendSilentLiveRequest;
import com.pingan.alivedemo.net.OnBackengSilentLiveListener;
import com.pingan.alivedemo.utils.AppUtils;
import com.pingan.alivedemo.utils.BitmapUtil;
import com.pingan.alivedemo.utils.FileUtils;
import com.pingan.alivedemo.utils.SoundPlayUtils;
import com.pingan.alivedemo.utils.VideoRecorderHelper;
import com.pingan.reai.face.entity.RePaFaceDetectFrame;
import com.pingan.reai.face.manager.RePAFaceDetectorManager;
import com.pingan.reai.face.manager.impl.ReOnPAFaceDetectorListener;
import com.pingan.reai.face.view.ReAuroraView;
import com.pelronor.mdpafacedetector.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity implements PreviewCallback, so the camera surface view delivers each raw preview
 * frame to onPreviewFrame.
 */
public class FaceDetectActivity extends BaseActivity implements PreviewCallback {
    private static final String TAG = FaceDetectActivity.class.getSimpleName();

    static {
        Log.e(TAG, "load library start.");
        // Both native libraries are loaded once, when the class is first initialised and before
        // any instance exists; if one is missing, UnsatisfiedLinkError is thrown here and the
        // activity cannot be created.
        System.loadLibrary("face_detect_rename");
        System.loadLibrary("nllvm1625036635");
        Log.e(TAG, "load library end.");
    }

    //==========================UI=======================
    private LottieAnimationView mAnimationView;//视频动画
    private LottieComposition mouthComposition;//张嘴动画
    private LottieComposition nodComposition;//点头动画
    private LottieComposition shakeComposition;//摇头动画
    private LottieComposition blinkComposition;//眨眼动画
    /**
     * Holds the animation name last given to changeAnimationView. It starts null, so the first
     * call, even with "", always takes effect.
     */
    private String showJsonName;

    private WaveAnimationView mWaveView;//活体检测动画
    private ReAuroraView auroraView;
    private View temp;
    private TextView tipsView;//提示文字
    private ImageView mLogoView;
    private Switch mSwitch;//声音-静默模式
    private Switch mSwitchAurora;//声音-极光模式
    private TextView mTipsBackView;//返回
    private TextView mTipsBackReAuroraView;//极光模式-返回
    private DrawArcView drawArcView;
    private SimpleDialog mDialog;
    private SoundPlayUtils soundPlayUtils;//声音管理

    //=========================Data======================
    private CameraSurfaceView cameraSurfaceView;
    /**
     * Counts the frames that arrive once the camera and detector are ready. It is passed to the
     * detector as the frame index and is used to drop the first 10 frames.
     */
    private int previewCount = 0;
    /**
     * Set from the aurora view's colour callback; while it is true, showTips always draws the text
     * in white.
     */
    private boolean auroraMode = false;
    /**
     * Result of openCamera in onResume. It gates frame handling in onPreviewFrame and camera
     * release in onDestroy.
     */
    private boolean cameraCanUse;
    /**
     * Volatile because it is written on the executor thread in initFaceDetector and read on the
     * camera and UI threads.
     */
    private volatile boolean isInitSuccess;
    /**
     * Set in onPause only after a successful init, so onResume restarts detection just once after
     * a real pause and never on the first resume.
     */
    private boolean isPause = false;
    /**
     * Cached pool that runs detector init and the optional debug image saves, keeping file writes
     * out of the listener callbacks.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private SharedPreferences sharedPreferences;
    /**
     * Once true, preview frames are no longer sent to the video recorder.
     */
    private boolean isDetectComplete = false;
    private File sdkCacheDir;                                   //外部文件目录/版本号
    private VideoRecorderHelper videoRecorderHelper;

    /**
     * The first frame from onDetectComplete, returned to the caller in the success result bundle.
     */
    private RePaFaceDetectFrame detectAllDoneFaceInfo;
    //========================Manager===========================
    private volatile RePAFaceDetectorManager detector;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_detect_new;
    }

    @Override
    protected void baseInit(Bundle savedInstanceState) {
        // initView must run first, because it finds the arc and aurora views that initPreviewView
        // positions. initRes loads the sounds and animation compositions synchronously on the UI
        // thread.
        initView();
        initFaceDetectorInThread();
        initRes();
    }

    @Override
    protected void initStatusBar() {
        // Only caches the temp view; no status bar styling is done here.
        temp = findViewById(R.id.temp);
    }

    private void initView() {
        FrameLayout fl_preview = findViewById(R.id.fl_preview);
        mSwitch = findViewById(R.id.tool_switch);
        mSwitchAurora = findViewById(R.id.tool_switch_aurora);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each switch copies its state to the other, so the sound setting carries over
                // between the normal and aurora layouts. setChecked with an unchanged value fires
                // no listener, so the mirroring stops after one round.
                soundPlayUtils.setEnable(isChecked);
                mSwitchAurora.setChecked(isChecked);
            }
        });
        mSwitchAurora.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundPlayUtils.setEnable(isChecked);
                mSwitch.setChecked(isChecked);
            }
        });

        mAnimationView = findViewById(R.id.lav_animation);
        mWaveView = findViewById(R.id.wv_wave);
        tipsView = findViewById(R.id.tv_detect_tips);
        mLogoView = findViewById(R.id.iv_logo);
        mTipsBackView = findViewById(R.id.tv_back_tips);
        // Both back labels, the normal one and the aurora one, open the same confirmation dialog.
        mTipsBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackDialog();
            }
        });
        mTipsBackReAuroraView = findViewById(R.id.tv_back_tips_aurora);
        mTipsBackReAuroraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackDialog();
            }
        });
        auroraView = findViewById(R.id.aurora_bg);
        drawArcView = findViewById(R.id.drawArcView);

        // Needs drawArcView and auroraView already bound, because the circle position is set from
        // the preview size.
        initPreviewView(fl_preview);

        //init param
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Debug images go in a folder under the app's external files directory, named after the
        // detector's version string.
        sdkCacheDir = new File(getExternalFilesDir(null), RePAFaceDetectorManager.getInstance().getVersion());
        if (!sdkCacheDir.exists()) {
            sdkCacheDir.mkdirs();
        }
        // Read once per launch. When enabled, recording starts at once and is fed YUV frames from
        // onPreviewFrame until detection completes.
        boolean saveFaceVideo = sharedPreferences.getBoolean("saveFaceVideo", false);
        if (saveFaceVideo) {
            videoRecorderHelper = new VideoRecorderHelper();
            videoRecorderHelper.prepareAndStart(new File(getExternalFilesDir(null), "video/face.mp4"));
        }
    }

    /**
     * 初始化摄像头视图
     */
    private void initPreviewView(FrameLayout fl_preview) {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point outPoint = new Point();
        windowManager.getDefaultDisplay().getSize(outPoint);
        int screenWidth = outPoint.x;
        // The preview box is 3:4 portrait, full screen width. For example, a 1080 pixel wide
        // screen gives 1080 * 4 / 3 = 1440 high, with integer division truncating any remainder.
        int screenHeight = screenWidth * 4 / 3;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);

        //添加一个SurfaceView用来预览视频
        cameraSurfaceView = new CameraSurfaceView(this);
        cameraSurfaceView.initPreview(fl_preview, layoutParams);
        cameraSurfaceView.setPreviewCallback(this);
        // The arc circle sits at the centre of the preview box, for example (540, 720) for a
        // 1080x1440 box. The aurora view copies the arc's centre and radius so the two drawings
        // line up.
        drawArcView.setCirclePosition(screenWidth / 2f, screenHeight / 2f);
        auroraView.setCircleXY(drawArcView.getCircleX(), drawArcView.getCircleY());
        auroraView.setCircleRadius(drawArcView.getRadius());
        auroraView.setAuroraColorChangeListener(new ReAuroraView.AuroraColorChangeListener() {
            @Override
            public void onDrawColor(int color) {
                // A non-zero colour switches to the aurora layout, and colour 0 switches back to
                // the normal layout.
                changeAuroraMode(color != 0);
            }
        });
    }

    private void initFaceDetectorInThread() {
        // Runs initFaceDetector on the executor; its results reach the UI only through
        // runOnUiThread.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                initFaceDetector();
            }
        });
    }

    private void initFaceDetector() {
        detector = RePAFaceDetectorManager.getInstance();
        //关闭日志
        detector.setLoggerEnable(false);

        // The init result is stored in the volatile flag before any branch runs, so onPreviewFrame
        // starts forwarding frames only after a successful init.
        isInitSuccess = detector.initFaceDetector(this);
        Log.i(TAG, "initFaceDetector--initSuccess=" + isInitSuccess);

        if (!isInitSuccess) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(SimpleDialog.SDK_INIT_FAILED_ERROR);
                }
            });
        } else {
            // The listener is registered before startFaceDetect, so no callback from the first
            // detection run is missed.
            detector.setOnFaceDetectorListener(onPaFaceDetectorListener);
            startFaceDetect();
        }
    }

    /**
     * Receives the detector's callbacks. Each one updates the tip text, voice prompt, animation,
     * arc progress or final result, and some also save debug frames.
     */
    private ReOnPAFaceDetectorListener onPaFaceDetectorListener = new ReOnPAFaceDetectorListener() {

        /**
         * 在人脸检测过程中，当需要在UI层展示人脸位置调整的提示信息时回调此方法
         */
        @Override
        public void onDetectTips(int tipCode, RePaFaceDetectFrame frame) {
            super.onDetectTips(tipCode, frame);

            // Shows the tip text in black and hides any action animation while the user adjusts
            // position.
            showTips(Tips.getDescription(tipCode), ApiConstants.DetectTipsColor.BLACK);
            changeAnimationView("");

            // Maps position tip codes to voice prompts; a code not listed still shows its text but
            // plays no sound. For example, 2015, marked as too close, plays DETECTION_FAR.
            switch (tipCode) {
                case 2002:
                    SoundPlayUtils.play(SoundPlayUtils.WATCH_CAMERA);
                    break;
                case 2003:  //多人脸
                    SoundPlayUtils.play(SoundPlayUtils.DETECTION_MUlTI_FACE);
                    break;
                case 2012:  //图像亮度过亮
                    SoundPlayUtils.play(SoundPlayUtils.DETECTION_BRIGHT);
                    break;
                case 2011:  //图像亮度太暗
                    SoundPlayUtils.play(SoundPlayUtils.DETECTION_DARK);
                    break;
                case 2015:  //人脸离摄像头过近
                    SoundPlayUtils.play(SoundPlayUtils.DETECTION_FAR);
                    break;
                case 2014:  //人脸离摄像头过远
                    SoundPlayUtils.play(SoundPlayUtils.DETECTION_NEAR);
                    break;
                case 2013:  //图像模糊
                    SoundPlayUtils.play(SoundPlayUtils.DETECTION_BLUR);
                    break;
                case 2008:
                case 2006:
                case 2007:
                case 2005:  //偏头、歪头过度
                    SoundPlayUtils.play(SoundPlayUtils.WATCH_CAMERA);
                    break;
                case 2009:  //抬头过度
                    SoundPlayUtils.play(SoundPlayUtils.LOWER_HEAD);
                    break;
                case 2010:  //低头过度
                    SoundPlayUtils.play(SoundPlayUtils.UPPER_HEAD);
                    break;
                case 2021:
                    SoundPlayUtils.play(SoundPlayUtils.GRAVITY_POSE_ERROR);
                    break;
            }

            // The preference is read on every callback, so toggling it takes effect without
            // restarting. The frame is saved on the executor, off the callback.
            boolean saveFaceImg = sharedPreferences.getBoolean("saveFaceImg", false);
            if (saveFaceImg) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveTipsFrame(tipCode, frame);
                    }
                });
            }
        }

        /**
         * 提示用户当需要做检测动作时的提示信息,type为调用SDK.setMotions方法传递的int值
         */
        @Override
        public void onDetectMotionTips(int motionType) {
            // Motion codes are the values passed to setMotions in startFaceDetect. Each one picks
            // the matching looping animation and voice prompt.
            showTips(Tips.getDescription(motionType), ApiConstants.DetectTipsColor.BLACK);

            if (motionType == 1003) {  //眨眼
                changeAnimationView("blink.json");
                SoundPlayUtils.play(SoundPlayUtils.BLINK_EYE);
            } else if (motionType == 1002) {  //张嘴
                changeAnimationView("mouth.json");
                SoundPlayUtils.play(SoundPlayUtils.OPEN_MOUTH);
            } else if (motionType == 1004) {  //摇头
                changeAnimationView("shake.json");
                SoundPlayUtils.play(SoundPlayUtils.SHAKE_HEAD);
            } else if (motionType == 1005) {  //点头
                changeAnimationView("nod.json");
                SoundPlayUtils.play(SoundPlayUtils.NOD_HEAD);
            } else if (motionType == 1006) {  //极光模式
                // The aurora step has no action animation; the user only hears the keep-pose
                // prompt.
                changeAnimationView("");
                SoundPlayUtils.play(SoundPlayUtils.KEEP_POSE);
            }
        }

        /**
         * 当需要在UI层展示人脸检测动作进行的进度信息时回调此方法
         */
        @Override
        public void onDetectProgress(int progressType, float progress) {
            Log.i(TAG, "onDetectProgress," + progress + " ; " + progressType);
            // The detector's progress value goes straight to the arc view.
            updateArcViewProgress(progress);
        }

        /**
         * 当一个动作检测完毕后回调此方法
         */
        @Override
        public void onDetectMotionDone(int motionType) {
            // Restarts the 25-second timeout, so each remaining motion gets its own window. The
            // tip text is cleared with setText because showTips ignores empty text.
            timer.start();
            changeAnimationView("");
            tipsView.setText("");
        }

        /**
         * 当所有指定的动作全部检测完毕后回调此方法
         */
        @Override
        public void onDetectComplete(int tipCode, RePaFaceDetectFrame[] faceInfos) {
            // Setting this flag stops video frames. The timer is cancelled so the backend wait
            // cannot trigger the timeout page.
            isDetectComplete = true;
            timer.cancel();
            detectAllDoneFaceInfo = faceInfos[0];

            // 活体认证
            requestBackendSilenceBiap(faceInfos[0]);

            // Decodes the first result frame's imageFrame bytes for the optional save below.
            Bitmap faceBitmap = BitmapUtil.bytes2Bitmap(faceInfos[0].imageFrame);
            Log.i("test", "image length=" + faceInfos[0].imageFrame.length);

            boolean saveFaceImg = sharedPreferences.getBoolean("saveFaceImg", false);
            if (saveFaceImg) {
                // One shared time prefix links the image, digest and base64 files of a single run.
                String prefix = AppUtils.getNowDate();
                FileUtils.saveBitmap(faceBitmap, sdkCacheDir.getAbsolutePath(), prefix + "_face.jpg");
                FileUtils.writeTxtToFile(faceInfos[0].imageDigest, sdkCacheDir.getAbsolutePath(), "/" + prefix + "_imgDigest.txt");
                FileUtils.writeTxtToFile(faceInfos[0].imageBase64, sdkCacheDir.getAbsolutePath(), "/" + prefix + "_imgBase64.txt");
            }
        }

        @Override
        public void onInterruptError(int errorCode, final List<RePaFaceDetectFrame> detectFrameList) {
            super.onInterruptError(errorCode, detectFrameList);
            // Each listed interrupt code opens its own error dialog. Other codes open no dialog,
            // but the frames may still be saved.
            if (errorCode == 3003) {
                showErrorDialog(SimpleDialog.FACE_ATTACK);
            } else if (errorCode == 3002) {
                showErrorDialog(SimpleDialog.FACE_DETECT_AURORA_ERROR);
            } else if (errorCode == 3006) {
                showErrorDialog(SimpleDialog.FACE_DETECT_AURORA_DATA_INVALID);
            } else if (errorCode == 3001) {
                showErrorDialog(SimpleDialog.FACE_DETECT_UNALIVE);
            } else if (errorCode == 3005) {
                showErrorDialog(SimpleDialog.FACE_SPLICE_ERROR);
            } else if (errorCode == 3004) {
                showErrorDialog(SimpleDialog.FACE_ACTION_ERROR);
            }


            Log.i(TAG, "videoFrameSize=" + detectFrameList.size());
            boolean saveFaceImg = sharedPreferences.getBoolean("saveFaceImg", false);
            if (saveFaceImg) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveInterruptFrames(errorCode, detectFrameList);
                    }
                });
            }
        }
    };

    /**
     * Times out after 25000 ms; the 500 ms ticks do nothing. It is started by startFaceDetect and
     * onDetectMotionDone, and cancelled on completion, pause, dialogs, waveLoadingStart and
     * onDestroy.
     */
    private CountDownTimer timer = new CountDownTimer(25000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            toErrorResultPage(SimpleDialog.FACE_DETECT_TIME_OUT);
        }
    };

    /**
     * Runs on the executor. It returns early when there is no frame or no raw frame bytes.
     */
    private void saveTipsFrame(int code, RePaFaceDetectFrame frame) {
        if (frame == null || frame.frame == null) {
            return;
        }
        String filePrefix = null;
        Bitmap tipsBitmap = BitmapUtil.getBitmap(frame.frameWidth, frame.frameHeight, frame.frame, frame.frameOri, 80);
        Log.i("test", "image length=" + frame.frame.length);
        // The file name comes from the tip code, for example 2014 gives "too_far_2014_.jpg". Codes
        // without a name, such as 2002 or 2021, leave filePrefix null and nothing is written,
        // though the bitmap was still built.
        if (code == 2019) {
            filePrefix = "cover_mouth_" + code + "_.jpg";
        } else if (code == 2018) {
            filePrefix = "cover_eye_" + code + "_.jpg";
        } else if (code == 2020) {
            filePrefix = "cover_face_" + code + "_.jpg";
        } else if (code == 2014) {
            filePrefix = "too_far_" + code + "_.jpg";
        } else if (code == 2015) {
            filePrefix = "too_close_" + code + "_.jpg";
        } else if (code == 2013) {
            filePrefix = "too_blur_" + code + "_.jpg";
        } else if (code == 2003) {
            filePrefix = "multi_face_" + code + "_.jpg";
        }else if (code == 2004) {
            filePrefix = "face_no_center_" + code + "_.jpg";
        }else if (code == 2005) {
            filePrefix = "yaw_left_" + code + "_.jpg";
        }else if (code == 2006) {
            filePrefix = "yaw_right_" + code + "_.jpg";
        }else if (code == 2007) {
            filePrefix = "roll_left_" + code + "_.jpg";
        } else if (code == 2008) {
            filePrefix = "roll_right_" + code + "_.jpg";
        }else if (code == 2009) {
            filePrefix = "pitch_up_" + code + "_.jpg";
        }else if (code == 2010) {
            filePrefix = "pitch_down_" + code + "_.jpg";
        } else if (code == 2011) {
            filePrefix = "too_dark_" + code + "_.jpg";
        }else if (code == 2012) {
            filePrefix = "too_bright_" + code + "_.jpg";
        }

        if (tipsBitmap != null && filePrefix!=null) {
            FileUtils.saveBitmap(tipsBitmap, sdkCacheDir.getAbsolutePath(), filePrefix);
        }
    }

    /**
     * Runs on the executor and writes every non-null frame into a video subfolder. The names are
     * the error prefix plus the frame index.
     */
    private void saveInterruptFrames(int errorCode, List<RePaFaceDetectFrame> detectFrameList) {
        String filePrefix = null;
        if (errorCode == 3004) {
            filePrefix = "video_action_error_" + errorCode + "_";
        } else if (errorCode == 3003) {
            filePrefix = "video_tracking_error_" + errorCode + "_";
        } else if (errorCode == 3002) {
            filePrefix = "video_aurora_error_" + errorCode + "_";
        } else if (errorCode == 3001) {
            filePrefix = "video_live_error_" + errorCode + "_";
        } else if (errorCode == 3005) {
            filePrefix = "video_splice_error_" + errorCode + "_";
        } else if (errorCode == 3006) {
            filePrefix = "video_data_invalid_" + errorCode + "_";
        }

        for (int index = 0; index < detectFrameList.size(); index++) {
            RePaFaceDetectFrame data = detectFrameList.get(index);
            if (data == null || data.frame == null) {
                continue;
            }

            Bitmap bitmap = BitmapUtil.getBitmap(data.frameWidth, data.frameHeight, data.frame, data.frameOri, 100);
            // Indexes 0 to 9 are zero-padded to two digits, for example index 3 gives "03.jpg",
            // while index 12 stays "12.jpg".
            FileUtils.saveBitmap(bitmap, sdkCacheDir.getAbsolutePath() + "/video", filePrefix + (index <= 9 ? "0" + index : index) + ".jpg");
            // For error 3001 only, the first frame's base64 image is also decoded and saved as
            // live_failed.jpg.
            if (index == 0 && errorCode == 3001) {
                //保存静默检测失败的照片
                if (data.imageBase64 != null) {
                    Bitmap liveNotPassBitmap = BitmapUtil.base64Img2Bitmap(data.imageBase64);
                    FileUtils.saveBitmap(liveNotPassBitmap, sdkCacheDir.getAbsolutePath() + "/video", filePrefix + "live_failed.jpg");
                }
            }
        }
    }

    //==================开始人脸检测=======================
    private void startFaceDetect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The mode from ApiConstants decides the motion list; any other mode sets no
                    // motions before starting.
                    int mode = ApiConstants.getMode();

                    //张嘴，眨眼，摇头，点头
                    if (mode == ApiConstants.DetectMode.MODE_ACTION) {
                        // The four action motions are shuffled and the first getDetectNum are
                        // taken. For example, a count of 2 gives two distinct random motions. A
                        // count above 4 makes subList throw, which the catch below only logs, and
                        // detection does not start.
                        Integer[] motions = new Integer[4];

                        motions[0] = 1002;
                        motions[1] = 1003;
                        motions[2] = 1004;
                        motions[3] = 1005;
                        List<Integer> motionArray = new ArrayList<>(Arrays.asList(motions));
                        Collections.shuffle(motionArray);

                        detector.setMotions(motionArray.subList(0, ApiConstants.getDetectNum()));
                    } else if (mode == ApiConstants.DetectMode.MODE_AURORA) {
                        //极光模式-设置绿光区域

                        detector.setAuroraBg(auroraView);

                        //随机动作

                        Integer[] motions = new Integer[4];
                        motions[0] = 1003;
                        motions[1] = 1002;
                        motions[2] = 1005;
                        motions[3] = 1004;
                        List<Integer> motionArray = new ArrayList<>(Arrays.asList(motions));
                        Collections.shuffle(motionArray);
                        // subList is a view backed by motionArray, so add(1006) grows that view.
                        // The second shuffle places the aurora step anywhere; for example, a count
                        // of 2 gives three steps with 1006 at a random position.
                        List<Integer> motionList = motionArray.subList(0, ApiConstants.getDetectNum());
                        motionList.add(1006);
                        Collections.shuffle(motionList);
                        detector.setMotions(motionList);
                    }

                    //开始人脸检测进程
                    detector.startFaceDetect();

                    // The timeout starts only when the detector starts without throwing.
                    timer.start();
                } catch (Exception e) {
                    Log.e(TAG, "startFaceDetect exception:" + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data) {
        // Frames are dropped until the camera has opened and the background init has succeeded.
        if (!cameraCanUse || !isInitSuccess) {
            return;
        }
        previewCount++;

        // 丢掉前10帧数据
        if (previewCount > 10) {
            detector.detectPreviewFrame(previewCount, data, cameraSurfaceView.getCameraMode(),
                    cameraSurfaceView.getCameraOri(),
                    cameraSurfaceView.getCameraWidth(),
                    cameraSurfaceView.getCameraHeight());

            // The recorder gets frames only until detection completes, and only if recording was
            // turned on at launch.
            if (!isDetectComplete && videoRecorderHelper != null) {
                videoRecorderHelper.sendYuvData(data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraSurfaceView != null) {
            // The camera is reopened on every resume; if it fails, the error dialog is shown
            // instead of a preview.
            cameraCanUse = cameraSurfaceView.openCamera();

            if (cameraCanUse) {
                cameraSurfaceView.startPreview();
            } else {
                showErrorDialog(SimpleDialog.CAMERE_OPEN_ERROR);
            }
        }
        // While a dialog is showing, detection stays stopped and the dialog's buttons restart it.
        // Otherwise a paused session restarts here, and the arc is reset either way.
        if (mDialog == null || !mDialog.isShowing()) {
            if (isPause) {
                startFaceDetect();
                isPause = false;
            }
            updateArcViewProgress(0);
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Only after a successful init; before that, the detector has not started and isPause
        // stays false.
        if (isInitSuccess) {
            detector.stopFaceDetect();
            timer.cancel();
            isPause = true;
        }
        if (cameraSurfaceView != null) {
            cameraSurfaceView.stopPreview();
        }
        changeAnimationView("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // The camera is released only if it was opened successfully on the last resume.
        if (cameraCanUse && cameraSurfaceView != null) {
            cameraSurfaceView.stopPreview();
            cameraSurfaceView.release();
        }

        if (isInitSuccess) {
            detector.release();
        }
        if (mAnimationView != null) {
            mAnimationView.cancelAnimation();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        try {
            timer.cancel();
            // After this the timer is null; showErrorDialog checks for null before cancelling it.
            timer = null;
        } catch (Exception exception) {
            Log.e(TAG, "timer.cancel() error.", exception);
        }

        if (videoRecorderHelper != null) {
            videoRecorderHelper.quitSafely();
        }
    }

    /**
     * Starts the wave loading view and the network tip, then sends the result frame. Each result
     * hops to the UI thread: isAlive true finishes with the frame, false goes to the error page as
     * not alive, and a failure goes to the error page as a network error.
     */
    public void requestBackendSilenceBiap(RePaFaceDetectFrame faceDetectFrame) {
        waveLoadingStart();
        showTips(Tips.getDescription(Tips.NET_REQUEST), ApiConstants.DetectTipsColor.BLACK);

        BackendSilentLiveRequest request = new BackendSilentLiveRequest();
        //直接发biap
        request.requestSDKbiap(faceDetectFrame, new OnBackengSilentLiveListener() {
            @Override
            public void onFailed(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waveLoadingStop(false, SimpleDialog.SDK_BIAP_NETWORK_ERROR);
                        Log.e(TAG, "requestBackendSilenceBiap on failed," + msg);
                    }
                });
            }

            @Override
            public void onSuccess(final boolean isAlive) {
                Log.e(TAG, "requestSDKBiap onSuccess, isAlive=" + isAlive);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAlive) {  //success
                            waveLoadingStop(true, SimpleDialog.FACE_DETECT_UNALIVE);
                        } else {
                            waveLoadingStop(false, SimpleDialog.FACE_DETECT_UNALIVE);
                        }
                    }
                });
            }
        });

    }


    //=====================================Kernel============================

    private void waveLoadingStart() {
        // Cancelling the timer here keeps the network wait from ending on the timeout page.
        changeAnimationView("");
        mWaveView.changeStatus(WaveAnimationView.START_ANIMATION);
        timer.cancel();
    }

    /**
     * The finish listener is set before FINISH_ANIMATION is requested, so the result is delivered
     * only after the wave animation ends.
     */
    private void waveLoadingStop(final boolean success, final int errorType) {
        mWaveView.setOnFinishListener(new WaveAnimationView.OnFinishWaveAnimationListener() {
            @Override
            public void finish() {
                mWaveView.getHandler().removeCallbacksAndMessages(-1);   //stop handler
                if (success) {
                    // The success result nests extra_is_live and extra_face_frame in a Bundle
                    // stored under the "result" extra.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("extra_is_live", true);
                    bundle.putSerializable("extra_face_frame", detectAllDoneFaceInfo);
                    intent.putExtra("result", bundle);
                    setResult(Activity.RESULT_OK, intent);
                    FaceDetectActivity.this.finish();
                } else {
                    toErrorResultPage(errorType);
                }
            }
        });
        mWaveView.changeStatus(WaveAnimationView.FINISH_ANIMATION);
    }

    /**
     * The compositions are loaded synchronously from assets by file name. These names match the
     * cases in changeAnimationView.
     */
    private void initRes() {
        soundPlayUtils = SoundPlayUtils.init(this);
        mouthComposition = LottieComposition.Factory.fromFileSync(this, "mouth.json");
        nodComposition = LottieComposition.Factory.fromFileSync(this, "nod.json");
        shakeComposition = LottieComposition.Factory.fromFileSync(this, "shake.json");
        blinkComposition = LottieComposition.Factory.fromFileSync(this, "blink.json");
    }

    /**
     * Swaps the logo, back label and sound switch between their two variants, and sets the tip
     * colour. The switches stay in sync, so the hidden one holds the same sound state.
     */
    private void changeAuroraMode(boolean isAurora) {
        auroraMode = isAurora;
        if (isAurora) {
            mLogoView.setImageResource(R.mipmap.bg_logo_long_color);
            mTipsBackView.setVisibility(View.GONE);
            mTipsBackReAuroraView.setVisibility(View.VISIBLE);
            mSwitch.setVisibility(View.GONE);
            mSwitchAurora.setVisibility(View.VISIBLE);
            tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_white_FFFFFF));
        } else {
            mLogoView.setImageResource(R.mipmap.bg_logo_long);
            mTipsBackView.setVisibility(View.VISIBLE);
            mTipsBackReAuroraView.setVisibility(View.GONE);
            mSwitch.setVisibility(View.VISIBLE);
            mSwitchAurora.setVisibility(View.GONE);
            tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_black_000000));
        }
    }

    /**
     * In aurora mode the text is always white, whatever the type. Otherwise BLACK or RED picks the
     * colour, and any other type keeps the current one. Null or empty text leaves the previous tip
     * on screen.
     */
    private void showTips(String tips, int type) {
        if (auroraMode) {
            tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_white_FFFFFF));
        } else {
            switch (type) {
                case ApiConstants.DetectTipsColor.BLACK:
                    tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_black_000000));
                    break;
                case ApiConstants.DetectTipsColor.RED:
                    tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_red_FF0000));
                    break;
            }
        }
        if (tips != null && !"".equals(tips)) {
            tipsView.setText(tips);
        }
    }

    /**
     * Uses RESULT_OK even for errors; the caller tells them apart by the extra_error_type value.
     */
    private void toErrorResultPage(final int errorType) {
        if (detector != null) {
            detector.stopFaceDetect();
        }

        Intent intent = new Intent();
        intent.putExtra("extra_error_type", errorType);
        // 设置结果，并进行传送
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Resets to the normal layout, clears the arc and stops both the detector and the timer. Only
     * one dialog shows at a time: if one is already showing, the new error adds no dialog. The
     * left button closes the activity, and confirm clears mDialog and restarts detection, which
     * restarts the timer.
     */
    private void showErrorDialog(int error) {
        changeAuroraMode(false);
        updateArcViewProgress(0);

        if (detector != null) {
            detector.stopFaceDetect();
        }

        if (timer != null) {
            timer.cancel();
        }

        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = new SimpleDialog(error);
            mDialog.setOnLeftButtonClickListener(new SimpleDialog.OnLeftButtonClickListener() {
                @Override
                public void onLeftButtonClick() {
                    FaceDetectActivity.this.finish();
                }
            });
            mDialog.setOnConfirmClickListener(new SimpleDialog.OnConfirmClickListener() {
                @Override
                public void onConfirmClick() {
                    mDialog = null;
                    try {
                        startFaceDetect();
                    } catch (Exception e) {
                        Log.e(TAG, "startFaceDetect error.", e);
                    }
                }
            });
            mDialog.show(getSupportFragmentManager(), null);
            changeAnimationView("");
        }
    }

    /**
     * Pauses detection and asks whether to leave. The left button clears mDialog and resumes
     * detection, while confirm finishes with RESULT_CANCELED.
     */
    private void showBackDialog() {
        if (detector != null) {
            detector.stopFaceDetect();
        }
        // The timeout waits while the user decides; the left button starts it again.
        timer.cancel();

        changeAuroraMode(false);
        updateArcViewProgress(0);

        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = new SimpleDialog(SimpleDialog.FACE_BACK);
            mDialog.setOnLeftButtonClickListener(new SimpleDialog.OnLeftButtonClickListener() {
                @Override
                public void onLeftButtonClick() {
                    mDialog = null;
                    try {
                        startFaceDetect();
                    } catch (Exception e) {
                        Log.e(TAG, "startFaceDetect error.", e);
                    }
                }
            });
            mDialog.setOnConfirmClickListener(new SimpleDialog.OnConfirmClickListener() {
                @Override
                public void onConfirmClick() {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            mDialog.show(getSupportFragmentManager(), null);
            changeAnimationView("");
        }
    }

    public void updateArcViewProgress(float progress) {
        // Also called with 0 to reset the arc on resume and when dialogs open.
        drawArcView.setProgress(progress);
    }

    private void changeAnimationView(String jsonName) {
        // Calls with the same name as the last one are skipped, so frequent tip callbacks don't
        // restart the animation on every frame.
        boolean alreadyShown = jsonName.equals(showJsonName);
        try {
            if (!alreadyShown) {
                showJsonName = jsonName;
                // The name picks a composition index, for example "nod.json" gives index 2 and the
                // nod composition. "" and unknown names hide the view.
                switch (jsonName) {   //口，点头，摇头，眨眼
                    case "mouth.json":      //口
                        setAnimationVisibility(1);
                        break;
                    case "nod.json":        //点头
                        setAnimationVisibility(2);
                        break;
                    case "shake.json":      //摇头
                        setAnimationVisibility(3);
                        break;
                    case "blink.json":      //眨眼
                        setAnimationVisibility(0);
                        break;
                    case "":
                        setAnimationVisibility(4);
                        break;
                    default:
                        setAnimationVisibility(-1);
                        break;
                }
                // A repeat count of -1 loops forever; playAnimation runs even when the view has
                // just been hidden.
                mAnimationView.setRepeatCount(-1);   //无限循环
                mAnimationView.playAnimation();
            }
        } catch (Exception error) {
            Log.e(TAG, "changeAnimationView error.", error);
        }
    }

    private void setAnimationVisibility(int index) {
        // Indexes 0 to 3 load the blink, mouth, nod or shake composition and show the view. Index
        // 4, and any other index, hides it.
        switch (index) {
            case 0:
                mAnimationView.setComposition(blinkComposition);
                mAnimationView.setVisibility(View.VISIBLE);
                break;
            case 1:
                mAnimationView.setComposition(mouthComposition);
                mAnimationView.setVisibility(View.VISIBLE);
                break;
            case 2:
                mAnimationView.setComposition(nodComposition);
                mAnimationView.setVisibility(View.VISIBLE);
                break;
            case 3:
                mAnimationView.setComposition(shakeComposition);
                mAnimationView.setVisibility(View.VISIBLE);
                break;
            case 4:
            default:
                mAnimationView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event, with repeat count 0, opens the dialog, so holding the key
        // does not reopen it. The event is consumed so the activity does not close directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showBackDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
