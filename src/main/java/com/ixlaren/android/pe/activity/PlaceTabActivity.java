/*
 * Hosts a full-screen tab bar with city, favorite and mark list tabs plus a close tab, and
 * remembers the last chosen tab. onCreate builds the four tabs and then restores the saved tag
 * from this activity's private preferences. onTabChanged stores each newly chosen tag, except the
 * close tab's empty tag, which finishes the activity instead.
 */
package com.ixlaren.android.pe.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixlaren.android.pe.R;

public class PlaceTabActivity extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory
{
	@Override
	public View createTabContent(String tag)
	{
		// Only the close tab uses this factory; its content is a blank TextView because selecting
		// that tab finishes the activity.
		return new TextView(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this order is fixed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tabhost);

		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		spec = tabHost.newTabSpec("city");
		spec.setIndicator(getString(R.string.title_cities), getResources().getDrawable(R.drawable.tab_city));
		intent = new Intent(this, CityListActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("favorite");
		spec.setIndicator(getString(R.string.title_favorites), getResources().getDrawable(R.drawable.tab_favorite));
		// The favorites tab reuses CityListActivity and differs from the city tab only by the
		// FAVORITE extra.
		intent = new Intent(this, CityListActivity.class);
		intent.putExtra("FAVORITE", true);
		spec.setContent(intent);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("mark");
		spec.setIndicator(getString(R.string.title_mark), getResources().getDrawable(R.drawable.tab_mark));
		intent = new Intent(this, MarkListActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);

		// The empty tag marks the close tab: onTabChanged treats an empty tag as a request to
		// finish, and the restore step skips an empty saved tag.
		spec = tabHost.newTabSpec("");
		spec.setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close));
		spec.setContent(this);
		tabHost.addTab(spec);

		// The listener is set after all tabs are added, so selecting the first tab while adding
		// does not save a tag.
		tabHost.setOnTabChangedListener(this);

		// Restore tab selection.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		String lastTabId = preferences.getString("LastSelect", "");
		if (lastTabId.length() > 0)
		{
			tabHost.setCurrentTabByTag(lastTabId);
		}
	}

	@Override
	public void onTabChanged(String tabId)
	{
		// An empty tabId comes from the close tab, so it is never saved and the last real tab
		// stays restorable.
		if (tabId.length() > 0)
		{
			// Save current tab selection.
			SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString("LastSelect", tabId);
			editor.commit();
		}
		else
		{
			finish();
		}
	}
}
