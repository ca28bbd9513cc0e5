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
 * Adapter for a group's ranking rows, loaded page by page from the server. While more pages may
 * exist, it shows one extra loading row at the end.
 */
class GroupRankAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ServerConnection requester;
	private List items = new ArrayList();
	private Drawable[] sideIcons = new Drawable[3];
	private final PlayerState dataManager = PlayerState.getInstance();
	private String groupName = null;
	private boolean endReached = false;
	// The page last appended and whether a requested page is still awaited; each focus gain
	// calls appendPage and each redraw of the loading row could ask again.
	private List lastPage = null;
	private boolean loading = false;

	public GroupRankAdapter(final Context context,
			final ServerConnection requester) {
		this.inflater = LayoutInflater.from(context);
		this.requester = requester;

		sideIcons[0] = context.getResources().getDrawable(R.drawable.side0_0);
		sideIcons[1] = context.getResources().getDrawable(R.drawable.side1_0);
		sideIcons[2] = context.getResources().getDrawable(R.drawable.side2_0);
	}

	/**
	 * Appends the page stored in PlayerState.groupPage. An empty pageCursor string marks the last
	 * page. A null page while a group name is set also ends paging.
	 */
	public void appendPage() {
		List newRankings = dataManager.groupPage;

		if (newRankings != null) {
			if (newRankings.size() > 0 && newRankings != lastPage) {
				this.items.addAll(newRankings);
			}
			if (newRankings != lastPage) {
				loading = false;
			}
			lastPage = newRankings;
			// an empty value means there are no further pages
			if (dataManager.pageCursor != null
					&& dataManager.pageCursor.length() == 0) {
				endReached = true;
			}
			notifyDataSetChanged();
		} else if (groupName != null) {
			endReached = true;
			notifyDataSetChanged();
		}
	}

	public void setGroupName(final String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Requests a page of the group list. cursor goes out as the field "C". Clearing
	 * endReached brings the loading row back into getCount.
	 */
	public void loadGroupPage(final String cursor, final String name) {
		Map map = new HashMap();
		endReached = false;
		this.groupName = name;

		map.put("OP", "GL");
		map.put("C", cursor);
		map.put("NA", name); // group name
		requester.send(map);
	}

	public void setEndReached(final boolean endReached) {
		this.endReached = endReached;
	}

	public void clearItems() {
		items.clear();
		loading = false;
	}

	/**
	 * The extra row is the loading row. Drawing it is what requests the next page.
	 */
	public int getCount() {
		if (endReached) {
			return items.size(); // do not add the 'loading' row
		}
		return items.size() + 1;
	}

	public Object getItem(final int position) {
		if (position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	public long getItemId(final int position) {
		return position;
	}

	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary
		// calls
		RankRowHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.top_list_item, null);
			// Creates a ViewHolder and stores references to the child views
			holder = new RankRowHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.position = (TextView) convertView
					.findViewById(R.id.position);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.subtext = (TextView) convertView.findViewById(R.id.subtext);
			holder.note = (TextView) convertView.findViewById(R.id.note);
			holder.score = (TextView) convertView.findViewById(R.id.score);
			convertView.setTag(holder);
		} else {
			holder = (RankRowHolder) convertView.getTag();
		}

		if (position < items.size()) {
			Map item = (Map) items.get(position);
			// "W" must be present and an Integer, or the unboxing throws.
			int wId = ((Integer) item.get("W")).intValue();

			// Only values 0 to 2 index sideIcons. Any other value leaves the icon of the recycled
			// view in place.
			if (wId >= 0 && wId <= 2) {
				holder.icon.setImageDrawable(sideIcons[wId]);
			}

			// Ranks are 1-based, so position 0 shows "1".
			holder.position.setText(String.valueOf(position + 1));
			holder.text.setText((String) item.get("NA"));

			if (item.containsKey("ON")) {
				holder.subtext.setText((String) item.get("ON"));
			} else {
				holder.subtext.setText("");
			}

			// Shows MN/MM, e.g. "3/10". A missing key prints as "null".
			String extra = item.get("MN") + "/" + item.get("MM");
			holder.note.setText(extra);
			// score
			holder.score.setText(String.valueOf(item.get("RE")));

		} else if (!endReached
				&& (dataManager.pageCursor == null
						|| dataManager.pageCursor.length() > 0)) {
			// This is the loading row. pageCursor serves as the next-page cursor; null or non-empty
			// means more pages may exist.
			holder.text.setText(R.string.group_loading);
			holder.icon.setImageDrawable(null);
			holder.position.setText("");
			holder.subtext.setText("");
			holder.note.setText("");
			holder.score.setText("");
			if (!loading) {
				loadGroupPage(dataManager.pageCursor, this.groupName);
			}
			loading = true;
		} else {
			// No further page. From now on getCount leaves out the loading row, and the list is told.
			endReached = true;
			notifyDataSetChanged();
		}
		return convertView;
	}
}
