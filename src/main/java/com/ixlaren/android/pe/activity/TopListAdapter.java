/*
 * Feeds a ranking list from a collection of maps, one row per entry: NA is the name, X and Y the
 * position and N the score. Rows are inflated once and reused through TopListViewHolder.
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

/**
 * Adapter for generic top lists.
 */
class TopListAdapter extends BaseAdapter {

  // Rows
  private List items = new ArrayList();

  // Inflater
  private LayoutInflater inflater;
  /**
   * Shared player state, used here to resolve @-prefixed names and to format scores.
   */
  private final PlayerState settings = PlayerState.getInstance();

  public TopListAdapter(Context context, Collection newItems, boolean global) {
    this.inflater = LayoutInflater.from(context);
    // A null collection gives an empty list; otherwise the elements are added to this adapter's
    // own list, so later changes to the source collection do not show.
    if (newItems != null) {
      items.addAll(newItems);
    }
  }

  public int getCount() {
    return items.size();
  }

  public Object getItem(int position) {
    if (position < items.size()) {
      return items.get(position);
    } else {
      return null;
    }
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    // Fetch or create row
    View row = convertView;
    TopListViewHolder holder;
    if (row == null) {
      row = inflater.inflate(R.layout.top_list_item, null);
      holder = new TopListViewHolder();
      holder.nameView = (TextView) row.findViewById(R.id.text);
      holder.subView = (TextView) row.findViewById(R.id.subtext);
      holder.scoreView = (TextView) row.findViewById(R.id.score);
      row.setTag(holder);
    } else {
      holder = (TopListViewHolder) convertView.getTag();
    }
    // Initialize text
    Map values = (Map) items.get(position);
    try {
      String name = (String) values.get("NA");
      // Names starting with @ are looked up through resolveString, others are shown as given; an
      // empty name skips the lookup.
      if (name.length() > 0 && name.charAt(0) == '@') {
        name = settings.resolveString(name);
      }
      holder.nameView.setText(name);
      // X 12 and Y 7 give "(12,7)"; a missing coordinate prints as null.
      holder.subView.setText("(" + (Integer) values.get("X") + ","
          + (Integer) values.get("Y") + ")");
      long scoreValue = ((Number) values.get("N")).longValue();
      holder.scoreView.setText(settings.formatNumber(scoreValue));
    } catch (Exception e) {
      // A bad entry, such as a missing name or score, is only logged; the row is still returned,
      // possibly with a recycled row's old text.
      Log.e("P", e.toString());
      e.printStackTrace();
    }
    return row;
  }
}
