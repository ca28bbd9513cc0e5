/*
 * On every tap, asks for confirmation of a downgrade with no further check, and leaves the OK
 * press to DowngradeConfirmListener; Cancel just closes the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class DowngradeClickListener implements View.OnClickListener {
	final UpgradeActivity activity;

	DowngradeClickListener(UpgradeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		new AlertDialog.Builder(activity).setTitle(R.string.alert_confirm)
				.setMessage(R.string.alert_downgrade)
				.setPositiveButton(R.string.alert_button_ok, 
						new DowngradeConfirmListener(this))
				.setNegativeButton(R.string.alert_button_cancel, null).show();
	}
}
