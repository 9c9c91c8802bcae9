/*
 * Stand-in for the SDK's native media engine (libuuMeeting.so). The real engine captures,
 * encodes, sends, receives, decodes and draws; this one keeps only what the Java side calls:
 * it publishes and plays RTMP streams with Debian's librtmp, starts and stops the Java capture
 * classes as the engine does, sends their frames as video messages as they come (nothing is
 * encoded), converts RGBA to YUV 4:2:0, and tells the watcher the stream's size and its loss.
 * Frames are neither decoded nor drawn; there is no microphone, so no audio is sent.
 * Nothing is written to standard output: under surefire it is the test channel.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <librtmp/rtmp.h>
#include <librtmp/amf.h>
#include <librtmp/log.h>

/* One RTMP connection: the video sender, the audio sender or the receiver. */
typedef struct {
    RTMP *rtmp;
    char *url;
    uint32_t start;
} Conn;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Conn g_video, g_audio, g_recv;
static jobject g_screenCap, g_videoCap; /* the capture that startSend started */
static int g_previewWidth, g_previewHeight;

/* receiver */
static pthread_t g_recvThread;
static volatile int g_recvStop;
static jclass g_watchCls;
static jobject g_recvSurface;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    RTMP_LogSetLevel(RTMP_LOGERROR);
    return JNI_VERSION_1_6;
}

static void conn_close(Conn *c) {
    if (c->rtmp) {
        RTMP_Close(c->rtmp);
        RTMP_Free(c->rtmp);
        c->rtmp = NULL;
    }
    free(c->url);
    c->url = NULL;
}

/* Connects to url and publishes (write) or plays it; 0 on success. */
static int conn_open(Conn *c, JNIEnv *env, jstring jurl, int write) {
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    size_t n = strlen(url) + 8;
    conn_close(c);
    c->url = malloc(n);
    /* librtmp keeps pointers into the URL it parses, so it lives as long as the connection */
    snprintf(c->url, n, write ? "%s" : "%s live=1", url);
    (*env)->ReleaseStringUTFChars(env, jurl, url);

    c->rtmp = RTMP_Alloc();
    RTMP_Init(c->rtmp);
    if (!RTMP_SetupURL(c->rtmp, c->url)) {
        conn_close(c);
        return -1;
    }
    if (write)
        RTMP_EnableWrite(c->rtmp);
    if (!RTMP_Connect(c->rtmp, NULL) || !RTMP_ConnectStream(c->rtmp, 0)) {
        conn_close(c);
        return -2;
    }
    c->start = RTMP_GetTime();
    return 0;
}

static void send_packet(Conn *c, int type, const char *body, int len, const char *prefix, int prefixLen) {
    RTMPPacket pk;
    memset(&pk, 0, sizeof pk);
    if (!c->rtmp || !RTMPPacket_Alloc(&pk, prefixLen + len))
        return;
    memcpy(pk.m_body, prefix, prefixLen);
    memcpy(pk.m_body + prefixLen, body, len);
    pk.m_packetType = type;
    pk.m_nChannel = 0x04;
    pk.m_headerType = RTMP_PACKET_SIZE_LARGE;
    pk.m_nTimeStamp = type == RTMP_PACKET_TYPE_CHUNK_SIZE ? 0 : RTMP_GetTime() - c->start;
    pk.m_nInfoField2 = type == RTMP_PACKET_TYPE_CHUNK_SIZE ? 0 : c->rtmp->m_stream_id;
    pk.m_nBodySize = prefixLen + len;
    RTMP_SendPacket(c->rtmp, &pk, FALSE);
    RTMPPacket_Free(&pk);
}

/* A video message: FLV video tag header (AVC, key or inter frame, NALU) and the bytes as given. */
static void send_video(jlong context, JNIEnv *env, jbyteArray data, jint len, int key) {
    Conn *c = (Conn *)(intptr_t)context;
    jbyte *bytes;
    const char head[5] = {key ? 0x17 : 0x27, 1, 0, 0, 0};
    if (!c || len <= 0)
        return;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&g_lock);
    send_packet(c, RTMP_PACKET_TYPE_VIDEO, (const char *)bytes, len, head, sizeof head);
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* Larger chunks, then the stream's metadata: "@setDataFrame", "onMetaData", {width, height}. */
static void send_stream_head(Conn *c, int width, int height) {
    static const AVal setDataFrame = AVC("@setDataFrame"), onMetaData = AVC("onMetaData");
    static const AVal avWidth = AVC("width"), avHeight = AVC("height");
    const char chunkSize[4] = {0, 0, 0x10, 0}; /* 4096 */
    char buf[128], *end = buf + sizeof buf, *p = buf;

    send_packet(c, RTMP_PACKET_TYPE_CHUNK_SIZE, chunkSize, 4, "", 0);
    c->rtmp->m_outChunkSize = 4096;

    p = AMF_EncodeString(p, end, &setDataFrame);
    p = AMF_EncodeString(p, end, &onMetaData);
    *p++ = AMF_OBJECT;
    p = AMF_EncodeNamedNumber(p, end, &avWidth, width);
    p = AMF_EncodeNamedNumber(p, end, &avHeight, height);
    *p++ = 0;
    *p++ = 0;
    *p++ = AMF_OBJECT_END;
    send_packet(c, RTMP_PACKET_TYPE_INFO, buf, p - buf, "", 0);
}

/* Runs a Java call's result check: on an exception the connection is closed and -3 returned. */
static int java_failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env))
        return 0;
    pthread_mutex_lock(&g_lock);
    conn_close(&g_video);
    pthread_mutex_unlock(&g_lock);
    return 1;
}

/* startSend(view, url, width, height, type): type 1 screen capture, 2 camera capture. */
JNIEXPORT jint JNICALL Java_com_quadano_sdk_VideoJni_startSend(JNIEnv *env, jobject thiz, jobject view,
        jstring url, jint width, jint height, jint type) {
    jlong context = (jlong)(intptr_t)&g_video;
    jclass cls;
    jobject cap;
    int ret;

    pthread_mutex_lock(&g_lock);
    ret = conn_open(&g_video, env, url, 1);
    if (ret == 0)
        send_stream_head(&g_video, width, height);
    pthread_mutex_unlock(&g_lock);
    if (ret != 0)
        return ret;

    if (type == 1) {
        cls = (*env)->FindClass(env, "com/quadano/sdk/ScreenCaptureUtil");
        cap = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), context);
        if (java_failed(env))
            return -3;
        g_screenCap = (*env)->NewGlobalRef(env, cap);
        (*env)->CallBooleanMethod(env, cap, (*env)->GetMethodID(env, cls, "startCap", "(II)Z"), width, height);
    } else if (type == 2) {
        cls = (*env)->FindClass(env, "com/quadano/sdk/VideoCapture");
        cap = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(IJ)V"), 0, context);
        if (java_failed(env))
            return -3;
        g_videoCap = (*env)->NewGlobalRef(env, cap);
        (*env)->CallVoidMethod(env, cap, (*env)->GetMethodID(env, cls, "SetSurfaceHolder",
                "(Landroid/view/SurfaceHolder;)V"), view);
        (*env)->CallVoidMethod(env, cap, (*env)->GetMethodID(env, cls, "SetVideoCaptureSize", "(II)V"),
                width, height);
        (*env)->CallBooleanMethod(env, cap, (*env)->GetMethodID(env, cls, "StartCapture", "()Z"));
    }
    return java_failed(env) ? -3 : 0;
}

static void stop_capture(JNIEnv *env, jobject *cap, const char *clsName, const char *stopName) {
    jobject obj = *cap;
    jclass cls;
    *cap = NULL;
    if (!obj)
        return;
    cls = (*env)->FindClass(env, clsName);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, stopName, "()V"));
    (*env)->DeleteGlobalRef(env, obj);
}

JNIEXPORT jint JNICALL Java_com_quadano_sdk_VideoJni_stopSend(JNIEnv *env, jobject thiz) {
    /* The capture is stopped outside the lock: a frame callback in flight needs it to finish. */
    stop_capture(env, &g_screenCap, "com/quadano/sdk/ScreenCaptureUtil", "stopCap");
    stop_capture(env, &g_videoCap, "com/quadano/sdk/VideoCapture", "StopCapture");
    pthread_mutex_lock(&g_lock);
    conn_close(&g_video);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quadano_sdk_VideoJni_startAudioSend(JNIEnv *env, jobject thiz, jstring url) {
    int ret;
    pthread_mutex_lock(&g_lock);
    ret = conn_open(&g_audio, env, url, 1);
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_quadano_sdk_VideoJni_stopAudioSend(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    conn_close(&g_audio);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* Calls WatchLiveUtil(0).name(sig...) from the receiver thread. */
static jobject watch_util(JNIEnv *env, jmethodID *mid, const char *name, const char *sig) {
    jobject util = (*env)->NewObject(env, g_watchCls, (*env)->GetMethodID(env, g_watchCls, "<init>", "(I)V"), 0);
    *mid = (*env)->GetMethodID(env, g_watchCls, name, sig);
    return util;
}

/* onMetaData with width and height: the stream's size goes to the watcher. */
static void handle_metadata(JNIEnv *env, RTMPPacket *pk) {
    static const AVal onMetaData = AVC("onMetaData"), avWidth = AVC("width"), avHeight = AVC("height");
    AMFObject obj, meta;
    AVal name;
    AMFObjectProperty *w, *h;
    jmethodID mid;
    int i;

    if (AMF_Decode(&obj, pk->m_body, pk->m_nBodySize, FALSE) < 0)
        return;
    for (i = 0; i + 1 < AMF_CountProp(&obj); i++) {
        AMFProp_GetString(AMF_GetProp(&obj, NULL, i), &name);
        if (!AVMATCH(&name, &onMetaData))
            continue;
        AMFProp_GetObject(AMF_GetProp(&obj, NULL, i + 1), &meta);
        w = AMF_GetProp(&meta, &avWidth, -1);
        h = AMF_GetProp(&meta, &avHeight, -1);
        if (w && h) {
            jobject util = watch_util(env, &mid, "onVideoDisplaySizeChanged", "(II)V");
            (*env)->CallVoidMethod(env, util, mid, (jint)AMFProp_GetNumber(w), (jint)AMFProp_GetNumber(h));
            (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, util);
        }
        break;
    }
    AMF_Reset(&obj);
}

/* True for onStatus NetStream.Play.UnpublishNotify: the publisher has gone. */
static int is_unpublish(RTMPPacket *pk) {
    static const AVal onStatus = AVC("onStatus"), code = AVC("code"),
            unpublish = AVC("NetStream.Play.UnpublishNotify");
    AMFObject obj, info;
    AVal s;
    AMFObjectProperty *p;
    int ret = 0;

    if (AMF_Decode(&obj, pk->m_body, pk->m_nBodySize, FALSE) < 0)
        return 0;
    AMFProp_GetString(AMF_GetProp(&obj, NULL, 0), &s);
    if (AVMATCH(&s, &onStatus) && AMF_CountProp(&obj) > 3) {
        AMFProp_GetObject(AMF_GetProp(&obj, NULL, 3), &info);
        p = AMF_GetProp(&info, &code, -1);
        if (p) {
            AMFProp_GetString(p, &s);
            ret = AVMATCH(&s, &unpublish);
        }
    }
    AMF_Reset(&obj);
    return ret;
}

static void *recv_loop(void *arg) {
    JNIEnv *env;
    RTMPPacket pk;
    const char *lost = "connection closed";
    jmethodID mid;

    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    memset(&pk, 0, sizeof pk);
    while (!g_recvStop && RTMP_IsConnected(g_recv.rtmp) && RTMP_ReadPacket(g_recv.rtmp, &pk)) {
        if (!RTMPPacket_IsReady(&pk) || !pk.m_nBodySize)
            continue;
        if (pk.m_packetType == RTMP_PACKET_TYPE_INFO) {
            handle_metadata(env, &pk);
        } else if (pk.m_packetType == RTMP_PACKET_TYPE_INVOKE && is_unpublish(&pk)) {
            lost = "NetStream.Play.UnpublishNotify";
            RTMPPacket_Free(&pk);
            break;
        } else {
            RTMP_ClientPacket(g_recv.rtmp, &pk); /* chunk size, pings, status; media is dropped */
        }
        RTMPPacket_Free(&pk);
    }
    RTMPPacket_Free(&pk);

    if (!g_recvStop) {
        jobject util = watch_util(env, &mid, "onWatchLiveSignalLosted", "(ILjava/lang/String;Ljava/lang/String;)V");
        jstring info = (*env)->NewStringUTF(env, lost);
        jstring url = (*env)->NewStringUTF(env, g_recv.url);
        (*env)->CallVoidMethod(env, util, mid, -3, info, url);
        (*env)->ExceptionClear(env);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_quadano_sdk_VideoJni_stopRecv(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (g_recv.rtmp) {
        g_recvStop = 1;
        shutdown(RTMP_Socket(g_recv.rtmp), SHUT_RD);
        pthread_join(g_recvThread, NULL);
        conn_close(&g_recv);
    }
    if (g_recvSurface) {
        (*env)->DeleteGlobalRef(env, g_recvSurface);
        g_recvSurface = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quadano_sdk_VideoJni_startRecv(JNIEnv *env, jobject thiz, jobject view, jstring url) {
    int ret;
    Java_com_quadano_sdk_VideoJni_stopRecv(env, thiz);
    if (!g_watchCls)
        g_watchCls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/quadano/sdk/WatchLiveUtil"));
    pthread_mutex_lock(&g_lock);
    ret = conn_open(&g_recv, env, url, 0);
    if (ret == 0) {
        g_recvStop = 0;
        pthread_create(&g_recvThread, NULL, recv_loop, NULL);
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

/* Keeps the surface that the video would be drawn on; there is no renderer here. */
JNIEXPORT jint JNICALL Java_com_quadano_sdk_VideoJni_setRecvSurface(JNIEnv *env, jobject thiz, jobject surface) {
    pthread_mutex_lock(&g_lock);
    if (g_recvSurface)
        (*env)->DeleteGlobalRef(env, g_recvSurface);
    g_recvSurface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_quadano_sdk_ScreenCaptureUtil_onCaptureScreenFrame(JNIEnv *env, jclass cls,
        jlong context, jbyteArray data, jint len, jint wid, jint hei, jint format, jint tag) {
    send_video(context, env, data, len, tag == 1);
}

JNIEXPORT void JNICALL Java_com_quadano_sdk_ScreenCaptureUtil_onCaptureScreenSpsPps(JNIEnv *env, jclass cls,
        jlong context, jbyteArray data, jint len) {
    send_video(context, env, data, len, 1);
}

/* RGBA to YUV 4:2:0 planar (Y, then U, then V; BT.601); the bytes written, or -1 if dst is too small. */
JNIEXPORT jint JNICALL Java_com_quadano_sdk_ScreenCaptureUtil_picFormatConver2Yuv(JNIEnv *env, jclass cls,
        jlong context, jbyteArray data, jint srcLen, jint wid, jint hei, jint pixformat, jbyteArray dst, jint dstLen) {
    int ySize = wid * hei, need = ySize * 3 / 2, x, y;
    unsigned char *src, *out, *u, *v;

    if (wid <= 0 || hei <= 0 || dstLen < need || (*env)->GetArrayLength(env, dst) < need
            || srcLen < ySize * 4 || (*env)->GetArrayLength(env, data) < ySize * 4)
        return -1;
    src = (unsigned char *)(*env)->GetByteArrayElements(env, data, NULL);
    out = (unsigned char *)(*env)->GetByteArrayElements(env, dst, NULL);
    u = out + ySize;
    v = u + ySize / 4;
    for (y = 0; y < hei; y++) {
        for (x = 0; x < wid; x++) {
            const unsigned char *p = src + (y * wid + x) * 4;
            int r = p[0], g = p[1], b = p[2];
            out[y * wid + x] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
            if (!(x & 1) && !(y & 1)) {
                int i = (y / 2) * (wid / 2) + x / 2;
                u[i] = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v[i] = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *)src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *)out, 0);
    return need;
}

/* No decoder here, so no snapshot can be made. */
JNIEXPORT jint JNICALL Java_com_quadano_sdk_ScreenCaptureUtil_h264File2Jpeg(JNIEnv *env, jclass cls,
        jlong context, jstring h264Name, jstring shotSnapPath) {
    return -1;
}

JNIEXPORT void JNICALL Java_com_quadano_sdk_VideoCapture_onCaptureVideoFrame(JNIEnv *env, jclass cls,
        jlong context, jbyteArray data, jint length, jint width, jint height, jint format, jint type,
        jint rotation, jboolean isBackCamera) {
    send_video(context, env, data, length, type == 1);
}

JNIEXPORT void JNICALL Java_com_quadano_sdk_VideoCapture_onPreviewSize(JNIEnv *env, jobject thiz,
        jlong context, jint width, jint height) {
    g_previewWidth = width;
    g_previewHeight = height;
}
