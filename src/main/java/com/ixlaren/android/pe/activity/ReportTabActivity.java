/*
 * Hosts the report screens as a full-screen tab bar. Three tabs run ReportListActivity with
 * different ISFIGHT and ISMOVE extras. A troops tab is added only when the rounded RULE value is
 * positive, and a final tab with an empty tag acts as a close button. The last chosen tab tag is
 * saved in preferences and restored on create. A result code of 3 from a child screen is passed up
 * to this activity's caller, and then the activity finishes.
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
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

public class ReportTabActivity extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {
	private final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection apiClient;

	// create the tab host with the report lists
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Children build their own connections from getParent(), which is this activity. This one
		// is bound and attached in onResume and unbound in onPause.
		apiClient = new ServerConnection(this);

		// Android requires window features to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.tabhost);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// setting tab position
		TabHost tabHost = getTabHost();

		// report
		TabHost.TabSpec reportSpec = tabHost.newTabSpec("report");
		reportSpec.setIndicator(getString(R.string.title_report), getResources().getDrawable(R.drawable.tab_army));
		Intent intent = new Intent(this, ReportListActivity.class);
		// ISMOVE is left unset here, so ReportListActivity reads it as false.
		intent.putExtra("ISFIGHT", false);
		reportSpec.setContent(intent);
		tabHost.addTab(reportSpec);
			
		// combat
		TabHost.TabSpec fightSpec = tabHost.newTabSpec("fight");
		fightSpec.setIndicator(getString(R.string.title_fight), getResources().getDrawable(R.drawable.tab_fight));
		intent = new Intent(this, ReportListActivity.class);
		intent.putExtra("ISFIGHT", true);
		intent.putExtra("ISMOVE", false);
		fightSpec.setContent(intent);
		tabHost.addTab(fightSpec);
		
		// movement
		TabHost.TabSpec movementSpec = tabHost.newTabSpec("movement");
		movementSpec.setIndicator(getString(R.string.title_management), getResources().getDrawable(R.drawable.tab_fight));
		intent = new Intent(this, ReportListActivity.class);
		// The movement tab differs from the combat tab only by ISMOVE being true.
		intent.putExtra("ISFIGHT", true);
		intent.putExtra("ISMOVE", true);
		movementSpec.setContent(intent);
		tabHost.addTab(movementSpec);
		
		// troops flag
		int r = (int) Math.round(gameData.getDouble("RULE", 0.0));
		if (r > 0) {
			TabHost.TabSpec troopsSpec = tabHost.newTabSpec("troops");
			troopsSpec.setIndicator(getString(R.string.title_troop), getResources().getDrawable(R.drawable.tab_troop));
			intent = new Intent(this, UserTroopListActivity.class);
			troopsSpec.setContent(intent);
			tabHost.addTab(troopsSpec);
		}
			
		// "Close" tab
		tabHost.addTab(tabHost.newTabSpec("")
				.setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close))
				.setContent(this)
		);

		// Registered after the tabs are added, so the tab switches made while building them do not
		// reach onTabChanged.
		tabHost.setOnTabChangedListener(this);
		
		// restore last selection
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		String lastSelected = settings.getString("LastSelect", "");
		// An empty string means nothing was saved. The close tab's empty tag is never stored, so
		// it cannot be restored.
		if (lastSelected.length() > 0) {
			tabHost.setCurrentTabByTag(lastSelected);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checks resultCode rather than requestCode. The child's extras are copied into a new
		// intent, and this activity finishes with the same code 3.
		if (resultCode == 3) {
			Intent intent = new Intent();
			intent.putExtras(data.getExtras());
			setResult(3, intent);
			finish();
		}
	}
	
	// clear
	@Override
	protected void onPause() {
		super.onPause();

		// signoff
		apiClient.unbind();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		apiClient.bind();
		apiClient.attach();
	}
	
	/**
	 * Tab Host Callback
	 */
	@Override
	public void onTabChanged(String tabId) {
		// A non-empty id is saved with commit. The empty id belongs only to the close tab.
		if (tabId.length() > 0) {
			// save this selection
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("LastSelect", tabId);
			editor.commit();
		} else {
			finish();
		}
	}
	
	@Override
	public View createTabContent(String tag) {
		// Blank content for the close tab, which is never shown for long because selecting it
		// finishes the activity.
		return new TextView(this);
	}
}
