/*
 * Shows one ranking list, chosen by the KEY extra, through a PagedTopListAdapter. The connection
 * is bound and attached on resume and unbound on pause. Gaining focus appends cached items to the
 * adapter, and destroying the activity removes this key's entries from PlayerState's topLists and
 * topListCursors.
 */
package com.ixlaren.android.pe.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

public class TopListActivity extends ListActivity {

	private final PlayerState appConfig = PlayerState.getInstance();
	
	private PagedTopListAdapter adapter;

	private ServerConnection connection;

	private String listKey = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Uses the parent when the activity is hosted inside a tab, and otherwise itself.
        connection = new ServerConnection(this.getParent()!=null ? this.getParent() : this);
		listKey = this.getIntent().getStringExtra("KEY");
		adapter = new PagedTopListAdapter(this,connection,listKey);
        
        this.setListAdapter(adapter);
	}

	
	@Override
	protected void onDestroy() {
		appConfig.topLists.remove(this.listKey);
		appConfig.topListCursors.remove(this.listKey);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		connection.unbind();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		connection.bind();
		connection.attach();
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			adapter.appendCachedItems();
		}
    }
	
}
