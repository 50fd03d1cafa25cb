/*
 * Builds the settings screen from an XML resource. Changes are stored in the default shared
 * preferences, where the other screens read them.
 */
package com.zennorel.coverart;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zennorel.coverart.trial.R;

/**
 * The settings: "ellipsize" for FileAdapter's file names and "downloadSmallerArt" for AlbumNet.
 */
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
	}
}
