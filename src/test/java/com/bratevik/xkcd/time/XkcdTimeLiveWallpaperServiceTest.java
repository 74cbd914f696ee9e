/*
 * Drives the whole wallpaper engine through WallpaperHost against the local image host: the wait
 * screen and then a downloaded frame, no posts while hidden or after the surface goes, settings
 * changes reaching the running world, and the frame number saved on destroy and resumed by a new
 * engine. The helpers read private fields of the engine and its world by reflection, so renaming
 * mWorld, mFrameNumber or mThreadRunning breaks them.
 */
package com.bratevik.xkcd.time;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XkcdTimeLiveWallpaperServiceTest {

	private final SharedPreferences mPrefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(XkcdTimeWorld.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

	@Before
	public void startHost() throws Exception {
		// The host must answer before any engine is built, since the tests expect the engine's
		// download to succeed.
		ImageHostProcess.ensureStarted();
	}

	private static int frameNumber(WallpaperHost host) {
		return ReflectionHelpers.getField(world(host), "mFrameNumber");
	}

	private static XkcdTimeWorld world(WallpaperHost host) {
		return ReflectionHelpers.getField(host.mEngine, "mWorld");
	}

	/** Runs the engine's redraws until a frame stands on the screen, at most ten seconds. */
	private static void runUntilFrameDrawn(WallpaperHost host) throws InterruptedException {
		// Black (the wait screen) or nothing posted yet has no colour in it.
		for (int i = 0; i < 200 && (host.mScreen.getPixel(5, 5) & 0xFFFFFF) == 0; i++)
			assertTrue(host.run(50));
		// Fails if the pixel is still colourless after 200 rounds of 50 ms.
		assertNotEquals(0, host.mScreen.getPixel(5, 5) & 0xFFFFFF);
	}

	/** Waits for the world's download thread to end. */
	private static void runUntilFetchEnds(WallpaperHost host) throws InterruptedException {
		// Gives up quietly after 1000 sleeps of 10 ms, about ten seconds, even if the thread still
		// runs.
		for (int i = 0; i < 1000 && (Boolean) ReflectionHelpers.getField(world(host), "mThreadRunning"); i++)
			Thread.sleep(10);
	}

	@Test
	public void drawsTheWaitScreenThenTheFrame() throws Exception {
		WallpaperHost host = new WallpaperHost(320, 480);
		// The first queued task draws the wait screen, giving exactly one post.
		assertTrue(host.step());

		assertEquals(1, host.mPosts);
		// Opaque black at the corner, and somewhere in the band x 100 to 219, y 220 to 239 a white
		// pixel of the wait text.
		assertEquals(0xFF000000, host.mScreen.getPixel(5, 5));
		boolean text = false;
		for (int x = 100; x < 220; x++)
			for (int y = 220; y < 240; y++)
				text |= host.mScreen.getPixel(x, y) == 0xFFFFFFFF;
		assertTrue(text);

		runUntilFrameDrawn(host);
		host.destroy();
	}

	@Test
	public void stopsDrawingWhenHiddenOrTheSurfaceIsDestroyed() throws Exception {
		WallpaperHost host = new WallpaperHost(320, 480);
		assertTrue(host.run(100));

		host.mEngine.onVisibilityChanged(false);
		int posts = host.mPosts;
		// While hidden nothing is queued, so run returns false at once and the post count stays
		// put.
		assertFalse(host.run(100));
		assertEquals(posts, host.mPosts);

		host.mEngine.onVisibilityChanged(true);
		assertTrue(host.run(100));
		assertTrue(host.mPosts > posts);

		host.mEngine.onSurfaceDestroyed(host.mEngine.getSurfaceHolder());
		posts = host.mPosts;
		assertFalse(host.run(100));
		assertEquals(posts, host.mPosts);
		// Lets the download end so it does not outlive the test.
		runUntilFetchEnds(host);
	}

	@Test
	public void settingsChangesReachTheRunningWorld() throws Exception {
		WallpaperHost host = new WallpaperHost(320, 480);
		mPrefs.edit().putString(XkcdTimeWorld.FRAME_NUMBER, "100")
				.putBoolean(XkcdTimeWorld.LOOP_ENABLED, false)
				.putString(XkcdTimeWorld.INTERVAL_TIME, "0").commit();
		// The world listens to the file, so the commit reaches it at once.
		assertEquals(100, frameNumber(host));

		// Loop off: one fetch, although the interval of 0 lets update fetch on every redraw.
		runUntilFrameDrawn(host);
		assertTrue(host.run(1000));
		runUntilFetchEnds(host);
		// Exactly one fetch happened: 100 became 101.
		assertEquals(101, frameNumber(host));

		mPrefs.edit().putBoolean(XkcdTimeWorld.LOOP_ENABLED, true).commit();
		// With loop back on, fetching resumes; wait for at least three more frames, at most 200
		// rounds of 50 ms.
		for (int i = 0; i < 200 && frameNumber(host) < 104; i++)
			assertTrue(host.run(50));
		assertTrue(frameNumber(host) >= 104);
		host.destroy();
		runUntilFetchEnds(host);
	}

	@Test
	public void destroySavesTheFrameAndANewEngineResumesFromIt() throws Exception {
		WallpaperHost first = new WallpaperHost(320, 480);
		runUntilFrameDrawn(first);
		first.destroy();
		// One drawn frame leaves 2 saved, stored as a string.
		assertEquals("2", mPrefs.getString(XkcdTimeWorld.FRAME_NUMBER, null));

		WallpaperHost second = new WallpaperHost(320, 480);
		// The new engine starts from the saved 2 and after one more frame saves 3.
		assertEquals(2, frameNumber(second));
		runUntilFrameDrawn(second);
		second.destroy();
		assertEquals("3", mPrefs.getString(XkcdTimeWorld.FRAME_NUMBER, null));
	}
}
