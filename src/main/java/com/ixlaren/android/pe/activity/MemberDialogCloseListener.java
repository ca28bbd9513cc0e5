package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

/**
 * Dialog button that closes the member dialog through its activity.
 */
class MemberDialogCloseListener implements DialogInterface.OnClickListener {
	final GroupMemberActivity activity;

	MemberDialogCloseListener(final GroupMemberActivity activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		this.activity.requestPendingList();
	}
}
