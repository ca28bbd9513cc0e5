/*
 * When OK is pressed in the cancel-build dialog, finishes UpgradeActivity and sets on its parent
 * activity a result of the original extras plus OP "BC" and the pending event id.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class CancelBuildConfirmListener implements DialogInterface.OnClickListener {
	final CancelBuildClickListener owner;
	
	CancelBuildConfirmListener(CancelBuildClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.putExtras(owner.activity.getIntent());
		intent.putExtra("OP", "BC");
		intent.putExtra("EID", owner.activity.eventId);
		owner.activity.getParent().setResult(Activity.RESULT_OK, intent);
		owner.activity.finish();
	}
}
