/*
 * Tests TipsActivity and the newer FaceDetectActivity under Robolectric. TipsActivity shows the
 * current detection mode and starts detection for a result. FaceDetectActivity is fed frames built
 * by TestDevice through its camera preview, and each test checks tips, animations, prompts,
 * dialogs, saved files and the result. Mode, motion count and prompt state are static, so setUp
 * resets them before each test. startDetect pauses the choreographer, so screen time moves only
 * through the looper idling that tests request, while prompt gaps and background threads still run
 * on the wall clock.
 */
package com.pingan.alivedemo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.pelronor.mdpafacedetector.R;
import com.pelronor.testing.TestDevice;
import com.pingan.alivedemo.activity.FaceDetectActivity;
import com.pingan.alivedemo.activity.TipsActivity;
import com.pingan.alivedemo.common.ApiConstants;
import com.pingan.alivedemo.componet.SimpleDialog;
import com.pingan.alivedemo.utils.BitmapUtil;
import com.pingan.alivedemo.utils.SoundPlayUtils;
import com.pingan.alivedemo.stub.SilentLiveServer;
import com.pingan.reai.face.entity.RePaFaceDetectFrame;
import com.pingan.reai.face.manager.impl.ReOnPAFaceDetectorListener;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The newer liveness screens, TipsActivity and FaceDetectActivity, on frames the run makes.
 */
@RunWith(RobolectricTestRunner.class)
public class AliveDemoTest {
    /**
     * Mid-grey frame: luma from 143 on the top row down to 114, with neutral chroma.
     */
    private static final byte[] FACE = TestDevice.frame(128);

    @Before
    public void setUp() {
        TestDevice.addFrontCamera();
        // Default for every test: action mode with two motions. Tests that need other settings
        // change them before starting a screen.
        ApiConstants.setMode(ApiConstants.DetectMode.MODE_ACTION);
        ApiConstants.setDetectNum(2);
        // The prompts' state is static: a new screen starts as after a fresh launch.
        ReflectionHelpers.setStaticField(SoundPlayUtils.class, "sLastMills", 0L);
        SoundPlayUtils.sLastSoundId = 0;
    }

    private static FaceDetectActivity startDetect(ActivityController<FaceDetectActivity> controller) throws Exception {
        // Time moves only as the test says: the screen's endless animations would run the clock.
        ShadowChoreographer.setPaused(true);
        // setup() creates, starts and resumes the screen. The detector comes up on its own, so a
        // non-empty tip is the sign that it is ready.
        final FaceDetectActivity activity = controller.setup().get();
        TestDevice.waitFor(() -> tips(activity).length() > 0);
        return activity;
    }

    private static FaceDetectActivity startDetect() throws Exception {
        return startDetect(Robolectric.buildActivity(FaceDetectActivity.class));
    }

    /**
     * tv_detect_tips carries both the motion asked for and the position tips.
     */
    private static String tips(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_detect_tips)).getText().toString();
    }

    private static void feed(Activity activity, byte[] frame, int times) {
        TestDevice.feed(activity, R.id.fl_preview, frame, times);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The prompt player records each raw resource played; tests clear that record before checking
     * that a prompt was muted.
     */
    private static boolean played(int rawId) {
        return shadowOf(SoundPlayUtils.mSoundPlayer).wasResourcePlayed(rawId);
    }

    /**
     * Returns the first SimpleDialog that is showing among the support fragments, or null when
     * none is.
     */
    private static SimpleDialog dialog(FaceDetectActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SimpleDialog && ((SimpleDialog) fragment).isShowing()) {
                return (SimpleDialog) fragment;
            }
        }
        return null;
    }

    /**
     * Expects a dialog to be showing; the id picks one of its text views.
     */
    private static String dialogText(FaceDetectActivity activity, int id) {
        return ((TextView) dialog(activity).getView().findViewById(id)).getText().toString();
    }

    /**
     * Checks that the motion asked for shows its own animation and plays its own prompt.
     */
    private static void assertMotionShown(FaceDetectActivity activity, String tip) {
        // Maps the tip text to the activity field that holds the motion's composition and to the
        // motion's prompt. Any text other than blink, open mouth or shake head must be the nod
        // tip.
        LottieAnimationView animation = activity.findViewById(R.id.lav_animation);
        String composition;
        int sound;
        if (tip.equals(string(R.string.act_face_detect_tips_blink_eye))) {
            composition = "blinkComposition";
            sound = R.raw.blink_eye;
        } else if (tip.equals(string(R.string.act_face_detect_tips_open_mouth))) {
            composition = "mouthComposition";
            sound = R.raw.open_mouth;
        } else if (tip.equals(string(R.string.act_face_detect_tips_shake_head))) {
            composition = "shakeComposition";
            sound = R.raw.shake_head;
        } else {
            assertEquals(string(R.string.act_face_detect_tips_nod_head), tip);
            composition = "nodComposition";
            sound = R.raw.nod_head;
        }
        assertEquals(View.VISIBLE, animation.getVisibility());
        // assertSame checks identity: the view must show the very composition object that the
        // screen loaded for this motion.
        assertSame(ReflectionHelpers.getField(activity, composition), animation.getComposition());
        assertTrue(tip, played(sound));
    }

    @Test
    public void tipsScreenShowsItsModeAndOpensDetectionOnceAndPassesTheResultOn() {
        // Each row holds a mode followed by the image, title and introduction that TipsActivity
        // shows for it.
        int[][] modes = {
                {ApiConstants.DetectMode.MODE_SILENCE, R.mipmap.tips_silence, R.string.act_tips_title_silence, R.string.act_tips_info_silence},
                {ApiConstants.DetectMode.MODE_ACTION, R.mipmap.tips_action, R.string.act_tips_title_action, R.string.act_tips_info_action},
                {ApiConstants.DetectMode.MODE_AURORA, R.mipmap.tips_aurora, R.string.act_tips_title_aurora, R.string.act_tips_info_aurora}};
        for (int[] mode : modes) {
            ApiConstants.setMode(mode[0]);
            TipsActivity tips = Robolectric.buildActivity(TipsActivity.class).setup().get();
            ImageView image = tips.findViewById(R.id.iv_tips_show);
            assertEquals(mode[1], shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(string(mode[2]), ((TextView) tips.findViewById(R.id.tv_tips_mode)).getText().toString());
            assertEquals(string(mode[3]), ((TextView) tips.findViewById(R.id.tv_tips_introduction)).getText().toString());
        }

        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class).setup().get();
        tips.findViewById(R.id.btn_continue).performClick();
        // A second click on continue starts no second detection; the queue below holds just one
        // started activity.
        tips.findViewById(R.id.btn_continue).performClick();
        Intent detect = shadowOf(tips).getNextStartedActivityForResult().intent;
        assertEquals(FaceDetectActivity.class.getName(), detect.getComponent().getClassName());
        assertNull(shadowOf(tips).getNextStartedActivityForResult());

        // The error type 22 only checks that TipsActivity forwards the detection result unchanged:
        // the very same Intent object becomes its own result.
        Intent result = new Intent().putExtra("extra_error_type", 22);
        shadowOf(tips).receiveResult(detect, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, shadowOf(tips).getResultCode());
        assertSame(result, shadowOf(tips).getResultIntent());
        assertTrue(tips.isFinishing());
    }

    @Test
    public void tipsScreenClosesByBackTextAndByASwipeFromTheLeftEdgeOnly() {
        TipsActivity byText = Robolectric.buildActivity(TipsActivity.class).setup().get();
        byText.findViewById(R.id.tv_back_tips).performClick();
        assertTrue(byText.isFinishing());

        TipsActivity bySwipe = Robolectric.buildActivity(TipsActivity.class).setup().get();
        int width = bySwipe.getWindow().getDecorView().getWidth();
        // Starting mid-screen and ending at the right edge does not close; starting 2 px from the
        // left edge and moving a quarter width does not either; moving half the width from there
        // does.
        swipe(bySwipe, width / 2f, width - 1);
        assertFalse(bySwipe.isFinishing());
        swipe(bySwipe, 2, width / 4f);
        assertFalse(bySwipe.isFinishing());
        swipe(bySwipe, 2, width / 2f);
        assertTrue(bySwipe.isFinishing());
    }

    /**
     * A down, move and up sequence at y=200, 10 ms apart, with the move halfway between the two x
     * positions.
     */
    private static void swipe(Activity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void actionModeAsksForEachMotionWithItsAnimationAndSoundAndMovesTheArc() throws Exception {
        FaceDetectActivity activity = startDetect();
        View arc = activity.findViewById(R.id.drawArcView);
        // 10 frames get past positioning to the first motion.
        feed(activity, FACE, 10);
        List<String> asked = new ArrayList<>();
        for (int motion = 0; motion < 2; motion++) {
            asked.add(tips(activity));
            assertMotionShown(activity, tips(activity));
            feed(activity, FACE, 3);
            // After 3 of a motion's frames the arc sits 0.6 of a motion into the total: (0+0.6)/2
            // = 0.3 for the first and (1+0.6)/2 = 0.8 for the second of two.
            assertEquals((motion + 0.6f) / 2, (float) ReflectionHelpers.getField(arc, "progress"), 0.001f);
            // The next motion's prompt would be held back within 600 ms of the last one, so the
            // test waits before finishing the motion with 2 more frames.
            TestDevice.waitForNextPrompt();
            feed(activity, FACE, 2);
        }
        assertEquals(2, new HashSet<>(asked).size());
        // With every motion done, the screen moves to the network liveness step and raises the
        // wave view.
        assertEquals(string(R.string.act_face_detect_tips_net_live), tips(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wv_wave).getVisibility());
    }

    @Test
    public void everyMotionCodePicksItsTipAnimationAndSound() throws Exception {
        // Four motions, all distinct, so each of the four tip, animation and sound branches of
        // assertMotionShown is reached.
        ApiConstants.setDetectNum(4);
        FaceDetectActivity activity = startDetect();
        feed(activity, FACE, 10);
        List<String> asked = new ArrayList<>();
        for (int motion = 0; motion < 4; motion++) {
            asked.add(tips(activity));
            assertMotionShown(activity, tips(activity));
            TestDevice.waitForNextPrompt();
            feed(activity, FACE, 5);
        }
        assertEquals(4, new HashSet<>(asked).size());
    }

    @Test
    public void positionTipsShowTheirTextAndSoundAndTheSwitchMutesAndUnmutes() throws Exception {
        FaceDetectActivity activity = startDetect();
        feed(activity, FACE, 10);
        TestDevice.waitForNextPrompt();
        feed(activity, TestDevice.frame(20), 1);
        assertEquals(string(R.string.act_face_detect_tips_too_dark), tips(activity));
        // A position tip hides the motion animation.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lav_animation).getVisibility());
        assertTrue(played(R.raw.detection_dark));

        Switch sound = activity.findViewById(R.id.tool_switch);
        // Unchecking the sound switch also unchecks the aurora screen's switch, and prompts stop
        // playing.
        sound.setChecked(false);
        assertFalse(((Switch) activity.findViewById(R.id.tool_switch_aurora)).isChecked());
        // Clears the record of played sounds, so the check below sees only prompts played after
        // muting.
        shadowOf(SoundPlayUtils.mSoundPlayer).clearPlayed();
        TestDevice.waitForNextPrompt();
        feed(activity, TestDevice.frame(240), 1);
        assertEquals(string(R.string.act_face_detect_tips_too_bright), tips(activity));
        assertFalse(played(R.raw.detection_bright));

        // Turning sound back on restores prompts for the same too-bright frame.
        sound.setChecked(true);
        TestDevice.waitForNextPrompt();
        feed(activity, TestDevice.frame(240), 1);
        assertTrue(played(R.raw.detection_bright));
    }

    @Test
    public void twentyFiveSecondsWithoutProgressReturnErrorTypeZero() throws Exception {
        FaceDetectActivity activity = startDetect();
        // The screen gives up between 24 s and 25.5 s without progress and finishes with RESULT_OK
        // and error type 0, not with a cancel.
        TestDevice.idleFor(24_000);
        assertFalse(activity.isFinishing());
        TestDevice.idleFor(1_500);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("extra_error_type", -1));
    }

    @Test
    public void auroraModeAddsTheAuroraStepWhichSwitchesToWhiteText() throws Exception {
        ApiConstants.setMode(ApiConstants.DetectMode.MODE_AURORA);
        // One motion in aurora mode gives two steps, the motion and the aurora step, in an order
        // the loop does not assume.
        ApiConstants.setDetectNum(1);
        FaceDetectActivity activity = startDetect();
        feed(activity, FACE, 10);
        List<String> asked = new ArrayList<>();
        for (int step = 0; step < 2; step++) {
            TestDevice.waitForNextPrompt();
            asked.add(tips(activity));
            if (tips(activity).equals(string(R.string.act_face_detect_tips_aurora))) {
                // One frame into the aurora step, the screen shows its aurora back text and switch
                // and turns the tip text opaque white, 0xFFFFFFFF.
                feed(activity, FACE, 1);
                assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_back_tips_aurora).getVisibility());
                assertEquals(View.GONE, activity.findViewById(R.id.tv_back_tips).getVisibility());
                assertEquals(View.VISIBLE, activity.findViewById(R.id.tool_switch_aurora).getVisibility());
                assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.tv_detect_tips)).getCurrentTextColor());
                // Four more frames end the aurora step and restore the normal back text while
                // hiding the aurora switch.
                feed(activity, FACE, 4);
                assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_back_tips).getVisibility());
                assertEquals(View.GONE, activity.findViewById(R.id.tool_switch_aurora).getVisibility());
            } else {
                assertMotionShown(activity, tips(activity));
                feed(activity, FACE, 5);
            }
        }
        assertTrue(asked.contains(string(R.string.act_face_detect_tips_aurora)));
    }

    @Test
    public void backAsksToQuitCancelResumesAndConfirmCancelsThroughTheTipsScreen() throws Exception {
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class).setup().get();
        tips.findViewById(R.id.btn_continue).performClick();
        Intent detect = shadowOf(tips).getNextStartedActivityForResult().intent;
        // Detection is started from the Intent that TipsActivity sent, so its result can be
        // relayed back to TipsActivity at the end.
        FaceDetectActivity activity = startDetect(Robolectric.buildActivity(FaceDetectActivity.class, detect));
        String motion = tips(activity);

        // The back key opens the quit dialog instead of finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestDevice.idle();
        assertEquals(string(R.string.warning_dialog_exit_tips), dialogText(activity, R.id.tv_tips));
        // No timeout while the user decides.
        TestDevice.idleFor(26_000);
        assertFalse(activity.isFinishing());
        // While the dialog is up, 20 frames leave the motion unchanged: detection is paused.
        feed(activity, FACE, 20);
        assertEquals(motion, tips(activity));
        // In this dialog tv_exit dismisses it and resumes detection, and tv_re_start confirms
        // quitting.
        dialog(activity).getView().findViewById(R.id.tv_exit).performClick();
        TestDevice.idle();
        assertNull(dialog(activity));
        assertFalse(activity.isFinishing());
        String resumed = tips(activity);
        feed(activity, FACE, 5);
        // After resuming, 5 frames complete the motion, so the tip changes.
        assertNotEquals(resumed, tips(activity));

        activity.findViewById(R.id.tv_back_tips).performClick();
        TestDevice.idle();
        dialog(activity).getView().findViewById(R.id.tv_re_start).performClick();
        assertTrue(activity.isFinishing());
        // Quitting finishes with RESULT_CANCELED, which TipsActivity passes on as its own result
        // before finishing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        shadowOf(tips).receiveResult(detect, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tips).getResultCode());
        assertTrue(tips.isFinishing());
    }

    @Test
    public void aLostFaceInTheMiddleOfAMotionOpensDialog21WhoseButtonResumes() throws Exception {
        FaceDetectActivity activity = startDetect();
        // 12 frames put the screen in the middle of its first motion.
        feed(activity, FACE, 12);
        // frame(0) has luma from 15 down to 0. Arriving mid-motion, it opens the attack-tips
        // dialog with only its tv_re_start button.
        feed(activity, TestDevice.frame(0), 1);
        TestDevice.idle();
        assertEquals(string(R.string.warning_dialog_attack_tips), dialogText(activity, R.id.tv_tips));
        assertEquals(View.GONE, dialog(activity).getView().findViewById(R.id.tv_exit).getVisibility());
        // Here tv_re_start resumes detection; the next 5 frames then move the tip on.
        dialog(activity).getView().findViewById(R.id.tv_re_start).performClick();
        TestDevice.idle();
        assertNull(dialog(activity));
        String resumed = tips(activity);
        feed(activity, FACE, 5);
        assertNotEquals(resumed, tips(activity));
    }

    @Test
    public void eachInterruptCodeOpensItsDialog() throws Exception {
        FaceDetectActivity activity = startDetect();
        ReOnPAFaceDetectorListener listener = ReflectionHelpers.getField(activity, "onPaFaceDetectorListener");
        int[][] codes = {{3001, R.string.warning_dialog_unalive_tips}, {3002, R.string.warning_dialog_aurora_error_tips},
                {3003, R.string.warning_dialog_attack_tips}, {3004, R.string.warning_dialog_action_error_tips},
                {3005, R.string.warning_dialog_splice_error_tips}, {3006, R.string.warning_dialog_aurora_data_invalid_tips}};
        for (int[] code : codes) {
            // Calls the listener directly with each code from 3001 to 3006; each shows its own
            // message, and tv_re_start closes that dialog before the next code.
            listener.onInterruptError(code[0], new ArrayList<>());
            TestDevice.idle();
            assertEquals(string(code[1]), dialogText(activity, R.id.tv_tips));
            dialog(activity).getView().findViewById(R.id.tv_re_start).performClick();
            TestDevice.idle();
        }
        // Code 3000 opens no dialog.
        listener.onInterruptError(3000, new ArrayList<>());
        TestDevice.idle();
        assertNull(dialog(activity));
    }

    @Test
    public void aScreenRecreatedUnderItsDialogStartsOver() throws Exception {
        ActivityController<FaceDetectActivity> controller = Robolectric.buildActivity(FaceDetectActivity.class);
        FaceDetectActivity activity = startDetect(controller);
        ReflectionHelpers.<ReOnPAFaceDetectorListener>getField(activity, "onPaFaceDetectorListener").onInterruptError(3003, new ArrayList<>());
        TestDevice.idle();
        assertEquals(string(R.string.warning_dialog_attack_tips), dialogText(activity, R.id.tv_tips));

        Bundle saved = new Bundle();
        // The saved state carries the dialog fragment, yet the screen rebuilt from it below starts
        // over without a dialog.
        controller.saveInstanceState(saved).pause().stop().destroy();
        FaceDetectActivity recreated = Robolectric.buildActivity(FaceDetectActivity.class).setup(saved).get();
        TestDevice.waitFor(() -> tips(recreated).length() > 0);
        assertNull(dialog(recreated));
    }

    @Test
    public void aCameraThatCannotOpenShowsDialog11() throws Exception {
        // With no camera registered, opening the camera fails and the screen shows the
        // camera-error dialog.
        ShadowCamera.clearCameraInfo();
        FaceDetectActivity activity = Robolectric.buildActivity(FaceDetectActivity.class).setup().get();
        TestDevice.idle();
        assertEquals(string(R.string.warning_dialog_camera_error), dialogText(activity, R.id.tv_tips));
    }

    @Test
    public void savingWritesTipFramesTheFinalFaceWithItsDigestAndTheVideo() throws Exception {
        // Turns on saving of face images and of video before the screen reads the settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("saveFaceImg", true).putBoolean("saveFaceVideo", true).commit();
        // The device's encoder hands each frame on as it is, so the video holds the frames given.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(460800, 460800,
                (in, out) -> out.put(in)));
        ApiConstants.setDetectNum(1);
        ActivityController<FaceDetectActivity> controller = Robolectric.buildActivity(FaceDetectActivity.class);
        FaceDetectActivity activity = startDetect(controller);
        // Normal frames, then one dark and one bright frame whose tips produce the too_dark and
        // too_bright images, then 5 frames to finish the single motion.
        feed(activity, coloured(128), 10);
        feed(activity, coloured(20), 1);
        feed(activity, coloured(240), 1);
        feed(activity, coloured(128), 5);

        final File dir = new File(activity.getExternalFilesDir(null), "stub-1.0.0");
        // The tip images are written on another thread, so the test polls for both files.
        TestDevice.waitFor(() -> new File(dir, "too_dark_2011_.jpg").exists() && new File(dir, "too_bright_2012_.jpg").exists());
        File faceJpg = null;
        // Takes the last file in the listing whose name ends in _face.jpg; its name without that
        // suffix is the prefix of the base64 and digest files.
        for (File file : dir.listFiles()) {
            if (file.getName().endsWith("_face.jpg")) {
                faceJpg = file;
            }
        }
        String prefix = faceJpg.getPath().substring(0, faceJpg.getPath().length() - "_face.jpg".length());
        Bitmap saved = BitmapFactory.decodeFile(faceJpg.getPath());
        assertEquals(TestDevice.WIDTH, saved.getWidth());
        byte[] jpeg = Base64.decode(read(prefix + "_imgBase64.txt"), Base64.NO_WRAP);
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(jpeg)) {
            digest.append(String.format("%02x", b));
        }
        // The digest file holds the lowercase hex SHA-256 of the JPEG bytes that the base64 file
        // encodes.
        assertEquals(digest.toString(), read(prefix + "_imgDigest.txt"));

        // Destroying the screen ends the recording, and the file is then written out in the
        // background.
        controller.pause().stop().destroy();
        File video = new File(activity.getExternalFilesDir(null), "video/face.mp4");
        // 460800 bytes is one frame: 640 x 480 luma plus half as much chroma, 307200 + 153600.
        TestDevice.waitFor(() -> video.length() >= 460800);
        byte[] first = new byte[460800];
        try (FileInputStream in = new FileInputStream(video)) {
            assertEquals(first.length, in.read(first));
        }
        int chroma = TestDevice.WIDTH * TestDevice.HEIGHT;
        // The frames were fed as NV21 with V 200, U 50, and the recorded frame starts its chroma
        // with 50 then 200, so the chroma bytes were swapped into U,V order.
        assertEquals("NV12 keeps U first", 50, first[chroma]);
        assertEquals(200, first[chroma + 1] & 0xFF);
    }

    @Test
    public void aRecordingQuitBeforeItsFirstFrameEndsCleanly() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("saveFaceVideo", true).commit();
        ActivityController<FaceDetectActivity> controller = Robolectric.buildActivity(FaceDetectActivity.class);
        FaceDetectActivity activity = startDetect(controller);
        // The recorder's handler thread is reached by reflection so the test can catch any
        // exception thrown on it.
        Thread recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "videoRecorderHelper"), "videoRecordHandlerThread");
        List<Throwable> errors = new ArrayList<>();
        recorder.setUncaughtExceptionHandler((thread, error) -> errors.add(error));
        // The screen is torn down without a single frame fed, so the recorder stops before
        // recording anything.
        controller.pause().stop().destroy();
        // Waits up to 5 s for the thread to end; any uncaught error would appear in the list.
        recorder.join(5_000);
        assertEquals("[]", errors.toString());
    }

    @Test
    public void aFaceBoxIsCroppedAroundItselfWithMoreRoomAbove() {
        Bitmap frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Bitmap face = BitmapUtil.getSmallBitmap(FACE, 100, 200, 200, 300, 640, 480, BitmapUtil.CV_ROTATE_90_CLOCKWISE, frame);
        // The crop comes out 146 wide and 168 tall, taller than wide.
        assertEquals(146, face.getWidth());
        assertEquals(168, face.getHeight());
    }

    @Test
    public void aManyFacesPromptIsNotCutOffBeforeItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SoundPlayUtils.init(app);
        Uri prompt = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.detection_multi_face);
        // Gives the many-faces prompt a known length of 2000 ms, replacing the 600 ms used when
        // the length is unknown.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, prompt), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        SoundPlayUtils.play(SoundPlayUtils.DETECTION_MUlTI_FACE);
        TestDevice.waitForNextPrompt();
        // Only 650 ms have passed, under the prompt's 2000 ms, so the camera prompt is dropped and
        // the last sound stays the many-faces prompt.
        SoundPlayUtils.play(SoundPlayUtils.WATCH_CAMERA);
        assertEquals(SoundPlayUtils.DETECTION_MUlTI_FACE, SoundPlayUtils.sLastSoundId);
    }

    @Test
    public void allMotionsDoneRaiseTheWaveAndTheBackendsAliveAnswerReturnsTheFace() throws Exception {
        // Starts a local HTTPS server on SilentLiveServer.PORT with the given key store; the
        // screen sends its liveness request there, and the finally block stops it.
        HttpsServer backend = SilentLiveServer.start(SilentLiveServer.PORT, "target/stub-server.p12");
        try {
            ApiConstants.setDetectNum(1);
            FaceDetectActivity activity = startDetect();
            // 15 frames finish positioning and the single motion, after which the wave shows while
            // the request is sent.
            feed(activity, FACE, 15);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.wv_wave).getVisibility());
            TestDevice.waitFor(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Bundle result = shadowOf(activity).getResultIntent().getBundleExtra("result");
            assertTrue(result.getBoolean("extra_is_live"));
            RePaFaceDetectFrame face = (RePaFaceDetectFrame) result.getSerializable("extra_face_frame");
            // The returned face frame holds a JPEG at the camera's full 640 width.
            assertEquals(TestDevice.WIDTH, BitmapFactory.decodeByteArray(face.imageFrame, 0, face.imageFrame.length).getWidth());
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void aFaceWhoseDigestDiffersReturns22AndAnUnreachableBackend10() throws Exception {
        HttpsServer backend = SilentLiveServer.start(SilentLiveServer.PORT, "target/stub-server.p12");
        FaceDetectActivity activity = startDetect();
        ReOnPAFaceDetectorListener listener = ReflectionHelpers.getField(activity, "onPaFaceDetectorListener");
        // A black 64 x 64 JPEG with a matching base64 string but a fixed 64-hex-digit digest that
        // was not computed from it; the screen answers such a frame with error type 22.
        RePaFaceDetectFrame altered = new RePaFaceDetectFrame();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        altered.imageFrame = jpeg.toByteArray();
        altered.imageBase64 = Base64.encodeToString(altered.imageFrame, Base64.NO_WRAP);
        altered.imageDigest = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        try {
            listener.onDetectComplete(0, new RePaFaceDetectFrame[]{altered});
            TestDevice.waitFor(activity::isFinishing);
            assertEquals(22, shadowOf(activity).getResultIntent().getIntExtra("extra_error_type", -1));
        } finally {
            // The server is stopped before the second run, so that run's request finds nothing
            // listening and the screen ends with error type 10.
            backend.stop(0);
        }

        ApiConstants.setDetectNum(1);
        FaceDetectActivity unreachable = startDetect();
        feed(unreachable, FACE, 15);
        TestDevice.waitFor(unreachable::isFinishing);
        assertEquals(10, shadowOf(unreachable).getResultIntent().getIntExtra("extra_error_type", -1));
    }

    /**
     * A frame whose chroma pairs are V 200, U 50, as NV21 stores them.
     */
    private static byte[] coloured(int luma) {
        // Keeps TestDevice's luma and overwrites every chroma pair from offset width*height, V at
        // the even byte and U at the odd.
        byte[] frame = TestDevice.frame(luma);
        for (int i = TestDevice.WIDTH * TestDevice.HEIGHT; i < frame.length; i += 2) {
            frame[i] = (byte) 200;
            frame[i + 1] = 50;
        }
        return frame;
    }

    private static String read(String path) throws Exception {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }
}
