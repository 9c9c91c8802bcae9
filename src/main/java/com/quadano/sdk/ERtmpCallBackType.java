/*
 * Names each live-streaming operation whose result is reported back; RtmpFeedBack sends the
 * constant's name as the callback function key.
 */
package com.quadano.sdk;

public enum ERtmpCallBackType {
	RtmpStartScreenAudioLive, // 开始屏幕和音频直播
	RtmpStopScreenAudioLive,  // 停止屏幕和音频直播
	RtmpStartCameraAudioLive, //开始摄像头和音频直播
	RtmpStopCameraAudioLive,  // 停止摄像头和音频直播 
	RtmpStartAudioLive, // 开始音频直播
	RtmpStopAudioLive, // 停止音频直播
	RtmpWatchLive,// 开始观看
	RtmpStopWatchLive, //停止观看
	RtmpStartLiveCamera, //附加启动摄像头
	RtmpStopLiveCamera,  //附加停止摄像头
	RtmpGetLiveStatus, // 查询是否在直播
	RtmpSignalLost; // 拉流失败，可能网络断开

}
