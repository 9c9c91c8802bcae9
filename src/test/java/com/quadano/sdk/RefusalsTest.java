/*
 * The refusals of the start and watch calls, with their codes, and the failed connects.
 */
package com.quadano.sdk;

import static com.quadano.sdk.ERtmpCallBackType.*;
import static org.junit.Assert.*;

import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test checks a refusal in two places: the int the manager call returns, and the code or
 * message in the latest callback result of the matching type.
 */
public class RefusalsTest extends GameTestBase {

	@Test
	public void startsRefuseAnEmptyUrlAndASecondStart() throws Exception {
		// An empty URL and a null URL are both refused with -1, and the same code reaches the
		// callback result.
		assertEquals(-1, mgr.RtmpStartScreenAudioLive("1", ""));
		assertEquals(-1, retMsg(result(RtmpStartScreenAudioLive)).getInt("code"));
		assertEquals(-1, mgr.RtmpStartCameraAudioLive("1", null));
		assertEquals(-1, retMsg(result(RtmpStartCameraAudioLive)).getInt("code"));
		// The audio-only start also records a LiveSendStartFailed event that carries the code and
		// the reason text.
		assertEquals(-1, mgr.RtmpStartAudioLive(""));
		assertTrue(events.contains("LiveSendStartFailed -1 input url is empty!"));

		// While one audio start is sending, every start kind returns -2, and the live status stays
		// true.
		assertEquals(0, mgr.RtmpStartAudioLive(URL));
		assertEquals(-2, mgr.RtmpStartScreenAudioLive("1", URL));
		assertEquals(-2, mgr.RtmpStartCameraAudioLive("1", URL));
		assertEquals(-2, mgr.RtmpStartAudioLive(URL));
		assertEquals("already sending", retMsg(result(RtmpStartAudioLive)).getString("message"));
		assertTrue(mgr.RtmpGetLiveStatus());

		// After the stop, the camera preview is opened and the phone runs 20 steps so that its
		// window exists. The open window makes the camera start refuse with -1 rather than -2.
		mgr.RtmpStopAudioLive();
		mgr.RtmpStartLiveCamera("0", "0");
		phone.run(20);
		assertEquals(-1, mgr.RtmpStartCameraAudioLive("1", URL)); // a camera window is open
	}

	@Test
	public void noServerGivesMinus2AndLeavesNothingSending() throws Exception {
		// With no server, the audio start fails at once with -2 and leaves nothing sending.
		assertEquals(-2, mgr.RtmpStartAudioLive(DEAD_URL));
		assertEquals(-2, retMsg(result(RtmpStartAudioLive)).getInt("code"));
		assertFalse(mgr.RtmpGetLiveStatus());

		// Screen and camera starts return 0 at first and report the failed connect later through
		// the callback, so each result is awaited before its -2 is checked.
		assertEquals(0, mgr.RtmpStartScreenAudioLive("1", DEAD_URL));
		await("screen connect result", () -> events.contains("rtmpEventLiveSendRlt false RtmpStartScreenAudioLive"));
		assertEquals(-2, retMsg(result(RtmpStartScreenAudioLive)).getInt("code"));

		assertEquals(0, mgr.RtmpStartCameraAudioLive("1", DEAD_URL));
		await("camera connect result", () -> result(RtmpStartCameraAudioLive) != null);
		assertEquals(-2, retMsg(result(RtmpStartCameraAudioLive)).getInt("code"));
		// The failed camera start leaves no camera window behind.
		assertNull(window(CameraFloatLayout.class));
		assertFalse(mgr.RtmpGetLiveStatus());
	}

	@Test
	public void watchRefusesEmptyUrlMissingOrUnlaidParentAndASecondWatch() throws Exception {
		assertEquals(-1, mgr.RtmpWatchLive(""));
		assertEquals(-1, retMsg(result(RtmpWatchLive)).getInt("code"));
		assertTrue(events.contains("LiveWatchFailed -1 input url is empty!"));

		// The first child of the content view is the working parent, and it is restored later for
		// the successful watch.
		android.view.ViewGroup parent = (android.view.ViewGroup) game.findViewById(android.R.id.content);
		RelativeLayout watchParent = (RelativeLayout) parent.getChildAt(0);
		// A null parent gives -1 with the viewgroup message. A fresh RelativeLayout that is not
		// laid out also returns -1, but its callback code is -3.
		mgr.setWatchLiveParentViewGroup(null);
		assertEquals(-1, mgr.RtmpWatchLive(URL + "/none"));
		assertEquals("watch live, but viewgroup is null", retMsg(result(RtmpWatchLive)).getString("message"));
		mgr.setWatchLiveParentViewGroup(new RelativeLayout(game));
		assertEquals(-1, mgr.RtmpWatchLive(URL + "/none"));
		assertEquals(-3, retMsg(result(RtmpWatchLive)).getInt("code"));

		mgr.setWatchLiveParentViewGroup(watchParent);
		// The return code follows the connection phase: 0 on the first call, -2 while connecting,
		// and -3 once connected.
		assertEquals(0, mgr.RtmpWatchLive(URL + "/none"));
		assertEquals(-2, mgr.RtmpWatchLive(URL + "/none")); // still connecting
		await("connected", () -> mgr.RtmpWatchLive(URL + "/none") == -3);
		assertEquals("already connected, please disconn, and retry", retMsg(result(RtmpWatchLive)).getString("message"));
	}

	@Test
	public void failedWatchConnectLosesTheSignalWithAToast() throws Exception {
		// The watch call returns 0. The failed connect then arrives as a RtmpSignalLost result
		// with -2 and an event that names the URL.
		assertEquals(0, mgr.RtmpWatchLive(DEAD_URL + "/x"));
		await("signal lost", () -> result(RtmpSignalLost) != null);
		assertEquals(-2, retMsg(result(RtmpSignalLost)).getInt("code"));
		assertTrue(events.contains("LiveWatchFailed -2 watch live connect to server failed:" + DEAD_URL + "/x"));
		// The toast only appears after the phone loop runs.
		phone.run(20);
		assertEquals("连接直播源失败!", ShadowToast.getTextOfLatestToast());
		assertFalse(mgr.RtmpWatchLiveIsConneted());
	}
}
