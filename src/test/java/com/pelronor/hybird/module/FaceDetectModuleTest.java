/*
 * Drives face detection end to end under Robolectric. A page call enters through the web view's
 * bridge. The host MainActivity asks for permissions and starts FaceDetectActivity for a result.
 * Frames built by TestDevice are pushed into that screen's camera preview, and the result handed
 * back to the host must reach the page as an md.callback script. Tests call the helpers in order:
 * detect, openedScreen, startScreen, then the frame feeders. openedScreen consumes the host's
 * queue of started activities, so each call sees only the screens started since the previous call.
 */
package com.pelronor.hybird.module;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.bridge.MDBridge;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.mdpafacedetector.MainActivity;
import com.pelronor.mdpafacedetector.R;
import com.pelronor.testing.TestDevice;
import com.pingan.alivedemo.utils.SoundPlayUtils;
import com.pingan.pafacedetectordemo100.activity.FaceDetectActivity;
import com.pingan.pafacedetectordemo100.common.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Face detection from a page: the bridge, FaceDetectModule and its liveness screen, as the app
 * joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectModuleTest {
    /**
     * Mid-grey frame: with level 128, luma runs from 143 on the top row down to 114 on the bottom
     * row, so its bright side shows where the top went after rotation.
     */
    private static final byte[] FACE = TestDevice.frame(128);
    private MainActivity host;
    private MDWebview page;

    /**
     * Each test gets a new host and a camera list holding one front camera. The prompt state in
     * SoundPlayUtils is static, so it is zeroed here; otherwise the first prompt of a test could
     * be held back by the last prompt of the test before.
     */
    @Before
    public void setUp() {
        TestDevice.addFrontCamera();
        // sLastMills is private, hence the reflective write; sLastSoundId is public and set
        // directly below.
        ReflectionHelpers.setStaticField(SoundPlayUtils.class, "sLastMills", 0L);
        SoundPlayUtils.sLastSoundId = 0;
        // setup() runs the activity through create, start and resume, so its windows exist before
        // the next line looks up "root".
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = host.findWindow("root").getMainWebview();
    }

    /**
     * Grants both permissions the module asks for. Tests that skip this see the permission request
     * instead of a started screen.
     */
    private void grant() {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH);
    }

    /**
     * The page's call, as the module script makes it through the bridge.
     */
    private void detect(String param) {
        ((MDBridge) shadowOf(page).getJavascriptInterface(MDBridge.NAME)).call("FaceDetectModule", "detect", param, "cb1");
        // The bridge call posts its work to the main looper. Idling one frame's worth, 17 ms, runs
        // it before the test inspects what the host started.
        TestDevice.idle();
    }

    /**
     * The liveness screen that the host started for a result, passing over the permission request.
     */
    private Intent openedScreen() {
        // Each call to getNextStartedActivityForResult removes one entry from the queue. Entries
        // with no component, such as the permission request, are skipped. The first entry that has
        // a component must be the liveness screen.
        for (ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
             started != null; started = shadowOf(host).getNextStartedActivityForResult()) {
            if (started.intent.getComponent() != null) {
                assertEquals(FaceDetectActivity.class.getName(), started.intent.getComponent().getClassName());
                return started.intent;
            }
        }
        // Null when nothing but component-less requests was started, as in the denied-permission
        // test.
        return null;
    }

    /**
     * Starts the liveness screen the module asked for and closes its guide, once the detector is
     * set up.
     */
    private static FaceDetectActivity startScreen(Intent intent) throws Exception {
        // The detector starts asynchronously, so the screen is usable only once its isInitSuccess
        // field turns true. waitFor polls up to 1000 times, 10 ms apart, idling the looper each
        // time.
        final FaceDetectActivity screen = Robolectric.buildActivity(FaceDetectActivity.class, intent).setup().get();
        TestDevice.waitFor(() -> ReflectionHelpers.getField(screen, "isInitSuccess"));
        // The guide is a fragment added by a transaction; executing pending transactions gives it
        // a view before its button is looked up.
        screen.getFragmentManager().executePendingTransactions();
        View guide = ((Fragment) ReflectionHelpers.getField(screen, "tipDialog")).getView();
        guide.findViewById(R.id.tv_re_start).performClick();
        return screen;
    }

    /**
     * tv_blink_time is the view where this screen shows both the motion asked for and the position
     * tips.
     */
    private static String tip(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_blink_time)).getText().toString();
    }

    private static void feed(Activity screen, byte[] frame, int times) {
        TestDevice.feed(screen, R.id.fl_preview, frame, times);
    }

    /**
     * Runs the screen to its end and counts the motions it asked for.
     */
    private static int completeMotions(FaceDetectActivity screen) {
        // Counts distinct tip texts, so two motions that share a text would count once. The first
        // 15 frames get the screen past positioning; each later batch of 5 frames is enough to
        // finish one motion, and the loop stops when the screen finishes with its result.
        Set<String> asked = new HashSet<>();
        feed(screen, FACE, 15);
        while (!screen.isFinishing()) {
            asked.add(tip(screen));
            feed(screen, FACE, 5);
        }
        return asked.size();
    }

    /**
     * The data of the page's latest callback, md.callback(id, data, error).
     */
    private JSONObject callbackData() throws Exception {
        // The callback is evaluated on the web view once the result has been processed. Waiting on
        // the prefix avoids reading an earlier script.
        TestDevice.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("md.callback("));
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Removes "md.callback(" and the call's last two characters, then wraps the rest in
        // brackets so the argument list parses as a JSON array, e.g.
        // md.callback("cb1","{...}",null); becomes ["cb1","{...}",null].
        JSONArray args = new JSONArray("[" + js.substring("md.callback(".length(), js.length() - 2) + "]");
        assertEquals("cb1", args.getString(0));
        // The data argument is itself JSON text and is parsed a second time into an object.
        return new JSONObject(args.getString(1));
    }

    @Test
    public void detectOpensTheScreenAndThePageGetsTheCapturedFace() throws Exception {
        grant();
        detect("{\"detectNum\":2}");
        Intent intent = openedScreen();
        // The page's detectNum travels to the screen as an int extra of the same name.
        assertEquals(2, intent.getIntExtra("detectNum", 0));
        FaceDetectActivity screen = startScreen(intent);

        assertEquals(2, completeMotions(screen));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the screen's result back to the host as the system would, which is what triggers
        // the module's callback to the page.
        shadowOf(host).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        JSONObject result = callbackData();
        // Code 0 accompanies a completed detection here; the back icon test below gets code 4.
        assertEquals(0, result.getInt("code"));
        JSONObject info = result.getJSONObject("faceDetectInfo");
        assertTrue(info.getBoolean("hasFace"));
        // The front camera's frame is turned upright: 640 x 480 becomes 480 x 640.
        assertEquals(480, info.getInt("width"));
        assertEquals(640, info.getInt("height"));
        byte[] jpeg = Base64.decode(info.getString("base64"), Base64.NO_WRAP);
        // A JPEG stream begins with the SOI marker bytes 0xFF 0xD8.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        Bitmap face = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, face.getWidth());
        // The frame's bright top turns to the left.
        assertTrue((face.getPixel(10, 320) & 0xFF) > (face.getPixel(470, 320) & 0xFF));
    }

    @Test
    public void detectNumIsClampedToOneToThree() throws Exception {
        grant();
        // Five asks for more motions than allowed, so the screen runs three; zero runs one. Each
        // openedScreen call returns only the screen that the latest detect started.
        detect("{\"detectNum\":5}");
        assertEquals(3, completeMotions(startScreen(openedScreen())));
        detect("{\"detectNum\":0}");
        assertEquals(1, completeMotions(startScreen(openedScreen())));
        detect("");
        Intent plain = openedScreen();
        // With an empty parameter the module adds no detectNum extra at all, and the screen falls
        // back to one motion.
        assertFalse(plain.hasExtra("detectNum"));
        assertEquals(1, completeMotions(startScreen(plain)));
    }

    @Test
    public void actionsComeFromThePreferences() throws Exception {
        grant();
        // commit() writes synchronously, so the screen built below already reads the disabled eye
        // action.
        RuntimeEnvironment.getApplication().getSharedPreferences("ACTIONS", Context.MODE_PRIVATE)
                .edit().putBoolean("eye", false).commit();
        detect("{\"detectNum\":2}");
        FaceDetectActivity screen = startScreen(openedScreen());
        Set<String> asked = new HashSet<>();
        feed(screen, FACE, 15);
        // Feeds exactly two motions, 15 frames to get past positioning and then 5 per motion,
        // collecting the tip shown before each.
        for (int motion = 0; motion < 2; motion++) {
            asked.add(tip(screen));
            feed(screen, FACE, 5);
        }
        // With blinking off, the two motions asked for are head shaking and mouth opening, in
        // either order.
        assertEquals(new HashSet<>(java.util.Arrays.asList("请摇摇头", "请张张嘴")), asked);

        // Fewer actions enabled than asked for: those there are.
        RuntimeEnvironment.getApplication().getSharedPreferences("ACTIONS", Context.MODE_PRIVATE)
                .edit().putBoolean("head", false).commit();
        detect("{\"detectNum\":2}");
        // Only mouth opening is still enabled, so it is the first tip right after the guide
        // closes, before any frame arrives.
        assertEquals("请张张嘴", tip(startScreen(openedScreen())));
    }

    @Test
    public void tipsShowTheirTextBackgroundAndSound() throws Exception {
        grant();
        detect("{\"detectNum\":1}");
        FaceDetectActivity screen = startScreen(openedScreen());
        // 15 frames move past the start, so the next frame is judged on brightness alone.
        feed(screen, FACE, 15);
        // Sleeps past SoundPlayUtils' 600 ms gap so the dark prompt is not held back.
        TestDevice.waitForNextPrompt();
        // frame(20) has luma from 35 at the top down to 6, which the screen reports as too dark
        // and voices with detection_dark; frame(240) below, at 255 down to 226, gives the
        // too-bright tip and sound.
        feed(screen, TestDevice.frame(20), 1);
        assertEquals("当前环境过于昏暗", tip(screen));
        assertTrue(shadowOf(SoundPlayUtils.mSoundPlayer).wasResourcePlayed(R.raw.detection_dark));
        TestDevice.waitForNextPrompt();
        feed(screen, TestDevice.frame(240), 1);
        assertEquals("当前环境过于明亮", tip(screen));
        assertTrue(shadowOf(SoundPlayUtils.mSoundPlayer).wasResourcePlayed(R.raw.detection_bright));

        // Calls the detector listener directly, without a frame, to check that tip code 1016 swaps
        // the face outline's background to bg_no_face.
        ReflectionHelpers.<com.pingan.ai.face.manager.impl.OnPaFaceDetectorListener>getField(screen, "onPaFaceDetectorListener").onDetectTips(1016);
        assertEquals(R.mipmap.bg_no_face, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.iv_bg_face)).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theBackIconGivesCodeFour() throws Exception {
        grant();
        detect("{\"detectNum\":1}");
        Intent intent = openedScreen();
        FaceDetectActivity screen = startScreen(intent);
        // The back icon finishes the screen with a result that the module turns into code 4 for
        // the page.
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(host).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The whole callback data is exactly {"code":4}, with no faceDetectInfo.
        assertEquals("{\"code\":4}", callbackData().toString());
    }

    @Test
    public void aDeniedPermissionShowsTheDialogAndOpensNoScreen() {
        // No grant was made, so detect leads to a permission request rather than a screen.
        detect("{\"detectNum\":1}");
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // Answering with the first permission denied makes the host show a dialog naming both
        // camera and bluetooth permissions.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("拍照权限、蓝牙权限"));
        assertNull(openedScreen());
    }

    @Test
    public void aGrantAnsweredAtTheRequestOpensTheScreen() {
        detect("{\"detectNum\":1}");
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // The permissions are granted before the answer arrives, so the host opens the screen when
        // it handles the result.
        grant();
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, openedScreen().getIntExtra("detectNum", 0));
    }

    @Test
    public void timeoutShowsZeroAndItsDialogRetriesOrExits() throws Exception {
        grant();
        detect("{\"detectNum\":1}");
        FaceDetectActivity screen = startScreen(openedScreen());
        TextView time = screen.findViewById(R.id.tv_time);
        // The countdown starts at 45 and drops by one each second: after 44 s it reads 1, and 1.5
        // s later it reads 0, when the timeout dialog is added.
        TestDevice.idleFor(44_000);
        assertEquals("1", time.getText().toString());
        TestDevice.idleFor(1_500);
        assertEquals("0", time.getText().toString());
        screen.getFragmentManager().executePendingTransactions();
        // The timeout dialog is the most recently added fragment, so the last one in the list is
        // taken.
        View dialog = screen.getFragmentManager().getFragments().get(screen.getFragmentManager().getFragments().size() - 1).getView();
        assertEquals("检测超时", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());

        // Retrying restarts the countdown: one second later it shows 44 again, and a motion tip is
        // back on screen.
        dialog.findViewById(R.id.tv_re_start).performClick();
        TestDevice.idleFor(1_000);
        assertEquals("44", time.getText().toString());
        String motion = tip(screen);
        assertFalse(motion.isEmpty());
        // Another full 45 s runs out the restarted countdown, and this dialog's exit button
        // finishes the screen.
        TestDevice.idleFor(45_000);
        screen.getFragmentManager().executePendingTransactions();
        dialog = screen.getFragmentManager().getFragments().get(screen.getFragmentManager().getFragments().size() - 1).getView();
        dialog.findViewById(R.id.tv_exit).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreenRecreatedUnderItsDialogStartsOverWithItsGuide() throws Exception {
        grant();
        detect("{\"detectNum\":1}");
        // The screen is recreated before initialisation finishes, while only the guide is showing.
        ActivityController<FaceDetectActivity> controller = Robolectric.buildActivity(FaceDetectActivity.class, openedScreen()).setup();
        controller.get().getFragmentManager().executePendingTransactions();
        // Under the guide, and then under the timeout dialog.
        controller.recreate().get().getFragmentManager().executePendingTransactions();
        // After recreation the guide is not added twice: exactly one fragment is there.
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        TestDevice.waitFor(() -> ReflectionHelpers.getField(controller.get(), "isInitSuccess"));
        ((Fragment) ReflectionHelpers.getField(controller.get(), "tipDialog")).getView().findViewById(R.id.tv_re_start).performClick();
        // 46 s passes the 45 s countdown, so the timeout dialog is on top when the screen is
        // recreated again.
        TestDevice.idleFor(46_000);

        FaceDetectActivity screen = controller.recreate().get();
        screen.getFragmentManager().executePendingTransactions();
        // The recreated screen drops the timeout dialog and shows its guide alone.
        assertEquals(Collections.singletonList(ReflectionHelpers.getField(screen, "tipDialog")), screen.getFragmentManager().getFragments());
    }

    @Test
    public void aConfigWithoutXjFaceLeavesConstantsAsTheyAre() throws Exception {
        // Constants is static. The test puts a value here that the configs below never hold, so
        // any write by the constructor shows.
        Constants.AUTH_URL = "kept";
        // A third section without xjFace leaves AUTH_URL unchanged.
        MDConfigLoad.init("{\"modules\":[],\"third\":{\"other\":{}}}");
        new FaceDetectModule(host, page);
        assertEquals("kept", Constants.AUTH_URL);
        // An xjFace section without android_api_id also leaves the constants untouched; all three
        // keys are needed.
        MDConfigLoad.init("{\"third\":{\"xjFace\":{\"android_url\":\"u\",\"android_api_key\":\"k\"}}}");
        new FaceDetectModule(host, page);
        assertEquals("kept", Constants.AUTH_URL);
        MDConfigLoad.init("{\"third\":{\"xjFace\":{\"android_url\":\"u\",\"android_api_key\":\"k\",\"android_api_id\":\"i\"}}}");
        new FaceDetectModule(host, page);
        // With all three keys, android_url lands in AUTH_URL and android_api_id in AUTH_APP_ID.
        assertEquals("u", Constants.AUTH_URL);
        assertEquals("i", Constants.AUTH_APP_ID);
    }
}
