/*
 * Captures the device screen through Android MediaProjection once the user has agreed, and passes
 * the frames to native code along with an opaque context handle. startCap opens the system consent
 * screen, and the host activity must forward the result to onActivityResult. That method creates
 * the projection and starts one capture thread. The thread follows one of three paths chosen by
 * mEncodeType: raw YV12 or RGBA frames from an ImageReader, the same frames encoded through
 * AvcEncoder, or, by default, a MediaCodec H.264 encoder fed straight from a virtual display
 * surface. All session state is static; stopCap clears the run flag, and each capture loop
 * releases its projection, display and reader or encoder after it exits.
 */
package com.quadano.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Every instance shares the one static capture session, so creating a second instance only
 * replaces the native context that later frames are sent with.
 */
@SuppressLint("NewApi")
public class ScreenCaptureUtil{

    private static final String TAG = ScreenCaptureUtil.class.getSimpleName();

    /**
     * startCap passes this code to startActivityForResult; onActivityResult never checks it, so
     * the host activity must match the request code itself before it forwards the result.
     */
    public static final int REQUEST_SCREEN_CAP_CODE = 19981;
    private static MediaProjectionManager mMediaProjectionManager;
    private static MediaProjection mMediaProj;
    private static Thread mCapThread;
    /**
     * Declared volatile because stopCap writes it on the caller's thread while the capture thread
     * reads it at the top of each loop pass. onActivityResult sets it back to true before each new
     * thread starts.
     */
    private static volatile boolean mIsThreadRun = true;
    /**
     * Width and height default to 640x480 until startCap replaces them; the reader, the virtual
     * display, the encoders and every frame buffer are sized from these two fields.
     */
    private static int mWidth = 640;
    private static int mHeight = 480;
    /**
     * The dpi given to each virtual display; it stays 300 until setActivity reads the real screen
     * density.
     */
    private static int mScreenDip = 300;
    private static ImageReader mImageReader;
    private static VirtualDisplay mVirDisplay;

    private static LiveCallbackUtils.LiveSendEventCb mLiveSendCb;

    private static Activity mActivity;

    /**
     * Opaque handle passed as the first argument of every native call; the constructor sets it for
     * all instances.
     */
    private static long mContext;


    /**
     * The callback may be null; each use checks it first. It receives the start success or failure
     * and the snapshot path.
     */
    public static void SetLiveSendCb(LiveCallbackUtils.LiveSendEventCb cb){
        mLiveSendCb = cb;
    }

    public ScreenCaptureUtil(long context) {
        // Overwrites the shared handle, so the newest instance decides which native context
        // receives frames from any running capture.
        mContext = context;
    }
    /***
     * set activity
     * @param myActiv
     */
    public static void setActivity(Activity myActiv){
        // This must run before startCap, or within the 3 second window that startCap waits for an
        // activity.
        mActivity = myActiv;
        if(myActiv != null){
            WindowManager wndMgr = (WindowManager) myActiv.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metric = new DisplayMetrics();
            wndMgr.getDefaultDisplay().getMetrics(metric);
            // The real density replaces the default 300 for every virtual display created
            // afterwards.
            mScreenDip = metric.densityDpi;
        }
    }

    /**
     * Read only by the surface-encode loop, where it stops sending only when BK_SEND_ENABLE is
     * false; startCap resets it to false.
     */
    private static boolean mIsApp2Background = false;
    /***
     * when app in background, you can enable controled phone enter standby, this will set pause send
     * @param bPause
     */
    public static void setApp2Background(boolean bPause){
        Log.i(TAG, "set Send Pause:" + bPause);
        mIsApp2Background = bPause;
    }
    /***
     * call this func when you want push real this same as app in foreground
     * @param bEnable
     */
    public static void setBgPauseSendEnable(boolean bEnable){
        Log.i(TAG, "send bg pause enable:" + bEnable);
        // With the default true, frames keep going out while the app is in the background. With
        // false, setting the background flag pauses sending in the surface-encode path.
        BK_SEND_ENABLE = bEnable;
    }

    private static boolean BK_SEND_ENABLE = true;
    /***
     * get app background send data enable flag
     * @return
     */
    public static boolean getBgPauseSendEnable(){
        return BK_SEND_ENABLE;
    }

    /**
     * A true result only means the consent screen was launched. The real start or failure is
     * reported later through the callback, from onActivityResult.
     */
    public boolean startCap(int iWid, int iHei){

        Log.i(TAG, "start cap func in, wid:" + iWid +",hei:" + iHei);
        mIsApp2Background = false;
        if(canUseMediaProjMgr()){
            mWidth = iWid;
            mHeight = iHei;

            if(mActivity == null){
                Log.w(TAG, "start cap func in, but activity is null, this will wait activity");
                // Blocks the calling thread, polling every 10 ms for up to 3000 ms until
                // setActivity supplies an activity; after that, a still-null activity makes
                // startCap return false.
                long tmStart = System.currentTimeMillis();
                do{
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }while((System.currentTimeMillis() - tmStart) < 3000 && mActivity == null);

            }

            if(mActivity == null){
                Log.e(TAG, "start cap func in, but activity is null, why?");
                return false;
            }else{
                Log.i(TAG, "start cap func in, activity is not null, will stat activity");
            }

            // The manager is kept in a static field because onActivityResult needs it to turn the
            // user's answer into a projection, so startCap has to run first.
            mMediaProjectionManager = (MediaProjectionManager) mActivity
                    .getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            // 这个方法是异步的,会重新开启一个activity让用户处理
            mActivity.startActivityForResult(captureIntent, REQUEST_SCREEN_CAP_CODE);
        }else{
            Log.e(TAG,"cannot support cap screen");
            return false;
        }

        return true;
    }

    /**
     * Only clears the flag and does not wait. The capture thread finishes its current pass, leaves
     * its loop and releases the projection and its other resources on its own.
     */
    public void stopCap(){
        Log.i(TAG,"stop cap in");
        mIsThreadRun = false;
    }

    /**
     * 该函数调用必须在 onActivityResult中调用
     * @param resultCode
     * @param data
     */
    @SuppressLint("NewApi")
    public static void onActivityResult(int resultCode, Intent data) {
        Log.i(TAG,"this is screen record result");
        // A refusal reports code -1 through the callback, and no projection or thread is created.
        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG,"user canceled!!!");
            if(mLiveSendCb != null){
                mLiveSendCb.LiveSendStartFailed(-1, "user canceled");
            }
            return;
        }

        if(canUseMediaProjMgr()){
            //通过 onActivityResult Intent data生成MediaProjection
            mMediaProj = mMediaProjectionManager
                    .getMediaProjection(resultCode, data);

            // Set before the thread starts, so that a stopCap from here on ends the capture.
            mIsThreadRun = true;
            // The thread reports a successful start before it probes the pixel format, so a later
            // probe failure is only logged and the thread ends without another callback.
            mCapThread = new Thread() {
                @Override
                public void run() {

                    if(mLiveSendCb != null){
                        mLiveSendCb.LiveSendStartOk();
                    }
                    // mEncodeType is read once when the thread starts, so changing it affects only
                    // the next session.
                    if(mEncodeType == 0) {
                        Log.i(TAG, "this use soft encode");
                        // judgeCapPixFormat returns -1 when neither YV12 nor RGBA_8888 yields an
                        // image within a second.
                        int iType = judgeCapPixFormat();
                        if (iType == -1) {
                            Log.e(TAG, "cap failed, get pix format failed, ret:" + iType);
                            return;
                        }
                        captureYuvPicDataOnly(iType);
                    }else if(mEncodeType == 1) {
                        Log.i(TAG, "this use hard encode only");
                        int iType = judgeCapPixFormat();
                        if (iType == -1) {
                            Log.e(TAG, "cap failed, get pix format failed, ret:" + iType);
                            return;
                        }
                        captureYuvPicAndEncode(iType);
                    } else{
                        Log.i(TAG, "this use cap and encode");
                        // This is the default path when mEncodeType is 2.
                        captureAndEncode();
                    }
                }
            };

            mCapThread.setName("screenCapThread");
            mCapThread.start();
        }
    }

    /***
     * return if use MediaProjection
     * @return
     */
    public static boolean canUseMediaProjMgr(){
        // MediaProjection exists from API 21 (Lollipop), so every capture path depends on this
        // check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }
    /***
     * get sdk version
     * @return
     */
    public static int getSdkVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * 需要该函数前提是需要知道图像的格式
     * no encode, only get picture data (yv12 or rgba) and pass it to native
     */
    @SuppressLint("NewApi")
    static private void captureYuvPicDataOnly(int iPixFormat) {
        Log.i(TAG, "pixformat is:" + iPixFormat + ",screen density is:" + mScreenDip+ "," + DisplayMetrics.DENSITY_DEFAULT);
        // The reader can hold up to 3 images, so acquireLatestImage below can drop older frames
        // that are still queued.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, iPixFormat, 3);
        mVirDisplay = mMediaProj.createVirtualDisplay("screen-cap1", mWidth, mHeight,
                mScreenDip, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), null, null);
        try {
            byte[] bytesY = null;
            byte[] bytesU = null;
            byte[] bytesV = null;
            byte[] bytesAll = null;
            long last = System.currentTimeMillis();
            // The integer division 1000/17 gives 58 ms, which limits sending to about 17 frames
            // per second; until that time has passed, the loop sleeps 10 ms and tries again.
            int dataLen = 0,iTimeInterval=1000/17;
            while (mIsThreadRun) {
                Image image = null;
                if(System.currentTimeMillis() - last < iTimeInterval){
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    continue;
                }else{
                    last = System.currentTimeMillis();
                }
                image = mImageReader.acquireLatestImage();
                if (image == null) {
                    image = mImageReader.acquireNextImage();
                    // When no new image has arrived but an earlier frame was copied, execution
                    // falls through and sends the previous contents of bytesAll again, so a still
                    // screen keeps producing frames at the paced rate.
                    if(bytesAll == null || dataLen < 1){
                        Log.d(TAG, "this no data, contineue");
                        continue;
                    }
                }else{
                    int width = image.getWidth();
                    int height = image.getHeight();
                    final Image.Plane[] planes = image.getPlanes();
                    if(iPixFormat == PixelFormat.RGBA_8888) {
                        final ByteBuffer buffer = planes[0].getBuffer();
                        // The whole plane capacity is sent, so any row padding in the RGBA buffer
                        // is included in dataLen.
                        dataLen = buffer.capacity();
                        if(bytesAll == null || bytesAll.length != dataLen){
                            bytesAll = new byte[dataLen];
                        }
                        buffer.get(bytesAll, 0, bytesAll.length);
                    }else if(iPixFormat == ImageFormat.YV12) {
                        //get data from planes
                        final ByteBuffer bufferY = planes[0].getBuffer();
                        final ByteBuffer bufferU = planes[1].getBuffer();
                        final ByteBuffer bufferV = planes[2].getBuffer();
                        int pixStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Example: width 640, pixel stride 1 and row stride 704 give a padding of
                        // 64 and iw 704; here the value is only logged.
                        int rowPadding = rowStride - pixStride * width;
                        int iw = width + rowPadding / pixStride;
                        Log.i(TAG, "wid:" + iw + ",hei:" + height);
                        if (bytesY == null || bytesY.length != bufferY.capacity()) {
                            bytesY = new byte[bufferY.capacity()];
                        }
                        bufferY.get(bytesY, 0, bytesY.length);

                        if (bytesU == null || bytesU.length != bufferU.capacity()) {
                            bytesU = new byte[bufferU.capacity()];
                        }
                        bufferU.get(bytesU, 0, bytesU.length);

                        if (bytesV == null || bytesV.length != bufferV.capacity()) {
                            bytesV = new byte[bufferV.capacity()];
                        }
                        bufferV.get(bytesV, 0, bytesV.length);

                        dataLen = bufferY.capacity() + bufferU.capacity() + bufferV.capacity();
                        if (bytesAll == null || bytesAll.length != dataLen) {
                            bytesAll = new byte[dataLen];
                        }
                        System.arraycopy(bytesY, 0, bytesAll, 0, bufferY.capacity());
                        int index = bufferY.capacity();
                        // After the Y bytes, each chroma index writes a V byte and then a U byte,
                        // so for a U capacity of n the loop fills 2n bytes, giving one interleaved
                        // VU block.
                        for (int i = 0; i < bufferU.capacity(); i++) {
                            bytesAll[index++] = bytesV[i];
                            bytesAll[index++] = bytesU[i];
                        }
                    }

                    image.close();
                    image = null;
                }
                // Checked again after the copy, so a stopCap that lands during the copy stops this
                // frame from being sent.
                if(!mIsThreadRun){
                    Log.e(TAG, "there is already called close");
                    break;
                }
                Log.i(TAG, "data len:" + dataLen + ",format:" + iPixFormat);
                // The pixel format constant goes to native so it can tell the YV12 and RGBA
                // layouts apart; the final argument is always 0 on this path.
                onCaptureScreenFrame(mContext, bytesAll, dataLen, mWidth, mHeight, iPixFormat, 0);
                Log.d(TAG, "request pic end ---- ");
            }
            Log.e(TAG, "cap screen thread exit 1");
        } catch (Exception e) {
            Log.e(TAG, "capture screen failed");
            e.printStackTrace();
        }
        // The projection is stopped first and then the display and reader are released; the fields
        // are set to null so that no later session reuses them.
        if (mMediaProj != null) {
            mMediaProj.stop();
            mMediaProj = null;
        }
        if(mVirDisplay != null) {
            mVirDisplay.release();
            mVirDisplay = null;
        }
        if(mImageReader != null){
            mImageReader.close();
            mImageReader = null;
        }
        Log.e(TAG, "cap screen thread exit end");
    }



    /**
     * 测试某个格式有没有采样成功过如果成功
     * 1、初始化格式
     * 2、测试是否可以进行采样
     * @return
     */
    @SuppressLint("NewApi")
    static private int judgeCapPixFormat(){
        Log.i(TAG, "screen density is:" + mScreenDip+ "," + DisplayMetrics.DENSITY_DEFAULT);
        // YV12 is tried first and RGBA_8888 second, and the first format that produces an image
        // with at least one plane wins.
        int iPixTypes = 2;
        int PixForats[] = new int[iPixTypes];
        PixForats[0] = ImageFormat.YV12;
        PixForats[1] = PixelFormat.RGBA_8888;
        int iTimes = 0;
        boolean bFlag = false;
        for(iTimes = 0;iTimes < iPixTypes;iTimes++) {
            long startTime = System.currentTimeMillis();
            // Each attempt uses its own temporary reader and display, and both are released in the
            // finally block before the next format is tried.
            ImageReader imageReader = ImageReader.newInstance(mWidth, mHeight, PixForats[iTimes], 2);
            VirtualDisplay virDisplay = mMediaProj.createVirtualDisplay("screen-pix", mWidth, mHeight,
                    mScreenDip, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(), null, null);
            Image image = null;
            try {
                // Polls without sleeping until an image appears or 1000 ms have passed since this
                // format's attempt began.
                do {
                    Image imgTmp = imageReader.acquireNextImage();
                    image = (imgTmp != null ? imgTmp : imageReader.acquireLatestImage());

                    if (image != null && image.getPlanes().length > 0) {
                        bFlag = true;
                        break;
                    }
                } while (image == null && (System.currentTimeMillis() - startTime) <= 1000);
            } catch (Exception e) {
                Log.e(TAG, "capture screen failed");
                e.printStackTrace();
            } finally {
                Log.i(TAG,"int try catch finally");
                if(image != null){
                    image.close();
                }
                if(imageReader != null){
                    imageReader.close();
                }
                if(virDisplay != null){
                    virDisplay.release();
                }
            }

            if(bFlag){
                Log.i(TAG, "get pixformat success:"+PixForats[iTimes]);
                break;
            }
        }
        // After the break, iTimes still indexes the format that worked; if neither worked, the
        // loop ends with bFlag false and -1 is returned.
        if(bFlag){
            return PixForats[iTimes];
        }
        return -1;
    }

    /**
     * Each native entry point takes the shared context handle as its first argument.
     */
    public static native void onCaptureScreenFrame(long context, byte[] data, int len, int wid, int hei, int format, int tag);
    /**
     * The caller treats a result of zero or less as a failed conversion and any positive value as
     * the length written into dst_data.
     */
    public static native int picFormatConver2Yuv(long context, byte[] data, int srcLen, int wid, int hei, int pixformat, byte[] dst_data, int dstlen);
    public static native void onCaptureScreenSpsPps(long context, byte[] data, int len);
    /**
     * The caller treats a positive result as success and then expects numbered .jpg or .jpeg files
     * in the snapshot directory.
     */
    public static native int h264File2Jpeg(long context, String h264Name, String shotSnapPath);

    /**
     * Snapshot directory on external storage; the first saved frame of each session deletes the
     * plain files already in it.
     */
    private static final String shot_path = Environment.getExternalStorageDirectory()+ "/livesnapshot/";
    /**
     * The most encoded frames that are appended to the snapshot source file before the JPEG
     * conversion starts.
     */
    private static int MAX_FRAME = 20;
    private static byte[] mDataSave;
    private static int mDataSaveLen;
    private static String mDataSaveFName;
    private static String mShotsnapFName;
    private static long mStartTime;
    /**
     * Counts calls to buildFirstLivePic; recordVirtualDisplay resets it together with
     * bisBuildedShot at the start of each session.
     */
    private static int savedFirstFrame = 0;
    private static boolean bisBuildedShot = false;
    // function: 保存开头的视频帧并生成截图
    private static void buildFirstLivePic(byte[] bytes, int len){
        savedFirstFrame++;
        // The counter keeps growing on every call, so once it passes the limit or the shot has
        // been built, later frames return here at once.
        if(savedFirstFrame > MAX_FRAME || bisBuildedShot){
            return;
        }
        if(savedFirstFrame == 1){
            mStartTime = System.currentTimeMillis();
            mDataSaveFName = shot_path+"/firstvideo.h264";
            try {
                File file = new File(shot_path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File fileAll = new File(shot_path);
                // Deletes only plain files, so subdirectories and their contents stay in place.
                File files[] = fileAll.listFiles();
                //删除已有文件 --- 新生成
                for (int i = 0; i < files.length; i++) {
                    File tmpfE1 = files[i];
                    if (tmpfE1.isFile() && tmpfE1.exists()) {
                        tmpfE1.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try{
            Log.e(TAG, "will proc first frame 1");
            // Opened in append mode and closed after every frame, so all calls within the window
            // build up a single file.
            OutputStream os = new FileOutputStream(mDataSaveFName, true);
            os.write(bytes, 0, len);
            os.flush();
            os.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Forcing the counter to the limit starts the conversion early. At 15 fps, 20 frames
        // arrive in about 1.3 s, so the 3 s limit applies only when frames come more slowly.
        if(System.currentTimeMillis() - mStartTime >= 3000){
           savedFirstFrame = MAX_FRAME;
        }
        if(savedFirstFrame < MAX_FRAME){
            return;
        }

        // 开启线程生成shot图，并解析生成的图像返回回去

        Log.e(TAG,"buildFirst LivePic in");

        // Set before the thread starts so that frames arriving during the conversion return early,
        // and the shot is built only once per session.
        bisBuildedShot = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "will proc first frame");
                    // Picks the JPEG whose name before the first dot is the largest number, for
                    // example 12.jpg from 0.jpg, 3.jpg and 12.jpg. Names that do not parse are
                    // skipped, and 0.jpg in the directory is the fallback.
                    int iRet = h264File2Jpeg(mContext, mDataSaveFName, shot_path);
                    if (iRet > 0) {
                        File fileAll = new File(shot_path);
                        File files[] = fileAll.listFiles();
                        int iTmp = 0;
                        String filePath = shot_path + "0.jpg";
                        for (int i = 0; i < files.length; i++) {
                            File tmpfE1 = files[i];
                            String strTmp = tmpfE1.getName();
                            if (tmpfE1.exists() && (strTmp.endsWith(".jpg") || strTmp.endsWith(".jpeg"))) {
                                try{
                                    int it = Integer.parseInt(strTmp.substring(0, strTmp.indexOf(".")));
                                    if(it > iTmp){
                                        iTmp = it;
                                        filePath = tmpfE1.getAbsolutePath();
                                    }
                                }catch (Exception ex){

                                }
                            }
                        }
                        mShotsnapFName = filePath;
                        Log.i(TAG, "the shotsnap file name:" + filePath);
                        if (mLiveSendCb != null) {
                            mLiveSendCb.LiveSendSnapshotOk(!TextUtils.isEmpty(mShotsnapFName) ? mShotsnapFName : shot_path);
                        }
                    } else {
                        Log.e(TAG, "shot snap failed,err:" + iRet);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }).start();

    }

    private int mVideoTrackIndex = -1;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Public and static, so it must be set before the consent result arrives; 2 selects the
     * surface encoder path.
     */
    public static int mEncodeType = 2;//0: use yuv data encode,1:use yuv data and encoder 2:use surface param return h264
    private static MediaCodec mEncoder;
    private static Surface mSurface;
    /**
     * Holds the encoder's first output that starts with the 00 00 00 01 prefix; it is cleared at
     * the start of each session and later copied in front of key frames.
     */
    private static byte[] m_info = null;
    /**
     * Both encoders share these settings: 15 frames per second, 400000 bits per second and a key
     * frame interval of one second.
     */
    private static final int mFrameRate = 15;
    private static final int mKeyFrameInterval = 1;
    private static final int mBitRate = 400000;
    @SuppressLint("NewApi")
    private static void captureAndEncode() {
        try {
            prepareEncoder();
            if (mEncoder == null)
                return;
            Log.i(TAG, "screen dip is:" + mScreenDip);
            // The current time is part of the display name, so each session's display gets a
            // different name.
            mVirDisplay = mMediaProj.createVirtualDisplay(TAG + System.currentTimeMillis() + "-aiyou-display",
                    mWidth, mHeight, mScreenDip, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mSurface,
                    null,
                    null);
            recordVirtualDisplay();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseResource();
        }
    }

    /**
     * The default of 0 sends frames after the key frame check below. With 1, each encoded buffer
     * goes to native and to the snapshot file as soon as it is copied, without the header in
     * front.
     */
    static int USE_FFMPEG = 0;
    static final int P_FRAME = 0x41;
    static final int I_FRAME_COMMON = 0x65;
    static final int I_FRAME_HUAWEI = 0x25;
    static final int I_FRAME_HUASHUO = 0x67;
    static final int SPS_FRAME = 0x67;
    static final int PPS_FRAME = 0x68;
    static final int UNKNOW_FRAME = 0xFF;

    static DatagramSocket socket = null;
    static InetAddress address = null;
    @SuppressWarnings("deprecation")
    private static int recordVirtualDisplay() {
        // Resets the snapshot state so that each session writes and converts its own first frames.
        savedFirstFrame = 0;
        bisBuildedShot = false;
        TEST_FILE_NAME = "/mnt/sdcard/BBB_" + System.currentTimeMillis() + ".h264";
        // All three buffers hold width*height*3/2 bytes, which is 460800 for 640x480; each encoded
        // buffer is copied into them whole.
        byte[] yuv420 = new byte[mWidth * mHeight * 3 / 2];
        byte[] output = new byte[mWidth * mHeight * 3 / 2];
        byte[] outData = new byte[mWidth * mHeight * 3 / 2];
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        m_info = null;
        int iIsKey = 0;
        while (mIsThreadRun) {
            // pos is reset on every pass, so a frame is sent only on the pass that dequeued it.
            int pos = 0;
            iIsKey = 0;
            try {
                // The output buffer array is fetched again on every pass, so the dequeued index
                // always refers to the current array.
                ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();
                // A timeout of 0 returns at once; a negative result, meaning no output yet, leads
                // to the 1 ms sleep in the else branch.
                int outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 0);
                if (outputBufferIndex >= 0 && outputBuffers != null) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    // Copies bufferInfo.size bytes from the buffer's current position into
                    // outData.
                    outputBuffer.get(outData, 0, bufferInfo.size);
                    if(m_info != null){
                        System.arraycopy(outData, 0, output, pos, bufferInfo.size);
                        pos += bufferInfo.size;

                        if(USE_FFMPEG == 1){
                            buildFirstLivePic(output, bufferInfo.size);
                            onCaptureScreenFrame(mContext, outData, bufferInfo.size, mWidth, mHeight, 0, iIsKey);
                        }
                    }else{
                        ByteBuffer spsPpsBuffer = ByteBuffer.wrap(outData);
                        int i = spsPpsBuffer.getInt();
                        // The first output buffer that arrives while m_info is null is taken as
                        // the stream header only if its first four bytes read as the big-endian
                        // int 1 (bytes 00 00 00 01). It is then kept in m_info and passed to
                        // native once. Any other buffer that arrives before the header is skipped
                        // and given back to the encoder.
                        if (i == 0x00000001) {
                            m_info = new byte[bufferInfo.size];
                            System.arraycopy(outData, 0, m_info, 0, bufferInfo.size);
                            Log.i(TAG, "m_info len is:" + m_info.length);
                            onCaptureScreenSpsPps(mContext, m_info, m_info.length);
                        } else {
                            Log.e(TAG, "this has an error");
                            mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                            continue;
                        }
                    }
                    // Gives the buffer back to the codec only after its bytes have been copied
                    // out, so the codec can fill it again.
                    mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                    if (USE_FFMPEG == 1) {
                        continue;
                    }
                    String strTmp = "";
                    for(int iTmp = 0;iTmp < 7;iTmp++){
                        strTmp += ","+output[iTmp];
                    }
                    strTmp += ",";
                    //辅助编码的生成的sps、pps 需要送完好关键帧的sps、pps
                    if (output[4] == I_FRAME_COMMON ||
                            output[4] == I_FRAME_HUAWEI ||
                            output[4] == I_FRAME_HUASHUO) {
                        // key frame: put sps/pps in front of the frame data
                        System.arraycopy(output, 0, yuv420, 0, pos);
                        // yuv420 serves only as scratch space here, holding the frame while the
                        // header is written at the start of output.
                        System.arraycopy(m_info, 0, output, 0, m_info.length);
                        System.arraycopy(yuv420, 0, output, m_info.length, pos);
                        pos += m_info.length;

                        iIsKey = 1;
                    } else if(output[4] == P_FRAME){
                        iIsKey = 0;
                    }else{
                        iIsKey = 0;
                    }
                } else {
                    Thread.sleep(1);
                }
            } catch (Exception ex) {
                Log.i(TAG, "there has an error");
                ex.printStackTrace();
            }

            // Sends only if this pass produced a frame, the immediate mode is off, and the app is
            // either in the foreground or allowed to send in the background; for example, with the
            // background flag true and BK_SEND_ENABLE false, both the send and the snapshot are
            // skipped.
            if (pos > 0 && USE_FFMPEG != 1 && (!mIsApp2Background || BK_SEND_ENABLE)) {
                onCaptureScreenFrame(mContext, output, pos, mWidth, mHeight, 0, iIsKey);
                buildFirstLivePic(output, pos);
            }
        }
        output = null;
        yuv420 = null;
        outData = null;
        Log.i(TAG, "while exit");
        return 0;
    }

    private static void prepareEncoder() {
        Log.i(TAG, "prepare encode ,wid,hei:" + mWidth + "*" + mHeight);
        // COLOR_FormatSurface means the encoder takes its input from createInputSurface instead of
        // from byte buffers.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        // An interval of 1 requests a key frame every second. The receiver relies on key frames,
        // which get the stored header in front.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mKeyFrameInterval);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, mFrameRate);
        Log.i(TAG, "created video format:" + format);

        try {
            // MediaCodec requires this order: configure, then createInputSurface, then start.
            mEncoder = MediaCodec.createEncoderByType("video/avc");
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mEncoder.createInputSurface();
            mEncoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // An encoder that failed to set up is released, and captureAndEncode records nothing.
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
        }
        // After a failed setup this logs whatever surface value is left, and the caller stops
        // because mEncoder is null.
        Log.i(TAG, "created input surface:" + mSurface);
    }

    /**
     * The encoder is stopped before it is released; the null check covers the case where
     * prepareEncoder already released it.
     */
    private static void releaseResource() {
        Log.i(TAG, "release Resource func in");
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mVirDisplay != null) {
            mVirDisplay.release();
        }
        if (mMediaProj != null) {
            mMediaProj.stop();
        }
    }

    /**
     * recordVirtualDisplay replaces this with a timestamped name at the start of each session.
     */
    public static String TEST_FILE_NAME = "/mnt/sdcard/BBB_yuvdataRecv.h264";
    /**
     * Appends the bytes to TEST_FILE_NAME, opening and closing the file on every call; any failure
     * is only printed.
     */
    private static void saveData(byte[] bytes, int len){
        try{
            OutputStream os = new FileOutputStream(TEST_FILE_NAME,true);
            os.write(bytes, 0, len);

            os.flush();
            os.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Created anew for each encoding session in captureYuvPicAndEncode and closed when that
     * session's loop ends.
     */
    private static AvcEncoder mAvencode;
    /**
     * 该方法是将图像编码成 H264
     */
    @SuppressLint("NewApi")
    static private void captureYuvPicAndEncode(int iPixFormat) {
        Log.i(TAG, "pixformat is:" + iPixFormat + ",screen density is:" + mScreenDip+ "," + DisplayMetrics.DENSITY_DEFAULT);
        mAvencode = new AvcEncoder(mWidth, mHeight, mFrameRate, mBitRate, mKeyFrameInterval);
        mImageReader = ImageReader.newInstance(mWidth, mHeight, iPixFormat, 3);
        mVirDisplay = mMediaProj.createVirtualDisplay("screen-cap1", mWidth, mHeight,
                mScreenDip, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), null, null);
        try {
            byte[] bytesY = null;
            byte[] bytesU = null;
            byte[] bytesV = null;
            byte[] bytesAll = null;
            // Sized width*height*3/2 (460800 bytes for 640x480), which matches the planar frame
            // built below and the output length expected from the RGBA conversion.
            byte[] byteYuv420 = new byte[mWidth*mHeight*3/2];
            byte[] h264 = new byte[mWidth*mHeight*3/2];
            long last = System.currentTimeMillis();
            int dataLen = 0,iTimeInterval=1000/17;
            while (mIsThreadRun) {
                Image image = null;
                // Unlike the raw path, last is updated only after a frame has been processed, so
                // the wait counts from the most recent encoded frame.
                if(System.currentTimeMillis() - last < iTimeInterval){
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    continue;
                }
                image = mImageReader.acquireLatestImage();
                if (image == null) {
                    image = mImageReader.acquireNextImage();
                    if(bytesAll == null || dataLen < 1){
                        Log.d(TAG, "this no data, contineue");
                        continue;
                    }

                    // When no new image arrives, the previous frame is encoded again only after 5
                    // intervals, 5*58 = 290 ms, so a still screen is encoded about three times a
                    // second.
                    if(System.currentTimeMillis() - last < iTimeInterval * 5){
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                }else{
                    int width = image.getWidth();
                    int height = image.getHeight();
                    final Image.Plane[] planes = image.getPlanes();
                    if(iPixFormat == PixelFormat.RGBA_8888) {
                        final ByteBuffer buffer = planes[0].getBuffer();
                        dataLen = buffer.capacity();
                        if(bytesAll == null || bytesAll.length != dataLen){
                            bytesAll = new byte[dataLen];
                        }
                        buffer.get(bytesAll, 0, bytesAll.length);
                    }else if(iPixFormat == ImageFormat.YV12) {
                        //get data from planes
                        final ByteBuffer bufferY = planes[0].getBuffer();
                        final ByteBuffer bufferU = planes[1].getBuffer();
                        final ByteBuffer bufferV = planes[2].getBuffer();
                        int pixStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        int rowPadding = rowStride - pixStride * width;
                        int iw = width + rowPadding / pixStride;
                        Log.i(TAG, "wid:" + iw + ",hei:" + height);

                        if (bytesY == null || bytesY.length != bufferY.capacity()) {
                            bytesY = new byte[bufferY.capacity()];
                        }
                        bufferY.get(bytesY, 0, bytesY.length);

                        if (bytesU == null || bytesU.length != bufferU.capacity()) {
                            bytesU = new byte[bufferU.capacity()];
                        }
                        bufferU.get(bytesU, 0, bytesU.length);

                        if (bytesV == null || bytesV.length != bufferV.capacity()) {
                            bytesV = new byte[bufferV.capacity()];
                        }
                        bufferV.get(bytesV, 0, bytesV.length);

                        dataLen = bufferY.capacity() + bufferU.capacity() + bufferV.capacity();
                        if (bytesAll == null || bytesAll.length != dataLen) {
                            bytesAll = new byte[dataLen];
                        }
                        System.arraycopy(bytesY, 0, bytesAll, 0, bufferY.capacity());
                        int index = bufferY.capacity();
                        for (int i = 0; i < bufferU.capacity(); i++) {
                            bytesAll[index++] = bytesV[i];
                            bytesAll[index++] = bytesU[i];
                        }

                        // This overwrites the frame with Y, then planar U, then V at offset
                        // mWidth*mHeight, each row without the plane's row padding. For 640x480, Y
                        // is 307200 bytes and each chroma part is 76800 bytes.
                        int iLenTmp = mWidth * mHeight;
                        // The U plane's row stride is used for both U and V rows; the chroma rows
                        // are mWidth/2 bytes each and mHeight/2 in number.
                        int uvRowStride = planes[1].getRowStride();
                        for (int r = 0; r < mHeight; r++)
                            System.arraycopy(bytesY, r * rowStride, bytesAll, r * mWidth, mWidth);
                        //该算法交换V，U 位置
                        for (int r = 0; r < mHeight / 2; r++) {
                            System.arraycopy(bytesU, r * uvRowStride, bytesAll, iLenTmp + r * mWidth / 2, mWidth / 2);
                            System.arraycopy(bytesV, r * uvRowStride, bytesAll, iLenTmp + iLenTmp / 4 + r * mWidth / 2, mWidth / 2);
                        }
                        // For 640x480 this gives 307200*3/2 = 460800, which is exactly the size of
                        // byteYuv420.
                        dataLen = iLenTmp * 3 / 2;
                    }

                    image.close();
                    image = null;
                }
                // Updated after both new and repeated frames, so both kinds restart the pacing
                // interval.
                last = System.currentTimeMillis();
                if(iPixFormat == ImageFormat.YV12){
                    Log.i(TAG,"will conver 2 yuv420");
                    System.arraycopy(bytesAll, 0, byteYuv420, 0, dataLen);
                }else if(iPixFormat == PixelFormat.RGBA_8888){
                    int iSrcLen = dataLen;
                    // Native code converts the RGBA bytes into byteYuv420, limited to its
                    // capacity; a result of zero or less skips encoding for this pass.
                    dataLen = picFormatConver2Yuv(mContext, bytesAll, iSrcLen, mWidth, mHeight, iPixFormat,byteYuv420,byteYuv420.length);
                    if(dataLen <= 0){
                        Log.e(TAG,"conver rgba_48 2 yuv420 failed, ret:"+dataLen);
                        continue;
                    }
                }

                // The encoder writes H.264 into the h264 buffer and returns its length; only a
                // positive length is sent, with the key frame flag taken from the encoder.
                int iRltLen = mAvencode.offerEncoder2(byteYuv420, dataLen, h264);
                if(iRltLen > 0){
                    int iKeyFlag = mAvencode.isKeyFrame() ? 1:0;
                    onCaptureScreenFrame(mContext, h264, iRltLen, mWidth, mHeight, 0, iKeyFlag);
                }
                Log.d(TAG, "request pic end ---- ");
            }
            Log.e(TAG, "cap screen thread exit 1");
        } catch (Exception e) {
            Log.e(TAG, "capture screen failed");
            e.printStackTrace();
        }
        if (mMediaProj != null) {
            mMediaProj.stop();
            mMediaProj = null;
        }
        if(mVirDisplay != null) {
            mVirDisplay.release();
            mVirDisplay = null;
        }
        if(mImageReader != null){
            mImageReader.close();
            mImageReader = null;
        }
        // The encoder is closed after the projection, display and reader have been released.
        mAvencode.close();
        Log.e(TAG, "cap screen thread exit end");
    }

}
