/*
 * Captures camera preview frames with the legacy android.hardware.Camera API and hands them to
 * native code through onCaptureVideoFrame, tagged with the static context_ value. StartCapture
 * opens the camera at mCamearIndex and lets setupCamera set frame rate, preview size, NV21 format
 * and display rotation. It then queues three reusable buffers and starts the preview, while
 * StopCapture undoes this and releases the camera. Each frame goes straight to native code with a
 * computed rotation, or, when mIsHardEncode is set, into a bounded list that a separate thread
 * drains through AvcEncoder. previewBufferLock keeps frame handling and shutdown from overlapping.
 */
package com.quadano.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class VideoCapture implements Camera.PreviewCallback, Camera.ErrorCallback {

	
	private static final String TAG = VideoCapture.class.getSimpleName();

	/**
	 * Index passed to Camera.open; SwitchCamera cycles it modulo the camera count.
	 */
	private int mCamearIndex = 0;

	// 0表示不存在摄像头
	private int mNumberOfCameras = 0;
	private SurfaceHolder mSurfaceHolder = null;
	private Camera mCamera; // The Android camera.

	private int mWidth;
	private int mHeight;
	    
	/**
	 * Actual preview size, read back from the camera in setupCamera; these defaults only apply
	 * until then, and buffer and frame sizes are computed from them.
	 */
	private int mCapWidth = 320;
	private int mCapHeight = 240;
	/**
	 * Requested frame rate; setupCamera replaces it with the nearest rate the camera supports.
	 */
	private int mFrameRate = 15;
	
	private static final int mGop = 10;
	private static final int mBitRate = 400 * 1000;
	
	private Camera.CameraInfo mCameraInfo;

	private ReentrantLock previewBufferLock = new ReentrantLock();
	private ReentrantLock captureLock = new ReentrantLock();
	/**
	 * Number of preview buffers queued per start; the camera fills them in turn and onPreviewFrame
	 * hands each one back.
	 */
	private static int numCaptureBuffers = 3;
	/**
	 * Set only after startPreview, inside previewBufferLock, and cleared first in StopCapture;
	 * frames arriving while it is false are ignored.
	 */
	private boolean isCaptureRunning;
	private int expectedFrameSize;
	private boolean ownsBuffers;

	// 通过反射取得的 setPreviewCallbackWithBuffer / addCallbackBuffer 方法
	private Method mPCWB;
	private Method mAcb;
	

	// 通过jni回调过去作为身份标记
	public static long context_ = 0;
	private static boolean mIsHardEncode = false; 
	private static AvcEncoder mAvencode;
	
	/**
	 * Holds the most recently constructed instance.
	 */
	private static VideoCapture mInstance;
	public static VideoCapture getInstance() {
		return mInstance;
	}

	/** Construct a new Camera preview. */
	public VideoCapture(int nId, long context) {
		Log.i(TAG,"VideoCapture struct in, camid:" + nId + ",context:" + context);
		mCamearIndex = nId;
		// native回调使用的标识
		context_ = context;
	    mInstance = this;
	    
	    mNumberOfCameras = Camera.getNumberOfCameras();

	    initForPCWBACB();
	}

	/** Sets the Preview SurfaceHolder */
	public void SetSurfaceHolder(SurfaceHolder surfaceHolder) {
		Log.i(TAG,"Set SurfaceHolder" + surfaceHolder);
		mSurfaceHolder = surfaceHolder;
	}

	/** 切换摄像头，主要用作前后摄像头的切换 **/
	public void SwitchCamera() {
		// 摄像头ID发生变化才切换
		int nID = (mCamearIndex + 1) % mNumberOfCameras;
		// With one camera nID equals the current index and nothing changes; with two cameras the
		// index toggles between 0 and 1.
		if (mCamearIndex == nID) {
			return;
		}
		mCamearIndex = nID % mNumberOfCameras;

		// 在采集中才切换摄像头
		if (isCaptureRunning) {
			// A running capture must be released and reopened for the new index to take effect;
			// otherwise the index is simply used by the next StartCapture.
			StopCapture();
			StartCapture();

		}
	}

	/** 设置采集分辨率 **/
	public void SetVideoCaptureSize(int nWidth, int nHeight) {
		Log.i(TAG, "SetVideo CaptureSize, wid*hei:" + nWidth + "," + nHeight);
		mWidth = nWidth;
		mHeight = nHeight;
	}

	public void SetFrameRate(int frame_rate) {
		mFrameRate = frame_rate;
	}
	
	//获取Android系统Camera个数
	public static int GetNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	// 通过反射获取 setPreviewCallbackWithBuffer 和 addCallbackBuffer 方法
	private void initForPCWBACB() {
		// If either lookup fails the fields stay null, and later invokes end in a caught exception
		// that is logged rather than thrown.
		try {
			mPCWB = Class.forName("android.hardware.Camera").getMethod(
					"setPreviewCallbackWithBuffer", Camera.PreviewCallback.class);
			mAcb = Class.forName("android.hardware.Camera")
					.getMethod("addCallbackBuffer", byte[].class);
		} catch (Exception e) {
			Log.e(TAG, "Problem setting up for addCallbackBuffer:" + e.toString());
		}
	}

	// 通过反射设置带缓冲的预览回调
	private void setPreviewCallbackWithBuffer() {
		Log.i(TAG,"setPreview CallbackWithBuffer in");
		try {
			mPCWB.invoke(mCamera, this);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
		
	// 清除带缓冲的预览回调
	private void clearPreviewCallbackWithBuffer() {
		try {
			mPCWB.invoke(mCamera, (Camera.PreviewCallback) null);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean focused, Camera camera) {
			Log.i(TAG,"auto focus callback:" + focused);
			// Cancelling after a successful focus releases the focus lock taken by autoFocus.
			if (focused) {
				camera.cancelAutoFocus();
			}
		}
	};
	
	private Camera.AutoFocusMoveCallback focusCb = new Camera.AutoFocusMoveCallback() {

		@Override
		public void onAutoFocusMoving(boolean start, Camera camera) {
			Log.i(TAG,"auto focus moving:" + start);
			
		}
	};

	public void reqAutoFocus() {
		// Only acts on an open, running camera; otherwise the request is dropped.
		if(isCaptureRunning && mCamera != null) {
			mCamera.cancelAutoFocus();
			mCamera.autoFocus(mAutoFocusCallback);
			mCamera.setAutoFocusMoveCallback(focusCb);
		}
	}
	
	/**
	 * 开始CAMERA采集，相关的处理
	 * 
	 * @return true 执行ok，就返回true
	 */
	@SuppressWarnings("deprecation")
	public boolean StartCapture() {
		
		// Each start gets a fresh timestamped dump path.
		TEST_FILE_NAME = "/mnt/sdcard/ayuv_" + System.currentTimeMillis() + ".yuv";
		// A second start while a camera is open is refused rather than reopening it.
		if (mCamera != null) {
			Log.e(TAG, "[VideoCapture] startCam reopened");
			return false;
		}
		
		// The encoder and its thread start before the camera opens and are sized from mWidth and
		// mHeight, so SetVideoCaptureSize has to be called first.
		if(mIsHardEncode) {
			mAvencode = new AvcEncoder(mWidth, mHeight, mFrameRate, mBitRate, mGop);
			startEncode();
		}
		
		// 打开cam
		try {
		    mCamera = Camera.open(mCamearIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Camera.open can throw or return null; both cases end here with false.
		if(mCamera == null) {
			Log.e(TAG,"open camera failed");
			return false;
		}
		
		// 将摄像头信息记录进来
		mCameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(mCamearIndex, mCameraInfo);
		
		// 锁CaptureLock
		captureLock.lock();
		// 开启采集开关
		int ret = -1;
		try {
			ret = tryStartCapture();
		} catch (RuntimeException e) {
			// startPreview throws when the camera fails; the camera is released below.
			e.printStackTrace();
		}
		Log.i(TAG,"tryStart Capture ret:" + ret);
		captureLock.unlock();
		// Any failure, including a thrown startPreview, goes through StopCapture so the opened
		// camera is released.
		if (ret != 0) {
			StopCapture();
			return false;
		}
		
		// Focus is requested only after tryStartCapture has set isCaptureRunning, since
		// reqAutoFocus checks it.
		reqAutoFocus();
		return true;
	}

	
	
	/**
	 * 获取距离期望fps最相近的帧率
	 * 
	 * @param iInitFps  期望的帧率
	 * @return 最相近的帧率
	 */
	private static int getCamerSimiarFps(Camera mCamera, int iInitFps) {
		
		if(mCamera == null) {
			Log.i(TAG,"get camera fps, but input cam is null, why???");
			return 0;
		}
		
	    // Starts far above any real distance so the first listed rate is taken.
	    int fabs = 100000;
	    // Returned unchanged when the camera lists no rates.
	    int iFps = iInitFps;
	    
	    // 获取所有支持的帧率
	    List<Integer> spFrameRates = mCamera.getParameters().getSupportedPreviewFrameRates();
	    
	    Log.i(TAG,"-----------get frameRate(fps)-------------" + iInitFps);
	    for(int i = 0; i < spFrameRates.size(); i++) {
	    	Integer iTmp =  spFrameRates.get(i);
	    	Log.i(TAG,"fps is:" + iTmp + ",intval:" + iTmp.intValue());
	    	// Using <= lets a later rate win a tie: asking 15 from [10, 20] gives 20, while asking
	    	// 17 from [15, 20] gives 15.
	    	if(Math.abs(iTmp.intValue() - iInitFps) <= fabs) {
	    		fabs = Math.abs(iTmp.intValue() - iInitFps);
	    		iFps = iTmp;
	    	}
	    }
	    
	    Log.i(TAG,"simial fps is:" + iFps);
	    
	    return iFps;
	}
			
	//摄像头的参数设置，主要针对分辨率，和分辨率所对应的帧率
	private void setupCamera() {

		Log.i(TAG,"setup Camera() mWidth:" + mWidth + ",mHeight:" + mHeight + ",fps:" + mFrameRate);

		try {
			// 获取相机的参数，设置帧率、预览分辨率和预览格式
			Camera.Parameters parameters = mCamera.getParameters();

			// 距离期望mFps最近的一个fps
			mFrameRate = getCamerSimiarFps(mCamera, mFrameRate);
			parameters.setPreviewFrameRate(mFrameRate);
			// 最接近的分辨率
			Camera.Size sz = getFixedSize(parameters, mWidth, mHeight);
			parameters.setPreviewSize(sz.width, sz.height);
			// 预览格式 NV21
			parameters.setPreviewFormat(ImageFormat.NV21);
			// Settings are applied and then read back, because the camera may adjust them;
			// mCapWidth and mCapHeight come from the read-back values.
			mCamera.setParameters(parameters);
			
			// 获取采集的分辨率
			parameters = mCamera.getParameters();
			sz = parameters.getPreviewSize();
			Log.i(TAG,"[mfwCameraAndroid] getPreviewSize: " + sz.width + ",hei:" + sz.height);
			
			mCapWidth = sz.width;
			mCapHeight = sz.height;
			
			// 回调一次采集设定的分辨率
			onPreviewSize(VideoCapture.context_, sz.width, sz.height);
			// Failures in this orientation step, including an unset mContext, are logged and do
			// not stop the rest of setup.
			try {
				Configuration conf = mContext.getResources().getConfiguration();
				if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
					parameters.set("orientation", "portrait");
				}
	
				if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					parameters.set("orientation", "landscape");
				}
				
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				Log.e(TAG,"err 5:" + e.toString());
			}

			//获取当前手机上转向角度
			int rotation = getDeviceOrientation();
			
			int resultRotation = 0;
			if(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front camera: device rotation 0 gives 90, 90 gives 0, 270 gives 180.
				resultRotation = ((360 - rotation) + 90) % 360 ;
			} else {
				// Back camera: device rotation 0 gives abs(-90) = 90, 90 gives 0, 180 gives 90,
				// 270 gives 180.
				resultRotation = Math.abs((rotation - 90) % 360);
			}
			
			Log.i(TAG, String.format("will set camera DisplayOrientation [%d] [%d] ", resultRotation, rotation) );
			mCamera.setDisplayOrientation(resultRotation);
		} catch (Exception e) {
			Log.e(TAG,"setup Camera Exception");
			e.printStackTrace();
		}
	}

	// 停止采集并释放Camera
	public void StopCapture() {
		Log.i(TAG,"stop func in");
		try {
			// 停止采集，包括停止预览，解除事件绑定，释放camera
			isCaptureRunning = false;
			if (mCamera != null) {
				// Taking and dropping the lock waits for any onPreviewFrame in progress to finish;
				// since isCaptureRunning is already false, later frames do nothing.
				previewBufferLock.lock();
				// 等待锁，等待预览回调完成再结束掉所有的采集动作
				previewBufferLock.unlock();
				mCamera.setErrorCallback(null);

				mCamera.stopPreview();

				clearPreviewCallbackWithBuffer();

				mCamera.setPreviewDisplay(null);

				// 释放camera的资源，这个很重要，否则会影响下次摄像头启动
				mCamera.release();
				// Nulling the field lets the next StartCapture open a camera again.
				mCamera = null;

			}
			// 停止编码线程
			stopEncode();
			
			// stopEncode has already joined the encode thread, so the encoder is closed only after
			// that thread has stopped using it.
			if(mAvencode != null) {
				mAvencode.close();
				mAvencode = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 通过反射添加回调缓冲
	public void addCallbackBuffer(byte[] b) {
		try {
			mAcb.invoke(mCamera, b);
		} catch (Exception e) {
			Log.e(TAG, "invoking addCallbackBuffer failed: " + e.toString());
		}
	}

	// 预览帧回调
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Held for the whole frame so StopCapture cannot tear the camera down mid-frame.
		previewBufferLock.lock();
		if (isCaptureRunning) {
			// 帧大小与预期不一致时记录日志
			if (data.length != expectedFrameSize) {
				Log.i(TAG,"data.length:" + data.length);
			}
			// saveData has an empty body, so this call has no effect.
			saveData(data, data.length);
			
			if(mIsHardEncode) {
				putYuvData(data);
			} else {
				// 获取当前手机是横屏还是竖屏，因为相机一直都是横着传输数据的，所以这里需要根据手机的转向角度给相机做个立即的旋转
					int rotation = getDeviceOrientation();
					if(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						rotation = 360 - rotation;
					} 
					
					// Back camera with sensor orientation 90 at device rotation 0 gives (90 + 360)
					// % 360 = 90; front camera with sensor 270 at device 90 gives (270 + 90) % 360
					// = 0.
					rotation = (mCameraInfo.orientation + rotation) % 360;
					boolean bIsBackCamera = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
					
					// 回调一次采集数据
					onCaptureVideoFrame(VideoCapture.context_, data, data.length,
							mCapWidth, mCapHeight, ImageFormat.NV21, 0, rotation, bIsBackCamera);
			}

			
			// Returns the buffer to the camera queue to be refilled; without this the queued
			// buffers run out and frames stop arriving.
			if (ownsBuffers) {
				camera.addCallbackBuffer(data);
			}
		}
		
		previewBufferLock.unlock();
	}
	
	// 将采集到的帧数据回调给native层
	public native static void onCaptureVideoFrame(long context, byte[] data,
			int length, int width, int height, int format, int type, int rotation, boolean isBackCamera);
	
	// 回调一次采集分辨率,这个方法主要用于第一次设定采集分辨率用到，主要用于native层的对某个实例赋值它的分辨率
	protected native void onPreviewSize(long context, int width, int height);
	
	// 通知native层摄像头个数
	protected native void setCameraCount(int count);
	
	// 打开camera的错误回调
	public void onError(int errorCode, Camera camera) {
		Log.e(TAG,"onErr in, ErrorCode:" + errorCode);
	}
	
	// 选择离预先设定的分辨率最接近的值
	private Camera.Size getFixedSize(Camera.Parameters parameters, int nWidth,int nHeight) {
		List<Camera.Size> spSizes = parameters.getSupportedPreviewSizes();
		Camera.Size retSz1 = null;
		Camera.Size retSz2 = null;
		for (Camera.Size retSz : spSizes) {
			// An exact match wins at once. Otherwise the largest size that fits both dimensions is
			// used, in whatever order they are listed. Example: 640x480 against [1280x720,
			// 352x288, 320x240] gives 352x288.
			if ((retSz.width == nWidth) && (retSz.height == nHeight)) {
				return retSz;
			} else if ((retSz.width <= nWidth) && (retSz.height <= nHeight) && (retSz1 == null
					|| retSz.width * retSz.height > retSz1.width * retSz1.height)) {
				retSz1 = retSz;
			}

			// Fallback candidate: keeps any size no larger in either dimension than the previous
			// pick, used only when nothing fits within the request.
			if (retSz2 == null) {
				retSz2 = retSz;
			} else if ((retSz.width <= retSz2.width)
					&& (retSz.height <= retSz2.height)) {
				retSz2 = retSz;
			}
		}

		if (retSz1 != null) {
			return retSz1;
		} else {
			return retSz2;
		}
	}

	private int tryStartCapture() {
		if (mCamera == null) {
			Log.e(TAG,"tryStart Capture, but Camera not initialized");
			return -1;
		}
		
		// Already running counts as success without reconfiguring the camera.
		if (isCaptureRunning) {
			return 0;
		}

		setupCamera();

		final int bytesPerPixel = 3;
		// YUV420 = 宽 * 高 * 3 / 2
		final int bufSize = bytesPerPixel * mCapWidth * mCapHeight / 2;
		byte[] buffer = null;
		
		// 申请多块缓冲用于轮换
		for (int buffers = 0; buffers < numCaptureBuffers; buffers++) {
			buffer = new byte[bufSize];
			mCamera.addCallbackBuffer(buffer);
		}
		
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // Registered before startPreview so the queued buffers are delivered to onPreviewFrame
	    // from the first frame.
	    setPreviewCallbackWithBuffer();

		ownsBuffers = true;
		
	    //开始预览Camera
		mCamera.startPreview();
		
		// isCaptureRunning and expectedFrameSize change under the same lock that onPreviewFrame
		// holds.
		previewBufferLock.lock();

		expectedFrameSize = bufSize;
		isCaptureRunning = true;
		previewBufferLock.unlock();
		
		return 0;
	}
	
	public static String TEST_FILE_NAME = "/mnt/sdcard/ayuv_yuvdata_cap.yuv";  
	
    /**
     * Empty body: frames are not written anywhere.
     */
    private static void saveData(byte[] bytes, int len) {  
    }  
	
	
	private ArrayList<byte[]> mListYuvData;

	private void putYuvData(byte[] pcmChunk) {		
		synchronized(VideoCapture.class) {
			// Frames are dropped until the encode thread creates the list, and again whenever more
			// than 500 are waiting.
			if (mListYuvData == null || mListYuvData.size() > 500) {
				Log.i(TAG,"put yuv 2 list, but list null or size > 500, encode happen error");
				return;
			}
			Log.i(TAG,"put yuv 2 list:" + pcmChunk.length + ",list size:" + mListYuvData.size() );
	    	mListYuvData.add(pcmChunk);
		}
	}
		
	private byte[] getYuvData() {
		synchronized(VideoCapture.class) {
			if (mListYuvData == null || mListYuvData.isEmpty()) {
	    		return null;
	    	}
	    
	    	// Takes the oldest frame, so frames are encoded in arrival order.
	    	byte[] pcmChunk = mListYuvData.get(0);
		
	    	mListYuvData.remove(pcmChunk);
	    	return pcmChunk;
		}
	}
	
	
	private Thread mThreadEncode = null;
	private boolean mThreadRun;
	// 编码线程
	private class EncodeRunnable implements Runnable {
	    public void run() {

	    	int iRetLen = 0;
	    	Log.i(TAG,"mThread Encode in");
	    	// The list is cleared or created at each thread start, dropping frames left from a
	    	// previous run.
	    	if (mListYuvData != null) {
	    		mListYuvData.clear();
	    	} else {
	    		mListYuvData = new ArrayList<byte[]>();
	    	}

			int bufSize = mCapWidth * mCapHeight * 3 / 2;
			byte[] output = new byte[bufSize];
			Log.i(TAG,"encode thread in");
	  		while (mThreadRun) {
	  			// 从缓存中取出yuv
	  			byte[] yuvData = getYuvData();
	  			// Polls every 5 ms while the list is empty.
	  			if(yuvData == null) {
	  				try {
						 Thread.sleep(5);
					} catch (Exception e) {
						continue;
					}
	  				continue;
	  			}
	  			
	  			// Encoded bytes go into output; a positive length means a packet is ready to
	  			// forward.
	  			iRetLen = mAvencode.offerEncoder(yuvData, output);
	  			Log.i(TAG,"encode end:" + iRetLen);
	  			if(iRetLen > 0) {
	  				boolean bIsBackCamera = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
		  			// Type 1 marks a key frame; format and rotation are passed as 0 for encoded
		  			// data.
		  			onCaptureVideoFrame(VideoCapture.context_, output, iRetLen,
							mCapWidth, mCapHeight, 0, mAvencode.isKeyFrame() ? 1 : 0, 0, bIsBackCamera);
	  				
	  			}
				 try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
	  		Log.i(TAG,"mThread Encode out");
	    }
	}

	private void startEncode() {
		Log.i(TAG,"start encode");
		mThreadRun = true;
		mThreadEncode = new Thread(new EncodeRunnable(), "VideoEncodeThread");
		mThreadEncode.start();
	}
	
	private void stopEncode() {
		// Clearing the flag ends the loop at its next check, and join waits for the thread to
		// exit.
		mThreadRun = false;
		if (mThreadEncode != null) {
			try {
				mThreadEncode.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			mThreadEncode = null;
		}
	}
	
	/**
	 * Used for the orientation hint and display rotation; without setContext, rotation is reported
	 * as 0.
	 */
	private static Context mContext;
	public static void setContext(Context context) {
		mContext = context;
	}
	// Android 版本SDK级别
	private static int getAndroidOSVersion() {
		int osVersion = 0;

		try {
			osVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return osVersion;
	}
	
	//获取当前设备的Orientation
	private int getDeviceOrientation() {

		int orientation = 0;
		
		if(null != mContext) {
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			// Maps the display rotation constant to degrees; any unrecognised value counts as 0.
			switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				orientation = 90;
				break;
			case Surface.ROTATION_180:
				orientation = 180;
				break;
			case Surface.ROTATION_270:
				orientation = 270;
				break;
			case Surface.ROTATION_0:
			default:
				orientation = 0;
				break;
			}
		}
		return orientation;
	}
};
