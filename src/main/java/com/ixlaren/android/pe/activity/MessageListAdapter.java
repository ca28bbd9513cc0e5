/*
 * Feeds a message list for one channel: a compose row first, then mail rows built from pages held
 * by PlayerState, then a loading row while more history may exist. Binding the loading row sends a
 * QML request through ServerConnection with the channel's cursor and sets the loading flag. When
 * loadItems is called after a page has arrived, it merges that page into the rows, removes it from
 * PlayerState and clears the flag. An empty cursor ends paging, after which the loading row is no
 * longer counted.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 邮件和消息列表适配器
 */
class MessageListAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Shared state whose mailPages and mailCursors are both keyed by channel number.
	 */
	private final PlayerState gameData = PlayerState.getInstance();
	private LayoutInflater inflater;
	private int textColor;
	/**
	 * Channel number: the key into the PlayerState maps, and the CH value sent with each request.
	 */
	private int category = 0;
	/**
	 * Once true, getCount leaves out the loading row; nothing in this class sets it back to false.
	 */
	private boolean endReached = false;
	// Set while a requested page is awaited, so redraws of the loading row do not ask again.
	private boolean loading = false;
	private ServerConnection requester;
    /**
     * After addComposeItem, index 0 is the compose row and mail rows follow.
     */
    private List<MailItem> items = new LinkedList<MailItem>();

	public MessageListAdapter(Context context, int category, ServerConnection requester) {
		this.category = category;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.requester = requester;
		this.textColor = context.getResources().getColor(R.color.white);
		
		// Every list therefore starts with the compose row.
		addComposeItem();
	}
	/**
	 * Resets the list to the compose row alone. Its time of 0 is how loadItems and getView tell it
	 * apart from mail rows, and readState 1 keeps the unread marker off it.
	 */
	public void addComposeItem() {
		this.items.clear();
		MailItem item = new MailItem();
		item.channel = this.category;
		item.content = this.context.getString(R.string.message_compose);
		item.name = this.context.getString(R.string.message_new);
		item.readState = 1; 
		item.time = 0;
		this.items.add(0, item);
		
		this.notifyDataSetChanged();
	}
	/**
	 * Sends one page request with OP "QML", the channel as CH and the cursor as C; getView passes
	 * a null cursor when none is stored yet.
	 */
	public void requestHistory(Integer category, String cursor) {
		Map data = new HashMap();
		data.put("OP", "QML");
		data.put("CH", category);
		data.put("C", cursor);
		this.requester.send(data);
	}
	/**
	 * Marks every row whose name matches, so duplicate names are all marked read.
	 */
	public void markRead(String name) {
		for (MailItem item : this.items) {
			if (item.name.equals(name)) {
				item.readState = 1;
			}
		}
		this.notifyDataSetChanged();
	}
	public void loadItems() {
		// With no page waiting for this channel, returns at once without checking the cursor or
		// refreshing.
		if (this.gameData.mailPages.get(this.category) == null) {
			return;
		}
	    if (this.gameData.mailPages.get(this.category).size() > 0) {
	        List list;
	        // The ad filter defaults to on and applies only to channels 0, 2 and 4.
	        boolean filterAD = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("PREF_USE_FILTER", true)
	        		&& (this.category == 0 || this.category == 2 || this.category == 4);
	        list = this.gameData.buildMailItems(this.gameData.mailPages.get(this.category), true, filterAD);
	        // Requires the context to be an Activity, because the read markers come from that
	        // activity's own preferences.
	        SharedPreferences pref = ((Activity) this.context).getPreferences(Activity.MODE_PRIVATE);
	        for (Iterator iter = list.iterator(); iter.hasNext();) {
	            MailItem mail = (MailItem) iter.next();
	            // A mail counts as read when the preference "ID" plus the sender's id holds this
	            // mail's id, e.g. key "ID42" storing 9001 for mail 9001 from user 42.
	            if ((mail.readState == 0
						&& pref.getLong("ID" + mail.userId, 0L) == mail.id)) {
	            	mail.readState = 1;
	            }
	            boolean remove = false;
	            // Merges into an existing mail row from the same sender (time > 0 skips the
	            // compose row): that row takes the new content and its count rises by one, and the
	            // new mail is dropped. Only rows already in the adapter match, so two mails from
	            // one sender in the same page both stay.
	            for (MailItem row : this.items) {
	                if (row.time > 0 && row.userId == mail.userId) {
	                	row.content = mail.content;
	                	row.count = row.count + 1;
	                    remove = true;
	                    break;
	                }
	            }
	            if (remove) {
	                iter.remove();
	            }
	        }
	        // The page is removed so a later loadItems call does not merge it twice.
	        this.gameData.mailPages.remove(this.category);
	        // Cleared here so the next bind of the loading row may request the following page.
	        this.loading = false;
	        this.items.addAll(list);
	    }
	    if (this.gameData.mailCursors.get(this.category) != null) {
	    	// An empty cursor means the server has no further pages.
	    	if (this.gameData.mailCursors.get(this.category).length() == 0) {
	    		this.endReached = true;
	    	}
	    }
        notifyDataSetChanged();
	}
	/**
	 * Removes every row whose name matches, not only the first.
	 */
	public void removeByName(String name) {
		for (Iterator iter = this.items.iterator(); iter.hasNext();) {
			MailItem item = (MailItem) iter.next();
			if (item.name.equals(name)) {
				iter.remove();
			}
		}
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
	    // One extra position for the loading row until the end is reached, e.g. 3 rows give a
	    // count of 4.
	    return this.endReached ? this.items.size() : this.items.size() + 1;
	}
	@Override
	public Object getItem(int position) {
        // The loading row has no item, so it yields null.
        return position < this.items.size() ? this.items.get(position) : null;
	}
	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		
		// Recycled rows keep their holder in the tag, so child views are looked up only when a row
		// is first inflated.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.list_item_text_icon2, null);
			holder = new MessageViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.shortText = (TextView) convertView.findViewById(R.id.time1);
			holder.time = (TextView) convertView.findViewById(R.id.time2);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		// Reset on every bind, because a recycled row may still carry another item's custom color.
		holder.text.setTextColor(textColor);
        if (position < this.items.size()) {
            MailItem item = this.items.get(position);
            if (item.color != 0) {
            	holder.text.setTextColor(item.color);
            }
            // Resource 0 clears the icon, so only unread items show the marker.
            holder.icon.setImageResource(item.readState != 0 ? 0 : R.drawable.unread_msg_indicator);
            holder.text.setText(item.toString());
            if (item.readState == 0) {
            	holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
            	holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            if (item.time > 0) {
                // time is in seconds and is multiplied by 1000 for Date's milliseconds.
                Date date = new Date(item.time * 1000);
                holder.time.setText(DateFormat.format("MM-dd kk:mm:ss", date));
            } else {
            	holder.time.setText("");
            }
            // breakText counts how many characters fit in 160 pixels, e.g. if 40 of 100 fit, the
            // preview is the first 40 characters plus " ...".
            int len = holder.shortText.getPaint().breakText(item.content, true, 160, null);
            String shortened = len < item.content.length() ? (item.content.substring(0, len) + " ...") : item.content;
            holder.shortText.setText(shortened);
        } else if (!this.endReached) {
            // The loading row keeps nothing of a recycled row. Binding it sends the history
            // request unless one is awaited; a missing cursor means nothing has been loaded yet.
            holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder.text.setText(R.string.group_loading);
            holder.shortText.setText("");
            holder.time.setText("");
            holder.icon.setImageResource(0);
            if (this.gameData.mailCursors.get(this.category) == null || this.gameData.mailCursors.get(this.category).length() > 0) {
            	if (!this.loading) {
            		// The stored cursor is passed as is, null on the first request.
            		this.requestHistory(this.category, this.gameData.mailCursors.get(this.category));
            	}
            	this.loading = true;
            } else {
            	// An empty cursor found here stops later counts from including the loading row, and
            	// the list is told.
            	this.endReached = true;
            	this.notifyDataSetChanged();
            }
        }
	    return convertView;
	}
}
