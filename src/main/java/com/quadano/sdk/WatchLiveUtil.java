/*
 * Relays player events to UI code. onVideoDisplaySizeChanged and onWatchLiveSignalLosted pass
 * their arguments to the one watchLiveCbInterface registered through setWatchLiveCb, and drop the
 * event with an error log when none is registered. WatchLiveInterface is the contract the video
 * layouts use to report surface and close events.
 */
package com.quadano.sdk;

import android.util.Log;
import android.view.SurfaceHolder;

public class WatchLiveUtil {
    private final String TAG=WatchLiveUtil.class.getSimpleName();

    /**
     * The argument is not used.
     */
    public WatchLiveUtil(int iExt){

    }

    public interface WatchLiveInterface{
        int WatchLiveSurfaceOk(SurfaceHolder holder);
        int WatchLiveSurfaceDestroyed();
        int closeWatchLiveWnd();
    }

    public void onVideoDisplaySizeChanged(int iWidth, int iHeight){
        Log.i(TAG, new StringBuilder().append("show video size changed:").append(iWidth)
                .append("*").append(iHeight).toString());
        if(mCbInterface == null){
            Log.e(TAG, "video size changed, but callback is null");
            return;
        }
        mCbInterface.watchLiveVideoSizeChanged(iWidth, iHeight);
    }

    public void onWatchLiveSignalLosted(int iCode, String info, String url){
        Log.i(TAG, new StringBuilder().append("on WatchLive Signal Losted").append(iCode)
                .append(",info:").append(info).append(",url:").append(url).toString());
        if(mCbInterface == null){
            Log.e(TAG, "video size changed, but callback is null");
            return;
        }
        mCbInterface.watchLiveSignalLost(iCode, info, url);
    }

    public interface watchLiveCbInterface{
        int watchLiveVideoSizeChanged(int iWidth, int iHeight);
        int watchLiveSignalLost(int iCode, String msg, String url);
    }

    /**
     * Static, so one callback is shared by every instance; a later setWatchLiveCb replaces it, and
     * null stops forwarding.
     */
    private static watchLiveCbInterface mCbInterface = null;

    public static void setWatchLiveCb(watchLiveCbInterface cbInterface){
        mCbInterface = cbInterface;
    }
}
