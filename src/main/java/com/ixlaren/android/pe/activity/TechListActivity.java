package com.ixlaren.android.pe.activity;

import android.app.ExpandableListActivity;
import android.os.Bundle;

import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TechListActivity extends ExpandableListActivity {
	
	private final PlayerState appConfig = PlayerState.getInstance();
	
	private BuildingListAdapter adapter = null;
	
	private List entries = new ArrayList();
	
	private TechRefreshHandler refreshTimer = new TechRefreshHandler(this);

	private ServerConnection connection;
	
	/**
	 * Updates the remaining time of timed entries and drops the first expired one.
	 *
	 * @param clear whether the list should be refreshed in any case
	 */
	final void refreshCountdowns(boolean clear) {
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			Troop item = (Troop)iter.next();

			// Entries without a positive duration are untimed and never count down.
			if (item.duration<=0) continue;

			// duration is in seconds and techLevelsTime in milliseconds. Example: duration 60,
			// techLevelsTime 45 000 ms ago gives remaining 15. The row's time shows it.
			item.timePrice = item.remaining = (int)(item.duration - (System.currentTimeMillis() - appConfig.techLevelsTime)/1000);
			if (item.remaining<0) {
				// The loop stops right after the removal because the iterator is invalid after a
				// structural change. So at most one expired entry drops per call.
				entries.remove(item);
				break;
			}

			// Any timed entry still running forces a redraw even when clear was false.
			clear = true;
		}

		if (clear && adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Expand all group.
	 */
	private void expandAllGroup() {
		for(int i=0; i< getExpandableListAdapter().getGroupCount(); i++){
			getExpandableListView().expandGroup(i); 
		}
	    getExpandableListView().setGroupIndicator(null); // Hide the group indicator
	}
	
	
	/**
	 * Load entries.
	 */
	public void loadEntries() {

		Map levelByType = new HashMap();
		Map timeByType = new HashMap();
        if (appConfig.techLevels!=null) {
        	Iterator iter = appConfig.techLevels.iterator();
        	while (iter.hasNext())	{
        		final Map rule = (Map)iter.next();
        	
        		// Maps type key "T" to level "L" and time "TR". When several rules share a type,
        		// the last one wins.
        		levelByType.put(rule.get("T"),rule.get("L"));
        		timeByType.put(rule.get("T"),rule.get("TR"));
        	}
        }
        
        List list = new ArrayList();

		Iterator iter = appConfig.loadTechs(null).iterator();
		while (iter.hasNext()) {
			Troop b = (Troop)iter.next();
			
			Integer level = (Integer)levelByType.get(b.key);
			Number time = (Number)timeByType.get(b.key);

			// Keeps only tasks whose type has a rule and whose level equals that rule's level.
			if (level==null || b.level!=level) continue;

			// Progress fields are reset on the copy, not on the object loadTechs returned.
			b = b.copy();

			b.startedAt = -1;
			b.elapsed = 0;
			b.accrued = 0;
			b.remaining = 0;
			b.tag = null;
			b.checked = false;
			
			if (time!=null) {
				// Without a "TR" value the task keeps its own duration.
				b.duration = time.longValue();
			}
			
			b.bitmap = BitmapCache.getInstance(this).getBitmap(b.icon,false);

		    list.add(b);
		}
        
		// Refilled in place because this list object is the one handed to the adapter.
		entries.clear();
		entries.addAll(list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        connection = new ServerConnection(this.getParent());
        connection.bind();
		
		this.loadEntries();
		adapter = new BuildingListAdapter(this,
        		entries,
        		null,
        		0);
        setListAdapter(adapter);

        expandAllGroup();
		
		refreshTimer.scheduleRefresh(1000);
	}
	
	@Override
	protected void onDestroy() {
		connection.unbind();
		refreshTimer.cancelRefresh();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		connection.attach();
		
		this.loadEntries();
		// Forces a redraw so countdowns show times recomputed from the reloaded list.
		this.refreshCountdowns(true);
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			this.loadEntries();
			// The refilled list is shown, as on resume.
			this.refreshCountdowns(true);
		}
    }

}
