package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

/**
 * OK button of the delete-pending dialog: clears the group's pending members through its activity.
 */
class MemberPendingClearListener implements DialogInterface.OnClickListener {
	final GroupMemberActivity activity;

	MemberPendingClearListener(final GroupMemberActivity activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		this.activity.requestPendingList();
	}
}
