/*
 * Runs live pushing (screen, camera or audio only) and live watching through one shared instance.
 * It drives a native bridge object and reports every outcome through RtmpFeedBack, and also
 * through an optional RtmpEventCallback. The flag mbSendDoing and the URL built for each start are
 * shared by all three push paths, so only one push can run at a time. Window creation, window
 * teardown and camera start are posted to a handler on the main looper, so most public calls
 * return before that work is done. Before any start call, set an activity, a context and the
 * feedback object (through InitNativeRtmpClass or setPlatform); set a parent view group before
 * watching.
 */
package com.quadano.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aiyou.gamecloud.EGamePlatform;
import com.aiyou.gamecloud.base.RtmpBaseCls;
import com.aiyou.gamecloud.base.RtmpEventCallback;

import java.util.UUID;

/**
 * Implements the watch and camera-window callback interfaces, so the windows and WatchLiveUtil
 * report surface and size events back to this object.
 */
public class RtmpMgrCls extends RtmpBaseCls
		implements WatchLiveUtil.WatchLiveInterface, WatchLiveUtil.watchLiveCbInterface,
		CameraFloatLayout.cameraFloatInterface {

	private static String TAG = RtmpMgrCls.class.getSimpleName();

	private VideoJni mVideoJni; // jni

	/**
	 * Static push size, overwritten by each screen start from parseScreenSizeLevel; it starts at
	 * the level 1 size.
	 */
	private 	static	int			V_WIDTH = 640;
	private		static	int			V_HEIGHT = 352;

	/**
	 * Camera window position, read when the handler builds the window; camera push resets it to
	 * 0,0 and RtmpStartLiveCamera sets it.
	 */
	private int mCamerXPos = 10;
	private int mCamerYPos = 10;

	private RtmpFeedBack mFeedback;

	private Activity mActivity;

	/**
	 * True from the moment a start is accepted until it fails or is stopped; a worker thread and
	 * the main handler can also write it.
	 */
	protected boolean mbSendDoing = false;

	/**
	 * Non-null while a camera window exists, whether it is a preview or a push; it is set and
	 * cleared only on the handler thread.
	 */
	private CameraFloatLayout mFloatWndCamera;
	private WatchLiveFloatLayout mFloatWndWatch;

	private WatchLiveWndLayout mNoFloatWndWatch;

	private WatchLiveConnTask mWatchTask;

	/**
	 * Last surface reported by the watch window, kept so that a connection finishing later can
	 * attach to it.
	 */
	private SurfaceHolder mNoFloatWndSurface = null;
	private ViewGroup mNoFloatViewGroup = null;

	private final boolean WATCH_WND_IS_FLOAT = false;

	private boolean mIsDebug = false;
	private String mDebugExtendUrl = "";

	/**
	 * Incoming video size, written by the size callback and read later by the handler.
	 */
	private int mWatchLiveVideiSizeWidth;
	private int mWatchLiveVideiSizeHeight;

	private static RtmpMgrCls mInstance = null;

	private Toast mToast;

	private RtmpEventCallback mEventCallbakc;

	/**
	 * Lazily creates the single instance on first call.
	 */
	public static RtmpMgrCls getInstance() {
		if (mInstance == null)
			mInstance = new RtmpMgrCls();
		return mInstance;
	}

	private RtmpMgrCls() {
	}

	// 设置activity，必须设置，必须设置
	public void setDisplayWndActivity(Activity activity) {
		Log.i(TAG, "set display wnd activity");
		mActivity = activity;
	}

	// 初始化回调类，保存cocos端的java类
	public void InitNativeRtmpClass(String unityObj, // cocos端session对象的类名
			String Suc, // cocos端用来接收success消息的方法名
			String Err)// cocos端用来接收error消息的方法名
	{
		Log.i(TAG, "Init Native rtmp Class in");
		if (mFeedback == null)
			mFeedback = RtmpFeedBack.getInstance();

		mFeedback.InitNativeParam(unityObj, Suc, Err);

		checkVoidJniObj();
		// Registers this object so that video size changes and signal loss come back through the
		// watch callbacks.
		WatchLiveUtil.setWatchLiveCb(this);
	}

	/**
	 * Creates the native bridge on first use; each path calls this first, so start and stop work
	 * even before InitNativeRtmpClass has run.
	 */
	private void checkVoidJniObj() {
		if (mVideoJni == null)
			mVideoJni = new VideoJni();
	}

	// 设置观看直播的父viewgroup，必须设置，必须设置
	public void setWatchLiveParentViewGroup(ViewGroup viewgroup) {
		this.mNoFloatViewGroup = viewgroup;
	}

	// 获取直播状态，会通过注册的cb回调
	public boolean RtmpGetLiveStatus() {
		// Here "camera opened" means a camera window exists, not that it is sending.
		boolean bIsCamOpened = mFloatWndCamera != null;
		mFeedback.liveStatusFeedback(mbSendDoing, bIsCamOpened);
		if(mEventCallbakc != null) mEventCallbakc.rtmpEventLiveStatus(mbSendDoing, bIsCamOpened);
		return mbSendDoing;
	}

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		VideoCapture.setContext(context);
	}

	@Override
	public void setPlatform(EGamePlatform gp) {
		super.setPlatform(gp);
		if (mFeedback == null)
			mFeedback = RtmpFeedBack.getInstance();
		mFeedback.setPlatform(gp);
	}

	private void startScreenCapActivity() {
		// NEW_TASK is needed because mContext may not be an activity context.
		Intent it = new Intent(mContext, ScreenLiveActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		it.putExtra("type", 1);
		mContext.startActivity(it);
	}

	// 获取分辨率，并开启截屏，通过相关回调返回是否成功
	public int RtmpStartScreenAudioLive(String reslev, // 分辨率等级，0:352x288，1:640x352，2:1280x704
			String baseUrl) // 推流服务器地址，String rtmp 格式，需要考虑后面是否有“／”
	{
		// Checks are made in order: no screen projection gives -11, an empty URL gives -1, and an
		// active push gives -2. Returns 0 once the worker thread starts; the connection result
		// comes later through errorFeedback or the event callback, and success feedback waits for
		// onActivityResult.
		Log.i(TAG, "Start Screen AudioLive in, input:" + reslev + ",baseurl:" + baseUrl);

		if (!ScreenCaptureUtil.canUseMediaProjMgr()) {
			String strNote = "cannout use screen capture! your version is:" + ScreenCaptureUtil.getSdkVersion();
			Log.e(TAG, strNote);

			mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartScreenAudioLive, -11, strNote);
			return -11;
		}

		if (TextUtils.isEmpty(baseUrl)) {
			Log.e(TAG, "base url is null or empty");
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartScreenAudioLive, -1, "input url is empty!");

			return -1;
		}

		if (mbSendDoing) {
			Log.w(TAG, "threr is already doing, close it than begin");
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartScreenAudioLive, -2, "already sending");
			return -2;
		}

		// The flag is set before the thread starts, so a second call made while connecting is
		// rejected with -2.
		mbSendDoing = true;

		// For example, "2" gives 1280x704, while "5", "abc" or null fall back to 640x352.
		Point vSize = parseScreenSizeLevel(reslev);
		V_WIDTH = vSize.x;
		V_HEIGHT = vSize.y;

		Log.i(TAG, "start width,hei:" + V_WIDTH + "," + V_HEIGHT + ",reslev:" + reslev);

		mSendLiveRemoteUrl = rebuildLiveUrl(baseUrl);
		final int iRet = 0;

		checkVoidJniObj();
		startScreenCapActivity();

		// The orientation is read on the calling thread. In portrait the width and height are
		// swapped, so level 1 sends 352x640.
		final boolean bIsHengping = isScreenHengping();

		new Thread(new Runnable() {

			@Override
			public void run() {
				int iRet = 0;

				if (bIsHengping) {
					iRet = mVideoJni.startSend(null, mSendLiveRemoteUrl, V_WIDTH, V_HEIGHT, 1);
				} else {
					iRet = mVideoJni.startSend(null, mSendLiveRemoteUrl, V_HEIGHT, V_WIDTH, 1);
				}

				// Clearing the flag on failure lets a later start be accepted.
				if (iRet != 0) {
					mbSendDoing = false;
					Log.i(TAG, "connect to server failed");

					mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartScreenAudioLive, -2,
							"connect to server failed");
				}

				// This runs on the worker thread and reports true only when startSend returned 0.
				if(mEventCallbakc != null)
					mEventCallbakc.rtmpEventLiveSendRlt(iRet == 0, "RtmpStartScreenAudioLive");
			}
		}).start();

		return iRet;
	}

	/**
	 * Full push URL of the current send; it is passed to the success feedback.
	 */
	private String mSendLiveRemoteUrl;

	private String rebuildLiveUrl(String urlInput) {
		if (mIsDebug) {
			urlInput = urlInput + mDebugExtendUrl;
		} else {
			if (urlInput.lastIndexOf("/") != urlInput.length() - 1)
				urlInput = urlInput + "/";
			urlInput = urlInput + UUID.randomUUID();
		}
		return urlInput;
	}

	/**
	 * Null, empty, non-numeric or out-of-range levels all give level 1; a parse error is printed,
	 * not thrown.
	 */
	public static Point parseScreenSizeLevel(String reslev) {
		int iVSizeLevel = 1;

		if (!TextUtils.isEmpty(reslev)) {
			int iTmp = 1;
			try {
				iTmp = Integer.parseInt(reslev);
				if (iTmp >= 0 && iTmp <= 2)
					iVSizeLevel = iTmp;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Point pt = new Point();
		switch (iVSizeLevel) {
		case 0: {
			pt.x = 352;
			pt.y = 288;
		}
			break;

		case 2: {
			pt.x = 1280;
			pt.y = 704;
		}
			break;

		default: {
			pt.x = 640;
			pt.y = 352;
		}
			break;
		}
		return pt;
	}

	// 停止屏幕采集
	public int RtmpStopScreenAudioLive() {
		// The flag is shared by all three start paths, so it is checked here whichever one set it.
		// The camera-window close is always posted and success is always reported.
		Log.i(TAG, "stop Screen AudioLive in");

		checkVoidJniObj();

		if (mbSendDoing) {
			Log.i(TAG, "stop Screen AudioLive start");
			mbSendDoing = false;
			mVideoJni.stopSend();
		}
		mVideoSizeChangedHandler.sendEmptyMessage(HANDLE_MSG_END_CAMERA_WND);
		Log.i(TAG, "stop Screen AudioLive end");

		mFeedback.successFeedback(ERtmpCallBackType.RtmpStopScreenAudioLive, 0, "success");

		return 0;
	}

	// 开启摄像头
	public int RtmpStartCameraAudioLive(String reslev, // 分辨率等级，此处仅用于日志
			String baseUrl) // 推流服务器地址，String rtmp 格式，需要考虑后面是否有“／”
	{
		// reslev is only logged. Any camera window, even a preview, makes this fail with -1.
		// Returns 0 once the window message is posted; sending starts later in the handler.
		Log.i(TAG, "Start Camera AudioLive in, input:" + reslev + ",baseurl:" + baseUrl);

		if (TextUtils.isEmpty(baseUrl)) {
			Log.e(TAG, "base url is null or empty");
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartCameraAudioLive, -1, "input url is empty!");
			return -1;
		}

		if (mFloatWndCamera != null) {
			String strNote = "there already starting camera live, please wait";
			Log.e(TAG, strNote);
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartCameraAudioLive, -1, strNote);
			return -1;
		}

		if (mbSendDoing) {
			Log.w(TAG, "threr is already doing, close it than begin 2");
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartCameraAudioLive, -2, "already sending");
			return -2;
		}
		mbSendDoing = true;

		mSendLiveRemoteUrl = rebuildLiveUrl(baseUrl);

		// The push window is built at 0,0 instead of the last preview position.
		mCamerXPos = 0;
		mCamerYPos = 0;

		Message msg = new Message();
		msg.what = HANDLE_MSG_START_CAMERA_WND;
		// CAP_TP_CAMERA means capture and send; the handler creates the window, and sending only
		// starts when the window reports its surface through CameraSurfaceOk.
		msg.arg1 = CameraFloatLayout.CAP_TP_CAMERA;

		mVideoSizeChangedHandler.sendMessage(msg);

		return 0;
	}

	private void cameraWndClose() {
		Log.i(TAG, "camera Wnd Close in");
		if (mFloatWndCamera != null) {
			Log.i(TAG, "camera Wnd Close exec");
			mFloatWndCamera.destroyMyFloatWnd();
			mFloatWndCamera = null;
		}
	}

	// 停止摄像头，关闭视频播放
	public int RtmpStopCameraAudioLive() {
		// Unlike the screen stop, this calls stopSend whether or not a send is flagged.
		Log.i(TAG, "stop Camera AudioLive begin");

		checkVoidJniObj();
		mVideoJni.stopSend();

		mbSendDoing = false;
		mVideoSizeChangedHandler.sendEmptyMessage(HANDLE_MSG_END_CAMERA_WND);
		mFeedback.successFeedback(ERtmpCallBackType.RtmpStopCameraAudioLive, 0, "success");
		return 0;
	}

	// 使用麦克风发音
	public int RtmpStartAudioLive(String baseUrl) // 推流服务器地址，String rtmp 格式，需要考虑后面是否有“／”
	{
		// Connects on the calling thread and returns the result directly. On failure it calls
		// stopAudioSend and returns -2; on success the feedback carries the full URL.
		Log.i(TAG, "Start only AudioLive in, baseurl:" + baseUrl);

		if (TextUtils.isEmpty(baseUrl)) {
			Log.i(TAG, "base url is null or empty");
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartAudioLive, -1, "input url is empty!");
			return -1;
		}

		if (mbSendDoing) {
			Log.i(TAG, "threr is already doing, close it than begin 2");
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartAudioLive, -2, "already sending");
			return -2;
		}
		mbSendDoing = true;

		mSendLiveRemoteUrl = rebuildLiveUrl(baseUrl);

		checkVoidJniObj();
		int iRet = mVideoJni.startAudioSend(mSendLiveRemoteUrl);

		Log.i(TAG, "start send audio ret is:" + iRet);
		if (iRet != 0) {
			mbSendDoing = false;
			String strNpte = "connect to server failed";
			Log.e(TAG, strNpte);
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartAudioLive, -2, strNpte);

			mVideoJni.stopAudioSend();
			return -2;
		}

		mFeedback.successStartFeedback(ERtmpCallBackType.RtmpStartAudioLive, mSendLiveRemoteUrl);
		return 0;
	}

	// 不使用麦克风发音
	public int RtmpStopAudioLive() {
		Log.i(TAG, "stop only AudioLive in");

		checkVoidJniObj();
		// The native result is only logged; success is always reported.
		int iRet = mVideoJni.stopAudioSend();
		mbSendDoing = false;

		Log.i(TAG, "stop only AudioLive ret is:" + iRet);
		mFeedback.successFeedback(ERtmpCallBackType.RtmpStopAudioLive, 0, "success");
		return 0;
	}

	public int RtmpStartLiveCamera(String camX, // 摄像头位置x
			String camY) // 摄像头位置y
	{
		// Success feedback for a new preview comes later, from the handler, once the window
		// surface is ready.
		Log.i(TAG, "Start show camera");

		// A window whose close is still queued is replaced, after the close, by the one posted here.
		if (mFloatWndCamera != null && !mVideoSizeChangedHandler.hasMessages(HANDLE_MSG_END_CAMERA_WND)) {
			String strNote = "the camera already opend, not proc";
			Log.i(TAG, strNote);
			mFeedback.successFeedback(ERtmpCallBackType.RtmpStartLiveCamera, 0, "success," + strNote);

			return 0;
		}

		// If camX parses but camY does not, as in ("30","abc"), X becomes 30 and Y keeps its
		// previous value.
		try {
			mCamerXPos = Integer.parseInt(camX);
			mCamerYPos = Integer.parseInt(camY);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = new Message();
		msg.what = HANDLE_MSG_START_CAMERA_WND;
		// CAP_TP_BALLCAMERA means preview only; the window is built at size level 0 and the camera
		// is initialised once its surface is ready.
		msg.arg1 = CameraFloatLayout.CAP_TP_BALLCAMERA;

		mVideoSizeChangedHandler.sendMessage(msg);
		return 0;
	}

	public int RtmpStopLiveCamera() {
		// Closes any camera window, including one used for camera push, without changing
		// mbSendDoing or the native send.
		Log.i(TAG, "stop show camera");

		mVideoSizeChangedHandler.sendEmptyMessage(HANDLE_MSG_END_CAMERA_WND);
		mFeedback.successFeedback(ERtmpCallBackType.RtmpStopLiveCamera, 0, "success");
		return 0;
	}

	public int RtmpRefreshCameraOrientation() {
		Log.i(TAG, "Rtmp Refresh Camera Orientation");

		// Waits 500 ms before posting the reset, which re-initialises the camera only if a window
		// still exists.
		mVideoSizeChangedHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mVideoSizeChangedHandler.sendEmptyMessage(HANDLE_MSG_RESET_CAMERA);
			}
		}, 500);

		return 0;
	}

	public int RtmpApp2Background(boolean bPause) {
		Log.i(TAG, "Rtmp Send Live Pause in, flag:" + bPause);

		// Forwarded only while a push is flagged.
		if (mbSendDoing)
			ScreenCaptureUtil.setApp2Background(bPause);

		return 0;
	}

	public int RtmpSetApp2BgSendEnable(boolean enable) {
		Log.i(TAG, "Rtmp Set App2Bg Send Enable:" + enable);

		ScreenCaptureUtil.setBgPauseSendEnable(enable);
		return 0;
	}

	public boolean RtmpGetApp2BgSendAble() {
		return ScreenCaptureUtil.getBgPauseSendEnable();
	}

	private void MyToast(String content) {
		// Needs mActivity set. It cancels the previous toast so that repeated calls replace it
		// instead of queueing.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}

				mToast = Toast.makeText(mContext, content, Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}

	public int RtmpWatchLive(String liveUrl) {
		// Fails with -1 on an empty URL, -2 while connecting, -3 when already connected, and -1
		// when the view group is missing or not yet laid out (its feedback code is -3).
		Log.i(TAG, "Rtmp Watch Live, input url:" + liveUrl);

		if (TextUtils.isEmpty(liveUrl)) {
			Log.e(TAG, "input url is null or empty");
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpWatchLive, -1, "input url is empty!");
			return -1;
		}
		if (mWatchTask != null) {
			if (mWatchTask.isConnecting()) {
				String strRlt = "this is connecting";
				Log.e(TAG, strRlt);
				mFeedback.errorFeedback(ERtmpCallBackType.RtmpWatchLive, -2, strRlt);
				return -2;
			} else if (mWatchTask.isConnected()) {
				String strRlt = "already connected, please disconn, and retry";
				Log.e(TAG, strRlt);
				mFeedback.errorFeedback(ERtmpCallBackType.RtmpWatchLive, -3, strRlt);
				return -3;
			} else {
				Log.i(TAG,
						"start watch, but state err, reset it:" + mWatchTask.isConnecting() + "," + mWatchTask.isConnected());
				// A finished task that did not connect is cleared here before a new one starts.
				closeWatchLiveWnd();
			}
		}

		if (mNoFloatViewGroup == null) {
			String strRlt = "watch live, but viewgroup is null";
			Log.e(TAG, strRlt);
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpWatchLive, -3, strRlt);

			return -1;
		}

		// A view group that has not been laid out reports a width and height of 0.
		if (mNoFloatViewGroup.getWidth() < 1 || mNoFloatViewGroup.getHeight() < 1) {
			String strRlt = String.format("watch live, but viewgroup size < 1, wid,hei:%d*%d", mNoFloatViewGroup.getWidth(),
					mNoFloatViewGroup.getHeight());
			Log.e(TAG, strRlt);
			mFeedback.errorFeedback(ERtmpCallBackType.RtmpWatchLive, -3, strRlt);

			return -1;
		}

		// The window is created now and reports its surface later through WatchLiveSurfaceOk; the
		// success feedback means the task was launched, not that it connected.
		mNoFloatWndWatch = new WatchLiveWndLayout(mContext, RtmpMgrCls.this, mNoFloatViewGroup);

		mWatchTask = new WatchLiveConnTask(liveUrl);
		mWatchTask.execute();
		mFeedback.successFeedback(ERtmpCallBackType.RtmpWatchLive, 0, "success");
		return 0;
	}

	// 关视频播放，断开连接
	public int RtmpStopWatchLive() {
		Log.i(TAG, "Rtmp stop Watch Live");
		mFeedback.successFeedback(ERtmpCallBackType.RtmpStopWatchLive, 0, "success");
		closeWatchLiveWnd();
		return 0;
	}

	public boolean RtmpWatchLiveIsConneted() {
		// True from onPreExecute until the task is closed, whether it is still connecting or
		// already connected.
		if (mWatchTask != null && (mWatchTask.isConnecting() || mWatchTask.isConnected()))
			return true;
		return false;
	}

	/**
	 * iRunRet stays -100 until startRecv returns. isConnected is true only after the native call
	 * returns 0, and the value doInBackground returns is ignored.
	 */
	class WatchLiveConnTask extends AsyncTask<Void, Integer, Integer> {
		int iRunRet = -100;
		String mRemoteUrl;
		boolean mIsConnecting = false;

		public boolean isConnecting() {
			return mIsConnecting;
		}

		public boolean isConnected() {
			return iRunRet == 0;
		}

		WatchLiveConnTask(String remoteUrl) {
			this.mRemoteUrl = remoteUrl;
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "WatchLiveConnTask onPreExecute");

			mIsConnecting = true;
		};

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Log.i(TAG, "WatchLiveConnTask onPreExecute in");
			checkVoidJniObj();
			iRunRet = mVideoJni.startRecv(null, mRemoteUrl);

			Log.i(TAG, "WatchLiveConnTask onPreExecute out");
			return 0;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			Log.i(TAG, "WatchLiveConnTask onPostExecute in");
			mIsConnecting = false;
			if (iRunRet != 0) {
				String strRlt = "watch live connect to server failed:" + mRemoteUrl;
				Log.e(TAG, strRlt);
				mFeedback.errorFeedback(ERtmpCallBackType.RtmpSignalLost, -2, strRlt);

				MyToast("连接直播源失败!");

			} else {
				if (mNoFloatWndSurface != null)
					mVideoJni.setRecvSurface(mNoFloatWndSurface);
			}

			Log.i(TAG, "WatchLiveConnTask onPostExecute end");
		};
	}

	@Override
	public int closeWatchLiveWnd() {
		Log.i(TAG, "close WatchLive Wnd in");

		checkVoidJniObj();
		mVideoJni.stopRecv();

		// The message carries the window to destroy, so a watch started before it is handled keeps
		// its new window.
		mVideoSizeChangedHandler.obtainMessage(HANDLE_MSG_END_WATCH_WND, mNoFloatWndWatch).sendToTarget();
		if (mWatchTask != null) {
			mWatchTask.cancel(true);
			mWatchTask = null;
		}
		return 0;
	}

	/**
	 * Only changes URLs built by later starts.
	 */
	public void setDebugFlag(boolean bIsDebug, String extendUrl) {
		Log.i(TAG, "set Debug Flag," + bIsDebug + "," + extendUrl);
		this.mIsDebug = bIsDebug;
		this.mDebugExtendUrl = extendUrl;
	}

	public void setEventCallback(RtmpEventCallback cb) {
		Log.i(TAG, "set Event Callback");
		this.mEventCallbakc = cb;
	}

	/**
	 * True only for a landscape configuration; portrait and undefined both give false.
	 */
	private boolean isScreenHengping() {
		Configuration mConfiguration = mContext.getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		}

		return false;
	};

	/**
	 * Handles only the screen-capture request code. A cancel reports -5, clears the send and posts
	 * the camera-window close; OK reports success with the push URL. Either way the result is then
	 * forwarded to ScreenCaptureUtil.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivity Result, rltCode:" + resultCode + ", reqCode:" + requestCode);

		if (requestCode == ScreenCaptureUtil.REQUEST_SCREEN_CAP_CODE) {
			if (resultCode != Activity.RESULT_OK) {
				String strNote = "screen cap user canceled!!!";
				Log.i(TAG, strNote);

				mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartScreenAudioLive, -5, strNote);
				Log.i(TAG, "user cancel screen cap");
				checkVoidJniObj();
				if (mbSendDoing) {
					mbSendDoing = false;
					mVideoJni.stopSend();
				}
				mVideoSizeChangedHandler.sendEmptyMessage(HANDLE_MSG_END_CAMERA_WND);
			} else {
				mFeedback.successStartFeedback(ERtmpCallBackType.RtmpStartScreenAudioLive, mSendLiveRemoteUrl);
			}

			ScreenCaptureUtil.onActivityResult(resultCode, data);
		}
	}

	/**
	 * Same cancel path as a non-OK result in onActivityResult, but nothing is forwarded to
	 * ScreenCaptureUtil.
	 */
	public void procSendLiveUserCanceled() {
		String strNote = "screen cap user canceled!!!";
		Log.i(TAG, strNote);

		mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartScreenAudioLive, -5, strNote);
		Log.i(TAG, "user cancel screen cap");
		checkVoidJniObj();
		if (mbSendDoing) {
			mbSendDoing = false;
			mVideoJni.stopSend();
		}
		mVideoSizeChangedHandler.sendEmptyMessage(HANDLE_MSG_END_CAMERA_WND);
	}

	// *******************callback***********
	public static void SetLiveSendCb(LiveCallbackUtils.LiveSendEventCb cb) {

		// The send callback is registered in two places, ScreenCaptureUtil and the feedback
		// object.
		ScreenCaptureUtil.SetLiveSendCb(cb);
		RtmpFeedBack.SetLiveSendCb(cb);
	}

	public static void SetLiveWatchCb(LiveCallbackUtils.LiveWatchEventCb cb) {
		RtmpFeedBack.SetLiveWatchCb(cb);
	}

	@Override
	public int watchLiveVideoSizeChanged(int iwid, int ihei) {
		Log.i(TAG, "watch live video SizeChanged, wid*hei:" + iwid + "," + ihei);

		// The size goes into fields and not into the message, so if two changes arrive quickly,
		// both handled messages use the latest size.
		mWatchLiveVideiSizeWidth = iwid;
		mWatchLiveVideiSizeHeight = ihei;

		Message msg = new Message();
		msg.what = HANDLE_MSG_VSIZE_CHANGE;
		msg.arg1 = 0;	//为1时改用消息中附带的父窗口尺寸

		mVideoSizeChangedHandler.sendMessage(msg);

		return 0;
	}

	@Override
	public int watchLiveSignalLost(int iCode, String info, String url) {
		Log.i(TAG, "watch Signal Lost cb, code:" + iCode + ",info:" + info + ",url:" + url);
		// The URL is only logged; the feedback gets the code and info.
		mFeedback.errorFeedback(ERtmpCallBackType.RtmpSignalLost, iCode, info);

		return 0;
	}

	/**
	 * Message codes 1001 to 1006, all handled by MyVideoSizeHandl.
	 */
	private final int HANDLE_MSG_BASE = 1000;
	private final int HANDLE_MSG_VSIZE_CHANGE = HANDLE_MSG_BASE + 1;
	private final int HANDLE_MSG_CAMERA_SUFACE_OK = HANDLE_MSG_BASE + 2;
	private final int HANDLE_MSG_START_CAMERA_WND = HANDLE_MSG_BASE + 3;
	private final int HANDLE_MSG_END_CAMERA_WND = HANDLE_MSG_BASE + 4;
	private final int HANDLE_MSG_END_WATCH_WND = HANDLE_MSG_BASE + 5;
	private final int HANDLE_MSG_RESET_CAMERA = HANDLE_MSG_BASE + 6;

	@SuppressLint("HandlerLeak")
	class MyVideoSizeHandl extends Handler {
		public MyVideoSizeHandl(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int msgWhat = msg.what;

			if (msgWhat == HANDLE_MSG_VSIZE_CHANGE) {
				int iWidth = mWatchLiveVideiSizeWidth;
				int iHeight = mWatchLiveVideiSizeHeight;

				// The parent size comes from the video size, then from the view group if one is
				// set, then from the bundle when arg1 is 1. For example, video 1280x720 in a
				// 1080x1920 group calls changeShowVideoWndSize(1280,720,1080,1920).
				int iParentWid = iWidth;
				int iParentHei = iHeight;

				if (mNoFloatViewGroup != null) {
					iParentWid = mNoFloatViewGroup.getWidth();
					iParentHei = mNoFloatViewGroup.getHeight();
				}

				if (msg.arg1 == 1) {

					Bundle b = msg.getData();
					iParentWid = b.getInt("width");
					iParentHei = b.getInt("height");

				}

				Log.i(TAG, String.format("resize show video wnd size %d*%d,%d*%d, configchange flag:%d", iWidth, iHeight,
						iParentWid, iParentHei, msg.arg1));

				if (mNoFloatWndWatch != null) {
					mNoFloatWndWatch.changeShowVideoWndSize(iWidth, iHeight, iParentWid, iParentHei);
				} else {
					Log.e(TAG, "but watch wnd is null");
				}
			} else if (msgWhat == HANDLE_MSG_CAMERA_SUFACE_OK) {
				int iType = msg.arg1;
				Log.i(TAG, "start camera cap begin, cap type:" + iType);

				if (iType == CameraFloatLayout.CAP_TP_CAMERA) {
					// A stop before this message is handled has closed the window or cleared the send.
					if (mFloatWndCamera == null || !mbSendDoing) {
						Log.e(TAG, "camera live stopped before its surface was ready");
						return;
					}
					checkVoidJniObj();
					// The camera path always sends at a fixed 640x480 with the camera type, regardless of
					// the requested level.
					int iRet = mVideoJni.startSend(mFloatWndCamera.getSurfaceView().getHolder(), mSendLiveRemoteUrl, 640, 480, CameraFloatLayout.CAP_TP_CAMERA);
					Log.i(TAG, "start camera cap ret is:" + iRet);

					// Closing the window on failure stops a later camera start from being rejected
					// by the open-window check.
					if (iRet != 0) {
						mbSendDoing = false;
						Log.e(TAG, "connect to server failed");

						mFeedback.errorFeedback(ERtmpCallBackType.RtmpStartCameraAudioLive, -2, "connect to server failed");

						cameraWndClose();
					} else {
						mbSendDoing = true;
						mFeedback.successStartFeedback(ERtmpCallBackType.RtmpStartCameraAudioLive, mSendLiveRemoteUrl);
					}
				} else if (iType == CameraFloatLayout.CAP_TP_BALLCAMERA) {
					// A preview surface with no window returns without any feedback.
					if (mFloatWndCamera == null) {
						Log.e(TAG, "this cap type is 3, why camera float wnd is null, why??? there will new one");
						return;
					} else {
						Log.i(TAG, "will preview camera");
						mFloatWndCamera.initCamera();

						mFeedback.successFeedback(ERtmpCallBackType.RtmpStartLiveCamera, 0, "success");
					}

				} else {
					Log.e(TAG, "start camera cap begin, cap type unknown:" + iType);
				}
			} else if (msgWhat == HANDLE_MSG_START_CAMERA_WND) {
				int iType = msg.arg1;
				Log.i(TAG, "start camera wnd, param:" + iType);

				// Any unknown type is treated as camera push.
				if (iType != CameraFloatLayout.CAP_TP_CAMERA && iType != CameraFloatLayout.CAP_TP_BALLCAMERA) {
					Log.e(TAG, "start camera wnd, but itype invalidate, set to default 2");
					iType = CameraFloatLayout.CAP_TP_CAMERA;
				}

				// The window size level is 2 for push and 0 for preview.
				int iWndSize = 2;
				if (iType == CameraFloatLayout.CAP_TP_BALLCAMERA)
					iWndSize = 0;

				// The new window reports back through CameraSurfaceOk once its surface exists.
				mFloatWndCamera = new CameraFloatLayout(mActivity, RtmpMgrCls.this, iType, mCamerXPos, mCamerYPos, iWndSize);
			} else if (msgWhat == HANDLE_MSG_END_CAMERA_WND) {
				cameraWndClose();
			} else if (msgWhat == HANDLE_MSG_END_WATCH_WND) {
				Log.i(TAG, "will destroy watch wnd");

				// The window is always destroyed, but the field is cleared only if it still points
				// to this window.
				WatchLiveWndLayout wnd = (WatchLiveWndLayout) msg.obj;
				if (wnd != null) {
					wnd.destroyMyShowWnd();
					if (wnd == mNoFloatWndWatch)
						mNoFloatWndWatch = null;
				}
			} else if (msgWhat == HANDLE_MSG_RESET_CAMERA) {
				Log.i(TAG, "will reset camera");

				if (mFloatWndCamera != null)
					mFloatWndCamera.initCamera();
			}
		}
	};

	/**
	 * Bound to the main looper, so messages sent from any thread run on the main thread.
	 */
	private MyVideoSizeHandl mVideoSizeChangedHandler = new MyVideoSizeHandl(Looper.getMainLooper());

	@Override
	public int CameraSurfaceOk(int iCapType) {
		Log.i(TAG, "Camera SurfaceOk in");

		Message msg = new Message();
		msg.what = HANDLE_MSG_CAMERA_SUFACE_OK;
		msg.arg1 = iCapType;

		mVideoSizeChangedHandler.sendMessage(msg);

		return 0;
	}

	@Override
	public int WatchLiveSurfaceOk(SurfaceHolder holder) {
		Log.i(TAG, "watch live SurfaceOk in");

		checkVoidJniObj();

		mNoFloatWndSurface = holder;
		if (mWatchTask != null && mWatchTask.isConnected()) {
			mVideoJni.setRecvSurface(null);
			mVideoJni.setRecvSurface(holder);
		}
		return 0;
	}

	@Override
	public int WatchLiveSurfaceDestroyed() {
		checkVoidJniObj();
		// Detaches the native receiver from any surface; the stored holder field is left as it is.
		mVideoJni.setRecvSurface(null);
		return 0;
	}

	private MyOrientationDetector mOrientListen = null;

	/**
	 * Snaps sensor angles within 20 degrees of a quadrant, so 95 becomes 90 and 45 is ignored. The
	 * start value comes from the configuration (landscape 0, portrait 90), and changes are only
	 * stored and logged.
	 */
	public class MyOrientationDetector extends OrientationEventListener {

		public MyOrientationDetector(Context context) {
			super(context);
			initOrientation(context);
		}

		public MyOrientationDetector(Context context, int rate) {
			super(context, rate);
			initOrientation(context);
		}

		private void initOrientation(Context context) {
			Configuration conf = context.getResources().getConfiguration();
			switch (conf.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				mOrientation = 0;
				break;

			case Configuration.ORIENTATION_PORTRAIT:
				mOrientation = 90;
				break;

			default:
				break;
			}
		}

		private int mOrientation = 0;

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				// 手机平放时，检测不到有效的角度
				// 只检测是否有四个角度的改变
				return;
			}

			int iTmp = 0;

			// The test uses either side of the wrap, so 350 and 10 both count as 0.
			if (orientation > 340 || orientation < 20) { // 0度
				iTmp = 0;
			} else if (orientation > 70 && orientation < 110) { // 90度
				iTmp = 90;
			} else if (orientation > 160 && orientation < 200) { // 180度
				iTmp = 180;
			} else if (orientation > 250 && orientation < 290) { // 270度
				iTmp = 270;
			} else {
				return;
			}

			if (iTmp != mOrientation) {
				Log.e(TAG, "screen orientation changed," + "old:" + mOrientation + ",new:" + orientation);
				mOrientation = iTmp;
			}
		}
	}

	/**
	 * Does nothing unless a watch task exists. It passes the given parent size so the handler uses
	 * it instead of the view group's current size.
	 */
	public void watchLiveWndResize(int mParentWid, int mParentHei) {
		if (mWatchTask != null) {
			Message msg = new Message();
			msg.what = HANDLE_MSG_VSIZE_CHANGE;
			msg.arg1 = 1;

			Bundle bundle = new Bundle();
			bundle.putInt("width", mParentWid);
			bundle.putInt("height", mParentHei);
			msg.setData(bundle);

			mVideoSizeChangedHandler.sendMessage(msg);
		}
	}
}
