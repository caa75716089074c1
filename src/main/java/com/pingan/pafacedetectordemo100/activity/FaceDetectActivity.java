/*
 * Runs a liveness face check: camera preview frames go to the detector, which reports tips,
 * actions to perform, finished actions and completion through a listener that updates the screen,
 * plays voice prompts and stores frames in App. The detector is set up on a background thread
 * while the preview is built; onResume opens the camera and shows a guide dialog whose close
 * button starts a 45-second countdown and detection with a random set of enabled actions. Each
 * finished action restarts the countdown, running out stops detection and offers exit or retry,
 * and completion with tip 1022 returns RESULT_OK.
 */
package com.pingan.pafacedetectordemo100.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pingan.ai.face.entity.PaFaceDetectFrame;
import com.pingan.ai.face.manager.PaFaceDetectorManager;
import com.pingan.ai.face.manager.impl.OnPaFaceDetectorListener;
import com.pingan.pafacedetectordemo100.App;
import com.pingan.alivedemo.cameraview.impl.PreviewCallback;
import com.pingan.alivedemo.cameraview.surfaceview.CameraSurfaceView;
import com.pingan.pafacedetectordemo100.common.Constants;
import com.pingan.pafacedetectordemo100.common.Tips;
import com.pingan.pafacedetectordemo100.dialog.TimeOutDialog;
import com.pingan.pafacedetectordemo100.dialog.TipDialog;
import com.pingan.pafacedetectordemo100.utils.SharedPreferencesHelper;
import com.pingan.alivedemo.utils.SoundPlayUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FaceDetectActivity extends BaseActivity implements View.OnClickListener,
        PreviewCallback {

	static {
		// Loads the native face_detect library once, when the class is loaded, before any instance
		// is created.
		System.loadLibrary("face_detect");
	}

	/**
	 * Codes handed to TimeOutDialog through showErrorDialog.
	 */
	private static final int FACE_DETECT_TIME_OUT = 0;
	private static final int FACE_DETECT_UNALIVE = 1;
	private static final int FACE_DETECT_NO_FACE = -1;
	private static final int FACE_DETECT_ILLEGAL_FACE = -2;
	private static final int FACE_DETECT_MULTI_FACE = -3;
	private static final int FACE_DETECT_EYE_COVERED = -4;

	/**
	 * Counts every preview frame since creation, even when nothing is detected, and doubles as the
	 * frame index given to the detector.
	 */
	private int previewCount = 0;  // 相机捕获图像的帧计数
	private ImageView ivFaceBg;
	private TextView tvTime;
	private TextView tvBlinkTime;

	private FrameLayout frameLayout;
	private CameraSurfaceView cameraSurfaceView;

	/**
	 * Volatile because it is written by the background init thread and read from UI and preview
	 * callbacks.
	 */
	private volatile boolean isInitSuccess = false;// 是否初始化成功.
	private boolean isErrorShowing;

	private boolean cameraCanUse;

	private TipDialog tipDialog;

	/**
	 * Volatile for the same reason: it is assigned on the background init thread.
	 */
	private volatile PaFaceDetectorManager detector;

	private SharedPreferencesHelper sharedPreferencesHelper;

	private String userName;
	private String userId;

	OnPaFaceDetectorListener onPaFaceDetectorListener = new OnPaFaceDetectorListener() {
		@Override
		public void onDetectTips(int tip) {
			// The description is shown before the switch, so tips without a sound still update the
			// text.
			tvBlinkTime.setText(Tips.getDescription(tip));
			switch (tip) {
				case 1016:
					ivFaceBg.setBackgroundResource(MDResourcesUtil.getResMipmapID("bg_no_face"));
					SoundPlayUtils.play(SoundPlayUtils.WATCH_CAMERA);
					break;
				case 1018:
					SoundPlayUtils.play(SoundPlayUtils.DETECTION_ILLEGAL);
					break;
				case 1017:
					SoundPlayUtils.play(SoundPlayUtils.DETECTION_MUlTI_FACE);
					break;
				case 1011:
					SoundPlayUtils.play(SoundPlayUtils.DETECTION_BRIGHT);
					break;
				case 1010:
					SoundPlayUtils.play(SoundPlayUtils.DETECTION_DARK);
					break;
				case 1014:
					SoundPlayUtils.play(SoundPlayUtils.DETECTION_FAR);
					break;
				case 1013:
					SoundPlayUtils.play(SoundPlayUtils.DETECTION_NEAR);
					break;
				case 1012:
					SoundPlayUtils.play(SoundPlayUtils.DETECTION_BLUR);
					break;
				case 1007:
				case 1005:
				case 1006:
				case 1004:
					SoundPlayUtils.play(SoundPlayUtils.WATCH_CAMERA);
					break;
				case 1008:
					SoundPlayUtils.play(SoundPlayUtils.LOWER_HEAD);
					break;
				case 1009:
					SoundPlayUtils.play(SoundPlayUtils.UPPER_HEAD);
					break;
				case 1020:
					// Restarts the 45-second countdown.
					timer.start();
					break;
			}
		}

		// Each known action type switches the overlay to the face outline and plays the matching
		// voice prompt.
		private void onDetectMotion(int motionType) {
			tvBlinkTime.setText(Tips.getDescription(motionType));
			switch (motionType) {
				case 2000:
					ivFaceBg.setBackgroundResource(MDResourcesUtil.getResMipmapID("bg_face"));
					SoundPlayUtils.play(SoundPlayUtils.BLINK_EYE);
					break;
				case 2010:
					ivFaceBg.setBackgroundResource(MDResourcesUtil.getResMipmapID("bg_face"));
					SoundPlayUtils.play(SoundPlayUtils.OPEN_MOUTH);
					break;
				case 2020:
					ivFaceBg.setBackgroundResource(MDResourcesUtil.getResMipmapID("bg_face"));
					SoundPlayUtils.play(SoundPlayUtils.SHAKE_HEAD);
					break;
				case 2040:
					ivFaceBg.setBackgroundResource(MDResourcesUtil.getResMipmapID("bg_face"));
					SoundPlayUtils.play(SoundPlayUtils.LEFT_HEAD);
					break;
				case 2030:
					ivFaceBg.setBackgroundResource(MDResourcesUtil.getResMipmapID("bg_face"));
					SoundPlayUtils.play(SoundPlayUtils.RIGHT_HEAD);
					break;
			}
		}

		@Override
		public void onDetectMotionType(int tips) {
			onDetectMotion(tips);
		}

		@Override
		public void onDetectComplete(int tip, PaFaceDetectFrame frame) {
			Log.e("xxxx", "complete");
			// Cancelling first means the countdown cannot fire onFinish and show the timeout
			// dialog after the check has ended.
			timer.cancel();
			switch (tip) {
				case 1022:
					App.setAceFaceInfo(frame);
					// Any other tip finishes nothing and leaves the timer stopped.
					toResultActivity(Activity.RESULT_OK);
					break;
			}

		}

		@Override
		public void onDetectMotionDone(int motionType, PaFaceDetectFrame frame) {
			// Restarting gives the next action its own 45 seconds.
			timer.start();
			// A null frame still restarts the countdown but stores nothing.
			if (frame != null) {
				switch (motionType) {
					case 2000:
						App.setAceEyeFaceInfo(frame);
						break;
					case 2020:
						App.setAceHeadFaceInfo(frame);
						break;
					case 2010:
						App.setAceMouthFaceInfo(frame);
						break;
					case 2040:
						App.setAceLeftHeadInfo(frame);
						break;
					case 2030:
						App.setAceRightHeadInfo(frame);
						break;
				}
			}
		}

		@Override
		public void onDetectFaceInfo(int tag, PaFaceDetectFrame detectFrame) {
			Log.e("xxx", ""+detectFrame.rectY);
		}
	};

	// 超时倒计时45s
	private CountDownTimer timer = new CountDownTimer(45 * 1000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			tvTime.setText(String.valueOf(millisUntilFinished / 1000));
		}

		@Override
		public void onFinish() {
			// Logs are collected before the timeout dialog stops detection.
			detector.collectLog();
			showErrorDialog(FACE_DETECT_TIME_OUT);

			SoundPlayUtils.play(SoundPlayUtils.KEEP_POSE);
		}
	};

	@Override
	protected int getLayoutId() {
		return MDResourcesUtil.getResLayoutID("activity_face_detect");
	}

	int detectNum = 1;// 本次检测要做的动作数量
	@Override
	protected void baseInit(Bundle savedInstanceState) {
		// Number of actions for this run, default 1; startFaceDetect clamps it to 1..3.
		detectNum = getIntent().getIntExtra("detectNum", 1);
		// Preference file holding which of the head, eye and mouth actions are enabled.
		sharedPreferencesHelper = new SharedPreferencesHelper(this, "ACTIONS");
		initView();
	}

	private void initView() {
		ImageView ivBack = findViewById(MDResourcesUtil.getResIdID("iv_back"));
		tvTime = findViewById(MDResourcesUtil.getResIdID("tv_time"));
		tvBlinkTime = findViewById(MDResourcesUtil.getResIdID("tv_blink_time"));
		ivFaceBg = findViewById(MDResourcesUtil.getResIdID("iv_bg_face"));
		frameLayout = findViewById(MDResourcesUtil.getResIdID("fl_preview"));
		ivBack.setOnClickListener(this);

		// Detector setup runs off the UI thread; until it finishes, isInitSuccess stays false, so
		// preview frames are ignored and the guide dialog's close button does nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initDetector();
			}
		}).start();

		// The preview is built on the UI thread while the detector may still be initialising.
		initPreviewView(frameLayout);
	}

	/**
	 * 初始化活体检测器
	 */
	private void initDetector() {
		// 实例化活体检测对象
		detector = PaFaceDetectorManager.getInstance();

		// 初始化检测器
		isInitSuccess = detector.initFaceDetector(this);

		// 开启日志
		detector.setLoggerEnable(true);

		// The listener is attached here, before any frame can reach the detector, because frames
		// are only passed once isInitSuccess is true.
		detector.setOnFaceDetectorListener(onPaFaceDetectorListener);

		// 添加日志收集器
		detector.addLogCollector(getApplication(), getPackageName(), Constants.APP_ID,
				Constants.URL, getFilesDir().getAbsolutePath() + File.separator + "upload");
	}

	/**
	 * 初始化预览界面
	 */
	private void initPreviewView(FrameLayout frameLayout) {
		cameraSurfaceView = new CameraSurfaceView(this);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		// Preview height is width times 4/3, e.g. 1080 wide gives 1440 high, a 3:4 portrait area.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dis.getWidth(),
				dis.getWidth() * 4 / 3);
		cameraSurfaceView.initPreview(frameLayout, params);

		// 设置预览回调数据
		cameraSurfaceView.setPreviewCallback(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The detector is released only if its setup reported success.
		if (isInitSuccess) {
			detector.release();
		}

		// Reflects the result of the last openCamera call in onResume.
		if (cameraCanUse) {
			cameraSurfaceView.release();
		}
	}

	@Override
	public void onPreviewFrame(byte[] frameData) {

		previewCount++;

		if (cameraCanUse && isInitSuccess) {
			// 收到相机采集的图像并且检测器已初始化，开始活体检测
			if (previewCount > 15) {
				detector.detectPreviewFrame(previewCount, frameData, cameraSurfaceView.getCameraMode(),
						cameraSurfaceView.getCameraOri(), cameraSurfaceView.getCameraWidth(),
						cameraSurfaceView.getCameraHeight());
			}
		}
	}

	private void toResultActivity(int resultCode) {
		// The result is set before finishing so the calling screen receives it.
		setResult(resultCode);
		finish();
	}

	/**
	 * 活体检测异常弹出框
	 */
	private void showErrorDialog(int errCode) {

		// Stops detection, clears the prompt, shows 0 and cancels the countdown so onFinish cannot
		// fire again behind the dialog.
		detector.stopFaceDetect();
		this.tvBlinkTime.setText("");
		this.tvTime.setText("0");
		timer.cancel();

		// 实例化检测异常弹出dialog
		TimeOutDialog dialog = new TimeOutDialog(errCode);
		dialog.show(getFragmentManager(), null);
		// While set, onResume does not show the guide dialog over the error dialog.
		isErrorShowing = true;
		// 点击退出或者重新检测相关监听
		dialog.setOnExitClickListener(new TimeOutDialog.onExitClickListener() {

			@Override
			public void onExitClick() {
				isErrorShowing = false;
				FaceDetectActivity.this.finish();
			}
		});

		dialog.setOnReDetectClickListener(new TimeOutDialog.onReDetectClickListener() {

			@Override
			public void onReDetectClick() {
				isErrorShowing = false;
				// A retry restarts the countdown and then detection; if starting throws, the error
				// dialog is shown again.
				FaceDetectActivity.this.timer.start();
				try {
					startFaceDetect();
				} catch (Exception e) {
					showErrorDialog(FACE_DETECT_TIME_OUT);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == MDResourcesUtil.getResIdID("iv_back")){
			toResultActivity(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (cameraCanUse) {
			// 停止检测和预览
			if (isInitSuccess) {
				detector.stopFaceDetect();
			}
			cameraSurfaceView.stopPreview();

			timer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 打开摄像头
		cameraCanUse = cameraSurfaceView.openCamera();
		if (cameraCanUse) {
			// 开始预览
			cameraSurfaceView.startPreview();
			// 显示引导黑框
			if (!isErrorShowing) {
				showTipDialog();
			}
		} else {
			if (!cameraCanUse) {
				showShortToast(this, "请检查相机权限");
			}
			// Shown only when the camera failed to open and the detector has not reported success
			// at that moment.
			if (!isInitSuccess) {
				showShortToast(this, "授权失败");
			}
		}
	}

	/**
	 * 引导显示黑框
	 */
	private void showTipDialog() {
		// The same dialog instance is reused across resumes.
		if (tipDialog == null) {
			tipDialog = new TipDialog();
		}
		if (!tipDialog.isVisible()) {
			tipDialog.show(getFragmentManager(), null);
		}
		tipDialog.setOnCloseClickListener(new TipDialog.OnCloseClickListener() {

			@Override
			public void onCloseClick() {
				// Closing the guide starts the countdown and detection only once the detector is
				// set up.
				if (isInitSuccess) {
					timer.start();
					try {
						startFaceDetect();
					} catch (Exception e) {
						showErrorDialog(FACE_DETECT_TIME_OUT);
					}
				}
			}
		});
	}

	/**
	 * 开始活体检测
	 */
	private void startFaceDetect() {
		// Per-action frames from a previous run are cleared so only this run's actions leave
		// frames.
		App.setAceEyeFaceInfo(null);
		App.setAceHeadFaceInfo(null);
		App.setAceMouthFaceInfo(null);
		App.setAceLeftHeadInfo(null);
		App.setAceRightHeadInfo(null);
		// 根据上次动作选择，收集本次检测需要的动作
		ArrayList<Integer> actions = new ArrayList<Integer>();
		// Each preference defaults to true, so with nothing saved all three actions are
		// candidates.
		if ((Boolean) sharedPreferencesHelper.getSharedPreference("head", true)) {
			actions.add(2020);
		}
		if ((Boolean) sharedPreferencesHelper.getSharedPreference("eye", true)) {
			actions.add(2000);
		}
		if ((Boolean) sharedPreferencesHelper.getSharedPreference("mouth", true)) {
			actions.add(2010);
		}
		// Shuffling and then taking the first entries picks a random subset in random order, e.g.
		// all three enabled with detectNum 2 gives two of head, eye and mouth.
		Collections.shuffle(actions);
		ArrayList<Integer> chosenActions = new ArrayList<Integer>();
		// Clamp to 1..3, so 5 becomes 3 and 0 becomes 1. The loop below takes at most the enabled
		// actions.
		if(detectNum>3){
			detectNum = 3;
		}
		if(detectNum<1){
			detectNum = 1;
		}
		// Example: detectNum 3 with only eye enabled yields a single action; with none enabled the
		// list given to the detector is empty.
		for(int i = 0; i<detectNum && i<actions.size(); i++){ //抽取N个动作
			chosenActions.add(actions.get(i));
		}
		actions = chosenActions;
		detector.setMotions(actions);
		// 开始活体检测
		detector.startFaceDetect();

		//清除声音标记，以便再次提示集中动作声音
		SoundPlayUtils.sLastSoundId = 0;
	}

}
