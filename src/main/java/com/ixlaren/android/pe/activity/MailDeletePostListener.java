/*
 * Confirm handler for deleting one mail: it asks the activity to delete the mail on the current
 * channel, then drops the row from the shown list.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.view.MenuItem;

import com.ixlaren.android.pe.data.MailItem;

class MailDeletePostListener implements DialogInterface.OnClickListener {
	final MailActivity activity;
	private final MailItem item;
	private final MenuItem menuItem;

	MailDeletePostListener(final MailActivity activity,
			final MailItem item, final MenuItem menuItem) {
		this.activity = activity;
		this.item = item;
		this.menuItem = menuItem;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		this.activity.deleteMail(Integer.valueOf(this.activity.channel),
				this.item.name,
				this.item.id);
		// The menu item's group id is used as the row position, since removeItem removes by list
		// index.
		this.activity.adapter.removeItem(menuItem.getGroupId());
	}
}
