/*
 * Dialog button handler that moves an admin input dialog on to the confirmation step when clicked.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;

class AdminActionListener implements DialogInterface.OnClickListener {
	final AdminUserActivity activity;
	private final EditText input;

	AdminActionListener(AdminUserActivity activity, EditText edit) {
		this.activity = activity;
		input = edit;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Passes the title, the first of ids, the typed text and the reason, with zero and null
		// filling the other arguments.
		activity.showConfirmDialog(activity.title, activity.ids[0], 0L,
				null, input.getText().toString(), activity.whyInput
						.getText().toString(), 0L);
	}
}
