/*
 * Runs a preference screen where each edited preference becomes a server request. GROUP_CREATE
 * sends GN with the current city id and name. GROUP_QUIT sends GQ after a base-36 id check.
 * GROUP_DESC, GROUP_BROAD and GROUP_SORTORDER each send GI with only their own field set. onCreate
 * blanks the two action values, disables create when the profile has GN, and disables the three
 * settings below GR 35.
 */
package com.ixlaren.android.pe.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

public class GroupManageActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection connection;
	
	public void quitGroup() {
		Map<String,Object> request = new HashMap<String,Object>();
		request.put("OP", "GQ");
		connection.send(request);
	}
	
	public void createGroup(long cityId,String groupName) {
		Map<String,Object> request = new HashMap<String,Object>();
		request.put("OP", "GN");
		request.put("CID", cityId);
		request.put("NA", groupName);
		connection.send(request);
	}
	
	/**
	 * Callers pass null for the fields they are not changing, so each GI request carries one set
	 * value.
	 */
	public void updateGroupSettings(String desc,String broad,Integer sortOrder) {
		Map<String,Object> request = new HashMap<String,Object>();
		request.put("OP", "GI");
		request.put("DE", desc);
		request.put("BC", broad);
		request.put("SO", sortOrder);
		connection.send(request);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound here and unbound in onDestroy, not in the pause/resume pair the sibling screens
		// use.
		connection = new ServerConnection(getParent());
		connection.bind();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Done before onResume registers the listener, so these blanking writes send no request
		// and the fields open empty.
		editor.putString("GROUP_CREATE", "");
		editor.putString("GROUP_QUIT", "");
		editor.commit();
    	addPreferencesFromResource(R.xml.group_manage);
    	// GN is the profile key GroupTabActivity reads as the player's group name. If it is
    	// present, create is disabled.
    	if(gameData.profile.containsKey("GN")) {
    		getPreferenceScreen().findPreference("GROUP_CREATE").setEnabled(false);
    	}
    	// A missing GR or a GR below 35 disables the three settings. For example, 30 disables them
    	// and 35 enables them.
    	if(!gameData.profile.containsKey("GR") ||
    			((Integer)gameData.profile.get("GR")).intValue() < 35) {
    		getPreferenceScreen().findPreference("GROUP_DESC").setEnabled(false);
    		getPreferenceScreen().findPreference("GROUP_BROAD").setEnabled(false);
    		getPreferenceScreen().findPreference("GROUP_SORTORDER").setEnabled(false);
    	}
	}

	@Override
	public void onDestroy() {
		connection.unbind();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
	    super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("GROUP_CREATE")) {
			// The group is created for gameData.currentCityId as it is when the preference
			// changes.
			createGroup(gameData.currentCityId, sharedPreferences.getString(key, ""));
		}
		if(key.equals("GROUP_QUIT")) {
			// quitting is confirmed by entering the player's id in base 36
			String text = sharedPreferences.getString(key, "").trim();
			try {
				// For example, "a" parses to 10 and "zz" to 35*36+35 = 1295. Text with characters
				// outside base 36 throws and reaches the catch below.
				long id = Long.parseLong(text,36);
				// Requiring id > 0 rejects "0" and negative input such as "-a", even though those
				// parse.
				if(id > 0 && id == gameData.getId()) {
					quitGroup();
				} else {
					MessageUtil.makeToast(this, R.string.pref_refcode_err, Toast.LENGTH_SHORT).show();
				}
			} catch(Exception e) {
				MessageUtil.makeToast(this, R.string.pref_refcode_err, Toast.LENGTH_SHORT).show();
			}
		}
		if(key.equals("GROUP_DESC")) {
			updateGroupSettings(sharedPreferences.getString(key, ""), null, null);
		}
		if(key.equals("GROUP_BROAD")) {
			updateGroupSettings(null, sharedPreferences.getString(key, ""), null);
		}
		if(key.equals("GROUP_SORTORDER")) {
			// Only the exact value "war" maps to 1. Any other value, including empty, sends 0.
			updateGroupSettings(null, null, sharedPreferences
					.getString(key, "").equals("war") ? 1 : 0);
		}
	}
}
