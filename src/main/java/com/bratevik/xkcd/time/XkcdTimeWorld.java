/*
 * Holds the wallpaper's state and draws one comic frame at a time. update runs from the draw loop;
 * once the interval has passed and a network is up, it starts a background thread. That thread
 * looks up the frame's image URL in a bundled CSV, then downloads and decodes the image. It strips
 * the image's border, picks the top and bottom fill colours, scales it to the screen width and
 * advances the frame number. draw fills the screen halves with those colours and centres the
 * frame, skipping while the thread runs and showing a wait message before any frame exists.
 * Settings changes reload loop, interval and frame number and force an immediate update.
 */
package com.bratevik.xkcd.time;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseIntArray;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

public class XkcdTimeWorld implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set by update before the thread starts and cleared in the thread's finally block; it blocks
	 * a second download and makes draw skip painting meanwhile. Volatile, so the main thread sees
	 * the reset and the bitmaps, colours and frame number written before it.
	 */
	private volatile boolean mThreadRunning = false;
	/**
	 * False means one fetch is still due even with looping off; reset on every settings change.
	 */
	private boolean mInitialized = false;
	private boolean mLoop;
	private int mWidth;
	private int mHeight;
	private int mFrameNumber;
	/**
	 * Minutes between frames; setNextUpdate converts the value to milliseconds.
	 */
	private long mFrameInterval;
	private long mCurrentTime = System.currentTimeMillis();
	private long mNextUpdate;
	private float mScale;
	private String mLastImageURL = "";
	private Resources mResources;
	private Bitmap mSourceImage;
	private Bitmap mCroppedImage;
	private Bitmap mCurrentFrame;

	private Paint mPaint = new Paint();
	private int mTopColor    = Color.WHITE;
	private int mBottomColor = Color.BLACK;

	private ConnectivityManager mConMan;

	/**
	 * Static because the static updateCsv opens the CSV through it; whichever instance last calls
	 * setAssets sets it for every instance.
	 */
	private static AssetManager mAssets;
	private SharedPreferences mPrefs;

	private static CSVReader mCsvReader;
	/**
	 * Rows of the CSV, loaded lazily by the download thread and indexed directly by mFrameNumber;
	 * column IMAGE_INDEX holds the image URL, and FAILOVER_INDEX holds the URL used when that cell
	 * is empty.
	 */
	public static List<String[]> mCsvContents;

	private static final int IMAGE_INDEX    = 6;
	private static final int FAILOVER_INDEX = 5;
	public static final int TOTAL_FRAMES    = 3102;

	public static final String SHARED_PREFS_NAME = "xkcd_time_lwp_settings";
	public static final String FRAME_NUMBER      = "frame_number";
	public static final String INTERVAL_TIME     = "interval_time";
	public static final String LOOP_ENABLED      = "loop_enabled";

	private static final boolean DEBUG = false;

	private Runnable updateFromWeb = new Runnable() {
		@Override
		public void run() {
			log(this.getClass().getName() + ": run()");

			try {
				if (mCsvContents == null)
					updateCsv();

				String currentURL = mCsvContents.get(mFrameNumber)[IMAGE_INDEX];
				if (currentURL.equals("")) {
					currentURL = mCsvContents.get(mFrameNumber)[FAILOVER_INDEX];
				}

				// Skips the download when this frame names the last image shown; mLastImageURL
				// changes only after a successful decode.
				if (!currentURL.equals(mLastImageURL)) {
					URL imageURL = new URL(currentURL);
					if (updateFrame(imageURL.openStream())) {
						mLastImageURL = currentURL;
					}
				}

				// Advances even when the download was skipped, wrapping to 1 after TOTAL_FRAMES.
				// An IOException returns before this point, so the same frame is tried again at
				// the next fetch.
				if (mFrameNumber < TOTAL_FRAMES) {
					++mFrameNumber;
				} else {
					mFrameNumber = 1;
				}
			} catch (IOException e) {
				return;
			} finally {
				// Runs on every exit, including exceptions, so update can start another thread
				// later.
				mThreadRunning = false;
			}
		}
	};

	public XkcdTimeWorld(int width, int height) {
		sizeChanged(width, height);
	}

	private void initialize() {
		// When offline, the bundled default image gives draw a frame; when online, the download
		// thread supplies one instead.
		if (!isNetworkAvailable()) {
			try {
				updateFrame(mAssets.open("images/default.png"));
			} catch (IOException e) { }
		}
	}

	public void update() {
		mCurrentTime = System.currentTimeMillis();

		if (mCurrentTime >= mNextUpdate) {
			// With looping off, only the first fetch after a settings change runs, and nothing
			// starts while a fetch is in progress. The next update time moves forward either way,
			// so an offline tick waits a full interval.
			if (isNetworkAvailable() && (!mInitialized || mLoop) && !mThreadRunning) {
				mThreadRunning = true;
				Thread t = new Thread(updateFromWeb);
				t.start();
				mInitialized = true;
			}
			setNextUpdate();
		}
	}

	public void draw(Canvas canvas) {
		// Neither branch paints while a download runs and a frame already exists.
		if (mCurrentFrame != null && !mThreadRunning) {
			mPaint.setDither(true);

			mPaint.setColor(mTopColor);
			canvas.drawRect(0, 0, mWidth, mHeight / 2, mPaint);

			mPaint.setColor(mBottomColor);
			canvas.drawRect(0, mHeight / 2, mWidth, mHeight, mPaint);

			// After scaleBitmap the frame is screen-wide, and this offset centres it vertically;
			// e.g. a screen 800 high and a frame 300 high give y=250, with the colour halves
			// showing above and below.
			canvas.drawBitmap(mCurrentFrame, 0,
					(mHeight - mCurrentFrame.getHeight()) / 2, mPaint);

			mPaint.setDither(false);
		} else if (mCurrentFrame == null) {
			mPaint.setColor(Color.BLACK);
			canvas.drawRect(0, 0, mWidth, mHeight, mPaint);

			mPaint.setColor(Color.WHITE);
			float textWidth = mPaint.measureText(mResources.getString(R.string.wait));
			canvas.drawText(mResources.getString(R.string.wait), (mWidth - textWidth) / 2,
				 mHeight / 2, mPaint);
		}
	}

	public static void updateCsv() throws IOException {
		// Reads the whole asset into memory in one call.
		mCsvReader = new CSVReader(new InputStreamReader(mAssets.open("data/time.csv")));
		mCsvContents = mCsvReader.readAll();
		mCsvReader.close();
	}

	public boolean updateFrame(InputStream is) throws IOException {
		log(this.getClass().getName() + ": updateFrame()");

		// decodeStream yields null for data it cannot decode; this method then returns false, and
		// the caller keeps its old URL.
		mSourceImage = BitmapFactory.decodeStream(is);
		is.close();

		if (mSourceImage != null) {
			// Strip the 2-pixel border around the source image
			mCroppedImage = Bitmap.createBitmap(mSourceImage.getWidth() - 4,
				mSourceImage.getHeight() - 4, Bitmap.Config.ARGB_8888);
			// Copies pixel by pixel with a 2-pixel offset; e.g. a 104x54 source gives a 100x50
			// image taken from (2,2) through (101,51).
			for (int x = 0; x < mCroppedImage.getWidth(); x++) {
				for (int y = 0; y < mCroppedImage.getHeight(); y++) {
					mCroppedImage.setPixel(x, y, mSourceImage.getPixel(x + 2, y + 2));
				}
			}

			mSourceImage.recycle();
			// Colours are taken from the cropped image before scaling, so the border pixels don't
			// affect them.
			updateColors();
			scaleBitmap(mCroppedImage);

			return true;
		} else {
			return false;
		}
	}

	public void updateColors() {
		log(this.getClass().getName() + ": updateColors()");

		int[] row = new int[mCroppedImage.getWidth()];

		for (int i = 0; i < mCroppedImage.getWidth(); i++) {
			row[i] = mCroppedImage.getPixel(i, 0);
		}
		// The most common colour along the top row fills the upper half of the screen, and the
		// bottom row's colour fills the lower half.
		mTopColor = mode(row);

		for (int i = 0; i < mCroppedImage.getWidth(); i++) {
			row[i] = mCroppedImage.getPixel(i, mCroppedImage.getHeight() - 1);
		}
		mBottomColor = mode(row);
	}

	/**
	 * Counts each value in a SparseIntArray. A value becomes the result only on its second or
	 * later occurrence, when its count ties or beats the best so far, so later ties win; e.g.
	 * {A,B,B,A} picks B at 2, then A at 2. If no value repeats, arr[0] is returned.
	 */
	public int mode(int[] arr) {
		log(this.getClass().getName() + ": mode()");

		SparseIntArray arrayVals = new SparseIntArray();
		int currentIndexVal;
		int currentOccurencesNum;
		int maxOccurences = 1;
		int mode = arr[0];

		for (int i = 0; i < arr.length; i++) {
			currentIndexVal = arr[i];
			if (arrayVals.indexOfKey(currentIndexVal) >= 0) {
				currentOccurencesNum = arrayVals.get(currentIndexVal);
				currentOccurencesNum++;
				arrayVals.put(currentIndexVal, currentOccurencesNum);

				if (currentOccurencesNum >= maxOccurences) {
					mode = currentIndexVal;
					maxOccurences = currentOccurencesNum;
				}
			} else {
				arrayVals.put(arr[i], 1);
			}
		}
		return mode;
	}

	public synchronized void scaleBitmap(Bitmap b) {
		log(this.getClass().getName() + ": scaleBitmap()");

		// The scale fits the width; e.g. a 600-wide image on a 1080-wide screen gives 1.8, so
		// 600x200 becomes 1080x360.
		mScale = (float) mWidth / b.getWidth();
		Bitmap temp = Bitmap.createScaledBitmap(b, (int) Math.ceil(mScale * b.getWidth()),
								(int) Math.ceil(mScale * b.getHeight()), true);

		// The existing frame bitmap is reused when its size matches and is then filled by copying
		// pixels.
		if (mCurrentFrame == null ||
			mCurrentFrame.getWidth() != temp.getWidth() ||
			mCurrentFrame.getHeight() != temp.getHeight()) {
			mCurrentFrame = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
		}

		for (int y = 0; y < temp.getHeight(); y++) {
			for (int x = 0; x < temp.getWidth(); x++) {
				mCurrentFrame.setPixel(x, y, temp.getPixel(x, y));
			}
		}
	}

	public void setNextUpdate() {
		log(this.getClass().getName() + ": setNextUpdate()");
		// E.g. an interval of 30 gives 30*60*1000 = 1,800,000 ms after the current time;
		// mFrameInterval is a long, so the product is computed in long.
		mNextUpdate = mCurrentTime + mFrameInterval * 60 * 1000;
		log(mCurrentTime + " " + mNextUpdate);
	}

	public boolean isNetworkAvailable() {
		log(this.getClass().getName() + ": isNetworkAvailable()");
		NetworkInfo info = mConMan.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	public synchronized void sizeChanged(int width, int height) {
		log(this.getClass().getName() + ": sizeChanged()");
		// Rescales only on a real size change, and only once an image exists; synchronized with
		// scaleBitmap, so a download thread's rescale can't interleave with this one.
		if (mWidth != width || mHeight != height) {
			mWidth = width;
			mHeight = height;

			if (mCroppedImage != null)
				scaleBitmap(mCroppedImage);
		}
	}

	public void setAssets(AssetManager assets) {
		mAssets = assets;
	}

	public void setResources(Resources resources) {
		mResources = resources;
	}

	public void setConnectivityManager(ConnectivityManager conMan) {
		mConMan = conMan;
	}

	public void save() {
		if (mPrefs != null) {
			// Written as a string because the settings side reads this key with getString.
			mPrefs.edit().putString(FRAME_NUMBER, String.valueOf(mFrameNumber)).commit();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Keeps the first prefs object seen; save writes back to it.
		if (mPrefs == null)
			mPrefs = prefs;

		mLoop = prefs.getBoolean(LOOP_ENABLED, true);
		// The interval is stored as a string, with a default of 30 minutes, also used for an
		// empty or non-numeric value.
		try {
			mFrameInterval = Integer.valueOf(prefs.getString(INTERVAL_TIME, "30"));
		} catch(NumberFormatException nfe) {
			mFrameInterval = 30;
		}
		
		try {
			mFrameNumber = Integer.valueOf(prefs.getString(FRAME_NUMBER, "1"));
		} catch(NumberFormatException nfe) {
			mFrameNumber = 1;
		}
		
		// update config
		mNextUpdate = mCurrentTime;
		// Together with the preceding reset of mNextUpdate, this makes the next update fetch at
		// once, even with looping off.
		mInitialized = false;
		// Shows the default image when offline.
		initialize();
	}

	public void log(String message) {
	}
}
