/*
 * Opens the help screen when its view is clicked, starting HelpTabActivity from the controller's
 * context with no extras and no result expected.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class HelpTabClickListener implements OnClickListener {
	final MainMenuController controller;
	HelpTabClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		Intent pop = new Intent(
				controller.context,
				HelpTabActivity.class);
		controller.context.startActivity(pop);
	}
}
