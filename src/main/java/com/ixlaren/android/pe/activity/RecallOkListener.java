/*
 * On OK, sends a recall for the activity's cityId and then finishes the activity, so the screen
 * closes after the request.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class RecallOkListener implements DialogInterface.OnClickListener {
	final RecallClickListener parent;

	RecallOkListener(RecallClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		parent.activity.sendRecall(parent.activity.cityId);
		parent.activity.finish();
	}
}
