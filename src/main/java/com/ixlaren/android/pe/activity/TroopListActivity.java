/*
 * Shows the current city's troops as an expandable list whose groups always stay open. onCreate
 * sends a city troop query and installs an adapter over the shared groups list. onResume and each
 * window focus gain call refreshTroops, which rebuilds groups from PlayerState.cityTroops,
 * re-expands the groups and notifies the adapter. Collapsing a group opens it again and, for an
 * enabled troop, starts recruitment with its key and count. The server connection is attached and
 * bound in onResume and unbound in onPause.
 */
package com.ixlaren.android.pe.activity;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;

import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *   城邦驻军列表
 */
public class TroopListActivity extends ExpandableListActivity {
	
	/**
	 * Set in onCreate, which runs before onResume, so refreshTroops only expands and notifies
	 * after the adapter exists.
	 */
	private BuildingListAdapter adapter = null;
	/**
	 * The adapter holds this same list, so refreshTroops clears and refills it in place rather
	 * than replacing it.
	 */
	private ArrayList groups = new ArrayList();
	private final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection client; 

	// 展开菜单
	private void expandAllGroups() {
		ExpandableListAdapter expandableListAdapter = this
				.getExpandableListAdapter();
		for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
			this.getExpandableListView().expandGroup(i);
		}
		// The expand arrow is removed because groups can never stay collapsed.
		this.getExpandableListView().setGroupIndicator(null);
	}
	
	private void refreshTroops() {
		// Called before cityTroops is read on every refresh.
		gameData.loadTroops(this);
		groups.clear();
		// Each cityTroops entry gives a shop key under "T" and a unit count under "N". Costs and
		// requirements are cleared so that only the count and level are left.
		if (gameData.cityTroops != null) for (Map item : gameData.cityTroops) {
			Troop shopItem = gameData.findTroop((String) item.get("T"));
			// Costs are zeroed on the result of copy() rather than on the object findTroop
			// returned. Keys findTroop doesn't know are skipped.
			Troop troop = shopItem != null ? shopItem.copy() : null;
			if (troop != null) {
				// Read through Number so both Integer and Long counts work.
				troop.count = ((Number)item.get("N")).longValue();
				troop.level = gameData.getLevel(troop.key);
				troop.goldCost = 0;
				troop.foodCost = 0;
				troop.timePrice = 0;
				
				troop.requirements = null;			
				groups.add(troop);	
			}
		}

		if(null != adapter) {
			expandAllGroups();
			adapter.notifyDataSetChanged();
		}
	}
	
	public void requestCityTroops(long cityId) {
		Map data = new HashMap();
		data.put("OP", "QCT");
		data.put("CID", cityId);
		client.send(data);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		this.client = new ServerConnection(getParent());
		// The reply fills PlayerState and reaches the list on the next refreshTroops, which a
		// focus gain triggers.
		requestCityTroops(gameData.currentCityId);
		adapter = new BuildingListAdapter(this, groups, null, 0);

		this.setListAdapter(adapter);
	}

	// 分组始终保持展开；可招募的兵种打开招募界面
	@Override
	public void onGroupCollapse(int groupPosition) {
		// The group is re-expanded at once, so a collapse gesture acts as a tap on the troop.
		this.getExpandableListView().expandGroup(groupPosition);

		ExpandableListAdapter expandableListAdapter = this
				.getExpandableListAdapter();

		Troop tempGroup = (Troop) expandableListAdapter
				.getGroup(groupPosition);

		if (tempGroup != null && tempGroup.enabled) {
			final Intent intent = new Intent(this, RecruitActivity.class); 
			intent.putExtra("T", tempGroup.key); 
			intent.putExtra("N", tempGroup.count); 
			// On return, onResume and the focus gain refresh the counts.
			startActivityForResult(intent, 5); 
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the attach and bind in onResume.
		client.unbind();
	}

	@Override
	public void onResume() {
		super.onResume(); 

		client.attach();
		client.bind();
		refreshTroops();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) 
			refreshTroops(); 
	}
}
