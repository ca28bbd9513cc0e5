/*
 * Hosts a full-screen tab bar with two FriendActivity tabs, which differ only in their RE extra (0
 * or 1), and a close tab. onCreate builds the tabs and reselects the tab whose tag was saved under
 * LastSelect in this activity's private preferences. It sends a URQ request only while
 * gameData.relations is still null. onTabChanged writes each non-empty tag back to LastSelect and
 * finishes on the empty-tagged close tab. The connection is bound and attached on resume and
 * unbound on pause.
 */
package com.ixlaren.android.pe.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

public class FriendTabActivity extends TabActivity implements TabHost.OnTabChangeListener,TabHost.TabContentFactory {
	private final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection connection;
	
	/**
	 * Only sends the request. This activity never reads a reply, and it calls this only while
	 * gameData.relations is null.
	 */
	public void requestFriendList() {
		Map<String,Object> request = new HashMap<String,Object>();
		request.put("OP", "URQ");
		connection.send(request);
	}
	
	/**
	 * Builds the content for the close tab, whose setContent(this) points here. Selecting that tab
	 * finishes the activity at once.
	 */
	public View createTabContent(String tag) {
		return new TextView(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connection = new ServerConnection(this);
		// Must come before setContentView, because the framework rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tabhost);
		// Applied after the content is set, so the window fills the screen in both directions.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT);
		TabHost tabHost = getTabHost();
		TabHost.TabSpec tab = tabHost.newTabSpec("friend");
	    tab.setIndicator(getString(R.string.title_friend),
	    		getResources().getDrawable(R.drawable.tab_friend_friend));
	    Intent intent = new Intent(this,FriendActivity.class);
	    intent.putExtra("RE",0);
	    tab.setContent(intent);
	    tabHost.addTab(tab);
	    tab = tabHost.newTabSpec("group");
	    tab.setIndicator(getString(R.string.title_enemy),
	    		getResources().getDrawable(R.drawable.tab_friend_block));
	    intent = new Intent(this,FriendActivity.class);
	    intent.putExtra("RE",1);
	    tab.setContent(intent);
	    tabHost.addTab(tab);
	    // The empty tag is what onTabChanged uses to tell the close tab from the real tabs.
	    tabHost.addTab(tabHost.newTabSpec("").setIndicator(getString(R.string.btn_close),
	    		getResources().getDrawable(R.drawable.tab_close)).setContent(this));
	    // Registered after the tabs are added, so the automatic selection of the first tab is not
	    // written to LastSelect. The restore below does pass through the listener and rewrites the
	    // same tag.
	    tabHost.setOnTabChangedListener(this);
	    SharedPreferences setting = getPreferences(Context.MODE_PRIVATE);
	    String tab_tag = setting.getString("LastSelect", "");
	    // The empty default means nothing was saved yet, so the first tab stays selected.
	    if(tab_tag.length() > 0) {
	    	tabHost.setCurrentTabByTag(tab_tag);
	    }
	    // A null relations value means no list has been loaded, so the request is sent once per
	    // creation and only in that case.
	    if(gameData.relations == null) {
	    	requestFriendList();
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		connection.unbind();
	}

	@Override
	protected void onResume() {
		super.onResume();
		connection.bind();
		connection.attach();
	}

	public void onTabChanged(String tabName) {
		if(tabName.length() > 0) {
			SharedPreferences setting = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = setting.edit();
			editor.putString("LastSelect", tabName);
			// commit writes synchronously, so the tag is stored before finish can run on a later
			// tab change.
			editor.commit();
		} else {
			// the close tab has an empty tag
			finish();
		}
	}

}
