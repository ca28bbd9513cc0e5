package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class MailMarkReadListener implements DialogInterface.OnClickListener {
	final MailActivity activity;
	private final String key;

	MailMarkReadListener(final MailActivity activity,
			final String key) {
		this.activity = activity;
		this.key = key;
	}	

	/**
	 * Sets status 1 for this mail key before finishing with the same key.
	 */
	public void onClick(final DialogInterface dialog, final int i) {
		this.activity.setMailStatus(this.key, 1);
		this.activity.finishWithName(this.key);
	}
}
