/*
 * VideoCapture's choice of preview size and frame rate, and AvcEncoder's output.
 */
package com.quadano.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.quadano.example.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;

public class CaptureTest extends GameTestBase {

	/** The preview size and frame rate that VideoCapture sets for a request; the phone offers
	 * 320x240 and 640x480 at 10, 15 and 30 fps. */
	private String capture(int width, int height, int fps) {
		VideoCapture vc = new VideoCapture(0, 0);
		vc.SetVideoCaptureSize(width, height);
		vc.SetFrameRate(fps);
		assertTrue(vc.StartCapture());
		assertFalse(vc.StartCapture()); // already open
		Camera camera = Phone.cameraOf(vc);
		Camera.Parameters p = camera.getParameters();
		vc.StopCapture();
		assertTrue(shadowOf(camera).isReleased());
		return p.getPreviewSize().width + "x" + p.getPreviewSize().height + "@" + p.getPreviewFrameRate();
	}

	@Test
	public void previewSizeIsExactOrTheLargestThatFitsOrTheSmallest() {
		assertEquals("320x240@15", capture(320, 240, 15));
		assertEquals("640x480@30", capture(1280, 720, 25));
		assertEquals("320x240@10", capture(100, 100, 12));

		Camera listsLargestFirst = Camera.open(0);
		listsLargestFirst.getParameters().set("preview-size-values", "1280x720,352x288,320x240");
		listsLargestFirst.release();
		assertEquals("352x288@15", capture(640, 480, 15));
	}

	@Test
	public void avcEncoderKeepsTheHeaderAndPutsItBeforeKeyFrames() {
		// A stand-in codec: the first frame gives sps/pps, then frames whose first byte is 1 are
		// key frames (NAL type 5), others P frames.
		final int[] frames = {0};
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
			byte first = in.get(0);
			out.put(frames[0]++ == 0 ? new byte[] {0, 0, 0, 1, 0x67, 9, 0, 0, 0, 1, 0x68, 8}
					: new byte[] {0, 0, 0, 1, first == 1 ? (byte) 0x65 : 0x41, first});
		}));
		AvcEncoder enc = new AvcEncoder(4, 4, 15, 100000, 1);
		byte[] out = new byte[64];
		byte[] yuv = new byte[24];

		assertEquals(0, enc.offerEncoder(yuv, out));
		yuv[0] = 1;
		assertEquals(18, enc.offerEncoder2(yuv, yuv.length, out));
		assertTrue(enc.isKeyFrame());
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 9, 0, 0, 0, 1, 0x68, 8, 0, 0, 0, 1, 0x65, 1},
				Arrays.copyOf(out, 18));
		yuv[0] = 2;
		assertEquals(6, enc.offerEncoder(yuv, out));
		assertFalse(enc.isKeyFrame());
		assertEquals(0x41, out[4]);
		enc.close();
	}
}
