/*
 * Builds the full-screen administration tab screen. Every user gets a user-lookup tab and an
 * abuse-report mail tab. The system mail and poll tabs are added only when the profile's "R" value
 * is 100. A close tab comes last, and its blank content comes from this activity. Choosing a tab
 * saves its tag in this activity's private preferences, so the next launch reopens it, and
 * choosing the close tab, whose tag is empty, finishes the activity. The server connection is
 * bound and attached on each resume and unbound on each pause.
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

public class AdminTabActivity extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory
{
	private final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection session;

	@Override
	public View createTabContent(String tag)
	{
		return new TextView(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		session = new ServerConnection(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.tabhost);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		TabHost tabHost = getTabHost();

		TabHost.TabSpec spec;
		Intent intent;

		// Rank stays 0 when no profile is loaded, so only the tabs for everyone are shown.
		Integer rank = 0;

		if (gameData.profile != null)
		{
			// A profile without an "R" entry leaves rank null, which is why the check below tests
			// for null before unboxing; a non-Integer value would throw ClassCastException here.
			rank = (Integer)gameData.profile.get("R");
		}

		// 用戶
		spec = tabHost.newTabSpec("user");
		spec.setIndicator(getString(R.string.title_user));
		intent = new Intent(this, AdminUserActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);

		//濫用檢舉
		spec = tabHost.newTabSpec("abuse");
		spec.setIndicator(getString(R.string.title_abuse));
		intent = new Intent(this, MailActivity.class);
		// The same mail activity serves several tabs, told apart only by the CHANNEL extra; the
		// system tab below uses channel 3 plus the ADMIN flag.
		intent.putExtra("CHANNEL", 7);
		spec.setContent(intent);
		tabHost.addTab(spec);

		// 權限 100 才顯示
		if (rank != null && rank.intValue() == 100)
		{
			// System
			spec = tabHost.newTabSpec("system");
			spec.setIndicator(getString(R.string.title_system), getResources().getDrawable(R.drawable.tab_msg_system));
			intent = new Intent(this, MailActivity.class);
			intent.putExtra("CHANNEL", 3);
			intent.putExtra("ADMIN", true);
			spec.setContent(intent);
			tabHost.addTab(spec);

			spec = tabHost.newTabSpec("poll");
			spec.setIndicator(getString(R.string.title_poll), getResources().getDrawable(R.drawable.tab_char_tech));
			intent = new Intent(this, PollListActivity.class);
			intent.putExtra("ADMIN", true);
			spec.setContent(intent);
			tabHost.addTab(spec);
		}

		// Exit button
		spec = tabHost.newTabSpec("").setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close))
				.setContent(this);
		// The empty tag is the marker that onTabChanged treats as "close". Its content is the
		// blank TextView from createTabContent.
		tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(this);

		// Restore last selected tab
		String tag = getPreferences(MODE_PRIVATE).getString("LastSelect", "");

		// An empty string means no tab was saved yet. A saved tag such as "system" from a rank-100
		// session is not found if that tab was not added this time.
		if (tag.length() > 0)
		{
			tabHost.setCurrentTabByTag(tag);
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

		// attach is called after bind on every resume, because onPause drops the binding each time
		// the screen leaves the foreground.
		session.bind();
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
			// commit writes the preference synchronously before returning.
			editor.commit();
		}
		else
		{
			// Only the close tab has an empty tag, so this finishes the screen instead of
			// remembering it.
			finish();
		}
	}
}
