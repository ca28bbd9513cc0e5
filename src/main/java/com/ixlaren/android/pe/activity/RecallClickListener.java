/*
 * Asks for confirmation before a recall. Clicking the view opens an alert whose OK button runs
 * RecallOkListener, while Cancel just closes the dialog and sends nothing.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class RecallClickListener implements View.OnClickListener {
	final UserTroopActivity activity;

	RecallClickListener(UserTroopActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.report_recall)
				.setMessage(R.string.report_recall_confirm)
				.setPositiveButton(R.string.alert_button_ok, new RecallOkListener(this))
				.setNegativeButton(R.string.alert_button_cancel, null)
				.show();
	}
}
