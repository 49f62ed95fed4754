/*
 * Hosts the settings screen: the preference hierarchy comes from the preferences XML resource, and
 * each edit is written to the default shared preferences.
 */
package sasc.android.smartcard.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import sasc.android.smartcard.R;

/**
 * Activity for editing the application settings. Values are stored in the default shared
 * preferences, where the rest of the app reads them.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
