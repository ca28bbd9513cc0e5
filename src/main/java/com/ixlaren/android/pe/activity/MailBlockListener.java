/*
 * A dialog button handler that, for the one name it holds, sets that name's relation and then
 * removes its mail, both through the mail activity.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class MailBlockListener implements DialogInterface.OnClickListener {
	final MailActivity activity;
	/**
	 * The same name goes to both calls in onClick.
	 */
	private final String name;

	MailBlockListener(final MailActivity activity,
			final String name) {
		this.activity = activity;
		this.name = name;
	}	

	/**
	 * Blocks the named player (relation 1), then deletes their mail.
	 */
	public void onClick(final DialogInterface dialog, final int i) {
		this.activity.setRelation(this.name, 1);
		this.activity.deleteMailsOf(this.name);
	}
}
