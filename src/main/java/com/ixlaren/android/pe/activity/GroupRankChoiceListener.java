package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixlaren.android.pe.R;

import java.util.List;
import java.util.Map;

/**
 * Handles picking a role for a member from a dialog list. rankValues holds the role values in list
 * order, so which indexes it directly.
 */
class GroupRankChoiceListener implements DialogInterface.OnClickListener {
	final GroupMemberActivity activity;
	private final List rankValues;
	private final Integer myRank;
	private final String memberName;
	private final Map member;

	GroupRankChoiceListener(final GroupMemberActivity activity,
			final List rankValues,
			final Integer myRank, final String memberName, final Map member) {
		this.activity = activity;
		this.rankValues = rankValues;
		this.myRank = myRank;
		this.memberName = memberName;
		this.member = member;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		// Picking myRank transfers ownership, so a confirmation dialog comes first. Any other
		// role is applied at once.
		if (rankValues.get(which) == myRank) {
			String message = String.format(activity
					.getString(R.string.group_transfer), this.memberName);
			(new AlertDialog.Builder(this.activity)).setTitle(R.string.alert_confirm)
				.setMessage(message).
				setPositiveButton(R.string.alert_button_ok,
							new TransferConfirmListener(this, member, rankValues,
									which))
					.setNegativeButton(R.string.alert_button_cancel, null)
					.show();

		} else {
			activity.setMemberRank(((Number) member
					.get("ID")).longValue(), ((Integer) rankValues.get(which))
					.intValue());
		}
	}
}
