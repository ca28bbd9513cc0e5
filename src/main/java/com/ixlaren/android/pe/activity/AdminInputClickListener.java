/*
 * Dialog button handler whose only job is to open the activity's input dialog through
 * showInputDialog when clicked.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class AdminInputClickListener implements DialogInterface.OnClickListener {
	final AdminUserActivity activity;

	AdminInputClickListener(AdminUserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showInputDialog();
	}
}
