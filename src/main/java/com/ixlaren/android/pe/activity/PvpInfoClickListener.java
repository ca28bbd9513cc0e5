/*
 * Shows the PvP hint dialog; only OK leads to the mask change, through PvpConfirmListener, while
 * Cancel just closes the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class PvpInfoClickListener implements View.OnClickListener {
final CityInfoActivity cityInfo;

	PvpInfoClickListener(CityInfoActivity city){
	cityInfo = city;
}
	public void onClick(View v) {
		new AlertDialog.Builder(cityInfo)
				.setTitle(R.string.city_mask_pvp)
				.setMessage(R.string.city_hint_pvp)
				.setPositiveButton(R.string.alert_button_ok,
						new PvpConfirmListener(this)).setNegativeButton(
						R.string.alert_button_cancel, null).show();
	}
}
