/*
 * Dialog button handler that sends one admin action message, with its fields fixed at
 * construction, through the activity's session.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

class AdminActionConfirmListener implements DialogInterface.OnClickListener {
	final AdminUserActivity activity;
	private final String action;
	private final long uid1;
	private final long uid2;
	private final Map target;
	private final String value;
	private final long time;

	AdminActionConfirmListener(AdminUserActivity activity, String act,
			long id1, long id2, Map tar, String val, long t) {
		this.activity = activity;
		action = act;
		uid1 = id1;
		uid2 = id2;
		target = tar;
		value = val;
		time = t;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Map msgMap = new HashMap();

		// "OP" "AN" marks the message kind, and the other keys carry the values given to the
		// constructor.
		msgMap.put("OP", "AN");
		msgMap.put("ACT", action);
		msgMap.put("UID1", uid1);
		msgMap.put("UID2", uid2);
		msgMap.put("TAR", target);
		msgMap.put("VAL", value);
		// whyInput is read when the button is clicked, so the reason typed after construction is
		// the one sent.
		msgMap.put("WHY", activity.whyInput.getText().toString());
		msgMap.put("TIME", time);
		activity.session.send(msgMap);
	}
}
