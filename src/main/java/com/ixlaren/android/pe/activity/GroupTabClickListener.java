/*
 * Opens the alliance screen when its view is clicked, starting GroupTabActivity from the
 * controller's context with no extras and no result expected.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class GroupTabClickListener implements OnClickListener {
	final MainMenuController controller;
	GroupTabClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		Intent pop = new Intent(
				controller.context,
				GroupTabActivity.class);
		controller.context.startActivity(pop);
	}
}
