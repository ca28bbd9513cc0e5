package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.Troop;

import java.util.ArrayList;

/**
 * Lists the troops for a fight. It also derives travel time, gold and food costs and carry from the
 * chosen counts.
 */
public class FightRowAdapter extends BaseAdapter {
	private double distance;

	ArrayList troops = null;

	private LayoutInflater inflater;

	public FightRowAdapter(Context context, ArrayList items) {
		this.inflater = LayoutInflater.from(context);
		this.troops = items;
	}

	/**
	 * Editor range is 0 to the troop's available amount; the editor shows the chosen count. Always returns false, so every row is set disabled.
	 */
	private boolean bindRow(FightRowViewHolder holder, Troop troop) {
		holder.nameView.setText(troop.name);
		holder.icon.setImageBitmap(troop.bitmap);
		holder.maxView.setText(PlayerState.getInstance().formatCount(
				troop.available, 1000L, false));
		holder.watcher.setRange(0L, troop.available);
		holder.assignField.setText(String.valueOf(troop.count));
		return false;
	}

	public double getDistance() {
		return this.distance;
	}

	/**
	 * Straight-line distance. For example, (0,0) to (3,4) gives 5.0. It must be set before the
	 * travel time is read.
	 */
	public void computeDistance(int fromX, int fromY, int toX, int toY) {
		this.distance = Math.sqrt(Math.pow(fromX - toX, 2.0)
				+ Math.pow(fromY - toY, 2.0));
	}

	// Travel time in seconds, limited by the slowest assigned troop
	public long getTravelTime() {
		// Integer.MAX_VALUE marks "nothing assigned", giving time 0. Otherwise, for example,
		// distance 5 at speed 10 gives 5*3600/10 = 1800 seconds.
		long minSpeed = Integer.MAX_VALUE;
		for (int i = 0; i < getCount(); i++) {
			Troop troop = (Troop) troops.get(i);
			if (troop.count > 0L) {
				minSpeed = Math.min(minSpeed, troop.speedBase);
			}
		}
		return minSpeed != Integer.MAX_VALUE ? (long) (getDistance()
				* 3600.0 / minSpeed) : 0L;
	}

	public long getTotalGoldCost() {
		long time = getTravelTime();
		long total = 0;
		for (int i = 0; i < getCount(); i++) {
			// Adds unkeepGold * assigned * seconds / 3600 per troop; 2 per hour, 10 troops and
			// 1800 s add 10. The running total is truncated to long after each troop.
			Troop troop = (Troop) troops.get(i);
			total = (long) (total + troop.unkeepGold * troop.count * time
					/ 3600.0);
		}
		return total;
	}

	public long getTotalFoodCost() {
		long time = getTravelTime();
		long total = 0;
		for (int i = 0; i < getCount(); i++) {
			Troop troop = (Troop) troops.get(i);
			// Uses the same per-troop rule and truncation as the gold cost, with unkeepFood.
			total = (long) (total + troop.unkeepFood * troop.count * time
					/ 3600.0);
		}
		return total;
	}

	public long getTotalCarry() {
		long total = 0;
		for (int i = 0; i < getCount(); i++) {
			Troop troop = (Troop) troops.get(i);
			// Sums carryBase * assigned over all troops; unassigned troops add 0.
			total += troop.carryBase * troop.count;
		}
		return total;
	}

	@Override
	public int getCount() {
		// A null troop list counts as empty.
		return troops != null ? troops.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		if (position < troops.size()) {
			return troops.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fetch or create view
		View row = convertView;
		FightRowViewHolder holder;
		// Each new row gets its own AssignWatcher. A recycled row keeps its watcher, and only its
		// position changes.
		if (row == null) {
			row = inflater.inflate(R.layout.fightrow, null);
			holder = new FightRowViewHolder();
			holder.icon = (ImageView) row.findViewById(R.id.icon);
			holder.nameView = (TextView) row.findViewById(R.id.name);
			holder.maxView = (TextView) row.findViewById(R.id.max);
			holder.assignField = (EditText) row.findViewById(R.id.assign);
			holder.plusButton = (Button) row.findViewById(R.id.btn_plus);
			holder.minusButton = (Button) row.findViewById(R.id.btn_minus);
			holder.watcher = new AssignWatcher(this, holder.assignField,
					holder.plusButton, holder.minusButton, holder.icon);
			row.setTag(holder);
		} else {
			holder = (FightRowViewHolder) row.getTag();
		}
		// The watcher writes edits to the troop at this position, so it must be updated on every
		// bind.
		holder.watcher.position = position;
		row.setEnabled(bindRow(holder, (Troop) troops.get(position)));
		return row;
	}

}
