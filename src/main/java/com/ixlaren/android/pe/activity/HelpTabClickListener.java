package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class HelpTabClickListener implements OnClickListener {
	final MainMenuController controller;
	HelpTabClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		// Started without a request code, so no result returns to the host.
		Intent pop = new Intent(
				(Activity)controller.context,
				HelpTabActivity.class);
		((Activity)controller.context).startActivity(pop);
	}
}
