/*
 * Start example: runs the wallpaper under Robolectric, as README's Start section says. Start the
 * stand-in image host first (java stubs/ImageHost.java 8765), then
 * mvn -B test -Dtest=StartExample. WallpaperHost does the wallpaper host's part; the pictures
 * land in target/.
 */
package com.bratevik.xkcd.time;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		WallpaperHost host = new WallpaperHost(480, 800);
		host.step();
		save(host.mScreen, "target/wallpaper-before.png");
		host.run(5000);
		save(host.mScreen, "target/wallpaper-after.png");
		host.destroy();
		System.out.println("Saved frame number: " + RuntimeEnvironment.getApplication()
				.getSharedPreferences(XkcdTimeWorld.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.getString(XkcdTimeWorld.FRAME_NUMBER, null));

		Activity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		View screen = settings.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		save(picture, "target/settings.png");
	}

	private static void save(Bitmap bitmap, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + path);
	}
}
