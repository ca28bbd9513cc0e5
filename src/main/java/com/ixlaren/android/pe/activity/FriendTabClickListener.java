/*
 * Opens the friend screen when its view is clicked, starting FriendTabActivity from the
 * controller's context with no extras and no result expected.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class FriendTabClickListener implements OnClickListener {
	final MainMenuController controller;
	FriendTabClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		Intent pop = new Intent(
				controller.context,
				FriendTabActivity.class);
		controller.context.startActivity(pop);	
	}
}
