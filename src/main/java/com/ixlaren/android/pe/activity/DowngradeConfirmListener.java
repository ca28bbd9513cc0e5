/*
 * When OK is pressed in the downgrade dialog, finishes UpgradeActivity and sets on its parent
 * activity a result of the original extras plus OP "BD".
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class DowngradeConfirmListener implements DialogInterface.OnClickListener {
	final DowngradeClickListener owner;

	DowngradeConfirmListener(DowngradeClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.putExtras(owner.activity.getIntent());
		intent.putExtra("OP", "BD");
		owner.activity.getParent().setResult(Activity.RESULT_OK, intent);
		owner.activity.finish();
	}
}
