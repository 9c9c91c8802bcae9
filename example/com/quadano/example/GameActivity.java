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
		RtmpMgrCls.SetLiveSendCb(new LiveCallbackUtils.LiveSendEventCb() {
			public void LiveSendStartOk() {
				GameReceiver.print("LiveSendStartOk");
			}

			public void LiveSendStartFailed(int errCode, String errMsg) {
				GameReceiver.print("LiveSendStartFailed " + errCode + " " + errMsg);
			}

			public void LiveSendEndOk() {
				GameReceiver.print("LiveSendEndOk");
			}

			public void LiveSendSnapshotOk(String url) {
				GameReceiver.print("LiveSendSnapshotOk " + url);
			}
		});
		RtmpMgrCls.SetLiveWatchCb(new LiveCallbackUtils.LiveWatchEventCb() {
			public void LiveWatchFailed(int errCode, String errMsg) {
				GameReceiver.print("LiveWatchFailed " + errCode + " " + errMsg);
			}
		});
		mgr.setEventCallback(new RtmpEventCallback() {
			public void rtmpEventLiveStatus(boolean liveStarted, boolean cameraStarted) {
				GameReceiver.print("rtmpEventLiveStatus " + liveStarted + " " + cameraStarted);
			}

			public void rtmpEventLiveSendRlt(boolean ok, String funName) {
				GameReceiver.print("rtmpEventLiveSendRlt " + ok + " " + funName);
			}
		});
	}
}
