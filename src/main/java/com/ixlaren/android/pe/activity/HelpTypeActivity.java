/*
 * Shows the type highlight preference screen; when it is destroyed, the type flags are reloaded
 * into the shared PlayerState and the filters reapplied so the chosen settings take effect.
 */
package com.ixlaren.android.pe.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;

public class HelpTypeActivity  extends PreferenceActivity {
	
	final private PlayerState settings = PlayerState.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.highlight_type);
	}
	
	@Override
	public void onDestroy() {
		settings.loadTypeFlags();
		settings.applyFilters();
		super.onDestroy();
	}
}
