/*
 * Lists the troop types a building can train as always-expanded groups, with each type's queued
 * training orders as children. Troops come from a DataLoader query passed in the SQL extra.
 * updateItems scales prices once by level and tech, syncs owned counts from the city, attaches
 * entries from gameData.trainingQueues, and notifies the adapter when anything changed. It runs on
 * create, resume and focus, and RecruitRefreshHandler is started with schedule(1000) in onCreate
 * and cancelled in onDestroy. Tapping a group opens RecruitActivity for that troop; tapping a
 * queued order offers cancel or accelerate.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.DataLoader;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class RecruitListActivity extends ExpandableListActivity
{
	private ServerConnection sender;

	private BuildingListAdapter adapter = null;
	private ArrayList recruitItems = null;
	private String typeId;
	private int buildingId, level;
	/**
	 * Set after the first pass that has items, so later refreshes do not scale the prices again.
	 */
	private boolean pricesScaled = false;
	private final PlayerState gameData = PlayerState.getInstance();

	private void expandAllGroups()
	{
		ExpandableListAdapter adapter = getExpandableListAdapter();

		for (int i = 0; i < adapter.getGroupCount(); i++)
			getExpandableListView().expandGroup(i);
		// The expand indicator is removed because groups are kept open.
		getExpandableListView().setGroupIndicator(null);
	}

	private RecruitRefreshHandler refreshTimer = new RecruitRefreshHandler(this);

	final void updateItems()
	{
		boolean hasChanged = false;

		if (recruitItems != null)
		{
			double corpsLevel = gameData.getTechBonus(typeId, 0);
			double timeFactor = gameData.getDouble("ST", 1);
			for (int i = 0; i < recruitItems.size(); i++)
			{
				Troop item = (Troop) recruitItems.get(i);
				item.levelText = gameData.getLevelText(item.key);

				// Prices are scaled once, on the first pass. Example: level 5 with ST 1 scales
				// time by 0.85, and a corps level of 0.1 scales gold and food by 0.9.
				if (!pricesScaled)
				{
					item.timePrice *= (1.0f - 0.03f * level) / timeFactor;
					item.goldCost *= (1 - corpsLevel);
					item.foodCost *= (1 - corpsLevel);
				}
				Map troop = gameData.findCityTroop(item.key);
				if (troop != null)
				{
					// A changed owned count marks the list as changed.
					if (item.count != ((Number) troop.get("N")).longValue())
					{
						item.count = ((Number) troop.get("N")).longValue();
						hasChanged = true;
					}
				}

				item.bitmap = BitmapCache.getInstance(this).getBitmap(item.icon, false);
			}
			// Stays false while recruitItems is null, so scaling waits until items exist.
			pricesScaled = true;
		}

		// Get queued recruits.
		SortedMap<Integer, Map> queued;
		// The shared trainingQueues map is locked only while this building's queue is fetched.
		synchronized (gameData.trainingQueues)
		{
			queued = gameData.trainingQueues.get(buildingId);
		}
		// Queues are rebuilt on every pass; an item that had entries counts as changed, so the
		// adapter is notified even if the queue is the same.
		for (int i = 0; recruitItems != null && i < recruitItems.size(); i++)
		{
			Troop item = (Troop) recruitItems.get(i);
			if (item.queue != null)
				hasChanged = true;
			item.queue = null;
			if (queued != null)
			{
				for (Map build : queued.values())
				{
					// Entries match by troop key in T and are added in the sorted map's key order.
					if (item.key.equals(build.get("T")))
					{
						if (item.queue == null)
							item.queue = new ArrayList();
						item.queue.add(build);
						hasChanged = true;
					}
				}
			}
		}

		// The first call in onCreate runs before the adapter exists, so it only prepares the
		// items.
		if (hasChanged && (adapter != null))
			adapter.notifyDataSetChanged();
	}

	public void sendCancelRequest(int eid)
	{
		Map<String, Object> cancel = new HashMap<String, Object>();
		cancel.put("OP", "TC");
		cancel.put("CID", gameData.currentCityId);
		cancel.put("EID", eid);
		sender.send(cancel);
	}

	public void sendAccelerateRequest(int eid)
	{
		Map<String, Object> acceleration = new HashMap<String, Object>();
		acceleration.put("OP", "TA");
		acceleration.put("CID", gameData.currentCityId);
		acceleration.put("EID", eid);
		sender.send(acceleration);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		ExpandableListAdapter adapter = getExpandableListAdapter();
		Map item = (Map) adapter.getChild(groupPosition, childPosition);
		// Null children are ignored, and the click is reported as handled either way.
		if (v.isEnabled() && (item != null))
		{
			AlertDialog.Builder stopping = new AlertDialog.Builder(this);
			stopping.setTitle(R.string.alert_confirm);
			stopping.setMessage(R.string.alert_cancel_hint);

			stopping.setPositiveButton(R.string.alert_button_stop, new CancelRecruitClickListener(this, item));
			stopping.setNeutralButton(R.string.btn_accelerate, new RecruitAccelerateClickListener(this, item));
			stopping.setNegativeButton(R.string.alert_button_close, null);
			stopping.show();
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Built here, but bound on each resume and unbound on each pause.
		sender = new ServerConnection(getParent());

		Intent intent = getIntent();
		buildingId = intent.getIntExtra("BID", 0);
		typeId = intent.getStringExtra("T");
		level = intent.getIntExtra("L", 0);

		// Without SQL, recruitItems stays null and updateItems skips all item work.
		String sql = intent.getStringExtra("SQL");
		DataLoader loader = new DataLoader(getApplicationContext());
		if (sql != null)
		{
			loader.open();
			recruitItems = loader.loadTroops(sql);
			loader.close();
		}

		updateItems();

		adapter = new BuildingListAdapter(this, recruitItems, typeId, level);
		setListAdapter(adapter);

		expandAllGroups();
		refreshTimer.schedule(1000);
	}

	@Override
	protected void onDestroy()
	{
		refreshTimer.cancel();

		super.onDestroy();
	}

	@Override
	public void onGroupCollapse(int groupPosition)
	{
		// Expand the group back.
		getExpandableListView().expandGroup(groupPosition);

		// Collapsing is how a group tap arrives, so the group is re-expanded first and then used
		// to open the recruit screen.
		ExpandableListAdapter adapter = getExpandableListAdapter();
		Troop unit = (Troop) adapter.getGroup(groupPosition);
		// Null or disabled units open nothing; N is not set, so RecruitActivity opens in recruit
		// mode.
		if ((unit != null) && unit.enabled)
		{
			Intent recruitIntent = new Intent(this, RecruitActivity.class);
			recruitIntent.putExtra("BID", buildingId);
			recruitIntent.putExtra("H", unit.host);
			recruitIntent.putExtra("T", unit.key);
			recruitIntent.putExtra("L", level);
			// Returning here resumes this activity, so updateItems reloads counts and queues.
			startActivityForResult(recruitIntent, 3);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		sender.unbind();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		sender.bind();
		sender.attach();

		updateItems();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
			updateItems();
	}
}
