/*
 * Lists the cities that hold the player's troops and opens one city's troop report on selection.
 * onCreate sends the list query. Each window focus gain builds a MapEntryAdapter from
 * PlayerState.troopPlaces. A click passes the chosen entry's CID as ID to UserTroopActivity. The
 * connection is attached and bound in onResume and unbound in onPause.
 */
package com.ixlaren.android.pe.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

/**
 *   城邦驻军列表
 */
public class UserTroopListActivity extends ListActivity {

	private ServerConnection client; 
	private final PlayerState gameData = PlayerState.getInstance();
    MapEntryAdapter adapter = null;

	public void requestTroopList() {
		Map data = new HashMap();
		data.put("OP", "QUT"); 
		client.send(data);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the parent activity when there is one, otherwise this activity.
		this.client = new ServerConnection(getParent() != null ? getParent() : this); 

		requestTroopList();	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's items are the maps taken from troopPlaces.
		Map selectedCity = (Map)this.getListAdapter().getItem(position);
		
		try {
			Intent useIntent = new Intent(this, UserTroopActivity.class);
			// A missing or non-numeric CID throws here; the error is logged and no screen opens.
			useIntent.putExtra("ID", ((Number)selectedCity.get("CID")).longValue());
			this.startActivityForResult(useIntent, 3);
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		client.unbind();
	}

	@Override
	public void onResume() {
		super.onResume(); 
		
		// Pairs with the unbind in onPause.
		client.attach();
		client.bind();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {				
			if(gameData.troopPlaces != null) {
				// A new adapter is built from troopPlaces on each focus gain. A null list leaves the
				// current one in place.
				this.setListAdapter(new MapEntryAdapter(this, gameData.troopPlaces));
			}
		}
	}
}
