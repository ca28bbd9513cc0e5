package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class SetFlagTrueListener implements DialogInterface.OnClickListener {
	final WorldListActivity activity;

	SetFlagTrueListener(WorldListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only records acceptance. No other action follows from this button.
		activity.accepted = true;
	}
}
