/*
 * Full-screen tab screen where each ranking tab hosts a TopListActivity with its own KEY extra.
 * The RULE and LEGACY values from PlayerState decide which extra tabs appear. A last tab with an
 * empty tag closes the screen when selected. The last chosen tab tag is kept in this activity's
 * preferences and restored on create. The connection is bound and attached on resume and unbound
 * on pause.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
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

public class TopTabActivity extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory { 
	
	private final PlayerState appConfig = PlayerState.getInstance();

    private ServerConnection connection;
	
	@Override
	public View createTabContent(String tag) {
		// Only the close tab uses this factory. Selecting that tab finishes the activity, so this
		// empty view is not meant to be seen.
		return new TextView(this);
	}

    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 

        connection = new ServerConnection(this);

        // Window features must be requested before any content is added, and getTabHost below sets
        // the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        WindowManager.LayoutParams.FLAG_FULLSCREEN); 
         
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        TabHost tabHost = getTabHost(); 
        
        // Reputation Tab 
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("reputation"); 
        tabSpec.setIndicator(this.getString(R.string.title_reputation));
        // The KEY string is passed unchanged to TopListActivity, which uses it as its list key.
        Intent tabIntent = new Intent(this, TopListActivity.class);
        tabIntent.putExtra("KEY","-reputation");
        tabSpec.setContent(tabIntent);
        tabHost.addTab(tabSpec); 
        
        
        // Wealth tab 
        tabSpec = tabHost.newTabSpec("wealth"); 
        tabSpec.setIndicator(this.getString(R.string.title_wealth));
        tabIntent = new Intent(this, TopListActivity.class);
        tabIntent.putExtra("KEY","-point");
        tabSpec.setContent(tabIntent);
        tabHost.addTab(tabSpec); 

        
        // Honor tab 
        tabSpec = tabHost.newTabSpec("honor"); 
        tabSpec.setIndicator(this.getString(R.string.title_honor));
        tabIntent = new Intent(this, TopListActivity.class);
        tabIntent.putExtra("KEY","-honor");
        tabSpec.setContent(tabIntent);
        tabHost.addTab(tabSpec); 


        // Both values default to 0.0 when PlayerState has no entry.
        double rule = appConfig.getDouble("RULE", 0.0D);
        double legacy = appConfig.getDouble("LEGACY", 0.0D);
        
        // Example: RULE 1 and LEGACY 0 give reputation, wealth, honor, liked, warzone and close.
        // RULE 2 drops liked. RULE 0 shows contribution instead of both.
        if (rule>0) {
	        if (legacy==0 && rule<=1) {
	            // Liked-by-most tab 
		        tabSpec = tabHost.newTabSpec("like"); 
		        tabSpec.setIndicator(this.getString(R.string.title_liked));
		        tabIntent = new Intent(this, TopListActivity.class);
		        tabIntent.putExtra("KEY","-like");
		        tabSpec.setContent(tabIntent);
		        tabHost.addTab(tabSpec);
	        }

            // Warzone tab
	        tabSpec = tabHost.newTabSpec("warzone"); 
	        tabSpec.setIndicator(this.getString(R.string.title_warzone));
	        tabIntent = new Intent(this, TopListActivity.class);
	        tabIntent.putExtra("KEY","-warzone");
	        tabSpec.setContent(tabIntent);
	        tabHost.addTab(tabSpec); 
        } else {
        	// Contributions tab 
	        tabSpec = tabHost.newTabSpec("contribution"); 
	        tabSpec.setIndicator(this.getString(R.string.title_contribution));
	        tabIntent = new Intent(this, TopListActivity.class);
	        tabIntent.putExtra("KEY","-contribution");
	        tabSpec.setContent(tabIntent);
	        tabHost.addTab(tabSpec); 
        }
        
        // Close
        tabHost.addTab(tabHost.newTabSpec("") 
                .setIndicator(this.getString(R.string.btn_close), 
                		this.getResources().getDrawable(R.drawable.tab_close)) 
                .setContent(this)); 

        // The listener is set after the tabs are added, so adding them does not save or close
        // anything. Restoring a tag below does run onTabChanged and writes the same tag back.
        tabHost.setOnTabChangedListener(this);
        
        SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
        String tabString = prefs.getString("LastSelect", "");
        // An empty string means no tab has been saved, and the default first tab stays selected.
        if (tabString.length()>0) tabHost.setCurrentTabByTag(tabString);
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


	@Override
	public void onTabChanged(String tabId) {
		// The close tab's empty tag is never saved, so the screen cannot reopen on it.
		if (tabId.length()>0) {
	        SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
	        android.content.SharedPreferences.Editor editor = prefs.edit();
	        
	        editor.putString("LastSelect", tabId);
	        editor.commit();
		} else {
			this.finish();
		}
		
	} 
	
}
