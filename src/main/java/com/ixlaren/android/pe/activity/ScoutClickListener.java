/*
 * Starts FightActivity with every extra of the map info screen plus ACT 3 and, as NUMBER, the
 * number view's text, under request code 3, then closes the map info screen.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;

class ScoutClickListener implements View.OnClickListener {
	
	final MapInfoActivity activity;
	
	ScoutClickListener(MapInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this.activity, FightActivity.class);
		intent.putExtras(this.activity.getIntent().getExtras());
		// Put after the copied extras, so this ACT replaces any ACT already carried.
		intent.putExtra("ACT", 3);
		intent.putExtra("NUMBER", this.activity.numberView.getText());
		this.activity.startActivityForResult(intent, 3);
		this.activity.finish();

	}

}
