/*
 * Tests XkcdTimeWorld without the engine: world() builds one wired as the service wires it,
 * fetch() lets update start a download from the local image host, waits for it and draws onto a
 * 320x480 bitmap, and the tests check pixels and the frame number saved afterwards. Cases cover a
 * normal frame, offline drawing, an empty image cell, wrap-around, a failed download, loop off, an
 * empty interval and mode(). Some tests edit rows of the static CSV cache in place, which is why
 * the cache is cleared after each test.
 */
package com.bratevik.xkcd.time;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XkcdTimeWorldTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final ConnectivityManager mConMan =
			(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final SharedPreferences mPrefs =
			mContext.getSharedPreferences(XkcdTimeWorld.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	private final Bitmap mScreen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);

	@Before
	public void startHost() throws Exception {
		ImageHostProcess.ensureStarted();
	}

	@After
	public void reloadCsv() {
		// mCsvContents is static, so row edits would otherwise carry into later tests; null makes
		// the next use reload it.
		XkcdTimeWorld.mCsvContents = null;
	}

	/** A world joined as the service joins it, on a settings file holding these values. */
	private XkcdTimeWorld world(String frame, boolean loop, String interval) {
		// Committed before the world exists, so its first read sees these values.
		mPrefs.edit().putString(XkcdTimeWorld.FRAME_NUMBER, frame)
				.putBoolean(XkcdTimeWorld.LOOP_ENABLED, loop)
				.putString(XkcdTimeWorld.INTERVAL_TIME, interval).commit();
		XkcdTimeWorld world = new XkcdTimeWorld(320, 480);
		world.setAssets(mContext.getAssets());
		world.setResources(mContext.getResources());
		world.setConnectivityManager(mConMan);
		// Registering lets later commits reach the world; the direct call with a null key makes it
		// read all settings now.
		mPrefs.registerOnSharedPreferenceChangeListener(world);
		world.onSharedPreferenceChanged(mPrefs, null);
		return world;
	}

	/** Lets update start the download thread, waits for it and draws. */
	private void fetch(XkcdTimeWorld world) throws InterruptedException {
		world.update();
		// No time limit: a thread that never ends hangs the test.
		while ((Boolean) ReflectionHelpers.getField(world, "mThreadRunning"))
			Thread.sleep(10);
		// Drawing only after the thread ends makes the picture show the finished download.
		world.draw(new Canvas(mScreen));
	}

	private int savedFrame(XkcdTimeWorld world) {
		// The frame number is read back from the file as a string and parsed.
		world.save();
		return Integer.parseInt(mPrefs.getString(XkcdTimeWorld.FRAME_NUMBER, null));
	}

	@Test
	public void fetchesTheFrameAndDrawsItBetweenItsColours() throws Exception {
		XkcdTimeWorld world = world("1", true, "30");
		fetch(world);

		// The same frame is fetched straight from the host to learn its real colours.
		Bitmap image = BitmapFactory.decodeStream(new URL(ImageHostProcess.BASE_URL + "/time/1.png").openStream());
		int top = image.getPixel(100, 10);
		int bottom = image.getPixel(100, 90);
		// The two fills differ, so matching them proves which way round the image is drawn.
		assertNotEquals(top, bottom);
		// Space above and below the image is filled with its top and bottom colours.
		assertEquals(top, mScreen.getPixel(5, 5));
		assertEquals(bottom, mScreen.getPixel(5, 475));
		// 196x96 after the border goes, scaled to 320 wide and centred: rows 161 to 317
		assertEquals(top, mScreen.getPixel(0, 162));
		assertEquals(bottom, mScreen.getPixel(0, 316));
		// One successful download moves frame 1 to 2.
		assertEquals(2, savedFrame(world));
	}

	@Test
	public void drawsTheDefaultImageWhenOffline() throws Exception {
		// A null active network makes the world treat the device as offline.
		shadowOf(mConMan).setActiveNetworkInfo(null);
		XkcdTimeWorld world = world("1", true, "0");
		fetch(world);

		// Flat grey at both the corner and the centre.
		assertEquals(0xFF808080, mScreen.getPixel(5, 5));
		assertEquals(0xFF808080, mScreen.getPixel(160, 240));
		// Nothing was downloaded, so the frame stays 1.
		assertEquals(1, savedFrame(world));
	}

	@Test
	public void takesTheFailoverUrlWhenTheImageCellIsEmpty() throws Exception {
		XkcdTimeWorld world = world("5", true, "0");
		XkcdTimeWorld.updateCsv();
		// Column 6 holds the image URL; with row 5's cell blank the frame still downloads and 5
		// moves to 6.
		XkcdTimeWorld.mCsvContents.get(5)[6] = "";
		fetch(world);

		assertEquals(6, savedFrame(world));
		assertNotEquals(0xFF000000, mScreen.getPixel(5, 5));
	}

	@Test
	public void wrapsToTheFirstFrameAfterTheLast() throws Exception {
		// 3102 is the last frame, so the next one is 1.
		XkcdTimeWorld world = world("3102", true, "0");
		fetch(world);

		assertEquals(1, savedFrame(world));
	}

	@Test
	public void failedDownloadKeepsTheFrameForTheNextTry() throws Exception {
		XkcdTimeWorld world = world("7", true, "0");
		XkcdTimeWorld.updateCsv();
		String[] row = XkcdTimeWorld.mCsvContents.get(7);
		String url = row[6];
		// The host answers this path with 404.
		row[6] = ImageHostProcess.BASE_URL + "/missing.png";
		fetch(world);
		// The failed frame is kept and the screen stays black.
		assertEquals(7, savedFrame(world));
		assertEquals(0xFF000000, mScreen.getPixel(5, 5));

		// With the URL restored the retry succeeds, 7 moving to 8.
		row[6] = url;
		fetch(world);
		assertEquals(8, savedFrame(world));
	}

	@Test
	public void withLoopOffFetchesOnceAfterEachSettingsChange() throws Exception {
		XkcdTimeWorld world = world("1", false, "0");
		// Loop off: the second fetch downloads nothing, so the count stops at 2, not 3.
		fetch(world);
		fetch(world);
		assertEquals(2, savedFrame(world));

		// A settings change allows one more download: 10 becomes 11.
		mPrefs.edit().putString(XkcdTimeWorld.FRAME_NUMBER, "10").commit();
		fetch(world);
		fetch(world);
		assertEquals(11, savedFrame(world));
	}

	@Test
	public void anEmptyIntervalWaitsThirtyMinutes() throws Exception {
		// An empty interval does not let the immediate second fetch download, so the count stops
		// at 2.
		XkcdTimeWorld world = world("1", true, "");
		fetch(world);
		fetch(world);
		assertEquals(2, savedFrame(world));
	}

	@Test
	public void modeGivesTheLaterOfTiedValuesAndTheFirstWhenNoneRepeats() {
		XkcdTimeWorld world = new XkcdTimeWorld(1, 1);
		// 1 and 2 each appear twice and the result is 1; with no repeat in 3, 4, 5 the first
		// value, 3, is returned.
		assertEquals(1, world.mode(new int[] { 1, 2, 2, 1 }));
		assertEquals(3, world.mode(new int[] { 3, 4, 5 }));
	}
}
