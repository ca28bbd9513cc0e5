/*
 * Runs a full-screen tab host for the group screens. Its tabs are the player's group, the group
 * list, members, either one or three MailActivity channel-6 tabs depending on rank, management,
 * and a close tab with an empty tag. Before building the tabs it sends GV for the profile's GN
 * name, so the embedded GroupInfoActivity, which gets no NAME extra, shows that answer from
 * gameData.groupInfo. It restores the last tab tag from private preferences and saves each new one
 * in onTabChanged. The embedded screens build their connections on this activity.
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

public class GroupTabActivity extends TabActivity implements TabHost.OnTabChangeListener,TabHost.TabContentFactory {
	private final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection connection;
	
	public void requestGroupView(String groupName) {
		Map<String,Object> request = new HashMap<String,Object>();
		request.put("OP", "GV");
		request.put("NA", groupName);
		connection.send(request);
	}
	
	public View createTabContent(String tag) {
		return new TextView(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because window features cannot be requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tabhost);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		TabHost tabHost = getTabHost();
		// Created before requestGroupView because send goes through it.
		connection = new ServerConnection(this);
		String groupName = (String)gameData.profile.get("GN");
		// Without GN no request is sent, and the first tab shows whatever groupInfo already holds.
		if(groupName != null) {
			requestGroupView(groupName);
		}
		TabHost.TabSpec tab = tabHost.newTabSpec("myalliance");
		tab.setIndicator(getString(R.string.title_mygroup),
	    		getResources().getDrawable(R.drawable.tab_upgrade));
		tab.setContent(new Intent(this,GroupInfoActivity.class));
	    tabHost.addTab(tab);
	    tab = tabHost.newTabSpec("alliance");
	    tab.setIndicator(getString(R.string.title_groups),
	    		getResources().getDrawable(R.drawable.tab_group_list));
	    tab.setContent(new Intent(this,GroupListActivity.class));
	    tabHost.addTab(tab);
	    tab = tabHost.newTabSpec("member");
	    tab.setIndicator(getString(R.string.title_member),
	    		getResources().getDrawable(R.drawable.tab_group_mem));
	    tab.setContent(new Intent(this,GroupMemberActivity.class));
	    tabHost.addTab(tab);
	    // from rank 100 on, one world channel tab per side
	    if(gameData.getRank() >= 100) {
		    // The tag world0 carries WORLD 3. A saved LastSelect of a world tag matches only when
		    // the same rank branch is taken again; otherwise the first tab stays selected.
		    tab = tabHost.newTabSpec("world1");
		    tab.setIndicator(getString(R.string.reg_side1),
		    		getResources().getDrawable(R.drawable.tab_side1));
		    Intent intent = new Intent(this,MailActivity.class);
		    intent.putExtra("CHANNEL",6);
		    intent.putExtra("WORLD",1);
		    tab.setContent(intent);
		    tabHost.addTab(tab);
		    tab = tabHost.newTabSpec("world2");
		    tab.setIndicator(getString(R.string.reg_side2),
		    		getResources().getDrawable(R.drawable.tab_side2));
		    intent = new Intent(this,MailActivity.class);
		    intent.putExtra("CHANNEL",6);
		    intent.putExtra("WORLD",2);
		    tab.setContent(intent);
		    tabHost.addTab(tab);
		    tab = tabHost.newTabSpec("world0");
		    tab.setIndicator(getString(R.string.reg_side0),
		    		getResources().getDrawable(R.drawable.tab_side0));
		    intent = new Intent(this,MailActivity.class);
		    intent.putExtra("CHANNEL",6);
		    intent.putExtra("WORLD",3);
		    tab.setContent(intent);
		    tabHost.addTab(tab);
	    } else {
	    	// Below rank 100 there is a single channel-6 tab with no WORLD extra.
	    	tab = tabHost.newTabSpec("world");
		    tab.setIndicator(getString(R.string.title_recruit),
		    		getResources().getDrawable(R.drawable.tab_troop));
		    Intent intent = new Intent(this,MailActivity.class);
		    intent.putExtra("CHANNEL",6);
		    tab.setContent(intent);
		    tabHost.addTab(tab);	    	
	    }
	    tab = tabHost.newTabSpec("manage");
	    tab.setIndicator(getString(R.string.title_manage),
	    		getResources().getDrawable(R.drawable.tab_setting));
	    tab.setContent(new Intent(this,GroupManageActivity.class));
	    tabHost.addTab(tab);
	    // The close tab's empty tag is the value onTabChanged treats as "finish".
	    tabHost.addTab(tabHost.newTabSpec("").setIndicator(getString(R.string.btn_close),
	    		getResources().getDrawable(R.drawable.tab_close)).setContent(this));
	    // Set after addTab, so the automatic selection of the first tab is not saved as
	    // LastSelect.
	    tabHost.setOnTabChangedListener(this);
	    SharedPreferences setting = getPreferences(Context.MODE_PRIVATE);
	    String tab_tag = setting.getString("LastSelect", "");
	    if(tab_tag.length() > 0) {
	    	tabHost.setCurrentTabByTag(tab_tag);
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
		// Each real tab tag is committed at once, so the next onCreate can restore it.
		if(tabName.length() > 0) {
			SharedPreferences setting = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = setting.edit();
			editor.putString("LastSelect", tabName);
			editor.commit();
		} else {
			// the close tab has an empty tag
			finish();
		}
	}

}
