/*
 * Sends the request map built when the send button was pressed, then closes the fight screen;
 * nothing is rebuilt from the current inputs here.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import java.util.Map;

class FightSendConfirmListener implements
		DialogInterface.OnClickListener {
	final FightSendClickListener parent;
	private final Map result;

	FightSendConfirmListener(FightSendClickListener fightSendClickListener, Map requestMap){
		parent = fightSendClickListener;
		this.result = requestMap;
	}
	public void onClick(DialogInterface dialog, int id) {
		// Send request
		parent.fightActivity.session.send(result);
		// Close activity
		parent.fightActivity.finish();
	}
}
