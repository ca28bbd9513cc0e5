/*
 * Shows an expandable list of buildings loaded through DataLoader using the SQL extra. Gold and
 * food costs get the "bu_cost" tech discount, and time, point, token and bonus values are scaled
 * by the "RP" ratio. Every group is kept expanded, so a collapse is read as the user picking that
 * building. When opened with X and Y coordinates it uses its own layout, drops buildings already
 * at their limit and returns the pick as its own result. Otherwise it sets the result on its
 * parent activity. The close button cancels.
 */
package com.ixlaren.android.pe.activity;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.DataLoader;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.Troop;

import java.util.ArrayList;
import java.util.Iterator;

public class BuildListActivity extends ExpandableListActivity implements View.OnClickListener
{
	private int originX;
	private int originY;
	private int buildId;
	private DataLoader database;
	private final PlayerState gameData = PlayerState.getInstance();

	// 把組群結構全部展開
	private void expandAllGroups()
	{
		for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++)
		{
			getExpandableListView().expandGroup(i);
		}

		// Removing the group indicator hides the expand arrow, since groups are never meant to
		// stay collapsed.
		getExpandableListView().setGroupIndicator(null);
	}

	// 把已達數量上限的項目移除
	private void removeFinishedGroups(ArrayList results)
	{
		PlayerState gameData = PlayerState.getInstance();

		Iterator iter = results.iterator();

		while (iter.hasNext())
		{
			Troop troop = (Troop)iter.next();

			// A limit of 0 means unlimited. Otherwise a building is dropped once the number owned,
			// counted from level 0, reaches the limit; for example limit 1 with one owned removes
			// it.
			if (troop.limit != 0 && gameData.countLevel(troop.key, 0) >= troop.limit)
			{
				iter.remove();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Cancels the pick, which leaves the caller with RESULT_CANCELED.
		setResult(RESULT_CANCELED, null);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();

		super.onCreate(savedInstanceState);

		// -1 in either coordinate means the list was opened without map coordinates.
		originX = intent.getIntExtra("X", -1);
		originY = intent.getIntExtra("Y", -1);
		buildId = intent.getIntExtra("BID", 0);

		// Get the query from caller
		String query = intent.getStringExtra("SQL");
		ArrayList results = null;

		database = new DataLoader(this);

		// Without an SQL extra nothing is loaded and the adapter receives a null list.
		if (query != null)
		{
			database.open();
			results = database.loadBuildings(query);
			database.close();
		}

		if (results != null)
		{
			PlayerState gameData = PlayerState.getInstance();
			// With the default discount of 0.0 costs are unchanged. With 0.2, a gold cost of 1000
			// becomes 800, and fractions are truncated by the long cast (999 at 0.15 gives 849).
			double discount = this.gameData.getTechBonus("bu_cost", 0.0);
			// A ratio of 1.5 turns a timePrice of 300 into 450. The default 1.0 leaves these
			// values as loaded.
			double ratio = this.gameData.getDouble("RP", 1.0);

			for (int i = 0; i < results.size(); i++)
			{
				// 查詢擁有數量
				((Troop)results.get(i)).count = gameData.countLevel(((Troop)results.get(i)).key, 0);

				double discountedGold = ((Troop)results.get(i)).goldCost * (1 - discount);
				((Troop)results.get(i)).goldCost = (long)discountedGold;

				double discountedFood = ((Troop)results.get(i)).foodCost * (1 - discount);
				((Troop)results.get(i)).foodCost = (long)discountedFood;

				((Troop)results.get(i)).timePrice = (int)(((Troop)results.get(i)).timePrice * ratio);
				((Troop)results.get(i)).pointCost = (int)(((Troop)results.get(i)).pointCost * ratio);
				((Troop)results.get(i)).tokenCost = (int)(((Troop)results.get(i)).tokenCost * ratio);
				((Troop)results.get(i)).bonus = (int)(((Troop)results.get(i)).bonus * ratio);

				((Troop)results.get(i)).bitmap = BitmapCache.getInstance(this).getBitmap(
						((Troop)results.get(i)).icon, true);
			}

			// opened with map coordinates
			if (originX != -1 && originY != -1)
			{
				// change layout settings
				setContentView(R.layout.expandable_list);

				// Removal happens after the costs are adjusted and only in coordinate mode; the
				// tabbed list keeps buildings that are at their limit.
				removeFinishedGroups(results);
			}
		}

		// In the tab case no layout was set, so the activity's default list layout is used.
		this.setListAdapter(new BuildingListAdapter(this, results, null, 0));

		Button button = (Button)findViewById(R.id.btn_close);

		// The close button is looked up and may be absent, for example when no layout was set
		// above; hence the null check.
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		expandAllGroups();
	}

	@Override
	public void onGroupCollapse(int groupPosition)
	{
		// 鎖住父項目的展開
		getExpandableListView().expandGroup(groupPosition);

		Troop group = (Troop)getExpandableListAdapter().getGroup(groupPosition);

		// Null or disabled buildings are only re-expanded and return nothing.
		if (group != null && group.enabled)
		{
			Intent intent = new Intent();

			intent.putExtra("X", originX);
			intent.putExtra("Y", originY);
			intent.putExtra("BID", buildId);
			intent.putExtra("T", group.key);
			intent.putExtra("L", group.level);

			if (originX != -1 && originY != -1)
			{
				setResult(RESULT_OK, intent);
			}
			else
			{
				// Inside a tab host the result is given to the parent activity, since the host is
				// what the caller started.
				getParent().setResult(RESULT_OK, intent);
			}

			finish();
		}
	}
}
