package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

/**
 * Dialog button that passes the stored value to finishWithName.
 */
class MailStringActionListener implements DialogInterface.OnClickListener {
	final MailActivity activity;
	private final String value;

	MailStringActionListener(final MailActivity activity, final String value) {
		this.activity = activity;
		this.value = value;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		this.activity.finishWithName(value);
	}
}
