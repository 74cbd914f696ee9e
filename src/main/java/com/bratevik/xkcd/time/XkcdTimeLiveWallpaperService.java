/*
 * Hosts the wallpaper. Each engine builds an XkcdTimeWorld sized to the display, gives it assets,
 * resources and the connectivity service, and subscribes it to the settings file. While the
 * wallpaper is visible, draw locks the surface, lets the world update and paint, then reposts
 * itself on the handler. Frames are therefore redrawn continuously until visibility is lost or the
 * surface is destroyed, when the pending callback is removed. When the engine is destroyed, the
 * world saves its current frame number.
 */
package com.bratevik.xkcd.time;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public class XkcdTimeLiveWallpaperService extends WallpaperService {

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new XkcdTimeEngine();
	}

	@Override
	public void onCreate() {

	}

	private class XkcdTimeEngine extends Engine {
		private WindowManager mWindowManager;
		private Display mDisplay;
		private SurfaceHolder mSurfaceHolder;
		private Canvas mCanvas;
		private boolean mVisible = false;
		private XkcdTimeWorld mWorld;

		private final Handler mHandler = new Handler();
		private final Runnable mUpdateDisplay = new Runnable() {
			public void run() {
				draw();
			}
		};

		private SharedPreferences mPrefs;

		private static final boolean DEBUG = false;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			log(this.getClass().getName() + ": onCreate()");

			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			mDisplay = mWindowManager.getDefaultDisplay();
			// The display size is only a starting size; onSurfaceChanged later passes the actual
			// surface size to the world.
			mWorld = new XkcdTimeWorld(mDisplay.getWidth(), mDisplay.getHeight());
			mWorld.setAssets(getAssets());
			mWorld.setResources(getResources());
			mWorld.setConnectivityManager((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));

			mPrefs = XkcdTimeLiveWallpaperService.this.getSharedPreferences(XkcdTimeWorld.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(mWorld);
			// Pushes the stored settings into the world at once, since the listener fires only on
			// later changes; the world also keeps this prefs object for save().
			mWorld.onSharedPreferenceChanged(mPrefs, null);

			super.onCreate(surfaceHolder);
		}

		public void draw() {
			if (mVisible) {
				mSurfaceHolder = getSurfaceHolder();
				// Reset so the finally block posts only a canvas that was locked in this pass.
				mCanvas = null;

				try {
					mCanvas = mSurfaceHolder.lockCanvas();
					// lockCanvas can return null while the surface is not ready; the world is then
					// neither updated nor drawn in this pass.
					if (mCanvas != null) {
						mWorld.update();
						mWorld.draw(mCanvas);
					}
				} finally {
					if (mCanvas != null)
						mSurfaceHolder.unlockCanvasAndPost(mCanvas);
				}
				// Removing before posting keeps at most one redraw queued, even when draw is also
				// entered from onSurfaceCreated or onVisibilityChanged.
				mHandler.removeCallbacks(mUpdateDisplay);
				mHandler.post(mUpdateDisplay);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			log(this.getClass().getName() + ": onSurfaceCreated(SurfaceHolder holder)");
			super.onSurfaceCreated(holder);
			if (mVisible)
				draw();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			log(this.getClass().getName() + ": onSurfaceChanged()");
			super.onSurfaceChanged(holder, format, width, height);

			mWorld.sizeChanged(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			log(this.getClass().getName() + ": onSurfaceDestroyed()");
			super.onSurfaceDestroyed(holder);
			// Cleared together with the queued callback, so the redraw loop stays stopped until
			// visibility returns.
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			log(this.getClass().getName() + ": onVisibilityChanged()");
			mVisible = visible;
			if (mVisible)
				mHandler.post(mUpdateDisplay);
			else
				mHandler.removeCallbacks(mUpdateDisplay);
		}

		@Override
		public void onDestroy() {
			log(this.getClass().getName() + ": onDestroy()");
			mPrefs.unregisterOnSharedPreferenceChangeListener(mWorld);
			// Persists the frame the world has reached, so the next engine's settings load resumes
			// from it.
			mWorld.save();
			super.onDestroy();
		}

		public void log(String message) {
		}
	}
}
