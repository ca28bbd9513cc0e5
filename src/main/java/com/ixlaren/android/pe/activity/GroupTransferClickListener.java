package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixlaren.android.pe.R;

import java.util.List;
import java.util.Map;

/**
 * Handles picking a role for a member from a dialog list. members holds the role values in list
 * order, so which indexes it directly.
 */
class GroupTransferClickListener implements DialogInterface.OnClickListener {
	final GroupMemberActivity activity;
	private final List members;
	private final Integer ownerId;
	private final String memberName;
	private final Map member;

	GroupTransferClickListener(final GroupMemberActivity activity,
			final List members,
			final Integer ownerId, final String memberName, final Map member) {
		this.activity = activity;
		this.members = members;
		this.ownerId = ownerId;
		this.memberName = memberName;
		this.member = member;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		// Picking ownerId transfers ownership, so a confirmation dialog comes first. Any other
		// role is applied at once.
		if (members.get(which) == ownerId) {
			String str1 = String.format(activity
					.getString(R.string.group_transfer), this.memberName);
			(new AlertDialog.Builder(this.activity)).setTitle(R.string.alert_confirm)
				.setMessage(str1).
				setPositiveButton(R.string.alert_button_ok,
							new TransferConfirmListener(this, member, members,
									which))
					.setNegativeButton(R.string.alert_button_cancel, null)
					.show();

		} else {
			activity.setMemberRank(((Number) member
					.get("ID")).longValue(), ((Integer) members.get(which))
					.intValue());
		}
	}
}
