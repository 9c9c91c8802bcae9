/*
 * Embeds the same video layout in a caller-supplied parent, with the close button hidden.
 * changeShowVideoWndSize first sizes this view itself to the screen size. It then fits the
 * SurfaceView inside with the same aspect-ratio rules as WatchLiveFloatLayout, falling back to the
 * parent's current size. The holder is reported from surfaceChanged, which runs after creation and
 * after each later format or size change, so WatchLiveSurfaceOk can arrive several times for one
 * surface. surfaceDestroyed reports the end.
 */
package com.quadano.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.aiyou.gamecloud.base.ResUtils;

public class WatchLiveWndLayout extends RelativeLayout implements View.OnClickListener, SurfaceHolder.Callback {
    private static final String TAG = WatchLiveWndLayout.class.getSimpleName();

    /**
     * viewParent must be non-null, since the constructor adds this view to it at once; its current
     * size becomes the view's initial size.
     */
    public WatchLiveWndLayout(Context context, WatchLiveUtil.WatchLiveInterface interf, ViewGroup viewParent) {
        super(context);
        Log.i(TAG, "WatchLiveFloat Layout create in");
        mEventInterface = interf;
        mParams = new WindowManager.LayoutParams();
        mVgParent = viewParent;
        int id = ResUtils.getResIdByName(ResUtils.RES_LY, "video_show_layout");
        mView = LayoutInflater.from(context).inflate(id, this);

        id = ResUtils.getResIdByName(ResUtils.RES_ID, "surfaceView_video");
        mSurfaceView = findViewById(id);
        mSurfaceView.getHolder().addCallback(this);

        id = ResUtils.getResIdByName(ResUtils.RES_ID, "btn_close_wnd");
        mBtnClose = findViewById(id);
        mBtnClose.setOnClickListener(this);
        // GONE keeps the button from taking space; its click listener stays registered.
        mBtnClose.setVisibility(GONE);

        showVideoFloatWnd();
        Log.i(TAG, "WatchLiveFloat Layout create out");
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    private WindowManager.LayoutParams mParams;
    private Button mBtnClose;
    private SurfaceView mSurfaceView;
    View mView;
    private ViewGroup mVgParent;

    private WatchLiveUtil.WatchLiveInterface mEventInterface = null;

    @SuppressLint("NewApi")
    private void showVideoFloatWnd() {
        WindowManager.LayoutParams params = mParams;

        // Before the parent has been laid out these read 0; the fallback in changeShowVideoWndSize
        // then reads the parent size again.
        params.width = mVgParent.getWidth();
        params.height = mVgParent.getHeight();
        mVgParent.addView(this, params);
        // When the parent rejects the WindowManager params, addView converts them into the
        // parent's own type. This cast therefore needs a parent that yields
        // RelativeLayout.LayoutParams, as a RelativeLayout does, or it throws ClassCastException.
        RelativeLayout.LayoutParams lyParam =(LayoutParams)getLayoutParams();
        Log.i(TAG,String.format("relay param:%d,%d",lyParam.width,lyParam.height));

        // Equal video and screen sizes give equal ratios, so the surface starts out filling the
        // view with zero margins.
        changeShowVideoWndSize(params.width, params.height,
                params.width, params.height);
        Log.i(TAG, new StringBuilder().append("is attach to:").append(mView.isAttachedToWindow()).append(",width*hei:")
                .append(params.width).append(",").append(params.height).append(",mparam:").append(mParams.width).append(",")
                .append(mParams.height).toString());
    }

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
     * This version does not store wid and hei, and it resizes this view too, editing its params in
     * place. Example in landscape: screen 1920x1080 and video 1280x720 both have a ratio of about
     * 1.78, so xishu is 1.5 and the surface is 1920x1080 with topMargin 0.
     */
    public void changeShowVideoWndSize(int wid, int hei, int screenWidth, int screenHeight) {
        // A non-positive side falls back to the parent's size at the time of the call, not the
        // size captured at construction.
        if (screenWidth < 1 || screenHeight < 1) {
            screenWidth = mVgParent.getWidth();
            screenHeight = mVgParent.getHeight();
            Log.i(TAG, new StringBuilder().append("0 width * height:").append(screenWidth).append("*").append(screenHeight).toString());
        }
        RelativeLayout.LayoutParams lyParam =(LayoutParams)getLayoutParams();
        lyParam.width=screenWidth;
        lyParam.height=screenHeight;
        Log.i(TAG,String.format("relay param:%d,%d",lyParam.width,lyParam.height));
        Log.i(TAG, new StringBuilder().append("1 width * height:").append(screenWidth).append("*").append(screenHeight).append(",dst wid*hei:")
                .append(wid).append(",").append(hei).toString());

        // Requires RelativeLayout.LayoutParams on the SurfaceView; they are edited in place and
        // set back at the end.
        LayoutParams linearParams = (LayoutParams) getSurfaceView().getLayoutParams();

        if (isScreenHengping()) {
            if (wid > hei) {
                float whPerScreen = (float) screenWidth / screenHeight;
                float whPerVideo = (float) wid / hei;
                if (whPerVideo >= whPerScreen) {
                    float xishu = (float) screenWidth / wid;
                    linearParams.height = (int) (hei * xishu);
                    linearParams.width = screenWidth;
                    linearParams.topMargin = Math.abs(screenHeight - linearParams.height) / 2;
                    linearParams.leftMargin = 0;
                    // Only this landscape, wider-than-tall path zeroes the right and bottom
                    // margins; the other paths set just top and left.
                    linearParams.rightMargin = 0;
                    linearParams.bottomMargin = 0;
                } else {
                    float xishu = (float) screenHeight / hei;
                    linearParams.height = screenHeight;
                    linearParams.width = (int) (wid * xishu);
                    linearParams.topMargin = 0;
                    linearParams.leftMargin = Math.abs(screenWidth - linearParams.width) / 2;
                    linearParams.rightMargin = 0;
                    linearParams.bottomMargin = 0;
                }
                Log.i(TAG, new StringBuilder().append("show width hei 1:").append(linearParams.width).append(",").append(linearParams.height).toString()
                        + "," + linearParams.topMargin + "," + linearParams.leftMargin);
            } else {
                // Example: screen 2400x1080 and video 720x1280 give xishu 0.84375, width (int)
                // 607.5 = 607 and leftMargin (2400 - 607) / 2 = 896.
                linearParams.height = screenHeight;
                float xishu = (float) screenHeight / hei;
                linearParams.width = (int) (wid * xishu);
                linearParams.topMargin = 0;
                linearParams.leftMargin = Math.abs(screenWidth - linearParams.width) / 2;
                Log.i(TAG, new StringBuilder().append("show width hei 2:").append(linearParams.width).append(",").append(linearParams.height).toString()
                        + "," + linearParams.topMargin + "," + linearParams.leftMargin);
            }
        } else {
            // Portrait with a wider-than-tall video always spans the width and is centred
            // vertically.
            if (wid > hei) {
                linearParams.width = screenWidth;
                float xishu = (float) screenWidth / wid;
                linearParams.height = (int) (hei * xishu);
                linearParams.topMargin = Math.abs(screenHeight - linearParams.height) / 2;
                linearParams.leftMargin = 0;
                Log.i(TAG, new StringBuilder().append("show width hei 3:").append(linearParams.width).append(",").append(linearParams.height).toString()
                        + "," + linearParams.topMargin + "," + linearParams.leftMargin);
            } else {
                float whPerScreen = (float) screenWidth / screenHeight;
                float whPerVideo = (float) wid / hei;

                // A video ratio at least the screen's spans the width, otherwise the height.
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

    public void destroyMyShowWnd() {
        if(mVgParent !=null){
            // Removing the view detaches the SurfaceView, which ends its surface and leads to
            // WatchLiveSurfaceDestroyed.
            mVgParent.removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The close button is hidden here, so a click does nothing.
        if (mBtnClose != null && v.getId() == mBtnClose.getId()) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only logs; the holder is reported from surfaceChanged instead.
        Log.i(TAG, "surface create in");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, new StringBuilder().append("surface changed in, format:").append(format)
                .append(",").append(width).append(",").append(height).toString());
        // Each call passes the same holder again, so the interface may receive WatchLiveSurfaceOk
        // several times for one surface.
        if (mEventInterface != null) {
            mEventInterface.WatchLiveSurfaceOk(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surface destroyd in");
        if (mEventInterface != null) {
            mEventInterface.WatchLiveSurfaceDestroyed();
        }
    }

}
