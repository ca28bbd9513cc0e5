/*
 * Starts FightActivity with every extra of the map info screen plus ACT 7, under request code 5,
 * then closes the map info screen; no NUMBER is sent.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;

class SearchClickListener implements View.OnClickListener {
	
	final MapInfoActivity activity;
	
	SearchClickListener(MapInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this.activity, FightActivity.class);
		intent.putExtras(this.activity.getIntent().getExtras());
		// Put after the copied extras, so this ACT replaces any ACT already carried.
		intent.putExtra("ACT", 7);
		this.activity.startActivityForResult(intent, 5);
		this.activity.finish();

	}

}
