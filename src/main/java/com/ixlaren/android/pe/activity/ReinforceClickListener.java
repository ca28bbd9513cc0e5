/*
 * Click handler for the map info screen: it opens FightActivity with that screen's intent extras
 * plus ACT set to 2, waits for a result with request code 2, then finishes the map info screen.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;

class ReinforceClickListener implements View.OnClickListener {
	
	final MapInfoActivity activity;
	
	ReinforceClickListener(MapInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this.activity, FightActivity.class);
		intent.putExtras(this.activity.getIntent().getExtras());
		intent.putExtra("ACT", 2);
		this.activity.startActivityForResult(intent, 2);
		this.activity.finish();

	}

}
