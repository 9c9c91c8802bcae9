/*
 * The example game's activity: the host's part of the SDK and no more. Its content is the view
 * group that watched streams are shown in; on create it hands the SDK its context, activity,
 * receiver class and listeners, and each listener prints what it gets.
 */
package com.quadano.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.aiyou.gamecloud.base.RtmpEventCallback;
import com.quadano.sdk.LiveCallbackUtils;
import com.quadano.sdk.RtmpMgrCls;

public class GameActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout watchParent = new RelativeLayout(this);
		setContentView(watchParent);

		RtmpMgrCls mgr = RtmpMgrCls.getInstance();
		mgr.setContext(this);
		mgr.setDisplayWndActivity(this);
		mgr.InitNativeRtmpClass(GameReceiver.class.getName(), "onRtmpSuccess", "onRtmpError");
		mgr.setWatchLiveParentViewGroup(watchParent);
		Listener listener = new Listener();
		RtmpMgrCls.SetLiveSendCb(listener);
		RtmpMgrCls.SetLiveWatchCb(listener);
		mgr.setEventCallback(listener);
	}

	/** The game's listeners: each prints what it gets. */
	public static class Listener implements LiveCallbackUtils.LiveSendEventCb, LiveCallbackUtils.LiveWatchEventCb,
			RtmpEventCallback {
		protected void print(String line) {
			GameReceiver.print(line);
		}

		public void LiveSendStartOk() {
			print("LiveSendStartOk");
		}

		public void LiveSendStartFailed(int errCode, String errMsg) {
			print("LiveSendStartFailed " + errCode + " " + errMsg);
		}

		public void LiveSendEndOk() {
			print("LiveSendEndOk");
		}

		public void LiveSendSnapshotOk(String url) {
			print("LiveSendSnapshotOk " + url);
		}

		public void LiveWatchFailed(int errCode, String errMsg) {
			print("LiveWatchFailed " + errCode + " " + errMsg);
		}

		public void rtmpEventLiveStatus(boolean liveStarted, boolean cameraStarted) {
			print("rtmpEventLiveStatus " + liveStarted + " " + cameraStarted);
		}

		public void rtmpEventLiveSendRlt(boolean ok, String funName) {
			print("rtmpEventLiveSendRlt " + ok + " " + funName);
		}
	}
}
