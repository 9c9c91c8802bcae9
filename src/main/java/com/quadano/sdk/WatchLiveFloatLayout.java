/*
 * Shows live video in an overlay sized to the activity's decor view. The constructor inflates a
 * layout into this view, adds the view to the decor view at the decor's current size, and fits the
 * inner SurfaceView to a video size while keeping its aspect ratio. changeShowVideoWndSize does
 * the fitting: at construction with the screen size as the video size, from onMeasure with the
 * last stored video size, and on direct calls. mParams keeps the parent size captured at
 * construction and serves as the fallback screen size and as the base for the margins in
 * onAttachedToWindow. Surface lifecycle and close-button clicks go to the WatchLiveInterface
 * passed in.
 */
package com.quadano.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.aiyou.gamecloud.base.ResUtils;

public class WatchLiveFloatLayout extends RelativeLayout implements View.OnClickListener, SurfaceHolder.Callback {
    private static final String TAG = WatchLiveFloatLayout.class.getSimpleName();

    /**
     * The view is added to the decor view before the constructor returns, so the SurfaceView
     * callback and click listener are registered before that add.
     */
    public WatchLiveFloatLayout(Activity context, WatchLiveUtil.WatchLiveInterface interf) {
        super(context);
        Log.i(TAG, "WatchLiveFloat Layout create in");
        mEventInterface = interf;
        mParams = new WindowManager.LayoutParams();
        mVgParent = (ViewGroup) context.getWindow().getDecorView();
        int id = ResUtils.getResIdByName(ResUtils.RES_LY, "video_show_layout");
        mView = LayoutInflater.from(context).inflate(id, this);

        id = ResUtils.getResIdByName(ResUtils.RES_ID, "surfaceView_video");
        mSurfaceView = findViewById(id);
        mSurfaceView.getHolder().addCallback(this);

        id = ResUtils.getResIdByName(ResUtils.RES_ID, "btn_close_wnd");
        mBtnClose = findViewById(id);
        mBtnClose.setOnClickListener(this);

        // Must come after mSurfaceView is found, since the sizing it triggers reads the
        // SurfaceView's layout params.
        showVideoFloatWnd();
        Log.i(TAG, "WatchLiveFloat Layout create out");
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private final boolean IS_FULLSCREEN = true;
    private WindowManager mWm;
    /**
     * Width and height are set once, to the decor size in showVideoFloatWnd; later code reads them
     * as the screen size.
     */
    private WindowManager.LayoutParams mParams;
    private Button mBtnClose;
    private SurfaceView mSurfaceView;
    View mView;
    private ViewGroup mVgParent;

    private WatchLiveUtil.WatchLiveInterface mEventInterface = null;

    /**
     * Last video size given to changeShowVideoWndSize, kept so onMeasure can refit the surface
     * with it.
     */
    int mVideoWid;
    int mVideoHei;
    @SuppressLint("NewApi")
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow in");
        // Right and bottom margins are the parent's current size minus the size captured in
        // mParams, with left and top at 0. If the parent was 1080 wide at construction and is now
        // 1200 wide, the right margin is 120; an unchanged parent gives all zeros.
        int iWind = mVgParent.getWidth();
        int iHei = mVgParent.getHeight();
        int iMagLeft = 0;
        int iMagTop = 0;
        int iMagRight = iWind-iMagLeft - mParams.width;
        int iMagBottom = iHei - iMagTop - mParams.height;

        Log.i(TAG, new StringBuilder().append("magins left,top,right,bottom:").append(iMagLeft).append(",").append(iMagTop).append(",")
                .append(iMagRight).append(",").append(iMagBottom).toString());
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        frameParams.setMargins(iMagLeft, iMagTop, iMagRight, iMagBottom);
        // Replaces the WindowManager.LayoutParams passed to addView with FrameLayout params that
        // match the parent minus these margins.
        setLayoutParams(frameParams);
    }

    @SuppressLint("NewApi")
    private void showVideoFloatWnd() {
        WindowManager.LayoutParams params = mParams;

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.alpha = 1.0f;
        // The decor's size at this moment becomes the fixed size in mParams; before the decor has
        // been laid out, getWidth and getHeight return 0.
        params.width = mVgParent.getWidth();
        params.height = mVgParent.getHeight();

        mVgParent.addView(this, params);
        // Passing the screen size as the video size makes both ratios equal, so the surface fills
        // the parent. In portrait at 1080x2400, the equal-ratio branch gives xishu 1, a 1080x2400
        // surface and zero margins.
        changeShowVideoWndSize(params.width, params.height,
                params.width, params.height);
        Log.i(TAG, new StringBuilder("is attach to:").append(mView.isAttachedToWindow()).append(",width*hei:")
                .append(params.width).append(",").append(params.height).append(",mparam:").append(mParams.width).append(",")
                .append(mParams.height).toString());

        // Puts the surface in front of this window, so the video is not drawn behind the window's
        // content.
        mSurfaceView.setZOrderOnTop(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes from the specs whatever their mode. It then refits the surface to the
        // stored video size against the size in mParams, so the SurfaceView's params are rewritten
        // on each measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Findout our own dimensions
        setMeasuredDimension(measuredWidth, measuredHeight);
        Log.i(TAG, new StringBuilder().append("aaaa:").append(measuredHeight).append(",").append(measuredWidth).toString());
        changeShowVideoWndSize(mVideoWid, mVideoHei, mParams.width, mParams.height);
    }

    /**
     * Only ORIENTATION_LANDSCAPE gives true; any other orientation value gives false.
     */
    private boolean isScreenHengping() {
        Configuration mConfiguration = getResources().getConfiguration();
        int ori = mConfiguration.orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;
    }

    /**
     * Scales wid by hei to fit screenWidth by screenHeight and centres it with a top or left
     * margin in the SurfaceView's params. Where either side could limit, the video spans the width
     * if its width-to-height ratio is at least the screen's, otherwise the height. Landscape with
     * a video no wider than tall always spans the height. Portrait with a wider-than-tall video
     * always spans the width. Right and bottom margins are left as they were.
     */
    public void changeShowVideoWndSize(int wid, int hei, int screenWidth, int screenHeight) {
        mVideoWid = wid;
        mVideoHei = hei;
        // A non-positive screen side falls back to the size captured in mParams at construction.
        if (screenWidth < 1 || screenHeight < 1) {
            WindowManager.LayoutParams param = mParams;
            screenWidth = param.width;
            screenHeight = param.height;
        }
        Log.i(TAG, new StringBuilder().append("1 width * height:").append(screenWidth).append("*").append(screenHeight).append(",dst wid*hei:")
                .append(wid).append(",").append(hei).toString());

        // The cast requires RelativeLayout.LayoutParams on the SurfaceView; the object is edited
        // in place and set back at the end.
        LayoutParams linearParams = (LayoutParams) getSurfaceView().getLayoutParams();

        if (isScreenHengping()) {
            if (wid > hei) {
                float whPerScreen = (float) screenWidth / screenHeight;
                float whPerVideo = (float) wid / hei;
                // Example: screen 2400x1080 and video 1280x720 give ratios of about 2.22 and 1.78,
                // so the else branch runs. There xishu is 1.5, the surface is 1920x1080 and
                // leftMargin is (2400 - 1920) / 2 = 240.
                if (whPerVideo >= whPerScreen) {
                    float xishu = (float) screenWidth / wid;
                    linearParams.height = (int) (hei * xishu);
                    linearParams.width = screenWidth;
                    linearParams.topMargin = Math.abs(screenHeight - linearParams.height) / 2;
                    linearParams.leftMargin = 0;
                } else {
                    float xishu = (float) screenHeight / hei;
                    linearParams.height = screenHeight;
                    linearParams.width = (int) (wid * xishu);
                    linearParams.topMargin = 0;
                    linearParams.leftMargin = Math.abs(screenWidth - linearParams.width) / 2;
                }
                Log.i(TAG, new StringBuilder().append("show width hei 1:").append(linearParams.width).append(",").append(linearParams.height).toString()
                        + "," + linearParams.topMargin + "," + linearParams.leftMargin);
            } else {
                linearParams.height = screenHeight;
                float xishu = (float) screenHeight / hei;
                linearParams.width = (int) (wid * xishu);
                linearParams.topMargin = 0;
                linearParams.leftMargin = Math.abs(screenWidth - linearParams.width) / 2;
                Log.i(TAG, new StringBuilder().append("show width hei 2:").append(linearParams.width).append(",").append(linearParams.height).toString()
                        + "," + linearParams.topMargin + "," + linearParams.leftMargin);
            }
        } else {
            if (wid > hei) {
                linearParams.width = screenWidth;
                float xishu = (float) screenWidth / wid;
                // Example: portrait screen 1080x2400 and video 1280x720 give xishu 0.84375, height
                // (int) 607.5 = 607 and topMargin (2400 - 607) / 2 = 896.
                linearParams.height = (int) (hei * xishu);
                linearParams.topMargin = Math.abs(screenHeight - linearParams.height) / 2;
                linearParams.leftMargin = 0;
                Log.i(TAG, new StringBuilder().append("show width hei 3:").append(linearParams.width).append(",").append(linearParams.height).toString()
                        + "," + linearParams.topMargin + "," + linearParams.leftMargin);
            } else {
                float whPerScreen = (float) screenWidth / screenHeight;
                float whPerVideo = (float) wid / hei;

                if (whPerVideo >= whPerScreen) {
                    float xishu = (float) screenWidth / wid;
                    linearParams.height = (int) (hei * xishu);
                    linearParams.width = screenWidth;
                    linearParams.topMargin = Math.abs(screenHeight - linearParams.height) / 2;
                    linearParams.leftMargin = 0;
                } else {
                    float xishu = (float) screenHeight / hei;
                    linearParams.height = screenHeight;
                    linearParams.width = (int) (wid * xishu);
                    linearParams.topMargin = 0;
                    linearParams.leftMargin = Math.abs(screenWidth - linearParams.width) / 2;
                }
                Log.i(TAG, new StringBuilder().append("show width hei 4:").append(linearParams.width).append(",").append(linearParams.height).toString()
                        + "," + linearParams.topMargin + "," + linearParams.leftMargin);
            }
        }//end of isScreenHengping

        mSurfaceView.setLayoutParams(linearParams);
    }

    public void destroyMyFloatWnd() {
        // Removing the view detaches the SurfaceView, which ends its surface and leads to
        // surfaceDestroyed.
        mVgParent.removeView(this);
    }

    private int mToolbarHeight = 0;
    private float startX, startY, x, y;

    /**
     * Records the down position and calls updatePosition on move and up; it returns false, so this
     * view does not consume the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        x = event.getRawX();
        y = event.getRawY() - mToolbarHeight;
        Log.d(TAG, "------X: " + x + "------Y:" + y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updatePosition();
                break;
            case MotionEvent.ACTION_UP:
                updatePosition();
                startY = startX = 0;
                break;
            default:
                break;
        }
        return false;
    }

    private void updatePosition() {
    }

    @Override
    public void onClick(View v) {
        // Only the close button's id sends the close request; the interface's return value is
        // ignored.
        if (mBtnClose != null && v.getId() == mBtnClose.getId()) {
            if (mEventInterface != null) {
                mEventInterface.closeWatchLiveWnd();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surface create in");
        if (mEventInterface != null) {
            // Hands the new holder to the interface so the video can be rendered into it.
            mEventInterface.WatchLiveSurfaceOk(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, new StringBuilder().append("surface changed in, format:").append(format)
                .append(",").append(width).append(",").append(height).toString());
        // Fills the resized surface with a rectangle drawn by a new default Paint before posting.
        // Any exception from locking, drawing or posting is logged and swallowed, so the callback
        // does not throw.
        try {
            Canvas canvas = holder.lockCanvas();
            if (null != canvas && width > 0 && height > 0) {
                Paint pt = new Paint();
                pt.setARGB(100, 100, 100, 100);
                canvas.drawRect(0, 0, width, height, new Paint());
            }
            holder.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            Log.e(TAG, "the watch surface changed");
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surface destroyd in");
        // Tells the interface the holder is no longer usable.
        if (mEventInterface != null) {
            mEventInterface.WatchLiveSurfaceDestroyed();
        }
    }

}
