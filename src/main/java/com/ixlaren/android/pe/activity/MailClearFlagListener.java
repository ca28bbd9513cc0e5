package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import com.ixlaren.android.pe.data.MailItem;

/**
 * Dialog button that clears the mail's flag. The row stays in the list.
 */
class MailClearFlagListener implements DialogInterface.OnClickListener {
	final MailActivity activity;
	private final MailItem item;

	MailClearFlagListener(final MailActivity activity,
			final MailItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		this.activity.setMailFlag(this.item.id, false);
	}
}
