/*
 * Shows a full-screen tab host for one building, looked up from the T and L extras. One tab is
 * added for each function letter in its func string, in a fixed order: u upgrade, t recruit, r
 * research, l city info, g troop list. A close tab always comes last. Upgrade, recruit and
 * research receive the caller's extras; recruit also gets a "host=" filter and the building id.
 * The city and troop tabs receive no extras. The selected tab is saved in this activity's own
 * preferences, and the empty-tagged close tab finishes the screen. The connection is bound on
 * resume and unbound on pause.
 */
package com.ixlaren.android.pe.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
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
import com.ixlaren.android.pe.data.Troop;

public class BuildingActivity extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory
{
	private int buildId = 0;
	private ServerConnection session;

	View.OnClickListener closeListener = new BuildingCloseListener(this);

	@Override
	public View createTabContent(String tag)
	{
		return new TextView(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TabHost.TabSpec spec;
		TabHost tabHost;
		Intent intent = getIntent();

		session = new ServerConnection(this);

		buildId = intent.getIntExtra("BID", 0);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.tabhost);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		tabHost = getTabHost();

		PlayerState state = PlayerState.getInstance();

		// Looked up by the T and L extras, level 0 (a site being built) as level 1, as the city
		// map does. If nothing matches, the activity finishes without adding any tabs.
		Troop troop = state.findBuilding(intent.getStringExtra("T"), Math.max(intent.getIntExtra("L", 0), 1));

		if (troop != null)
		{
			// func is assumed non-null; contains() would throw on a null string.
			String action = troop.func;

			// Letters may appear in any order; func "tu" still yields the upgrade tab before the
			// recruit tab.
			if (action.contains("u"))
			{
				// upgrade
				spec = tabHost.newTabSpec("upgrade");
				spec.setIndicator(getString(R.string.upgrade), getResources().getDrawable(R.drawable.tab_upgrade));
				intent = new Intent(this, UpgradeActivity.class);
				intent.putExtras(getIntent());
				spec.setContent(intent);
				tabHost.addTab(spec);
			}

			if (action.contains("t"))
			{
				spec = tabHost.newTabSpec("recruit");
				spec.setIndicator(getString(R.string.recruit), getResources().getDrawable(R.drawable.tab_recruit));
				intent = new Intent(this, RecruitListActivity.class);
				// sqlEscapeString quotes the type, so a type of farm becomes host='farm', and any
				// single quote inside is doubled.
				String query = String.format("host=%1$s", DatabaseUtils.sqlEscapeString(getIntent().getStringExtra("T")));
				intent.putExtras(getIntent());

				// Put after copying the caller's extras so this filter replaces any SQL value that
				// came with them.
				intent.putExtra("SQL", query);
				intent.putExtra("BID", buildId);
				spec.setContent(intent);
				tabHost.addTab(spec);
			}

			if (action.contains("r"))
			{
				spec = tabHost.newTabSpec("research");
				spec.setIndicator(getString(R.string.research), getResources().getDrawable(R.drawable.tab_research));
				intent = new Intent(this, ResearchListActivity.class);
				intent.putExtras(getIntent());
				intent.putExtra("BID", buildId);
				spec.setContent(intent);
				tabHost.addTab(spec);
			}

			if (action.contains("l"))
			{
				spec = tabHost.newTabSpec("city");
				spec.setIndicator(getString(R.string.title_city), getResources().getDrawable(R.drawable.tab_cityinfo));
				intent = new Intent(this, CityInfoActivity.class);
				spec.setContent(intent);
				tabHost.addTab(spec);
			}

			if (action.contains("g"))
			{
				spec = tabHost.newTabSpec("gather");
				spec.setIndicator(getString(R.string.title_troop), getResources().getDrawable(R.drawable.tab_troop));
				intent = new Intent(this, TroopListActivity.class);
				spec.setContent(intent);
				tabHost.addTab(spec);
			}

			// Last of tabs, exit tabhost
			spec = tabHost.newTabSpec("")
					.setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close)).setContent(this);
			// The close tab is added only when the building was found.
			tabHost.addTab(spec);
			tabHost.setOnTabChangedListener(this);

			// Restore last selected tab
			String tabId = getPreferences(MODE_PRIVATE).getString("LastSelect", "");

			// getPreferences is tied to this activity class, so this saved tag is kept apart from
			// the admin tab screen's.
			if (tabId.length() > 0)
			{
				tabHost.setCurrentTabByTag(tabId);
			}
		}
		else
		{
			// No building data
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		session.unbind();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		session.bind();
		// Re-binds on every resume because onPause unbinds each time.
		session.attach();
	}

	@Override
	public void onTabChanged(String tabId)
	{
		if (tabId.length() > 0)
		{
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("LastSelect", tabId);
			editor.commit();
		}
		else
		{
			// The empty tag belongs only to the close tab added last.
			finish();
		}
	}
}
