/*
 * Sends a friend request for the selected name, chosen from a dialog list.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class FriendChoiceClickListener implements
		DialogInterface.OnClickListener {
	final FriendActivity friendActivity;

	FriendChoiceClickListener(FriendActivity activity){
		friendActivity = activity;
	}

	public void onClick(DialogInterface dialog, int choice) {
		// Choices 0 and 1 are passed on as the value; any later choice sends null instead.
		if (choice > 1) {
			friendActivity.sendAddRequest(friendActivity.selectedName, null);
		} else {
			friendActivity.sendAddRequest(friendActivity.selectedName, choice);
		}
	}
}
