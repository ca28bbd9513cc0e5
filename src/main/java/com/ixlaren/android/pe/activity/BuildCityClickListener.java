/*
 * Asks for confirmation before building a city: a click shows a dialog whose cancel button only
 * closes it and whose OK button hands control to BuildCityConfirmListener.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class BuildCityClickListener implements View.OnClickListener {
	
	final MapInfoActivity activity;
	
	BuildCityClickListener(MapInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.btn_build_city);
        builder.setMessage(R.string.alert_build_city);
        builder.setNegativeButton(R.string.alert_button_cancel, null);
        // The confirm listener gets this object so it can reach the map info activity through it.
        builder.setPositiveButton(R.string.alert_button_ok, new BuildCityConfirmListener(this));
        builder.show();
	}

}
