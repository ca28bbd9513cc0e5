/*
 * Hosts the character screens as a full-screen tab bar with four tabs: character info, items,
 * research, and a close tab. Each time a named tab is selected, its tag is saved in this
 * activity's preferences, and onCreate selects it again on the next start. Selecting the close
 * tab, whose tag is empty, finishes the activity instead. The server connection is bound on resume
 * and unbound on pause.
 */
package com.ixlaren.android.pe.activity;

import android.app.TabActivity;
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
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

public class CharTabActivity extends TabActivity
		implements TabHost.OnTabChangeListener,TabHost.TabContentFactory

{
	
	private final PlayerState playerData = PlayerState.getInstance();


	private ServerConnection connection;		

	

	/**
	 * Used only by the close tab, which never shows this view because selecting it finishes the
	 * activity.
	 */
	@Override
	public View createTabContent(String tag) {
		return new TextView(this);
	}
	
	
	
	@Override
	public void onCreate( Bundle icicle ) {
		super.onCreate( icicle );
		// Both window settings are applied before setContentView, since feature requests must come
		// before content.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		setContentView(R.layout.tabhost);	
		
		getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		
        TabHost tabHost = getTabHost();
        
        
        
        
        // ownWorld chooses the side image shown on the character tab.
        TabHost.TabSpec spec = tabHost.newTabSpec("char");
        int sideRes = R.drawable.tab_side1;
        // ownWorld 0 and 2 get their own side image; any other value uses side1.
        switch( playerData.ownWorld ) {
        case 0:
        	sideRes = R.drawable.tab_side0;
        	break;
        case 2:
        	sideRes = R.drawable.tab_side2;
        	break;
        }
        spec.setIndicator(getString( R.string.char_lord ),
        		getResources().getDrawable( sideRes) );
        spec.setContent(new Intent(this, CharInfoActivity.class));
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("item");
        spec.setIndicator(getString( R.string.char_item ), 
        		getResources().getDrawable(R.drawable.tab_char_item));
        spec.setContent(new Intent(this, CharItemActivity.class) );
        tabHost.addTab(spec);   
        
        spec = tabHost.newTabSpec("tech");
        spec.setIndicator(getString( R.string.char_tech ), 
        		getResources().getDrawable(R.drawable.tab_research));
        
        spec.setContent(new Intent(this, TechListActivity.class) );
        tabHost.addTab(spec);           
        
        // The tab with an empty tag acts as a close button
        tabHost.addTab(
        		tabHost.newTabSpec( "" )
        		.setIndicator(getString( R.string.btn_close ), 
        				getResources().getDrawable(R.drawable.tab_close))
        		.setContent(this)
        		);
        
        // Registered before the saved tab is restored, so restoring it fires onTabChanged and
        // saves the same tag again.
        tabHost.setOnTabChangedListener(this);
        
        
        // MODE_PRIVATE keeps these preferences private to this activity. An empty value leaves the
        // first tab selected.
        String selectedTab = getPreferences( MODE_PRIVATE ).getString( "LastSelect", "" );
        if( selectedTab.length() > 0 ) {
           	tabHost.setCurrentTabByTag( selectedTab );
        }
        
		connection = new ServerConnection( this );

	}

	
	@Override
	protected void onResume() {
		super.onResume();			

		connection.bind();
		connection.attach();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		connection.unbind();
		
	}


	@Override
	public void onTabChanged(String tabId) {
		// Only named tabs are remembered. The close tab is never saved, so reopening lands on the
		// last real tab.
		if( tabId.length() > 0 ) {
			SharedPreferences.Editor editor = getPreferences( MODE_PRIVATE ).edit();
			editor.putString( "LastSelect", tabId );
			editor.commit();
		} else {
			finish();
		}
	}
}
