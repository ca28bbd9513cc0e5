/*
 * Opens the city screen when its view is clicked, starting CityActivity from the controller's
 * context with no extras and no result expected.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class CityTabClickListener implements OnClickListener {
	final MainMenuController controller;
	CityTabClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		Intent pop = new Intent(
				controller.context,
				CityActivity.class);
		controller.context.startActivity(pop);
	}
}
