/*
 * Binds a list of Troop records into an expandable list. Each group row shows one record's costs,
 * output, capacity and up to two prerequisites, and each child row shows one entry of that
 * record's queue with a countdown and a timestamp. getGroupView inflates or reuses a row, caches
 * its views in a GroupViewHolder, and calls bindBuilding. bindBuilding fills the cost fields and
 * passes prerequisites to bindRequirements, whose result decides whether the row is enabled. Cost
 * and requirement colours compare against the live PlayerState singleton, so a row reflects
 * current resources each time it is rebound. Labels and colours are read from resources once, in
 * the constructor.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.Troop;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class BuildingListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Shared game state used to format numbers and times; the cost checks below fetch the
	 * singleton again instead of reading this field.
	 */
	private final PlayerState game = PlayerState.getInstance();
	private LayoutInflater inflater;
	/**
	 * Raw list whose elements are cast to Troop wherever they are read; getGroupCount treats a
	 * null list as empty.
	 */
	private List buildings = null;
    private String levelLabel = "";
    private String goldLabel;
    private String foodLabel;
    private String perHourLabel;
    private int	redColor;
    private int	yellowColor;
    private int	greenColor;
    /**
     * Key and level of the building being considered. A requirement on this key is shown red
     * whenever its required level is above selectedLevel, whatever the player already owns.
     */
    private String selectedKey;
    private int selectedLevel;
    
	public BuildingListAdapter(Context context, List buildings, String selectedKey, int selectedLevel) {
		inflater = LayoutInflater.from(context);
		this.buildings = buildings;

		levelLabel = context.getResources().getString(R.string.level);
		goldLabel = context.getResources().getString(R.string.gold);
		foodLabel = context.getResources().getString(R.string.food);
		perHourLabel = context.getResources().getString(R.string.per_hour);
		redColor = context.getResources().getColor(R.color.red);
		greenColor = context.getResources().getColor(R.color.green);
		yellowColor = context.getResources().getColor(R.color.yellow);
		this.selectedKey = selectedKey;
		this.selectedLevel = selectedLevel;
	}

	/**
	 * Writes a gold amount and a food amount into v on separate lines, each followed by its unit
	 * label and the suffix; cost1 120 and cost2 30 give 120, the gold label and suffix, a line
	 * break, then 30, the food label and suffix. A value of zero or below is left out, and when
	 * both are left out, label t and value v are hidden so no empty line remains.
	 */
	private void bindCostLine(TextView t, TextView v, int cost1, int cost2, String suffix) {
		String sb = "";
		if (cost1 > 0) {
			sb += cost1 + " " + goldLabel + suffix + " ";
		}
		if (cost2 > 0) {
			if (cost1 > 0) {
				sb += "\n";
			}
			sb += cost2 + " " + foodLabel + suffix + " ";
		}
		if (cost1 > 0 || cost2 > 0) {
			v.setText(sb);
			t.setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
		} else {
			t.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		}
	}
	 
	/**
	 * Fills every group-row view from one Troop and returns whether its prerequisites are met.
	 * Each optional field is set visible or gone explicitly, because the holder may come from a
	 * recycled row that showed a different record.
	 */
	private boolean bindBuilding(GroupViewHolder holder, Troop b) {
		
		// A negative count leaves the number text as it was.
		if (b.count >= 0)
			holder.numText.setText(game.formatShort(b.count));
		if (b.goldCost > 0)
		{
			String cost = b.goldCost + " ";
			// Only a cost above what the player holds turns red; 500 gold against 500 accrued
			// stays green.
			if (b.goldCost > PlayerState.getInstance().getGoldAccrued())
				holder.goldCostText.setTextColor(redColor);
			else
				holder.goldCostText.setTextColor(greenColor);
			holder.goldCostText.setText(cost);
			holder.goldCostText.setVisibility(View.VISIBLE);
			holder.goldIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.goldCostText.setVisibility(View.GONE);
			holder.goldIcon.setVisibility(View.GONE);
		}
		if (b.foodCost > 0)
		{
			String cost = b.foodCost + " ";
			if (b.foodCost > PlayerState.getInstance().getFoodAccrued())
				holder.foodCostText.setTextColor(redColor);
			else
				holder.foodCostText.setTextColor(greenColor);
			holder.foodCostText.setText(cost);
			holder.foodCostText.setVisibility(View.VISIBLE);
			holder.foodIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.foodCostText.setVisibility(View.GONE);
			holder.foodIcon.setVisibility(View.GONE);
		}
		if (b.timePrice > 0)
		{
			String time = PlayerState.getInstance().formatTime(b.timePrice);
			holder.timeCostText.setText(time);
			holder.timeCostText.setVisibility(View.VISIBLE);
			holder.timeIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.timeCostText.setVisibility(View.GONE);
			holder.timeIcon.setVisibility(View.GONE);
		}
		{
			// Hidden first so it stays gone when neither a point nor a token cost applies; the two
			// blocks below may show it again.
			holder.pointCostText.setVisibility(View.GONE);
		}
		if (b.pointCost > 0)
		{
			String point = b.pointCost + " ";
			if (b.pointCost > PlayerState.getInstance().points)
				holder.pointCostText.setTextColor(redColor);
			else
				holder.pointCostText.setTextColor(greenColor);
			holder.pointCostText.setText(point);
			holder.pointCostText.setVisibility(View.VISIBLE);
			holder.pointIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.pointIcon.setVisibility(View.GONE);
		}
		// Token cost shares the point cost text view
		if (b.tokenCost > 0)
		{
			// When both costs are positive, this block runs last, so the token amount and colour
			// replace the point ones while both icons stay visible.
			String token = b.tokenCost + " ";
			if (b.tokenCost > PlayerState.getInstance().tokenCount)
				holder.pointCostText.setTextColor(redColor);
			else
				holder.pointCostText.setTextColor(greenColor);
			holder.pointCostText.setText(token);
			holder.pointCostText.setVisibility(View.VISIBLE);
			holder.tokenIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.tokenIcon.setVisibility(View.GONE);
		}
		// Production per hour gets the per-hour suffix; capacity gets none.
		bindCostLine(holder.proLabel, holder.proText, b.goldPerHour, b.foodPerHour, perHourLabel);
		bindCostLine(holder.capLabel, holder.capText, b.goldCapacity, b.foodCapacity, "");
		{
			String name = b.name;
			// The level label is joined to the number with no space; level 3 gives the name, a
			// space, then the label and 3 in parentheses.
			if (b.level >= 0)
				name += " (" + levelLabel + b.level + ")";
			holder.nameText.setText(name);
		}
		holder.descText.setText(b.desc);
		holder.icon.setImageBitmap(b.bitmap);
		
		// Requirements are bound last, and their result becomes this method's return value.
		return bindRequirements(holder, b.requirements);
	}

	// Shows up to two requirements; returns true when every listed requirement is met.
	private boolean bindRequirements(GroupViewHolder holder, String requirements) {
		PlayerState game = PlayerState.getInstance();
		int matches = 0;
		int n = 0;
		// A null or empty string means no prerequisites: all requirement views are hidden, and
		// with n at 0 the method returns true.
		if (requirements != null && requirements.length() > 0) 
		{
			try {
				@SuppressWarnings("unchecked")
				Map<String, Integer> m = (Map<String, Integer>) JsonMapperHolder.getMapper().readValue(requirements, Map.class);
				// Both slots are cleared first, because a slot only gets text when findBuilding
				// finds the building.
				holder.reqTexts[0].setText("");
				holder.reqTexts[1].setText("");
				for (String key: m.keySet()) {
					Integer level = m.get(key);
					// Only two slots show: later requirements reuse the last one, and each is checked.
					TextView slot = holder.reqTexts[Math.min(n, holder.reqTexts.length - 1)];
					Troop b = game.findBuilding(key, level);
					if (b != null)
						slot.setText(b.name + " (" + levelLabel + level + ")");
					// The selected-building check comes first, so a key equal to selectedKey with
					// selectedLevel below the required level counts as unmet even if countLevel
					// would report it as owned.
					if (selectedKey != null && key.equals(selectedKey) && selectedLevel < level) 
					{
						slot.setTextColor(redColor);
					}
					else if (game.countLevel(key, level) > 0) 
					{
						matches++;
						slot.setTextColor(greenColor);
					} 
					else 
					{
						slot.setTextColor(redColor);
					}
							
					n++;
				}
				// Both slots are shown, then trimmed to the number of requirements: none hides the
				// label and both slots, and one hides the second slot.
				holder.reqLabel.setVisibility(View.VISIBLE);
				holder.reqTexts[0].setVisibility(View.VISIBLE);
				holder.reqTexts[1].setVisibility(View.VISIBLE);
			
				if (n <= 1) {
					if (n == 0) {
						holder.reqLabel.setVisibility(View.GONE);
						holder.reqTexts[0].setVisibility(View.GONE);
					}
					holder.reqTexts[1].setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// On a parse or lookup failure the error is logged, visibility stays as the
				// recycled row had it, and the result uses the counts reached so far.
				Log.e("P", e.toString());
				e.printStackTrace();
			}
		} 
		else 
		{
			holder.reqLabel.setVisibility(View.GONE);
			holder.reqTexts[0].setVisibility(View.GONE);
			holder.reqTexts[1].setVisibility(View.GONE);
		}
		// Two requirements with one met give 1 >= 2, which is false.
		return matches >= n;
	}
	
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the queue entry at childPosition, or null when the record has no queue.
        return ((Troop)buildings.get(groupPosition)).queue != null?((Troop)buildings.get(groupPosition)).queue.get(childPosition):null;
    }
    
	@Override
	public long getChildId(int groupPosition, int childPosition) { return childPosition; }

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		ChildViewHolder holder;
		if (convertView == null)
		{
			// A new row caches its four views in a ChildViewHolder stored as the tag, and recycled
			// rows read it back.
			convertView = inflater.inflate(R.layout.list_item_text_icon2, null);
			holder = new ChildViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.text = (TextView)convertView.findViewById(R.id.text);
			holder.time1 = (TextView)convertView.findViewById(R.id.time1);
			holder.time2 = (TextView)convertView.findViewById(R.id.time2);
			convertView.setTag(holder);
		}
		else 
		{
			holder = (ChildViewHolder)convertView.getTag();
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> row = (Map<String, Object>) ((Troop)buildings.get(groupPosition)).queue.get(childPosition);
		if (row != null)
		{
			if (row.containsKey("ICON"))
			{
				// With no ICON entry the background is cleared to 0, so a recycled row drops its
				// old icon.
				holder.icon.setBackgroundResource((Integer)row.get("ICON"));
			}
			else
				holder.icon.setBackgroundResource(0);
			holder.text.setText((String)row.get("NAME"));
			Number rem = (Number)row.get("TR");
			Number total = (Number)row.get("TT");
			// time2's current colours are captured so that time1 can be set to them when it shows
			// a total, replacing any yellow left by a recycled row.
			ColorStateList color = holder.time2.getTextColors();

			long time;
			// A running entry with TR and ET counts down. With TR 600 and ET stamped 90000 ms ago,
			// time is 600 - 90 = 510 seconds, shown in yellow. Otherwise the total is shown, and
			// with neither value the time is 0.
			if (rem != null && row.containsKey("ET"))
			{
				// Remaining seconds, less the time elapsed since the entry was stamped
				time = rem.longValue() - (System.currentTimeMillis() - (Long)row.get("ET"))/1000;
				holder.time1.setTextColor(yellowColor);
			}
			else if (total != null)
			{
				time = total.longValue();
				holder.time1.setTextColor(color);
			}
			else
				time = 0;
			
			holder.time1.setText(game.formatTime(time));
			// Without a TIME entry the date text is cleared, so a reused row shows no stale date.
			if (row.containsKey("TIME"))
			{
				Date date = new Date((Long)row.get("TIME"));
				holder.time2.setText(DateFormat.format("MM-dd kk:mm:ss", date));
			}
			else
				holder.time2.setText("");
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) { return ((Troop)buildings.get(groupPosition)).queue != null?((Troop)buildings.get(groupPosition)).queue.size():0; }
	@Override
	public Object getGroup(int groupPosition) {
		// A position past the end returns null instead of throwing.
		return buildings.size() > groupPosition?buildings.get(groupPosition):null;
	}
	@Override
	public int getGroupCount() { return buildings != null?buildings.size():0;		}
	/**
	 * Ids are plain positions, matching hasStableIds returning false.
	 */
	@Override
	public long getGroupId(int groupPosition) { return groupPosition; }
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		GroupViewHolder holder;
		if (convertView == null) 
		{
			// A new row looks up every view once and keeps them in a GroupViewHolder tag; reqTexts
			// gets the two requirement slots in display order.
			convertView = inflater.inflate(R.layout.buildrow, null);
			holder = new GroupViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.goldIcon = (ImageView)convertView.findViewById(R.id.icon_gold);
			holder.foodIcon = (ImageView)convertView.findViewById(R.id.icon_food);
			holder.timeIcon = (ImageView)convertView.findViewById(R.id.icon_time);
			holder.pointIcon = (ImageView)convertView.findViewById(R.id.icon_point);
			holder.tokenIcon = (ImageView)convertView.findViewById(R.id.icon_token);
			holder.numText = (TextView)convertView.findViewById(R.id.num);
			holder.nameText = (TextView)convertView.findViewById(R.id.name);
			holder.descText = (TextView)convertView.findViewById(R.id.desc);
			holder.goldCostText = (TextView)convertView.findViewById(R.id.cost_gold);
			holder.foodCostText = (TextView)convertView.findViewById(R.id.cost_food);
			holder.timeCostText = (TextView)convertView.findViewById(R.id.cost_time);
			holder.pointCostText = (TextView)convertView.findViewById(R.id.cost_point);
			holder.proLabel = (TextView)convertView.findViewById(R.id.pro_label);
			holder.proText = (TextView)convertView.findViewById(R.id.pro);
			holder.capLabel = (TextView)convertView.findViewById(R.id.cap_label);
			holder.capText = (TextView)convertView.findViewById(R.id.cap);
			holder.reqLabel = (TextView)convertView.findViewById(R.id.req_label);
			holder.reqTexts = new TextView[2];
			holder.reqTexts[0] = (TextView)convertView.findViewById(R.id.req1);
			holder.reqTexts[1] = (TextView)convertView.findViewById(R.id.req2);
			convertView.setTag(holder);
		}
		else 
		{
			holder = (GroupViewHolder)convertView.getTag();
		}
		Troop b = ((Troop) buildings.get(groupPosition));
		// The non-short-circuit &= always calls bindBuilding, so a disabled row is still bound.
		// The result is written back to b.enabled, so once false it stays false on later binds
		// until the flag is set true again.
		boolean enabled = b.enabled;
		enabled &= bindBuilding(holder, b);
		b.enabled = enabled;
		// The enabled state applies to the whole row view.
		convertView.setEnabled(enabled);
			
		return convertView;
	}

	@Override
	public boolean hasStableIds() { return false; }
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
}
