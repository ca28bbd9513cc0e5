/*
 * Lists the research entries that can be taken to their next level for the host tag given in the
 * intent. loadResearch matches tech definitions against the player's current levels, and
 * refreshGroups attaches the matching records from the shared upgradeQueue to each entry. Group
 * clicks, collapses and child clicks open a dialog that sends an RU or RC request for the entry's
 * key. Unlike the sibling screens, the connection is bound in onCreate and unbound in onDestroy,
 * and only attach runs on each resume. The timer is scheduled in onCreate and cancelled in
 * onDestroy.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResearchListActivity extends ExpandableListActivity {
	private final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection apiClient;
	private ResearchRefreshHandler timer = new ResearchRefreshHandler(this);
	private BuildingListAdapter adapter = null;
	private List<Troop> groups = new ArrayList<Troop>();

	public void loadResearch() {
		// Maps each tag T to level L from techLevels. When a tag appears twice, the later entry
		// wins.
		Map<String, Integer> levels = new HashMap<String, Integer>();
		if (gameData.techLevels != null) {
			for (Map<?, ?> entry : gameData.techLevels) {
				String tag = (String)entry.get("T");
				Integer level = (Integer)entry.get("L");
				levels.put(tag, level);
			}
		}

		List<Troop> offered = new ArrayList<Troop>();
		for (Troop troop : (List<Troop>) gameData.loadTechs(null)) {
			Integer level = levels.get(troop.key);
			// An entry is offered when it is shown, belongs to this host, and is exactly the next
			// level. An unknown tag offers level 1, and a stored L of 2 offers only level 3. The
			// tag field must be set before this runs, and onCreate reads it first.
			if (troop.show > 0 && tag.equals(troop.host)
			 && ((level == null && troop.level == 1) || ((level != null) && (troop.level == level.intValue() + 1)))) {
				// The fields are set on the object returned by copy(), not on the one loadTechs
				// returned.
				troop = troop.copy();
				troop.currentLevel = (level != null) ? level.intValue() : 0;
				troop.bitmap = BitmapCache.getInstance(this).getBitmap(troop.icon, false);
				offered.add(troop);
			}
		}
		// The list is refilled in place because the adapter was given this same list object in
		// onCreate.
		groups.clear();
		groups.addAll(offered);		
		
		refreshGroups(true);
	}
	
	/**
	 * Notifies the adapter when the caller forces it, or when any entry had a queue before or has
	 * one now. Entries with no queue before or after do not count.
	 */
	void refreshGroups(boolean change) {
		for (int i = 0; i < groups.size(); i++) {
			Troop item = groups.get(i);
			List<?> history = gameData.upgradeQueue;
			if (item.queue != null) {
				change = true;
			}
			item.queue = null;
			// Locks the shared list itself while scanning it, and its size is read once inside the
			// lock.
			if (history != null) synchronized (history) {
				for (int j = 0, end = history.size(); j < end; j++) {
					Map<?, ?> record = (Map<?, ?>) history.get(j);
					if (record != null) {
						// A record matches by its T value equal to the entry key. Every matching
						// record is added, so one entry can hold several.
						if (item.key.equals(record.get("T"))) {
							if (item.queue == null) {
								item.queue = new ArrayList<>();
							}
							item.queue.add(record);
							change = true;
						}
					}
				}
			}
		}
		
		if (change && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void showGroupDialog(int groupPosition, boolean flag) {
		// expand grid
		getExpandableListView().expandGroup(groupPosition);

		// open dialog box
		Troop troop = (Troop)getExpandableListAdapter().getGroup(groupPosition);
		// Child clicks pass true and open the dialog even for disabled entries. Collapses pass
		// false and need enabled.
		if (troop != null && (troop.enabled || flag)) {
			// resource name (level)
			String title = troop.name + " (" + getResources().getString(R.string.level) + troop.level + ")";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(troop.desc);

			builder.setNegativeButton(R.string.alert_button_close, null);

			// active state
			if (troop.queue == null && troop.currentLevel < troop.level) {
				builder.setPositiveButton(R.string.btn_upgrade, new ResearchConfirmListener(this, troop));
			} else {
				builder.setNeutralButton(R.string.alert_button_stop, new ResearchCancelListener(this, troop));
			}
			builder.show();
		}
	}

	private void expandAllGroups() {
		int count = getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < count; i++) {
			getExpandableListView().expandGroup(i);
		}
		// Removing the indicator leaves no expand arrow, since every group stays open.
		getExpandableListView().setGroupIndicator(null);
	}
	
	// Start upgrading
	public void startResearch(String tag) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		// RU starts and RC cancels an upgrade, both for the current city and the entry tag.
		params.put("OP", "RU");
		params.put("CID", gameData.currentCityId);
		params.put("T", tag);
		apiClient.send(params);
	}

	// Cancel upgrading
	public void cancelResearch(String tag) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("OP", "RC");
		params.put("CID", gameData.currentCityId);
		params.put("T", tag);
		apiClient.send(params);
	}

	/**
	 * Activity
	 */
	private String tag;
	private int level;

	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		showGroupDialog(groupPosition, true);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiClient = new ServerConnection(getParent());
		// This pairs with the unbind in onDestroy rather than with pause and resume.
		apiClient.bind();

		// detect intent
		Intent intent = getIntent();
		tag = intent.getStringExtra("T");
		// The level extra defaults to 0 and is used only by the adapter.
		level = intent.getIntExtra("L", 0);

		// load research
		loadResearch();
		adapter = new BuildingListAdapter(this, groups, tag, level);
		setListAdapter(adapter);

		// to expand
		expandAllGroups();
		// The refresh runs until onDestroy cancels it.
		timer.scheduleRefresh(1000);
	}

	// clear the activity
	@Override
	protected void onDestroy() {
		apiClient.unbind();
		timer.cancelRefresh();
		super.onDestroy();
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		showGroupDialog(groupPosition, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		apiClient.attach();
		
		// Forcing change makes the adapter redraw on every resume.
		refreshGroups(true); // check status
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Rebuilds the whole list on each focus gain, for example after a dialog closes.
			loadResearch(); // reload
		}
	}
}
