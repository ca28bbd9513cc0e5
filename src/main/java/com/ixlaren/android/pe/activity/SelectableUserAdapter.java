/*
 * Backs a checkbox list of users. SelectionToggleListener, made for each row in getView, flips an
 * entry in the selected map, which getSelected hands out. The items list is fixed at construction,
 * while selected lasts as long as the adapter. Checks survive row recycling because getView sets
 * each checkbox from selected and not from the reused view.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A checkable list of users from PlayerState.cityArmies, leaving out the current player. The
 * selection is keyed by UID.
 */
public class SelectableUserAdapter extends BaseAdapter {
	/**
	 * Package-visible so SelectionToggleListener can check its position against the list size.
	 */
	List items = new ArrayList();
	/**
	 * Keyed by the Long UID, so selected users come out in ascending UID order; the values are the
	 * user maps.
	 */
	Map selected = new TreeMap();
	private LayoutInflater inflater;
	private final PlayerState dataManager = PlayerState.getInstance();

	public SelectableUserAdapter(Context context) {
		inflater = LayoutInflater.from(context);

		// A null cityArmies gives an empty list. Every entry needs a numeric "UID", and entries are
		// read only once, here.
		if (dataManager.cityArmies != null) {
			for (int i = 0; i < dataManager.cityArmies.size(); i++) {
				Map map = (Map) dataManager.cityArmies.get(i);

				if (((Number) map.get("UID")).longValue() == dataManager
						.getId())
					continue;
				items.add(map);
			}
		}
	}

	public Map getSelected() {
		// Returns the map itself, not a copy, so changes made by the caller show in the list.
		return selected;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return i < items.size() ? items.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup group) {
		SelectableItemHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_text_choice, null);

			holder = new SelectableItemHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
			holder.nameView = (TextView) convertView.findViewById(R.id.text);
			holder.time1View = (TextView) convertView.findViewById(R.id.time1);
			holder.time2View = (TextView) convertView.findViewById(R.id.time2);
			convertView.setTag(holder);
		} else {
			holder = (SelectableItemHolder) convertView.getTag();
		}
		Map item = (Map) items.get(i);
		long id = ((Number) item.get("UID")).longValue();

		// A new listener on each bind ties the checkbox to this row's position and UID, replacing
		// the one left by the view's previous row.
		holder.checkBox
				.setOnClickListener(new SelectionToggleListener(this, i, id, item));
		holder.nameView.setText((String) item.get("ON"));
		holder.time1View.setText(dataManager
				.formatNumber(((Number) item.get("N")).longValue()));
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.checkBox.setChecked(selected.containsKey(id));
		return convertView;
	}
}
