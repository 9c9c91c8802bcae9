/*
 * Shows a draggable floating window holding a camera preview SurfaceView, added to the host
 * activity's WindowManager as soon as the constructor runs. When the surface is created, the
 * capture type is reported through cameraFloatInterface. initCamera then opens a camera, picks a
 * preview size and rotation, and previews into that surface. Dragging rewrites the shared window
 * params, and the switch button either defers to the VideoCapture singleton or reopens the camera
 * here, depending on mCapType. surfaceDestroyed and freeCameraResource release mCamera, which is
 * the only camera handle this class holds.
 */
package com.quadano.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.aiyou.gamecloud.base.ResUtils;

import java.io.IOException;
import java.util.List;

public class CameraFloatLayout extends RelativeLayout  implements
View.OnClickListener, SurfaceHolder.Callback {
	/**
	 * Logging tag.
	 */
	private final String TAG = CameraFloatLayout.class.getSimpleName();

	// 用于更新小悬浮窗的位置
	private float x;
	private float y;

	// 记录当前手指位置在单个小悬浮窗中的x位置
	private float startX;
	private float startY;
	/**
	 * Height of the area above the activity's visible frame, taken in showCameraFloatWnd and
	 * subtracted from raw touch Y so positions match window coordinates.
	 */
	private int mToolbarHeight = 0;
	private int mCapType; // 0:子屏幕 1:全屏  2:摄像头  3:球形摄像头
	static final int CAP_TP_CAMERA = 2;
	static final int CAP_TP_BALLCAMERA = 3;


	/**
	 * The single params object both added with the view and reused by updatePosition, so moves
	 * keep the size and flags set at creation.
	 */
	private WindowManager.LayoutParams params;
	private WindowManager mWm;
	private Activity mActivity = null;
	
	private Button mBtnSwitchCam = null;
	private SurfaceView mSurfaceView = null;
	private int mWndSize = 0; // camera悬浮窗的大小档位， 0：0.5倍  1：0.75倍  2：1倍  3：1.5倍
	
	
	public interface cameraFloatInterface {
		int CameraSurfaceOk(int capType);
	}
	
	public CameraFloatLayout(Activity context, cameraFloatInterface interf, 
			int iCapType, int xPox, int yPos, int iWndSize) {
		super(context);
		
		mEventInterface = interf;
		mActivity = context;
		mCapType = iCapType;
		mWndSize = iWndSize;
		
		Log.i(TAG, "Camera FloatLayout in, cap type is:" + mCapType);
		
		params = new WindowManager.LayoutParams();
		mWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		// Inflation or lookup failures are only logged, so the window is still shown and
		// mSurfaceView or mBtnSwitchCam may stay null.
		try {
			int  id = ResUtils.getResIdByName(ResUtils.RES_LY, "camera_cap_layout");
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(id, this);

			id = ResUtils.getResIdByName(ResUtils.RES_ID, "surfaceView_camera");
			mSurfaceView = findViewById(id);
			mSurfaceView.getHolder().addCallback(this);

			id = ResUtils.getResIdByName(ResUtils.RES_ID, "btn_switch_camera");
			mBtnSwitchCam = findViewById(id);
			mBtnSwitchCam.setOnClickListener(this);
			// The switch button starts hidden; nothing shown here makes it visible again.
			mBtnSwitchCam.setVisibility(View.GONE);
		} catch (Exception ex) {
			Log.e(TAG, "inflate layout failed");
			ex.printStackTrace();
		}
		
		showCameraFloatWnd(xPox, yPos);
	}
	
	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 注意：注意使用getX()，get.getRawX()的区别
		x = event.getRawX();
		// Worked example: raw (300, 500) with a 50-pixel top area gives x = 300, y = 450.
		y = event.getRawY() - mToolbarHeight;
		Log.d(TAG, "------X: " + x + "------Y:" + y);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // 手指按下
			// Remember where inside the window the finger landed, so the window moves with the
			// finger instead of jumping its corner under it.
			startX = event.getX();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_UP: // 手指放开
			updatePosition();
			// Clearing the offsets keeps a stale grab point from carrying into the next gesture.
			startX = startY = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			updatePosition();
			break;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	// 更新悬浮窗在屏幕中的位置
	private void updatePosition() {
		// 注意 x - startX, y -startY 是手点在按钮上的位置 ，加上手指位置的偏移就好了
		params.x = (int) (x - startX);
		// Continuing the example: grabbing at (20, 30) inside the window puts its top-left corner
		// at (280, 420).
		params.y = (int) (y - startY);
		mWm.updateViewLayout(this, params);
	}
	
	@Override
	public void onClick(View v) {
		if (mBtnSwitchCam != null && v.getId() == mBtnSwitchCam.getId()) {
			if (mCapType == CAP_TP_CAMERA) {
				VideoCapture camCapInt = VideoCapture.getInstance();
	        	if (camCapInt != null) {
	        		camCapInt.SwitchCamera();
	        	}
			} else if (mCapType == CAP_TP_BALLCAMERA) {
				// The flag is static, so the choice carries over to every later instance in the
				// process.
				mbUseFrontCam = !mbUseFrontCam;
				initCamera();
			}
		} else if (mSurfaceView != null && v.getId() == mSurfaceView.getId()) {
			// A tap on the preview itself asks the VideoCapture singleton to refocus, but only for
			// the plain camera type.
			if (mCapType == CAP_TP_CAMERA) {
				VideoCapture camCapInt = VideoCapture.getInstance();
	        	if (camCapInt != null) {
	        		camCapInt.reqAutoFocus();
	        	}
			}
		}
	}
	
	private cameraFloatInterface mEventInterface = null;
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surface created in");
        if (mEventInterface != null) {
		   // Only signals readiness; opening the camera is left to whoever receives this callback.
		   mEventInterface.CameraSurfaceOk(mCapType);
        }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "surface changed, format:" + format + "," + width + "," + height);
		try {
			// Paints the whole surface a translucent grey (alpha 100 of 255) so the window shows
			// something before frames arrive; any failure, including a null canvas, lands in the
			// catch.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null && (width > 0) && (height > 0)) {
                Paint pt = new Paint();
                pt.setARGB(100, 100, 100, 100);
                canvas.drawRect( 0, 0, width, height, pt);
            }
			holder.unlockCanvasAndPost(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surface destroy in");
		// Releases the camera whenever the surface goes away, so the next preview needs initCamera
		// again after a new surface exists.
		freeCameraResource();
	}
	
	private boolean isScreenHengping() {
		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		// True only for landscape; any other orientation value counts as portrait for sizing.
		return ori == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Base window size in landscape; portrait swaps the two values before scaling.
	 */
	private final int WND_WIDTH = 640;
	private final int WND_HEIGHT = 480;

	private void showCameraFloatWnd(int iX, int iY) {
		Log.i(TAG, "showCamera FloatWnd in");
		Rect frame = new Rect();
		// 这个区域包括了应用程序可以绘制的区域，不管是否有status bar都会包括在内
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// 这个部分就是上面状态栏占的位置
		mToolbarHeight = frame.top;
		
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		// 不获取焦点，且窗口外的触摸事件交给后面的窗口处理
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				       WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// 根据横竖屏设置悬浮窗口长宽数据
		if (isScreenHengping()) {
			params.width = WND_WIDTH;
			params.height = WND_HEIGHT;
		} else {
			params.width = WND_HEIGHT;
			params.height = WND_WIDTH;
		}

		// 设置窗口的透明度
		params.alpha = 1.0f;
		// 将悬浮窗的宽高基于左上角
		params.gravity = Gravity.LEFT | Gravity.TOP;
		// 设置悬浮窗的位置
		params.x = iX;
		params.y = iY;
		
		float xishu = 1.0f;
		// Scale steps map 3 to 1.5, 2 to 1.0, 1 to 0.75 and 0 to 0.5; any other value keeps 1.0.
		// Example: portrait 480x640 at step 1 becomes 360x480.
		if ( mWndSize == 3 ) {
			xishu = 1.5f;
		} else if ( mWndSize == 2 ) {
			xishu = 1.0f;
		} else if ( mWndSize == 1 ) {
			xishu = 0.75f;
		} else if ( mWndSize == 0 ) {
			xishu = 0.5f;
		}
		
		params.width = (int)(params.width * xishu);
		params.height = (int)(params.height * xishu);

		// 显示myFloatView图像
		mWm.addView(this, params);
	}
	// 将悬浮窗从屏幕中移除
	public void destroyMyFloatWnd() {
		try {
		  // Removing a view that is not attached throws, which is logged and ignored here.
		  mWm.removeView(this);
		} catch (Exception e) {
			Log.e(TAG, "destroy camera float wnd error:" + e.toString());
			e.printStackTrace();
		}
	}
	
	
	private Camera mCamera = null;
	/**
	 * Preview size target, overwritten by the chosen size, so later initCamera calls search from
	 * the last size that was picked.
	 */
	private int mSizeWidth = 640;
	private int mSizeHeight = 480;
	private static boolean mbUseFrontCam = true;

	@SuppressWarnings("deprecation")
	public void initCamera() {
		// Releasing first keeps at most one open camera when switching.
		if (mCamera != null) {
			freeCameraResource();
			// The surface stays, so this view keeps its events and a later surfaceDestroyed still
			// releases the camera opened here.
			mSurfaceView.getHolder().addCallback(this);
		}
		try {
			if (mbUseFrontCam) {
				// Opens the highest-indexed camera when the flag is set, otherwise the default
				// camera.
				mCamera = Camera.open(Camera.getNumberOfCameras() - 1);
			} else {
				mCamera = Camera.open();
			}
		} catch (Exception e) {
			e.printStackTrace();
			freeCameraResource();
		}
		// If opening failed, this returns with no preview and nothing else changed.
		if (null == mCamera)
			return;
		setCameraParams(mCamera);

		Log.i(TAG, "will call cam set preview");
		
		try {
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Gives up this process's lock on the camera after preview starts; freeCameraResource
		// locks it again before release.
		mCamera.unlock();
	}
	
	private int setCameraParams(Camera camera) {
		int terminalRotation =0;
		try {
		   terminalRotation = getTerminalRotation() ;
	       Camera.Parameters parameters = camera.getParameters();
	       Log.i(TAG, "rotation is:" + terminalRotation);
	       // If no supported size is at least the target in both dimensions, the previous
	       // mSizeWidth/mSizeHeight are kept and set as is.
	       Camera.Size wh = getCameraBestPreviewSize(mCamera, mSizeWidth, mSizeHeight);
			if (wh != null) {
				mSizeWidth = wh.width;
				mSizeHeight = wh.height;
			}
		   parameters.setPreviewSize(mSizeWidth, mSizeHeight);
	       camera.setParameters(parameters);
	       // Any failure in parameters or orientation is only logged, and the computed rotation is
	       // still returned.
	       camera.setDisplayOrientation(terminalRotation);
	    } catch (Exception e) {
	    	Log.e(TAG, "err 5:" + e.toString());
        }
		return terminalRotation;

	}
	private int getTerminalRotation() {
		if (mActivity == null) {
			Log.w(TAG, "context is null");
			return 0;
		}
		
		int iTmp = 0;
		// Maps configuration and display rotation to a preview rotation: portrait with ROTATION_0
		// gives 90, portrait with ROTATION_180 gives 270, landscape with ROTATION_90 gives 0,
		// landscape with ROTATION_270 gives 180, and every other pair gives 0.
		int iRotate = mActivity.getWindowManager().getDefaultDisplay().getRotation();
		Configuration conf = mActivity.getResources().getConfiguration(); // 获取设置的配置信息
		int terminalRotation = 0; 
		switch (conf.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:   // 当手机为竖屏的时候
			Log.i(TAG, "get roteate rlt is shu:" + iRotate + ",iTmp:" + iTmp);
			if (iRotate == Surface.ROTATION_0) // 0
				terminalRotation = mbUseFrontCam?90:90;
			else if (iRotate == Surface.ROTATION_180) //2
				terminalRotation = mbUseFrontCam?270:270;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:   //   当手机为横屏的时候
			Log.i(TAG, "get roteate rlt is heng:" + iRotate + ",iTmp:" + iTmp);
			if (iRotate == Surface.ROTATION_90)   // 1
				terminalRotation = mbUseFrontCam?0:0;
			else if (iRotate == Surface.ROTATION_270)  // 3
		       	terminalRotation = mbUseFrontCam?180:180;
			break;
		default:
			break;
		}
		Log.i(TAG, "get rotation ret:" + terminalRotation);
		return terminalRotation ; 
	}

	
	private void freeCameraResource() {
		try {
			Log.i(TAG, "will free camera resouce");
			if (null != mCamera) {
				// Removing the surface callback here means this view no longer gets surface events
				// afterwards, unless initCamera adds it back when it switches cameras.
				mSurfaceView.getHolder().removeCallback(this);
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				// Takes back the lock dropped in initCamera before releasing.
				mCamera.lock();
				mCamera.release();
				// Nulling the field lets a later initCamera or surfaceDestroyed call see that
				// nothing is open.
				mCamera = null;
			}
			Log.i(TAG, "free camera resouce end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 选取宽高都不小于目标尺寸且最接近目标尺寸的预览尺寸，没有时返回null
	private Camera.Size getCameraBestPreviewSize(Camera camera, int initW, int initH) {
		List<Camera.Size> prevSizes = camera.getParameters()
				.getSupportedPreviewSizes();
		Camera.Size minSize = null;
		int minScore = Integer.MAX_VALUE;
		for (Camera.Size size : prevSizes) {
			int score = Math.abs(size.width - initW)
					+ Math.abs(size.height - initH);
			// Example with target 640x480: 1280x720 scores 880, 800x600 scores 280 and 320x240 is
			// too small, so 800x600 is chosen.
			if (score < minScore && size.width >= initW && size.height >= initH) {
				minScore = score;
				minSize = size;
			}
		}
		if (minSize != null) {
			Log.i(TAG, "best size,wid:" + minSize.width + ",hei:" + minSize.height);
		}
		return minSize;
	}

}
