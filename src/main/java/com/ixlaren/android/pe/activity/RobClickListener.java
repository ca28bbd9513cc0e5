/*
 * Starts FightActivity with every extra of the map info screen plus ACT 4 and, as NUMBER, the
 * number view's text, under request code 4, then closes the map info screen.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;

class RobClickListener implements View.OnClickListener {
	
	final MapInfoActivity activity;
	
	RobClickListener(MapInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this.activity, FightActivity.class);
		intent.putExtras(this.activity.getIntent().getExtras());
		// Put after the copied extras, so this ACT replaces any ACT already carried.
		intent.putExtra("ACT", 4);
		intent.putExtra("NUMBER", this.activity.numberView.getText());
		this.activity.startActivityForResult(intent, 4);
		this.activity.finish();

	}

}
