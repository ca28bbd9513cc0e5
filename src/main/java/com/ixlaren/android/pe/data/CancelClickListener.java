/*
 * Negative button of the retry dialog. Its click does nothing, so pressing it only dismisses the
 * dialog without resending.
 */
package com.ixlaren.android.pe.data;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final DialogMessageHandler owner;

	CancelClickListener(DialogMessageHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		;
	}

}
