/*
 * List adapter that shows map entries, each a Map read by key, in top_list_item rows. The
 * constructor copies the collection into the adapter's own list, so entries added to or removed
 * from the source later do not show until a new adapter is made. getView reuses rows through a
 * MapEntryHolder kept as the view tag. It fills in the name, the coordinates with an optional "ON"
 * text, and a score formatted by the shared PlayerState.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class MapEntryAdapter extends BaseAdapter {
	private List items = new ArrayList();
	private LayoutInflater inflater;
	private final PlayerState gameData = PlayerState.getInstance();

	public MapEntryAdapter(Context context, Collection coll) {
		inflater = LayoutInflater.from(context);
		items.addAll(coll);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		// An index at or past the end gives null rather than an exception.
		return index < items.size() ? items.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup group) {
		MapEntryHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.top_list_item, null);

			holder = new MapEntryHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.text);
			holder.subtextView = (TextView) convertView
					.findViewById(R.id.subtext);
			holder.scoreView = (TextView) convertView.findViewById(R.id.score);

			convertView.setTag(holder);
		} else {
			holder = (MapEntryHolder) convertView.getTag();
		}

		Map map = (Map) items.get(index);
		// Cleared first, so a recycled row keeps no text of another entry.
		holder.nameView.setText("");
		holder.subtextView.setText("");
		holder.scoreView.setText("");

		try {
			String name = (String) map.get("NA");

			// A name beginning with '@' is passed to resolveString and its result is shown; an
			// empty name is shown as it is.
			if (name.length() > 0 && name.charAt(0) == '@')
				name = gameData.resolveString(name);
			holder.nameView.setText(name);

			// For X 3 and Y 7 this gives "(3,7)", and an ON value of "x" turns it into "(3,7) x".
			String text = "(" + ((Integer) map.get("X")) + ","
					+ ((Integer) map.get("Y")) + ")";
			String on = (String) map.get("ON");

			if (on != null) {
				text += " " + on;
			}

			holder.subtextView.setText(text);
			holder.scoreView.setText(gameData
					.formatNumber(((Number) map.get("N")).longValue()));
		} catch (Exception e) {
			// A missing or wrong-typed key is only logged. The row is still returned with the
			// fields set so far, the others blank.
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		return convertView;
	}
}
