/*
 * The screen start: size levels, the portrait swap, URL building, the refused permission and a
 * result that the game forwards.
 */
package com.quadano.sdk;

import static com.quadano.sdk.ERtmpCallBackType.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ScreenStartTest extends GameTestBase {

	@Test
	public void sizeLevelsFallBackTo640x352() {
		assertEquals(new Point(352, 288), RtmpMgrCls.parseScreenSizeLevel("0"));
		assertEquals(new Point(1280, 704), RtmpMgrCls.parseScreenSizeLevel("2"));
		// Any other value, whether out of range, not a number or empty, falls back to 640x352.
		for (String level : new String[] {"3", "x", ""}) // out of range, not a number, empty
			assertEquals(new Point(640, 352), RtmpMgrCls.parseScreenSizeLevel(level));
	}

	@Test
	public void portraitSwapsTheCaptureSize() throws Exception {
		assertEquals(new Point(288, 352), captureSizeOfLevel0());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeKeepsTheCaptureSize() throws Exception {
		assertEquals(new Point(352, 288), captureSizeOfLevel0());
	}

	/**
	 * Starts a level-0 screen live and waits until it is sending, then reads the capture size that
	 * ScreenCaptureUtil keeps in static fields.
	 */
	private Point captureSizeOfLevel0() throws Exception {
		mgr.RtmpStartScreenAudioLive("0", URL);
		await("screen live", () -> events.contains("rtmpEventLiveSendRlt true RtmpStartScreenAudioLive"));
		return new Point(staticInt("mWidth"), staticInt("mHeight"));
	}

	private static int staticInt(String name) throws Exception {
		java.lang.reflect.Field f = ScreenCaptureUtil.class.getDeclaredField(name);
		f.setAccessible(true);
		// The receiver is null because the field is static.
		return f.getInt(null);
	}

	@Test
	public void urlsGetOneSlashAndAUuidOrInDebugTheExtensionAsGiven() throws Exception {
		// A trailing slash on the base URL does not double. The stream name becomes a 36-character
		// lowercase hex-and-dash id.
		mgr.RtmpStartAudioLive(URL + "/");
		assertTrue(retMsg(result(RtmpStartAudioLive)).getString("url").matches(URL + "/[0-9a-f-]{36}"));
		mgr.RtmpStopAudioLive();

		// In debug mode, the given extension replaces the generated id.
		mgr.setDebugFlag(true, "fixed");
		mgr.RtmpStartAudioLive(URL + "/");
		assertEquals(URL + "/fixed", retMsg(result(RtmpStartAudioLive)).getString("url"));
	}

	@Test
	public void refusedPermissionStopsSendingAndClosesTheCameraWindow() throws Exception {
		mgr.RtmpStartLiveCamera("0", "0");
		phone.run(20);
		assertNotNull(window(CameraFloatLayout.class));
		// With capture refused, the screen start reports -5, closes the open camera window and
		// leaves nothing sending.
		phone.grantCapture = false;

		mgr.RtmpStartScreenAudioLive("1", URL);
		await("refusal", () -> result(RtmpStartScreenAudioLive) != null);
		assertEquals(-5, retMsg(result(RtmpStartScreenAudioLive)).getInt("code"));
		assertTrue(events.contains("LiveSendStartFailed -5 screen cap user canceled!!!"));
		phone.run(20);
		assertNull(window(CameraFloatLayout.class));
		assertFalse(mgr.RtmpGetLiveStatus());
	}

	@Test
	public void aForwardedResultReportsTheUrlOrTheCancel() throws Exception {
		// The extension is given with its own leading slash, and the URL still gets only one.
		mgr.setDebugFlag(true, "/fw");
		mgr.RtmpStartScreenAudioLive("1", URL);
		await("screen live", () -> events.contains("LiveSendStartOk"));

		// Only request code 19981 is handled: a result under another code adds nothing to the
		// results list.
		mgr.onActivityResult(19981, Activity.RESULT_OK, new Intent());
		assertEquals(URL + "/fw", retMsg(result(RtmpStartScreenAudioLive)).getString("url"));
		int count = results.size();
		mgr.onActivityResult(1, Activity.RESULT_CANCELED, new Intent()); // not ours
		assertEquals(count, results.size());

		// A cancel with a null intent gives -5 in the callback result, while the event text
		// carries -1.
		mgr.onActivityResult(19981, Activity.RESULT_CANCELED, null);
		assertEquals(-5, retMsg(result(RtmpStartScreenAudioLive)).getInt("code"));
		assertTrue(events.contains("LiveSendStartFailed -1 user canceled"));
		assertFalse(mgr.RtmpGetLiveStatus());
	}
}
