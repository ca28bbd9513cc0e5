/*
 * Click handler that closes the group info screen by finishing its activity, whatever view was
 * clicked.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class GroupInfoCloseListener implements View.OnClickListener {
	
	final GroupInfoActivity activity;

	GroupInfoCloseListener(final GroupInfoActivity activity) {
		this.activity = activity;
	}

	public void onClick(final View view) {
		activity.finish();
	}
}
