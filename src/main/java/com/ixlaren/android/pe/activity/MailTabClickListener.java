/*
 * Opens the mail screen for a result with request code 2 when clicked. The controller binds it to
 * both the mail button and the fast mail button.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class MailTabClickListener implements OnClickListener {
	final MainMenuController controller;
	MailTabClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		Intent pop = new Intent(
				controller.context,
				MailTabActivity.class);
		((Activity)controller.context).startActivityForResult(pop, 2);
	}
}
