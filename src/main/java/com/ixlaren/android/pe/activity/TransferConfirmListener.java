/*
 * OK button of the ownership transfer dialog: applies the picked role to the member through the
 * parent choice listener's activity.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import java.util.List;
import java.util.Map;

class TransferConfirmListener implements DialogInterface.OnClickListener {
	final GroupRankChoiceListener parent;
	private final Map member;
	private final List members;
	private final int position;

	TransferConfirmListener(final GroupRankChoiceListener parent, 
			final Map member, final List members, final int position) {
		this.parent = parent;
		this.member = member;
		this.members = members;
		this.position = position;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		// members holds the role values and position is the picked index, so the role is read from
		// that list, not from the member map.
		this.parent.activity.setMemberRank(((Number) member.get("ID"))
				.longValue(), ((Integer) members.get(this.position)).intValue());
	}
}
