/*
 * Opens the character screen when its view is clicked, starting CharTabActivity from the
 * controller's context with no extras and no result expected.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class CharTabClickListener implements OnClickListener {
	final MainMenuController controller;
	CharTabClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		Intent pop = new Intent(
				controller.context,
				CharTabActivity.class);
		controller.context.startActivity(pop);
	}
}
