/*
 * Reacts to a tap on UpgradeActivity's accelerate control with an OK/Cancel dialog. The OK press
 * is handled by AccelerateConfirmListener, which reaches the activity through this listener.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class AccelerateClickListener implements View.OnClickListener {
	final UpgradeActivity activity;

	AccelerateClickListener(UpgradeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// With eventId 0 the tap is ignored and no dialog opens.
		if (activity.eventId != 0) {
			new AlertDialog.Builder(activity).setTitle(R.string.alert_confirm)
					.setMessage(R.string.alert_accelerate)
					.setPositiveButton(R.string.alert_button_ok,
							new AccelerateConfirmListener(this))
					.setNegativeButton(R.string.alert_button_cancel, null).show();
		}
	}
}
