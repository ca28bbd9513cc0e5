package com.ixlaren.android.pe.data;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Saves the edited text as the password, then calls flushRequests on the owner's service.
 */
class InputConfirmListener implements DialogInterface.OnClickListener {

	final DialogMessageHandler owner;

	private final EditText input;

	InputConfirmListener(DialogMessageHandler owner, EditText input) {
		this.owner = owner;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		owner.dataManager.savePassword(input.getText().toString());
		owner.service.flushRequests();
	}

}
