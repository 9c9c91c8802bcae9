/*
 * Events that the live manager reports to the game beside the JSON results.
 */
package com.aiyou.gamecloud.base;

public interface RtmpEventCallback {
	// RtmpGetLiveStatus的结果：是否在直播，摄像头是否打开
	void rtmpEventLiveStatus(boolean liveStarted, boolean cameraStarted);

	// 推流连接结果，funName为发起的接口名
	void rtmpEventLiveSendRlt(boolean ok, String funName);
}
