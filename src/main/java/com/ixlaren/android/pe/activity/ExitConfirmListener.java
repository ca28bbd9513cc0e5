/*
 * Exit button handler that clears the activity's accepted flag and then ends the whole process
 * with System.exit(0).
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
	final WorldListActivity activity;

	ExitConfirmListener(WorldListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.accepted = false;
		System.exit(0);
	}
}
