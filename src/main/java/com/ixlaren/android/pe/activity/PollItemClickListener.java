/*
 * Casts a vote when its dialog button is pressed. It sends the poll's ID as a long together with
 * the option position fixed at construction, and ignores the which argument.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import java.util.Map;

class PollItemClickListener implements DialogInterface.OnClickListener {
	final PollListActivity activity;
	private final Map poll;
	private final int position;
	PollItemClickListener(PollListActivity activity, Map poll, int position) {
		this.activity = activity;
		this.poll = poll;
		this.position = position;
	}
	public void onClick(DialogInterface dialog, int which) {
		// The ID is read as any Number, so both Integer and Long values work.
		activity.sendVote(((Number) poll.get("ID")).longValue(), position);
	}
	
}
