/*
 * Shows the level highlight preference screen and, when the stored RULE value is 1 or less,
 * removes the entries pref_level21 through pref_level29 from it. On destroy it reloads the level
 * flags into the shared PlayerState and reapplies the filters, so the edits take effect once the
 * screen closes.
 */
package com.ixlaren.android.pe.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;

public class HelpLevelActivity  extends PreferenceActivity {
	
	final private PlayerState settings = PlayerState.getInstance();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.highlight_level);
		
		double rule = settings.getDouble("RULE", 0);
		if(rule > 1)
			return;
		
		// The upper bound is exclusive, so lev runs 21 to 29 and pref_level30 stays; keys that are
		// absent are skipped.
		for(int lev = 21; lev < 30; ++ lev) {
			Preference checkLev = getPreferenceScreen().findPreference("pref_level" + lev);
			if(checkLev != null) {
				getPreferenceScreen().removePreference(checkLev);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		settings.loadLevelFlags();
		settings.applyFilters();
		super.onDestroy();
	}
}
