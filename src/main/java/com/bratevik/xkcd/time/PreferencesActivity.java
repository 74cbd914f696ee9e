/*
 * Settings screen for the wallpaper. It binds the preference XML to the same shared preferences
 * file the wallpaper reads. It keeps the interval setting enabled only while looping is on, and it
 * clamps the typed frame number into 1..TOTAL_FRAMES as the user edits it. The change listener is
 * registered in onCreate and removed in onDestroy.
 */
package com.bratevik.xkcd.time;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;

public class PreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher {

	EditTextPreference mFrameNumber;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preferenceslayout);
		// Set before addPreferencesFromResource so the inflated preferences read and write the
		// file the wallpaper engine opens by SHARED_PREFS_NAME.
		getPreferenceManager().setSharedPreferencesName(XkcdTimeWorld.SHARED_PREFS_NAME);

		addPreferencesFromResource(R.xml.livewallpaper_preferences);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Passing false leaves stored values untouched, so only keys with no value yet in the
		// wallpaper's file get the XML defaults.
		PreferenceManager.setDefaultValues(this, XkcdTimeWorld.SHARED_PREFS_NAME, MODE_PRIVATE,
				R.xml.livewallpaper_preferences, false);
		// Called once by hand so the interval item starts in the right enabled state; the method
		// ignores both arguments.
		onSharedPreferenceChanged(getPreferenceManager().getSharedPreferences(), null);

		mFrameNumber = (EditTextPreference) findPreference(XkcdTimeWorld.FRAME_NUMBER);
		mFrameNumber.getEditText().addTextChangedListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A missing loop key counts as true, the same default the wallpaper world uses.
		if (getPreferenceManager().getSharedPreferences().getBoolean(XkcdTimeWorld.LOOP_ENABLED, true))
			findPreference(XkcdTimeWorld.INTERVAL_TIME).setEnabled(true);
		else
			findPreference(XkcdTimeWorld.INTERVAL_TIME).setEnabled(false);
	}

	@Override
	public void afterTextChanged(Editable s) {
		String curNumber = s.toString();
		// Empty or non-numeric text leaves num at 1, which is in range, so the field is not
		// rewritten in that case.
		int num = 1;
		try {
			num = Integer.parseInt(curNumber);
		} catch (Exception ex) { }

		// Clamp the entered frame number to the valid range
		if (num > XkcdTimeWorld.TOTAL_FRAMES) {
			// Rewriting the text fires afterTextChanged again, but the new value is in range, so
			// it stops after one more pass; e.g. typing 5000 turns the field into 3102.
			num = XkcdTimeWorld.TOTAL_FRAMES;
			mFrameNumber.getEditText().setText(String.valueOf(num));
		} else if (num < 1) {
			num = 1;
			mFrameNumber.getEditText().setText(String.valueOf(num));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

}
