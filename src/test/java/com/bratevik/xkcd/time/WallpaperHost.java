/*
 * Does the part of Android's wallpaper host that Robolectric lacks, for the tests and the start
 * example: it creates the service, takes its engine, gives the engine's surface holder a surface
 * that locks a canvas on a screen bitmap, drives the engine's callbacks and runs its redraws on
 * the main looper. The engine's own code does all the drawing.
 */
package com.bratevik.xkcd.time;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

class WallpaperHost {

	final WallpaperService.Engine mEngine;
	/** What the engine last posted, and how many pictures it has posted. */
	final Bitmap mScreen;
	int mPosts;
	private final Bitmap mDrawing;

	WallpaperHost(int width, int height) {
		mScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mDrawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		XkcdTimeLiveWallpaperService service = Robolectric.setupService(XkcdTimeLiveWallpaperService.class);
		mEngine = service.onCreateEngine();

		// What the host's updateSurface does: a surface, its frame, and leave to draw.
		BaseSurfaceHolder holder = (BaseSurfaceHolder) mEngine.getSurfaceHolder();
		holder.mSurface = new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(mDrawing);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				new Canvas(mScreen).drawBitmap(mDrawing, 0, 0, null);
				mPosts++;
			}
		};
		holder.getSurfaceFrame().set(0, 0, width, height);
		ReflectionHelpers.setField(mEngine, "mDrawingAllowed", true);

		mEngine.onCreate(holder);
		mEngine.onSurfaceCreated(holder);
		mEngine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		mEngine.onVisibilityChanged(true);
	}

	/** Runs the engine's queued redraws for about the given time; false if none was queued. */
	boolean run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!step())
				return false;
			Thread.sleep(5);
		}
		return true;
	}

	/** Runs the engine's next queued redraw; false if none was queued. */
	boolean step() {
		if (shadowOf(Looper.getMainLooper()).isIdle())
			return false;
		shadowOf(Looper.getMainLooper()).runOneTask();
		return true;
	}

	void destroy() {
		SurfaceHolder holder = mEngine.getSurfaceHolder();
		mEngine.onVisibilityChanged(false);
		mEngine.onSurfaceDestroyed(holder);
		mEngine.onDestroy();
	}
}
