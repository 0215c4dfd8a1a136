package com.cynelin.biathlon.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cynelin.biathlon.R;

/**
 * Options of the saved measurements and of their reports.
 */
public class OptionsDatabase extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.optionsdatabase);
	}
}
