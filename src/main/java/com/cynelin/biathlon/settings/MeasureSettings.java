package com.cynelin.biathlon.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cynelin.biathlon.R;

/**
 * Settings of the measurement: sound, time window, lines, filter and developer mode.
 */
public class MeasureSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
