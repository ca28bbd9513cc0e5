/*
 * Opens the ranking screen when clicked, starting TopTabActivity from the controller's context
 * cast to an Activity, with no extras and no result.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class TopTabClickListener implements OnClickListener {
	final MainMenuController controller;
	TopTabClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		Intent pop = new Intent(
				(Activity)controller.context,
				TopTabActivity.class);
		((Activity)controller.context).startActivity(pop);
	}
}
