/*
 * Turns live-stream results into a JSON string and hands it to the base class's success or error
 * feedback. Errors are also passed to a registered listener. The listeners are static, so a
 * registration applies to every caller. Each public method fills a key/value map, and
 * getRtMessageForJson wraps it as "retMsg" next to "callBackFun", which is the operation's enum
 * name.
 */
package com.quadano.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.aiyou.gamecloud.base.AiyouBaseClass;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RtmpFeedBack extends AiyouBaseClass {
	private static final String TAG = RtmpFeedBack.class.getSimpleName();

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static RtmpFeedBack mInstance = null;

	// 反馈JSON关键字
	private final static String FB_2U3D_ERRCODE = "code";
	private final static String FB_2U3D_ERRINFO = "message";

	// JS回调关键字
	private final static String FB_2U3D_RETMSG = "retMsg";
	private final static String FB_2U3D_CBFUN = "callBackFun";
	private final static String FB_2U3D_FUNTP = "funtype";
	private final static String FB_2U3D_URL = "url";

	private static LiveCallbackUtils.LiveSendEventCb mEventCb = null;
	private static LiveCallbackUtils.LiveWatchEventCb mWatchCb = null;

	private RtmpFeedBack() {
	}
	
	public static RtmpFeedBack getInstance() {
		if (mInstance == null) {
			mInstance = new RtmpFeedBack();
		}
		return mInstance;
	}

	public static void SetLiveSendCb(LiveCallbackUtils.LiveSendEventCb cb)
	{
		mEventCb = cb;
	}
	public static void SetLiveWatchCb(LiveCallbackUtils.LiveWatchEventCb cb)
	{
		mWatchCb = cb;
	}

	public void errorFeedback(ERtmpCallBackType callBackType, int iErrcode,
			String exter) {
		Map<String, Object> rtMap = new HashMap<String, Object>();
		// Example: errorFeedback(RtmpSignalLost, 5, null) yields a JSON object with retMsg {code
		// 5, message ""} and callBackFun "RtmpSignalLost".
		rtMap.put(FB_2U3D_ERRCODE, iErrcode);
		rtMap.put(FB_2U3D_ERRINFO, TextUtils.isEmpty(exter)?"":exter);
		String strConent = getRtMessageForJson(callBackType, rtMap);

		feedBackError(strConent);

		// Watching, stopping a watch and signal loss go to the watch listener; every other type is
		// reported to the sender as a failed start, including stop and status types.
		if (callBackType == ERtmpCallBackType.RtmpWatchLive ||
			callBackType == ERtmpCallBackType.RtmpStopWatchLive ||
			callBackType == ERtmpCallBackType.RtmpSignalLost) {
			if (mWatchCb != null) {
				// The listener gets exter exactly as passed, possibly null, while the JSON always
				// carries an empty string instead.
				mWatchCb.LiveWatchFailed(iErrcode, exter);
			}
		} else {
			if (mEventCb != null) {
				mEventCb.LiveSendStartFailed(iErrcode, exter);
			}
		}
	}

	public void successFeedback(ERtmpCallBackType callBackType, int iErrcode,
			String exter) {
		Map<String, Object> rtMap = new HashMap<String, Object>();
		rtMap.put(FB_2U3D_ERRCODE, iErrcode);
		rtMap.put(FB_2U3D_ERRINFO, TextUtils.isEmpty(exter)?"":exter);
		String strConent = getRtMessageForJson(callBackType, rtMap);

		feedBackSuccess(strConent);
	}

	public void successStartFeedback(ERtmpCallBackType callBackType, String url) {
		Map<String, Object> rtMap = new HashMap<String, Object>();
		// Start results carry the operation name and the stream url instead of a code and message.
		rtMap.put(FB_2U3D_FUNTP, callBackType.name());
		rtMap.put(FB_2U3D_URL, url);
		String strConent = getRtMessageForJson(callBackType, rtMap);

		feedBackSuccess(strConent);

	}

	/**
	 * RtmpGetLiveStatus下反馈当前直播和摄像头状态
	 */
	public void liveStatusFeedback(boolean liveStarted, boolean cameraStared) {
		Map<String, Object> rtMap = new HashMap<String, Object>();
		// Both states are sent as the strings "true" or "false", not as JSON booleans.
		rtMap.put("LiveStatus", liveStarted ? "true": "false");
		rtMap.put("CamStatus", cameraStared ? "true" : "false");
		String strConent = getRtMessageForJson(ERtmpCallBackType.RtmpGetLiveStatus, rtMap);

		feedBackSuccess(strConent);
	}

	@Override
	public void feedBackError(String fbContext) {
		super.feedBackError(fbContext);

	}

	@Override
	public void feedBackSuccess(String fbContext) {
		super.feedBackSuccess(fbContext);
	}

	private static String getRtMessageForJson(ERtmpCallBackType callBackType,
			Map<String, Object> map) {
		JSONObject jsonObj = new JSONObject();

		try {
			JSONObject objInner = new JSONObject();
			for (String key : map.keySet()) {
				objInner.put(key, map.get(key));
			}

			// An empty map leaves out retMsg entirely, so only callBackFun is sent.
			if (objInner.length() > 0) {
				jsonObj.put(FB_2U3D_RETMSG, objInner);
			}

			jsonObj.put(FB_2U3D_CBFUN, callBackType.name());
		} catch (Exception ex) {
			Log.e(TAG, "build json failed");
			ex.printStackTrace();
		}

		String strJson = jsonObj.toString();
		Log.i(TAG, "jsonRlt is:" + strJson);
		return strJson;
	}
}
