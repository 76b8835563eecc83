/*
 * Shows the settings screen, pointing the preference manager at the wallpaper's settings file so
 * edits reach the running engine's listener.
 */
package se.ralsarel.wanderflare;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class WanderFlareSettings extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name must be set before the XML is loaded, or preferences would bind to the
		// default file.
		getPreferenceManager().setSharedPreferencesName(WFGLWallpaperService.SHARED_PREFS_FILE);
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	// Ignore this, as WFGLWallpaperService listens to settings changes as well.
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

}
