/*
 * Neutral button of the password prompt. Pressing it replaces the prompt with the rebind dialog
 * through the owning handler.
 */
package com.ixlaren.android.pe.data;

import android.content.DialogInterface;

class ForgotClickListener implements DialogInterface.OnClickListener {

	final DialogMessageHandler owner;

	ForgotClickListener(DialogMessageHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		owner.showRebindDialog();
	}

}
