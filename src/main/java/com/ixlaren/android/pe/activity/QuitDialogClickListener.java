/*
 * Shuts the app down from the quit dialog: it stops LocalService, finishes the controller's
 * activity and ends the process.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.ixlaren.android.pe.net.LocalService;

class QuitDialogClickListener implements DialogInterface.OnClickListener {
	final MainMenuController controller;
	QuitDialogClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(DialogInterface dialog, int which) {
		// Quit
		controller.context.stopService(new Intent(controller.context, LocalService.class));
		((Activity)controller.context).finish();
		// System.exit ends the whole process at once, so nothing after the finish call gets to
		// run.
		System.exit(0);
	}                            
}
