/*
 * Returns to the caller with the viewed tile's ID, X and Y plus ACT 2, under result code 2, and
 * closes the map info screen.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;

class ReturnLocationClickListener implements View.OnClickListener {
	
	final MapInfoActivity activity;
	
	ReturnLocationClickListener(MapInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View arg0) {
		Intent intent = new Intent();
		intent.putExtra("ID", this.activity.tile.id);
		intent.putExtra("X", this.activity.tile.x);
		intent.putExtra("Y", this.activity.tile.y);
		intent.putExtra("ACT", 2);
		// The result is set before finish so the caller receives it when this screen closes.
		this.activity.setResult(2, intent);
		this.activity.finish();

	}

}
