/*
 * The phone's part, which Robolectric leaves undone: a back and a front camera, surfaces that
 * get created and changed once when the SDK shows them and destroyed when their window goes,
 * activities that the SDK starts launched with their intents, the screen-capture permission
 * answered, and preview frames from the camera that the SDK's capture opened. Between its steps
 * the main looper runs.
 */
package com.quadano.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.quadano.sdk.VideoCapture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

public class Phone {
	private final Map<SurfaceHolder, SurfaceView> mShownSurfaces = new IdentityHashMap<>();
	private final Activity mGame;
	private Activity mLaunched;
	private ActivityController<? extends Activity> mLaunchedController;
	public boolean grantCapture = true;

	public Phone(Activity game) {
		mGame = game;
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * Runs the main looper and the phone for millis, while the SDK's threads go on. The looper's
	 * clock keeps pace with the time that each step takes, so that work posted with a delay runs
	 * when it is due.
	 */
	public void run(long millis) throws InterruptedException {
		long now = System.currentTimeMillis(), end = now + millis;
		shadowOf(Looper.getMainLooper()).idle();
		do {
			launchStartedActivities();
			destroyFinishedActivity();
			answerCapturePermission();
			showSurfaces();
			sendCameraFrame();
			Thread.sleep(50);
			long step = System.currentTimeMillis() - now;
			now += step;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		} while (now < end);
	}

	/** The activity that the SDK started last, such as ScreenLiveActivity. */
	public Activity launched() {
		return mLaunched;
	}

	private void launchStartedActivities() {
		Intent it;
		while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			try {
				Class<? extends Activity> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
				mLaunchedController = Robolectric.buildActivity(cls, it).setup();
				mLaunched = mLaunchedController.get();
			} catch (Exception e) {
				// not an activity of this app, such as the system's capture dialog
			}
		}
	}

	private void destroyFinishedActivity() {
		if (mLaunched != null && mLaunched.isFinishing() && !mLaunched.isDestroyed())
			mLaunchedController.pause().stop().destroy();
	}

	private void answerCapturePermission() {
		if (mLaunched == null)
			return;
		ShadowActivity sa = shadowOf(mLaunched);
		ShadowActivity.IntentForResult req;
		while ((req = sa.getNextStartedActivityForResult()) != null) {
			if (req.requestCode >= 0) // not a plain start
				sa.receiveResult(req.intent, grantCapture ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
		}
	}

	private void showSurfaces() {
		for (SurfaceHolder holder : new ArrayList<>(mShownSurfaces.keySet())) {
			if (!mShownSurfaces.get(holder).isAttachedToWindow()) {
				mShownSurfaces.remove(holder);
				for (SurfaceHolder.Callback cb : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()))
					cb.surfaceDestroyed(holder);
			}
		}
		ShadowWindowManagerImpl wm = Shadow.extract(mGame.getWindowManager());
		for (View root : new ArrayList<>(wm.getViews()))
			showSurfaces(root);
	}

	private void showSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			if (mShownSurfaces.putIfAbsent(holder, (SurfaceView) view) == null) {
				for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
					cb.surfaceCreated(holder);
					cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				showSurfaces(group.getChildAt(i));
		}
	}

	/** One YUV 4:2:0 frame from the camera that VideoCapture opened, if it previews. */
	private void sendCameraFrame() {
		Camera camera = cameraOf(VideoCapture.getInstance());
		if (camera == null || !shadowOf(camera).isPreviewing())
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
	}

	/** The camera that owner (VideoCapture, CameraFloatLayout) holds open; Robolectric lists none. */
	public static Camera cameraOf(Object owner) {
		if (owner == null)
			return null;
		try {
			Field f = owner.getClass().getDeclaredField("mCamera");
			f.setAccessible(true);
			return (Camera) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
