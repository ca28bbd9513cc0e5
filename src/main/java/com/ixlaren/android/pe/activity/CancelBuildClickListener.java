/*
 * Reacts to a tap on the cancel-build control. When an event is pending it asks for confirmation,
 * reusing the downgrade message, and leaves the OK press to CancelBuildConfirmListener.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class CancelBuildClickListener implements View.OnClickListener {
	final UpgradeActivity activity;

	CancelBuildClickListener(UpgradeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.eventId != 0) {
			new AlertDialog.Builder(activity).setTitle(R.string.alert_confirm)
					.setMessage(R.string.alert_downgrade)
					.setPositiveButton(R.string.alert_button_ok,
							new CancelBuildConfirmListener(this))
					.setNegativeButton(R.string.alert_button_cancel, null).show();
		}
	}
}
