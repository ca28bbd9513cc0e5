/*
 * Shows the account preference screen and turns changes to certain keys into server messages. A
 * ServerConnection built on the parent activity is bound in onCreate and unbound in onDestroy. The
 * change listener is registered in onResume and removed in onPause, so edits reach
 * onSharedPreferenceChanged only while the screen is in the foreground. Each watched key is routed
 * to a method that builds a map with an "OP" code and sends it; the show-owner flag is copied into
 * the shared PlayerState instead.
 */
package com.ixlaren.android.pe.activity;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

public class HelpPrefActivity extends PreferenceActivity 
	implements OnSharedPreferenceChangeListener {

	private ServerConnection service;
	final private PlayerState settings = PlayerState.getInstance();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connection uses the parent activity, which is HelpTabActivity when this screen runs
        // as its settings tab.
        service = new ServerConnection(this.getParent());
        service.bind();
        this.addPreferencesFromResource(R.xml.preferences);
    }
	
	@Override
	public void onDestroy() {
		service.unbind();
		super.onDestroy();
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }
    
    public void updatePassword(String password) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "UD");
		message.put("PASS", password);
		service.send(message);
    }
    
    public void bindPassword(String password) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "BINDPASS");
		message.put("PASS", password);
		service.send(message);
    }
    
    public void updateEmail(String email) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "UE");
		message.put("EM", email);
		service.send(message);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("PREF_ACCOUNT_RESET"))
    		updatePassword(sharedPreferences.getString(key, "").trim());
        if(key.equals("PREF_ACCOUNT_PASSWORD")){
        	String password = sharedPreferences.getString(key, "").trim();
    		// A password shorter than 6 characters after trimming is not sent and a toast is
    		// shown, although the value stays stored in the preferences.
    		if(password.length() >= 6)
	    		bindPassword(password);
    		else
    			MessageUtil.makeToast(this, R.string.reg_password_empty, Toast.LENGTH_SHORT).show();
        }
        if(key.equals("PREF_ACCOUNT_EMAIL"))
    		updateEmail(sharedPreferences.getString(key, "").trim());
        if(key.equals("PREF_SHOW_OWNER"))
        	settings.showOwner = sharedPreferences.getBoolean(key, true);
    }
}
