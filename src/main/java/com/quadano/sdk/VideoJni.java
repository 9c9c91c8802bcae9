/*
 * Loads the native audio, video, rtmp and meeting libraries when the class is first initialised,
 * and declares native calls that start and stop sending or receiving audio and video by URL and
 * report their state.
 */
package com.quadano.sdk;

public class VideoJni {

	  static {
		  // If any library cannot be found, class initialisation fails and none of these calls can
		  // be used.
		  System.loadLibrary("AudioEngine");
		  System.loadLibrary("VideoEngine");
		  System.loadLibrary("rtmp");		  
		  System.loadLibrary("uuMeeting");
	  }
	    
	  //视频audio 模块初始化
	  public native int audioModuleInit(Object object);
	  
	  //视频发送接口 Object 为view对象
	  public native int startSend(Object object, String url, int width, int height, int capType);
	  
	  //停止视频发送接口
	  public native int stopSend();
	  
	  //audio发送接口 url为地址
	  public native int startAudioSend(String url);
	  
	  //音频停止发送接口
	  public native int stopAudioSend();
	  
	  //查询是否发送视频数据
	  public native int isSending();
	  
	  //开始接收视频 objcet为view对象
	  public native int startRecv(Object object, String url);
	  
	  //设置显示view对象
	  public native int setRecvSurface(Object object);
	  
	  //停止接收数据
	  public native int stopRecv();
	  
	  // 查询是否在接收数据
	  public native int isRecving();
}
