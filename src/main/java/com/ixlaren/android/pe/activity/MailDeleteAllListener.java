package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

/**
 * Dialog button that deletes the mail of the stored name through deleteMailsOf.
 */
class MailDeleteAllListener implements DialogInterface.OnClickListener {
	final MailActivity activity;
	private final String name;

	MailDeleteAllListener(final MailActivity activity, final String name) {
		this.activity = activity;
		this.name = name;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		this.activity.deleteMailsOf(name);
	}
}
