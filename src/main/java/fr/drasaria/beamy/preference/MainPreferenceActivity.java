package fr.drasaria.beamy.preference;

import android.os.Bundle;

import fr.drasaria.beamy.R;
import fr.drasaria.beamy.base.BasePreferenceActivity;

/**
 * The older version's settings: push messages, scan beep and vibration, geolocation, kept under
 * the keys that BeamyPreferences reads.
 */
public class MainPreferenceActivity extends BasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_preferences);
	}
}
