/*
 * Opens the place screen for a result with request code 2 when clicked. The controller binds the
 * same button's long press to WorldLongClickListener.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class PlaceTabClickListener implements OnClickListener {
	final MainMenuController controller;
	PlaceTabClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		Intent pop = new Intent(
				controller.context,
				PlaceTabActivity.class);
		((Activity)controller.context).startActivityForResult(pop, 2);
	}
}
