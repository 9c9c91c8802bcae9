/*
 * Encodes YUV 4:2:0 planar frames to H.264 with the platform's MediaCodec encoder, one frame per
 * offer. As in ScreenCaptureUtil's surface encoder, the first output that starts with a start
 * code is kept as the stream header (sps/pps) and put in front of every key frame.
 */
package com.quadano.sdk;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AvcEncoder {
	private static final String TAG = AvcEncoder.class.getSimpleName();

	private MediaCodec mMediaCodec;
	private int mFrameRate;
	private long mFrameIndex = 0;
	private byte[] m_info = null;
	private boolean mIsKeyFrame = false;

	public AvcEncoder(int width, int height, int frameRate, int bitRate, int keyFrameInterval) {
		Log.i(TAG, "AvcEncoder in, wid,hei:" + width + "*" + height + ",fps:" + frameRate + ",bitrate:" + bitRate);
		mFrameRate = frameRate;
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
		try {
			mMediaCodec = MediaCodec.createEncoderByType("video/avc");
			mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mMediaCodec.start();
		} catch (Exception e) {
			Log.e(TAG, "create avc encoder failed");
			e.printStackTrace();
		}
	}

	// 最近一次编码输出是否为关键帧
	public boolean isKeyFrame() {
		return mIsKeyFrame;
	}

	public int offerEncoder(byte[] input, byte[] output) {
		return offerEncoder2(input, input.length, output);
	}

	/**
	 * Feeds len bytes of one frame and copies the encoded output that is ready into output.
	 * Returns the bytes copied, 0 when no frame is ready yet.
	 */
	public int offerEncoder2(byte[] input, int len, byte[] output) {
		int pos = 0;
		mIsKeyFrame = false;
		try {
			ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
			ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
			int inputBufferIndex = mMediaCodec.dequeueInputBuffer(10000);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(input, 0, len);
				long pts = 132 + mFrameIndex++ * 1000000 / mFrameRate;
				mMediaCodec.queueInputBuffer(inputBufferIndex, 0, len, pts, 0);
			}

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			while (outputBufferIndex >= 0) {
				byte[] outData = new byte[bufferInfo.size];
				outputBuffers[outputBufferIndex].get(outData);
				if (m_info != null) {
					System.arraycopy(outData, 0, output, pos, outData.length);
					pos += outData.length;
				} else if (outData.length > 4 && ByteBuffer.wrap(outData).getInt() == 0x00000001) {
					// 第一帧为sps、pps，保存下来放到每个关键帧前
					m_info = outData;
					Log.i(TAG, "m_info len is:" + m_info.length);
				}
				mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			}

			if (pos > 4 && (output[4] == ScreenCaptureUtil.I_FRAME_COMMON ||
					output[4] == ScreenCaptureUtil.I_FRAME_HUAWEI ||
					output[4] == ScreenCaptureUtil.I_FRAME_HUASHUO)) {
				System.arraycopy(output, 0, output, m_info.length, pos);
				System.arraycopy(m_info, 0, output, 0, m_info.length);
				pos += m_info.length;
				mIsKeyFrame = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "encode frame failed");
			e.printStackTrace();
		}
		return pos;
	}

	public void close() {
		try {
			mMediaCodec.stop();
			mMediaCodec.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
