/*
 * One test for each job that a game calls, run as the example game runs them, with the native
 * engine stand-in and the RTMP server of stubs/.
 */
package com.quadano.sdk;

import static com.quadano.sdk.ERtmpCallBackType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.aiyou.gamecloud.EGamePlatform;
import com.aiyou.gamecloud.base.ResUtils;
import com.quadano.example.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class JobsTest extends GameTestBase {

	@Test
	public void setupSendsResultsToTheGamesReceiverAndDebugFixesTheUrl() throws Exception {
		mgr.setPlatform(EGamePlatform.Cocos);
		mgr.setDebugFlag(true, "/setup");
		assertEquals(0, mgr.RtmpStartAudioLive(URL));
		assertEquals(URL + "/setup", retMsg(result(RtmpStartAudioLive)).getString("url"));
	}

	@Test
	public void liveStatusReachesReceiverEventAndReturn() throws Exception {
		// The status comes back three ways: as the return value, as string flags in the receiver's
		// result, and as the listener event.
		assertFalse(mgr.RtmpGetLiveStatus());
		assertEquals("false", retMsg(result(RtmpGetLiveStatus)).getString("LiveStatus"));
		assertEquals("false", retMsg(result(RtmpGetLiveStatus)).getString("CamStatus"));
		assertTrue(events.contains("rtmpEventLiveStatus false false"));
	}

	@Test
	public void screenLiveAsksPermissionConnectsAndStops() throws Exception {
		// The call returns 0 at once, but the connection only follows once the phone's run loop
		// grants capture, so the test awaits the events.
		assertEquals(0, mgr.RtmpStartScreenAudioLive("1", URL));
		await("granted capture", () -> events.contains("LiveSendStartOk")
				&& events.contains("rtmpEventLiveSendRlt true RtmpStartScreenAudioLive"));
		assertTrue(phone.launched() instanceof ScreenLiveActivity);
		assertTrue(mgr.RtmpGetLiveStatus());

		assertEquals(0, mgr.RtmpStopScreenAudioLive());
		assertTrue(result(RtmpStopScreenAudioLive).startsWith("suc"));
		assertFalse(mgr.RtmpGetLiveStatus());
	}

	@Test
	public void cameraLiveShowsWindowAndPreviewsIntoIt() throws Exception {
		assertEquals(0, mgr.RtmpStartCameraAudioLive("1", URL));
		// The pushed url is URL plus a path, so only the prefix is checked.
		await("camera live", () -> result(RtmpStartCameraAudioLive) != null);
		assertTrue(retMsg(result(RtmpStartCameraAudioLive)).getString("url").startsWith(URL + "/"));
		CameraFloatLayout wnd = window(CameraFloatLayout.class);
		Camera camera = Phone.cameraOf(VideoCapture.getInstance());
		assertTrue(shadowOf(camera).isPreviewing());
		// The camera previews into the holder of the float window's surface, which the phone
		// reported as created and changed.
		assertSame(wnd.getSurfaceView().getHolder(), shadowOf(camera).getPreviewDisplay());

		assertEquals(0, mgr.RtmpStopCameraAudioLive());
		// Lets the looper and the phone run, so the removed window's surface gets surfaceDestroyed
		// before the checks.
		phone.run(20);
		assertNull(window(CameraFloatLayout.class));
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(result(RtmpStopCameraAudioLive).startsWith("suc"));

		// stopped after the window's surface is ready, before the SDK handles that: nothing is sent
		results.clear();
		mgr.RtmpStartCameraAudioLive("1", URL);
		shadowOf(Looper.getMainLooper()).idle();
		wnd = window(CameraFloatLayout.class);
		// surfaceCreated is called by hand and the stop follows before anything else runs, so the
		// test expects no start result and no live state.
		wnd.surfaceCreated(wnd.getSurfaceView().getHolder());
		mgr.RtmpStopCameraAudioLive();
		phone.run(100);
		assertNull(result(RtmpStartCameraAudioLive));
		assertFalse(mgr.RtmpGetLiveStatus());
	}

	@Test
	public void audioLivePushesToUuidUrlAndStops() throws Exception {
		assertEquals(0, mgr.RtmpStartAudioLive(URL));
		// A 36-character run of hex digits and dashes is the UUID form appended to the url.
		assertTrue(retMsg(result(RtmpStartAudioLive)).getString("url").matches(URL + "/[0-9a-f-]{36}"));
		assertTrue(mgr.RtmpGetLiveStatus());

		assertEquals(0, mgr.RtmpStopAudioLive());
		assertTrue(result(RtmpStopAudioLive).startsWith("suc"));
		assertFalse(mgr.RtmpGetLiveStatus());
	}

	@Test
	public void smallCameraWindowPreviewsMovesRefreshesAndStops() throws Exception {
		assertEquals(0, mgr.RtmpStartLiveCamera("30", "40"));
		await("camera preview", () -> result(RtmpStartLiveCamera) != null);
		CameraFloatLayout wnd = window(CameraFloatLayout.class);
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) wnd.getLayoutParams();
		assertEquals(30, p.x);
		assertEquals(40, p.y);
		// 240x320 is step 0's half of the portrait 480x640 shown in GeometryTest.
		assertEquals(240, p.width); // half of the portrait 480x640
		assertEquals(320, p.height);
		Camera camera = Phone.cameraOf(wnd);
		// Id 1 is the front camera that Phone's constructor added.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front one
		assertTrue(shadowOf(camera).isPreviewing());

		// Down at (5,6), then a move to (100,200): x becomes 100-5 = 95 and y becomes 200 minus
		// the visible frame's top minus 6.
		wnd.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
		wnd.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200, 0));
		android.graphics.Rect frame = new android.graphics.Rect();
		game.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		assertEquals(95, ((WindowManager.LayoutParams) wnd.getLayoutParams()).x);
		assertEquals(200 - frame.top - 6, ((WindowManager.LayoutParams) wnd.getLayoutParams()).y);

		assertEquals(0, mgr.RtmpRefreshCameraOrientation());
		// Phone.run advances the looper's clock by the real time that passes, so after 550 ms the
		// 500 ms reset has run.
		phone.run(550); // the reset is posted with a 500 ms delay
		assertTrue(shadowOf(camera).isReleased());
		// cameraOf reads the window's mCamera again, and it now holds the reopened camera.
		Camera reopened = Phone.cameraOf(wnd);
		assertTrue(shadowOf(reopened).isPreviewing());

		assertEquals(0, mgr.RtmpStopLiveCamera());
		phone.run(20);
		assertNull(window(CameraFloatLayout.class));
		// The camera is released when the phone sees the window detached and calls
		// surfaceDestroyed.
		assertTrue(shadowOf(reopened).isReleased()); // with the window's surface
		assertTrue(result(RtmpStopLiveCamera).startsWith("suc"));

		// stopped and started again at once: the new window replaces the old one
		mgr.RtmpStartLiveCamera("30", "40");
		phone.run(20);
		mgr.RtmpStopLiveCamera();
		mgr.RtmpStartLiveCamera("50", "60");
		phone.run(20);
		// Only the second start's x of 50 remains, so the window left is the newer one.
		assertEquals(50, ((WindowManager.LayoutParams) window(CameraFloatLayout.class).getLayoutParams()).x);
	}

	@Test
	public void backgroundFlagsReachTheScreenSender() throws Exception {
		mgr.RtmpSetApp2BgSendEnable(false);
		assertFalse(mgr.RtmpGetApp2BgSendAble());
		// The flag is forwarded to ScreenCaptureUtil as well.
		assertFalse(ScreenCaptureUtil.getBgPauseSendEnable());
		mgr.RtmpSetApp2BgSendEnable(true);
		assertTrue(mgr.RtmpGetApp2BgSendAble());

		// With nothing live the background flag stays false; once audio live runs, each change is
		// passed on.
		mgr.RtmpApp2Background(true); // idle: not forwarded
		assertFalse(app2Background());
		mgr.RtmpStartAudioLive(URL);
		mgr.RtmpApp2Background(true);
		assertTrue(app2Background());
		mgr.RtmpApp2Background(false);
		assertFalse(app2Background());
	}

	static boolean app2Background() throws Exception {
		java.lang.reflect.Field f = ScreenCaptureUtil.class.getDeclaredField("mIsApp2Background");
		f.setAccessible(true);
		// getBoolean(null) works because the field is static.
		return f.getBoolean(null);
	}

	@Test
	public void watchFitsTheStreamsSizeAndReportsItsLoss() throws Exception {
		// With the suffix "/watch", the camera push goes to URL/watch, the stream watched below.
		mgr.setDebugFlag(true, "/watch");
		mgr.RtmpStartCameraAudioLive("1", URL);
		await("camera live", () -> result(RtmpStartCameraAudioLive) != null);

		assertEquals(0, mgr.RtmpWatchLive(URL + "/watch"));
		ViewGroup parent = game.findViewById(android.R.id.content);
		// Content holds the game's RelativeLayout, and its first child is the watch window.
		WatchLiveWndLayout wnd = (WatchLiveWndLayout) ((ViewGroup) parent.getChildAt(0)).getChildAt(0);
		int parentWidth = wnd.getLayoutParams().width;
		RelativeLayout.LayoutParams video = (RelativeLayout.LayoutParams) wnd.getSurfaceView().getLayoutParams();
		// A 640x480 stream takes the parent's full width, with height width*480/640.
		await("the stream's 640x480", () -> video.width == parentWidth && video.height == parentWidth * 480 / 640);
		assertTrue(mgr.RtmpWatchLiveIsConneted());

		mgr.watchLiveWndResize(200, 100);
		phone.run(20);
		assertEquals(200, wnd.getLayoutParams().width);
		// After the resize to 200x100, the width is 200 and the video height is 200*480/640 = 150.
		assertEquals(150, video.height);

		mgr.RtmpStopCameraAudioLive();
		// Stopping the push is expected to bring the server's UnpublishNotify, reported both as an
		// RtmpSignalLost result and as LiveWatchFailed with -3.
		await("signal lost", () -> result(RtmpSignalLost) != null);
		assertTrue(events.contains("LiveWatchFailed -3 NetStream.Play.UnpublishNotify"));

		assertEquals(0, mgr.RtmpStopWatchLive());
		phone.run(20);
		assertNull(wnd.getParent());
		assertFalse(mgr.RtmpWatchLiveIsConneted());

		// stopped and started again at once: the new watch keeps its window
		ViewGroup group = (ViewGroup) parent.getChildAt(0);
		mgr.RtmpWatchLive(URL + "/watch");
		android.view.View stopped = group.getChildAt(0);
		mgr.RtmpStopWatchLive();
		mgr.RtmpWatchLive(URL + "/watch");
		phone.run(20);
		assertEquals(1, group.getChildCount());
		assertNotSame(stopped, group.getChildAt(0));
	}

	@Test
	public void floatingWatchOverlayFillsTheWindowAndForwardsEvents() throws Exception {
		List<String> calls = new ArrayList<>();
		// The overlay attaches itself to the decor view; its interface records each callback in
		// order.
		WatchLiveFloatLayout overlay = new WatchLiveFloatLayout(game, new WatchLiveUtil.WatchLiveInterface() {
			public int WatchLiveSurfaceOk(SurfaceHolder holder) {
				calls.add("ok");
				return 0;
			}

			public int WatchLiveSurfaceDestroyed() {
				calls.add("destroyed");
				return 0;
			}

			public int closeWatchLiveWnd() {
				calls.add("close");
				return 0;
			}
		});
		assertSame(game.getWindow().getDecorView(), overlay.getParent());
		// The phone's run shows the overlay's surface, which leads to WatchLiveSurfaceOk.
		phone.run(20);
		assertEquals("ok", calls.get(0));

		// The close button is found by resource name through ResUtils, since no R class is used.
		overlay.findViewById(ResUtils.getResIdByName(ResUtils.RES_ID, "btn_close_wnd")).performClick();
		assertEquals("close", calls.get(1));

		// 640x480 in 320x400 takes the width: height 320*480/640 = 240, top margin (400-240)/2 =
		// 80.
		overlay.changeShowVideoWndSize(640, 480, 320, 400);
		RelativeLayout.LayoutParams video = (RelativeLayout.LayoutParams) overlay.getSurfaceView().getLayoutParams();
		assertEquals(320, video.width);
		assertEquals(240, video.height);
		assertEquals(80, video.topMargin);

		overlay.destroyMyFloatWnd();
		assertNull(overlay.getParent());
	}

	@Test
	public void musicPauseTakesAndGivesBackAudioFocus() {
		AudioManager am = (AudioManager) game.getSystemService(android.content.Context.AUDIO_SERVICE);
		MediaUtil.musicPause(game, true);
		// Pausing asks for transient focus on the music stream.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(am).getLastAudioFocusRequest().durationHint);
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(am).getLastAudioFocusRequest().streamType);

		MediaUtil.musicPause(game, false);
		// Releasing is checked through the last MediaUtil log line, which records the false flag
		// and a true result.
		assertEquals("pauseMusic bMute=false result=true",
				ShadowLog.getLogsForTag("MediaUtil").get(ShadowLog.getLogsForTag("MediaUtil").size() - 1).msg);
	}
}
