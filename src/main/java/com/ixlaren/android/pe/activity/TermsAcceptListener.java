/*
 * Accept button handler that sets the activity's accepted flag to true; ExitConfirmListener clears
 * the same flag.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class TermsAcceptListener implements DialogInterface.OnClickListener {
	final WorldListActivity activity;

	TermsAcceptListener(WorldListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.accepted = true;
	}
}
