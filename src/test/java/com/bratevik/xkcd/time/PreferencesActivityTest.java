/*
 * Checks, under Robolectric, that the settings screen reads and writes the wallpaper's own
 * preferences file, keeps the interval setting enabled only while looping is on, and clamps a
 * typed frame number. Each test seeds mPrefs first and only then builds the activity through
 * open(), so the screen sees the seeded values when it loads.
 */
package com.bratevik.xkcd.time;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private final SharedPreferences mPrefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(XkcdTimeWorld.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

	private PreferencesActivity open() {
		// setup() takes the activity through its lifecycle up to visible, so its preferences are
		// loaded before a test looks them up.
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	@Test
	public void showsTheSettingsOfTheWallpapersFile() {
		// commit() writes synchronously, so the value is stored before the activity opens.
		mPrefs.edit().putString(XkcdTimeWorld.FRAME_NUMBER, "42").commit();
		PreferencesActivity activity = open();

		EditTextPreference frame = (EditTextPreference) activity.findPreference(XkcdTimeWorld.FRAME_NUMBER);
		EditTextPreference interval = (EditTextPreference) activity.findPreference(XkcdTimeWorld.INTERVAL_TIME);
		CheckBoxPreference loop = (CheckBoxPreference) activity.findPreference(XkcdTimeWorld.LOOP_ENABLED);
		// The screen holds just these three preferences.
		assertEquals(3, activity.getPreferenceScreen().getPreferenceCount());
		assertEquals("42", frame.getText());
		// Interval and loop were not seeded, so these values come from the screen's defaults.
		assertEquals("30", interval.getText());
		assertTrue(loop.isChecked());
		// The XML defaults go to the wallpaper's file, not to the app's default one
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getAll().isEmpty());

		// Changing the preference objects writes straight into the wallpaper's file, as the next
		// two asserts show.
		frame.setText("7");
		loop.setChecked(false);
		assertEquals("7", mPrefs.getString(XkcdTimeWorld.FRAME_NUMBER, null));
		assertFalse(mPrefs.getBoolean(XkcdTimeWorld.LOOP_ENABLED, true));
	}

	@Test
	public void intervalIsEnabledOnlyWhileLoopIsOn() {
		mPrefs.edit().putBoolean(XkcdTimeWorld.LOOP_ENABLED, false).commit();
		PreferencesActivity activity = open();
		CheckBoxPreference loop = (CheckBoxPreference) activity.findPreference(XkcdTimeWorld.LOOP_ENABLED);
		// Loop was seeded off, so the interval starts disabled.
		assertFalse(activity.findPreference(XkcdTimeWorld.INTERVAL_TIME).isEnabled());

		loop.setChecked(true);
		assertTrue(activity.findPreference(XkcdTimeWorld.INTERVAL_TIME).isEnabled());
		loop.setChecked(false);
		assertFalse(activity.findPreference(XkcdTimeWorld.INTERVAL_TIME).isEnabled());
	}

	@Test
	public void clampsTheTypedFrameNumber() {
		PreferencesActivity activity = open();
		android.widget.EditText field =
				((EditTextPreference) activity.findPreference(XkcdTimeWorld.FRAME_NUMBER)).getEditText();

		// Out-of-range input is replaced while typing: 5000 becomes the top value 3102, 0 becomes
		// 1, and empty text is left empty.
		field.setText("5000");
		assertEquals("3102", field.getText().toString());
		field.setText("0");
		assertEquals("1", field.getText().toString());
		field.setText("");
		assertEquals("", field.getText().toString());
	}
}
