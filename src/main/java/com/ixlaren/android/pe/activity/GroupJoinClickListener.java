package com.ixlaren.android.pe.activity;

import android.view.View;

class GroupJoinClickListener implements
		View.OnClickListener {
	final GroupInfoActivity groupActivity;

	GroupJoinClickListener(GroupInfoActivity groupInfoActivity){
		this.groupActivity = groupInfoActivity;
		}
	public void onClick(View v) {
		// Asks to join the shown group, then closes the screen.
		groupActivity.joinGroup(groupActivity.groupName);
		groupActivity.finish();
	}
}
