package com.ixlaren.android.pe.activity;

import android.view.View;

class GroupInfoDoneClickListener implements
		View.OnClickListener {
	final GroupInfoActivity groupActivity;

	GroupInfoDoneClickListener(GroupInfoActivity groupInfoActivity){
		this.groupActivity = groupInfoActivity;
		}
	public void onClick(View v) {
		// Saves before finishing so the group's edits are kept when the screen closes.
		groupActivity.saveGroup(groupActivity.group);
		groupActivity.finish();
	}
}
