/*
 * Runs when the PvP hint dialog is confirmed and passes 8 to CityInfoActivity.sendMaskChange.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class PvpConfirmListener implements
		DialogInterface.OnClickListener {
final PvpInfoClickListener parent;
	PvpConfirmListener(PvpInfoClickListener pvpInfoClickListener){
parent = pvpInfoClickListener;
	}
	public void onClick(DialogInterface d, int id) {
		parent.cityInfo.sendMaskChange(8);
	}
}
