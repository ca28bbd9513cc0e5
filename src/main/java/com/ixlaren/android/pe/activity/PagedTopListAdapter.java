/*
 * Feeds a ranking list page by page from PlayerState's shared cache. When getView reaches the
 * trailing loading row, it sends a QTU query for groupKey with the stored cursor. Once a page sits
 * in store.topLists, appendCachedItems has to be called to move it into items and redraw. An empty
 * cursor ends the list and removes the loading row, and the loading flag keeps one query in flight
 * at a time.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 排行数据适配器
 */
class PagedTopListAdapter extends BaseAdapter {
	/**
	 * A received page for groupKey is stored in topLists, and the cursor for the next page in
	 * topListCursors. An empty cursor string means no more pages.
	 */
	private final PlayerState store = PlayerState.getInstance();
	private ServerConnection connection;
	private List items = new ArrayList();
	private Drawable sideDrawables[] = new Drawable[3];
	private String groupKey = null; // KEY
	private boolean listEnded = false; // 信息是否加载完成
	private LayoutInflater inflater;
	/**
	 * True from sending a query until a non-empty page is appended, so getView doesn't send the
	 * query again.
	 */
	private boolean loading = false;
	
	public PagedTopListAdapter(Context context, ServerConnection connection, String key) {
		inflater = LayoutInflater.from(context);
		this.connection = connection;
		this.groupKey = key;
		sideDrawables[0] = context.getResources().getDrawable(R.drawable.side0_0);
		sideDrawables[1] = context.getResources().getDrawable(R.drawable.side1_0);
		sideDrawables[2] = context.getResources().getDrawable(R.drawable.side2_0);
		// Clearing the shared cache makes the first query go out with a null cursor and keeps
		// earlier pages for this key out of the new list.
		store.topLists.remove(groupKey);
		store.topListCursors.remove(groupKey);
	}
	
	public void appendCachedItems() {
		List buffer = (List)store.topLists.get(groupKey);
		if (buffer != null) {
			// Only a non-empty page clears loading; after an empty page loading stays set, so
			// getView sends no new query for this key.
			if (buffer.size() > 0) {
				items.addAll(buffer);
				store.topLists.remove(groupKey);
				loading = false;
			}
			// The cursor check also runs for an empty page, so an empty last page still ends the
			// list.
			if (store.topListCursors.get(groupKey) != null && ((String)store.topListCursors.get(groupKey)).length() == 0) {
				listEnded = true;
			}
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * The cursor is null for the first page, since the constructor removed it.
	 */
	public void sendQuery(String key, String cursor) {
		final Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "QTU");
		message.put("KEY", key);
		message.put("C", cursor);
		connection.send(message);
	}
	
	/**
	 * While the list isn't complete, one extra row is shown for loading.
	 *
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() {
		if (listEnded) {
			return items.size();
		} else {
			// For example, 20 items with more to come give a count of 21, and row 20 is the
			// loading row.
			return items.size() + 1;
		}
	}
	
	@Override
	public Object getItem(int position) {
		if (position < items.size()) {
			return items.get(position);
		}
		return null;
	}
	
	/**
	 * Use the array index as a unique id.
	 *
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Make a view to hold each row.
	 *
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PagedTopListHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.top_list_item, null);
			holder = new PagedTopListHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.position = (TextView) convertView.findViewById(R.id.position);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.subtext = (TextView) convertView.findViewById(R.id.subtext);
			holder.score = (TextView) convertView.findViewById(R.id.score);
			holder.note = (TextView) convertView.findViewById(R.id.note);
			convertView.setTag(holder);
		} else {
			holder = (PagedTopListHolder) convertView.getTag();
		}
		if (position < items.size()) {
			Map<String, Object> item = (Map<String, Object>)items.get(position);
			// "W" must be an Integer; a value outside 0 to 2 leaves the icon as the recycled row
			// had it.
			int side = (Integer)item.get("W");
			if (side >= 0 && side <= 2) {
				holder.icon.setImageDrawable(sideDrawables[side]);
			}
			// Ranks are shown 1-based, so position 0 reads "1".
			holder.position.setText(String.valueOf(position+1));
			holder.text.setText((String)item.get("NA"));
			if (item.containsKey("G")) {
				holder.subtext.setText((String)item.get("G"));
			} else {
				holder.subtext.setText("");
			}
			String note = (String)item.get("RA");
			if (note == null) {
				note = "";
			}
			holder.score.setText(String.valueOf(item.get("RE")));
			holder.note.setText(note);
		} else if (!listEnded) {
			// The loading row keeps nothing of a recycled row; a page already asked for is not
			// asked for again.
			holder.text.setText(R.string.group_loading);
			holder.icon.setImageDrawable(null);
			holder.position.setText("");
			holder.subtext.setText("");
			holder.note.setText("");
			holder.score.setText("");
			String cursor = (String)store.topListCursors.get(groupKey);
			// An empty cursor means the last page is in; notifying makes getCount drop this row.
			if (cursor != null && cursor.length() <= 0) {
				listEnded = true;
				this.notifyDataSetChanged();
			} else if (!loading) {
				sendQuery(groupKey, cursor);
				loading = true;
			}
		}
		return convertView;
	}
}
