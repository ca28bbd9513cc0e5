/*
 * Closes the map info screen on click, setting no result.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class MapInfoCloseListener implements View.OnClickListener {
	
	final MapInfoActivity activity;
	
	MapInfoCloseListener(MapInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View arg0) {
		this.activity.finish();

	}

}
