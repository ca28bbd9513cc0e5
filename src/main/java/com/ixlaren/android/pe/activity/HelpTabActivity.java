/*
 * Hosts the help area as a full-screen tab bar with settings, poll list, solution, forums and help
 * tabs, plus a last tab whose tag is empty and which only closes the activity. Selecting a tab
 * with a non-empty tag stores that tag in the activity's private preferences, and onCreate selects
 * it again so the last tab reopens. The solution, forums and help tabs reuse HelpPageActivity,
 * each with a different "URL" extra. A ServerConnection is created at the end of onCreate, then
 * bound and attached in onResume and unbound in onPause.
 */
package com.ixlaren.android.pe.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

public class HelpTabActivity extends TabActivity implements TabHost.TabContentFactory, OnTabChangeListener {
	
	final private PlayerState settings = PlayerState.getInstance();
	
	private ServerConnection service;

	/**
	 * Used only by the close tab, whose content is this factory; an empty TextView suffices
	 * because selecting that tab finishes the activity.
	 */
	@Override
	public View createTabContent(String tag) {
		return new TextView(this);
	}
	
	@Override
	protected void onPause() { 
        super.onPause();
        service.unbind();
    }
	
	@Override
	protected void onResume() {
		// service is assigned at the end of onCreate, which the lifecycle runs before onResume, so
		// it is set here.
		super.onResume();
		service.bind();
		service.attach();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.tabhost);
		this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		TabHost tabHost = this.getTabHost();
		
		// Tab for Setting
		TabSpec settingsspec = tabHost.newTabSpec("setting");

		settingsspec.setIndicator(this.getString(R.string.title_pref), this.getResources().getDrawable(R.drawable.tab_setting));
		Intent settingsintent = new Intent(this, HelpPrefActivity.class);
		settingsspec.setContent(settingsintent);
		tabHost.addTab(settingsspec);
		
		// Tab for Poll List
		TabSpec pollspec = tabHost.newTabSpec("poll");
		pollspec.setIndicator(this.getString(R.string.title_poll), this.getResources().getDrawable(R.drawable.tab_char_tech));
		Intent pollintent = new Intent(this, PollListActivity.class);
		pollspec.setContent(pollintent);
		tabHost.addTab(pollspec);
		
		// Tab for Solution
		TabSpec solutionspec = tabHost.newTabSpec("solution");
		solutionspec.setIndicator(this.getString(R.string.title_solution), this.getResources().getDrawable(R.drawable.tab_solution));
		Intent solutionintent = new Intent(this, HelpPageActivity.class);
		// The solution URL joins the webBaseUrl base and a session key. It is built once in
		// onCreate, so the key stays the same while the activity lives.
		solutionintent.putExtra("URL", settings.webBaseUrl + "report.jsp?UC=" + settings.createSessionKey());
		solutionspec.setContent(solutionintent);
		tabHost.addTab(solutionspec);
		
		// Tab for Forums
		TabSpec forumsspec = tabHost.newTabSpec("forums");
		forumsspec.setIndicator(this.getString(R.string.title_forums), this.getResources().getDrawable(R.drawable.tab_forums));
		Intent forumsintent = new Intent(this, HelpPageActivity.class);
		forumsintent.putExtra("URL", this.getString(R.string.forums_url));
		forumsspec.setContent(forumsintent);
		tabHost.addTab(forumsspec);
		
		// Tab for Help
		TabSpec helpspec = tabHost.newTabSpec("help");
		helpspec.setIndicator(this.getString(R.string.title_help), this.getResources().getDrawable(R.drawable.btn_question));
		Intent helpintent = new Intent(this, HelpPageActivity.class);
		helpintent.putExtra("URL", this.getString(R.string.www_url));
		helpspec.setContent(helpintent);
		tabHost.addTab(helpspec);
		
		// The empty tag is what onTabChanged checks to tell this tab apart from the real ones.
		TabSpec closespec = tabHost.newTabSpec("")
		.setIndicator(this.getString(R.string.btn_close), this.getResources().getDrawable(R.drawable.tab_close))
		.setContent(this);
 
 		// Tab that closes the activity
		tabHost.addTab(closespec);
		
		// Set only after every tab exists, so the tab selected while tabs are being added does not
		// overwrite the saved LastSelect.
		tabHost.setOnTabChangedListener(this);

		SharedPreferences p = getPreferences(MODE_PRIVATE);
		String lastSelect = p.getString("LastSelect", "");
		// On first run nothing is saved and the first tab stays current; restoring a tag fires
		// onTabChanged, which just writes the same tag again.
		if(lastSelect.length() > 0)
			tabHost.setCurrentTabByTag(lastSelect);
		
		service = new ServerConnection(this);
	}

	@Override
	public void onTabChanged(String tag) {
		
		// Any real tab is remembered; the empty tag can only come from the close tab.
		if(tag.length() > 0) {
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putString("LastSelect", tag);
			editor.commit();
		} else {
			finish();
		}
	}

   /**
    * Left empty so the base class does not restore its own saved current tab over the LastSelect
    * choice made in onCreate.
    */
   @Override
	public void onRestoreInstanceState(Bundle savedInstanceState){}
}
