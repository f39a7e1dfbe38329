package my.traffic.turk.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import my.traffic.turk.R;

/**
 * Edits the default shared preferences that the counting and map screens read:
 * pref_intelligent_swipe_recognition, pref_show_hints and pref_debug_mode.
 *
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated in PreferenceActivity; the annotation hides only
	 * that warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}// end SettingsActivity class
