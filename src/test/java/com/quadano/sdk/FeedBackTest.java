/*
 * RtmpFeedBack: which listener hears an error, and the shapes of the JSON results.
 */
package com.quadano.sdk;

import static com.quadano.sdk.ERtmpCallBackType.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class FeedBackTest extends GameTestBase {

	@Test
	public void watchErrorsGoToTheWatchListenerAndAllOthersToTheSender() throws Exception {
		RtmpFeedBack fb = RtmpFeedBack.getInstance();
		fb.errorFeedback(RtmpWatchLive, 1, "w");
		fb.errorFeedback(RtmpStopWatchLive, 2, null);
		fb.errorFeedback(RtmpSignalLost, 3, "lost");
		fb.errorFeedback(RtmpStopAudioLive, 4, "s");
		fb.errorFeedback(RtmpGetLiveStatus, 5, null);
		// A null message prints as "null" in the listener's line but appears as an empty string in
		// the JSON result.
		assertEquals(java.util.Arrays.asList("LiveWatchFailed 1 w", "LiveWatchFailed 2 null", "LiveWatchFailed 3 lost",
				"LiveSendStartFailed 4 s", "LiveSendStartFailed 5 null"), events);
		assertEquals("", retMsg(result(RtmpStopWatchLive)).getString("message"));
		// result() keeps the receiver's "err " prefix, so the status error went to the error
		// method.
		assertTrue(result(RtmpGetLiveStatus).startsWith("err "));
	}

	@Test
	public void resultsCarryCodeAndMessageOrFuntypeAndUrlOrStringFlags() throws Exception {
		RtmpFeedBack fb = RtmpFeedBack.getInstance();
		fb.successFeedback(RtmpStopLiveCamera, 0, null);
		// substring(4) drops the "suc " prefix that GameTestBase.suc puts before the JSON.
		JSONObject stop = new JSONObject(result(RtmpStopLiveCamera).substring(4));
		assertEquals("RtmpStopLiveCamera", stop.getString("callBackFun"));
		assertEquals(0, stop.getJSONObject("retMsg").getInt("code"));
		assertEquals("", stop.getJSONObject("retMsg").getString("message"));

		fb.successStartFeedback(RtmpStartAudioLive, "rtmp://h/live/a");
		JSONObject start = retMsg(result(RtmpStartAudioLive));
		assertEquals("RtmpStartAudioLive", start.getString("funtype"));
		assertEquals("rtmp://h/live/a", start.getString("url"));
		// A start result carries funtype and url in retMsg instead of code and message.
		assertFalse(start.has("code"));

		fb.liveStatusFeedback(true, false);
		// The flags come back as the strings "true" and "false", not JSON booleans.
		assertEquals("true", retMsg(result(RtmpGetLiveStatus)).get("LiveStatus"));
		assertEquals("false", retMsg(result(RtmpGetLiveStatus)).get("CamStatus"));
	}
}
