package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlaren.android.pe.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Adapter over a fixed list of group member maps. Unlike the paged adapters, it has no loading row,
 * so getCount equals the list size.
 */
class MemberListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List items;
	
	/* constructor */
	public MemberListAdapter(final Context context, final List list) {
		this.inflater = LayoutInflater.from(context);
		this.items = list;
	}
	
	public int getCount() {
		return this.items.size();
	}

	public Object getItem(final int position) {
		if (position < this.items.size()) {
			return items.get(position);
		}
		return null;
	}

	public long getItemId(final int position) {
		return position;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary
		// calls
		MemberRowHolder holder;

		if (convertView == null) {
			// Shares the top_list_item row layout with GroupRankAdapter.
			convertView = inflater.inflate(R.layout.top_list_item,
					null);
			// Creates a ViewHolder and stores references to the child views
			holder = new MemberRowHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.subtext = (TextView) convertView.findViewById(R.id.subtext);
			holder.score = (TextView) convertView.findViewById(R.id.score);
			holder.note = (TextView) convertView.findViewById(R.id.note);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (MemberRowHolder) convertView.getTag();
		}

		// position is always below getCount here, so no bounds check is needed.
		Map item = (Map) items.get(position);

		holder.text.setText((String) item.get("NA"));

		if (item.containsKey("GRN")) {
			holder.subtext.setText((String) item.get("GRN"));
		} else {
			holder.subtext.setText("");
		}

		// score
		holder.score.setText(String.valueOf(item.get("RE")));

		// A missing "RA" shows as an empty note rather than "null".
		String extra = (String) item.get("RA");
		if (extra == null) {
			extra = "";
		}
		holder.note.setText(extra);

		// "AT" is in milliseconds, unlike mail times, which are in seconds.
		if (item.get("AT") != null) {
			Date oDate = new Date(((Number) item.get("AT"))
					.longValue());
			CharSequence friendlyTime = DateFormat.format(
					"MM-dd kk:mm:ss", oDate);
			holder.time.setText(friendlyTime);
		} else {
			holder.time.setText("");
		}

		return convertView;
	}
}
