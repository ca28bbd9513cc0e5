/*
 * When OK is pressed in the accelerate dialog, finishes UpgradeActivity with a request that
 * carries the original extras plus OP "BA", the current city id and the event id.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class AccelerateConfirmListener implements DialogInterface.OnClickListener {
	final AccelerateClickListener owner;

	AccelerateConfirmListener(AccelerateClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.putExtras(owner.activity.getIntent());
		intent.putExtra("OP", "BA");
		intent.putExtra("CID", owner.activity.gameData.currentCityId);
		intent.putExtra("EID", owner.activity.eventId);
		// The result is set on the parent activity, not on this one.
		owner.activity.getParent().setResult(Activity.RESULT_OK, intent);
		owner.activity.finish();
	}
}
