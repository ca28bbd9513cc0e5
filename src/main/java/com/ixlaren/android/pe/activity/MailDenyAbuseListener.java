package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.view.MenuItem;

import com.ixlaren.android.pe.data.MailItem;

/**
 * Denies the abuse report on the mail and removes its row from this list. The menu item's group id is the row position.
 */
class MailDenyAbuseListener implements DialogInterface.OnClickListener {
	final MailActivity activity;
	private final MailItem item;
	private final MenuItem menuItem;

	MailDenyAbuseListener(final MailActivity activity,
			final MailItem item, final MenuItem menuItem) {
		this.activity = activity;
		this.item = item;
		this.menuItem = menuItem;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		this.activity.reportAbuse(this.item.id, true);
		this.activity.adapter.removeItem(menuItem.getGroupId());
	}
}
