package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import com.ixlaren.android.pe.data.MailItem;

/**
 * Dialog button that reports the mail as abuse. The row stays in the list.
 */
class MailReportAbuseListener implements DialogInterface.OnClickListener {
	final MailActivity activity;
	private final MailItem item;

	MailReportAbuseListener(final MailActivity activity,
			final MailItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		this.activity.reportAbuse(this.item.id, false);
	}
}
