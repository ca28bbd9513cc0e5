/*
 * On confirmation, starts FightActivity with every extra of the map info screen plus ACT 6, under
 * request code 6, then closes the map info screen.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.content.Intent;

class BuildCityConfirmListener implements DialogInterface.OnClickListener {
	
	final BuildCityClickListener parent;
	
	BuildCityConfirmListener(BuildCityClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(this.parent.activity, FightActivity.class);
		intent.putExtras(this.parent.activity.getIntent().getExtras());
		// Put after the copied extras, so this ACT replaces any ACT the map info intent already
		// carried.
		intent.putExtra("ACT", 6);
		this.parent.activity.startActivityForResult(intent, 6);
		this.parent.activity.finish();

	}

}
