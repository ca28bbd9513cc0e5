/*
 * Positive-button handler of the rebind dialog. It reads the name and password fields and shows a
 * toast when either fails validation. Otherwise it sends a BIND request through the owner's
 * service and stores the password in PlayerState.
 */
package com.ixlaren.android.pe.data;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;

import java.util.HashMap;
import java.util.Map;

class BindClickListener implements DialogInterface.OnClickListener {

	final DialogMessageHandler owner;

	private final EditText nameInput;

	private final EditText passwordInput;

	BindClickListener(DialogMessageHandler owner, EditText name_,
			EditText password_) {
		this.owner = owner;
		nameInput = name_;
		passwordInput = password_;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		Map params = new HashMap();
		String name = nameInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		// Input is trimmed first, so a name of only spaces counts as empty, and the dialog still
		// closes after the toast.
		if (name.length() == 0) {
			Toast toast = MessageUtil.makeToast(owner.context,
					R.string.reg_name_empty, Toast.LENGTH_SHORT);
			toast.show();
		} else if (password.length() < 6) {
			Toast toast = MessageUtil.makeToast(owner.context,
					R.string.reg_password_empty, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			params.put("OP", "BIND"); //$NON-NLS-1$ //$NON-NLS-2$
			params.put("NA", name); //$NON-NLS-1$
			params.put("PASS", password); //$NON-NLS-1$
			// setService must have run on the owner before this button is pressed.
			owner.service.sendParams(params);
			owner.dataManager.savePassword(password);
		}
	}

}
