/*
 * Confirm handler that kicks one group member, passing the activity the member map's ID entry.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import java.util.Map;

class MemberRemoveClickListener implements DialogInterface.OnClickListener {
	final GroupMemberActivity activity;
	private final Map member;

	MemberRemoveClickListener(final GroupMemberActivity activity,
			final Map member) {
		super();
		this.activity = activity;
		this.member = member;
	}

	public void onClick(final DialogInterface dialog, final int which) { // actual removal
		// ID may be any Number subtype, so it is read through longValue.
		activity.kickMember(
				((Number) member.get("ID")).longValue());
	}
}
