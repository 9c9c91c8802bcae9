/*
 * Window geometry: the watch window's fit of wide and tall video in either orientation, and the
 * camera window's size steps.
 */
package com.quadano.sdk;

import static org.junit.Assert.*;

import android.view.WindowManager;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class GeometryTest extends GameTestBase {

	/** width, height, leftMargin, topMargin of the video surface after the fit. */
	private int[] fit(int wid, int hei, int screenWidth, int screenHeight) {
		// Each call builds a fresh window with its own parent, so no fit depends on an earlier
		// one.
		WatchLiveWndLayout wnd = new WatchLiveWndLayout(game, mgr, new RelativeLayout(game));
		wnd.changeShowVideoWndSize(wid, hei, screenWidth, screenHeight);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) wnd.getSurfaceView().getLayoutParams();
		return new int[] {p.width, p.height, p.leftMargin, p.topMargin};
	}

	@Test
	public void portraitFitsWideVideoToTheWidthAndTallVideoByAspect() {
		// 1280x720 is wider than the 600x800 screen, so it takes the full width: height
		// 600*720/1280 = 337 after truncation, top margin (800-337)/2 = 231.
		assertArrayEquals(new int[] {600, 337, 0, 231}, fit(1280, 720, 600, 800));
		// Tall video takes the full height: width 800*720/1280 = 450, left margin (600-450)/2 =
		// 75.
		assertArrayEquals(new int[] {450, 800, 75, 0}, fit(720, 1280, 600, 800));
		// 700x800 is 0.875, wider than 0.75, so width 600, height 600*800/700 = 685, top
		// (800-685)/2 = 57.
		assertArrayEquals(new int[] {600, 685, 0, 57}, fit(700, 800, 600, 800)); // wider than the screen's 3:4
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeFitsTallVideoToTheHeightAndWideVideoByAspect() {
		assertArrayEquals(new int[] {800, 450, 0, 75}, fit(1280, 720, 800, 600));
		// 1000x800 is 1.25, narrower than 800x600's 1.33, so height 600, width 750, left 25.
		assertArrayEquals(new int[] {750, 600, 25, 0}, fit(1000, 800, 800, 600));
		assertArrayEquals(new int[] {450, 600, 175, 0}, fit(480, 640, 800, 600));
	}

	private int[] cameraWindow(int step) {
		// The lambda answers 0 for any capType; the window is destroyed after its params are read,
		// so calls don't pile up windows.
		CameraFloatLayout wnd = new CameraFloatLayout(game, capType -> 0, 2, 0, 0, step);
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) wnd.getLayoutParams();
		wnd.destroyMyFloatWnd();
		return new int[] {p.width, p.height};
	}

	@Test
	public void cameraWindowStepsScaleThePortraitSize() {
		// Steps 0 to 3 scale the portrait 480x640 by 0.5, 0.75, 1 and 1.5; step 7 is expected to
		// give the same size as step 2.
		assertArrayEquals(new int[] {240, 320}, cameraWindow(0));
		assertArrayEquals(new int[] {360, 480}, cameraWindow(1));
		assertArrayEquals(new int[] {480, 640}, cameraWindow(2));
		assertArrayEquals(new int[] {720, 960}, cameraWindow(3));
		assertArrayEquals(new int[] {480, 640}, cameraWindow(7));
	}

	@Test
	@Config(qualifiers = "land")
	public void cameraWindowIsWideInLandscape() {
		// In landscape the base is 640x480, so step 1 gives 0.75 of it.
		assertArrayEquals(new int[] {480, 360}, cameraWindow(1));
	}
}
