/*
 * Feeds a paged mail list for one channel to a list view. Pages arrive in PlayerState's mailPages
 * and mailCursors maps, keyed by channel; loadCachedPage moves a cached page into items, sorts
 * newest first and removes the page from the cache. While the end is not reached, getCount adds
 * one loading row, and drawing that row sends a QML request with the channel's cursor unless one
 * is already awaited. An empty cursor marks the last page and drops the loading row.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MailItem;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class MailListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private ServerConnection requester;
	/**
	 * Mail items in display order; their positions are the positions used by getItem and
	 * removeItem.
	 */
	private List items = new LinkedList(); // mail list
	private int textColor;
	/**
	 * When true, getCount leaves out the loading row.
	 */
	private boolean endReached = false;
	/**
	 * Set when the loading row sends a request and cleared when a cached page is loaded or the
	 * list is reset, so redraws of that row send no second request.
	 */
	private boolean loading = false;
	private final PlayerState gameData 
		= PlayerState.getInstance();
	/**
	 * Request parameters fixed at construction; a worldId or userId of 0 and a null or empty
	 * filter are left out of requests.
	 */
	private int channelId = 0;
	private int worldId = 0;
	private long userId = 0L;
	private String nameFilter = null;

	/* constructor */
	public MailListAdapter(final Context context,
			final int channelId, final int worldId,
			final long userId,
			final String nameFilter,
			final ServerConnection requester) {
		this.context = context;
		this.channelId = channelId;
		this.worldId = worldId;
		this.userId = userId;
		this.nameFilter = nameFilter;
		this.requester = requester;
		this.inflater = LayoutInflater.from(context);
		
		// Drops any cursor and page left from an earlier adapter on the same channel, so the first
		// request goes out with a null cursor and no old page is appended.
		gameData.mailCursors.remove(Integer.valueOf(this.channelId));
		gameData.mailPages.remove(Integer.valueOf(this.channelId));

		textColor = context.getResources().getColor(
				R.color.white);
	}

	/* empty list */
	public void resetList() {
		gameData.mailPages.remove(
				Integer.valueOf(this.channelId));
		gameData.mailCursors.remove(
				Integer.valueOf(this.channelId));
		this.items.clear();
		// Paging starts over, even when the old list had reached its end.
		endReached = false;
		loading = false;
		notifyDataSetChanged();
	}

	/**
	 * itemId is a position in items, not a mail id; a position outside the list makes List.remove
	 * throw.
	 */
	public void removeItem(final int itemId) {
		this.items.remove(itemId);
		notifyDataSetChanged();
	}

	/**
	 * uid and worldId are sent only when positive, and filter only when
	 * non-empty.
	 */
	public void requestPage(Integer channelId, long uid, final String filter,
			final String cursor) {
		Map map = new HashMap();

		map.put("OP", "QML");
		map.put("CH", channelId);
		if (uid > 0) {
			map.put("UID", uid);
		}

		if (filter != null && filter.length() > 0) {
			map.put("NA", filter);
		}

		if (worldId > 0) {
			map.put("WO", worldId);
		}

		// The cursor is sent even when null, as it is for the first request of a channel.
		map.put("C", cursor);
		requester.send(map);
	}

	public void setEndReached(final boolean endReached) {
		this.endReached = endReached;
	}

	/* populate list with cached data */

	public void loadCachedPage() { /* create entries from cache */
		// Nothing happens until a page for this channel is cached; channelId is boxed to an
		// Integer key here.
		if (gameData.mailPages.get(channelId) != null) {
			if (gameData.mailPages.get(channelId).size() > 0) {
				// Filtering is on unless the PREF_USE_FILTER preference is turned off, and never
				// for channel 3.
				boolean shouldFilter = (
						PreferenceManager.getDefaultSharedPreferences(this.context)
						.getBoolean("PREF_USE_FILTER", true)
						&& channelId != 3);
				List newEntries = gameData.buildMailItems(
						gameData.mailPages.get(Integer.valueOf(channelId)), false,
						shouldFilter);

				items.addAll(newEntries);
				// The whole list, old and new items, is sorted again, so a page whose times
				// interleave with earlier ones still shows newest first.
				Collections.sort(items, new DescendingTimeComparator(this));
				
				// Removing the page after use keeps a later call from appending the same items
				// again.
				gameData.mailPages.remove(
						Integer.valueOf(this.channelId));
				loading = false;
			}

			// an empty value means there are no further pages
			if (gameData.mailCursors.get(channelId) != null) {
				// A non-null empty cursor marks the last page; a null cursor leaves paging open.
				if (gameData.mailCursors.get(Integer.valueOf(channelId)).length() == 0) {
					endReached = true;
				}
			}
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		if (this.endReached) {
			return items.size(); // do not add the 'loading' row
		}
		// The row past the items is the loading row: with 20 items, positions 0 to 19 are mail and
		// 20 is loading.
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
		MailRowHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.list_item_text_icon2, null);
			holder = new MailRowHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.text = (TextView) convertView.findViewById(R.id.text);

			holder.time1 = (TextView) convertView.findViewById(R.id.time1);
			holder.time2 = (TextView) convertView.findViewById(R.id.time2);
			convertView.setTag(holder);
		} else {
			holder = (MailRowHolder) convertView.getTag();
		}
		
		// The color is reset on every bind because a recycled row may still carry an earlier
		// item's own color.
		holder.text.setTextColor(textColor);

		if (position < items.size()) {
			MailItem item = (MailItem) items.get(position);
			// The flags combine: bold and italic both set give BOLD_ITALIC.
			int style = Typeface.NORMAL;
			if (item.bold != 0) {
				style |= Typeface.BOLD;
			}

			if (item.italic != 0) {
				style |= Typeface.ITALIC;
			}
			holder.text.setTypeface(Typeface.defaultFromStyle(style));
			
			if (item.color != 0) {
				holder.text.setTextColor(item.color);
			}

			String line1 = "";

			if (item.name != null && item.name.length() > 0) {
				line1 += item.name + ": ";
			}

			String pointsText = "";

			// Non-zero points show in the first time view, for example " +5 -2".
			if (item.plusPoints != 0) {
				pointsText += " +" + item.plusPoints;
			}

			if (item.minusPoints != 0) {
				pointsText += " -" + item.minusPoints;
			}

			holder.time1.setText(pointsText);

			holder.text.setText(line1 + item.content);

			if (item.time != 0) {
				// item.time is in seconds, so it is scaled to milliseconds for Date; a time of 0
				// leaves the view blank.
				Date oDate = new Date(item.time * 1000L);
				CharSequence friendlyTime = DateFormat.format(
						"MM-dd kk:mm:ss", oDate);
				holder.time2.setText(friendlyTime);
			} else {
				holder.time2.setText("");
			}

			// icon

			if (item.reportId != 0) {
				// Rows with a report show the fight icon; resource 0 clears the icon a recycled
				// row may still show.
				holder.icon.setImageResource(R.drawable.tab_fight);
			} else {
				holder.icon.setImageResource(0); // remove icon
			}
		} else if (!this.endReached) {
			holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			// A null cursor means no page has arrived yet, so the request still goes out with a
			// null cursor.
			String cursor = gameData.mailCursors.get(channelId);
			holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			holder.text.setText(R.string.group_loading);
			holder.time1.setText("");
			holder.time2.setText("");

			// icon - remove current one while new page is loading
			holder.icon.setImageResource(0); // remove icon

			// An empty cursor means the last page is already in, so the loading row is dropped
			// instead of sending a request.
			if (cursor != null && cursor.length() <= 0) {
				endReached = true;
				notifyDataSetChanged();
			} else if (!loading) {
				// request next page from the server
				requestPage(Integer.valueOf(channelId), userId, this.nameFilter,
						gameData.mailCursors.get(
								Integer.valueOf(channelId)));
				loading = true;
			}
		}

		return convertView;
	}
}
