/*
 * Groups the two listener interfaces that RtmpFeedBack holds statically for push-side and
 * watch-side results.
 */
package com.quadano.sdk;

public class LiveCallbackUtils {
    public interface LiveSendEventCb {
        // 用户接受了权限申请
        void LiveSendStartOk();

        // 用户开始直播失败，原因在errMsg中描述
        void LiveSendStartFailed(int errCode, String errMsg);

        // 直播结束
        void LiveSendEndOk();

        // 上传直播截图成功,url为资源的url
        void LiveSendSnapshotOk(String url);
    }
    public interface LiveWatchEventCb {
        // 观看直播失败，原因在errMsg中描述
        void  LiveWatchFailed(int errCode, String errMsg);
    }
}
