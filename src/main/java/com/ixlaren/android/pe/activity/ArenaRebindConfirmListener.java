/*
 * Positive button of the rebind dialog, which reads and trims the name and password fields, stores
 * them on the register activity, and sends a BIND message only when both pass the checks. Input
 * that fails a check shows a toast and sends nothing. The trimmed values stay on the activity, so
 * reopening the dialog refills them.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

import java.util.HashMap;
import java.util.Map;

class ArenaRebindConfirmListener implements DialogInterface.OnClickListener {
	final ArenaRebindDialogListener parent;
	private final EditText nameInput;
	private final EditText passwordInput;

	ArenaRebindConfirmListener(ArenaRebindDialogListener parent, EditText name,
			EditText password) {
		this.parent = parent;
		nameInput = name;
		passwordInput = password;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Map msgMap = new HashMap();

		parent.activity.rebindName = nameInput.getText().toString().trim();
		// The password is kept in registerName, the same field the dialog reads back to fill its
		// password box.
		parent.activity.registerName = passwordInput.getText().toString().trim();
		if (parent.activity.rebindName.length() == 0) {
			MessageUtil.makeToast(parent.activity, R.string.reg_name_empty, Toast.LENGTH_SHORT)
					.show();
		} else if (parent.activity.registerName.length() < 6) {
			// Passwords shorter than 6 characters after trimming are refused; "abc12 " trims to 5
			// characters and is rejected.
			MessageUtil.makeToast(parent.activity, R.string.reg_password_empty,
					Toast.LENGTH_SHORT).show();
		} else {
			msgMap.put("OP", "BIND");
			msgMap.put("NA", parent.activity.rebindName);
			msgMap.put("PASS", parent.activity.registerName);
			parent.activity.session.send(msgMap);
			parent.activity.gameData.savePassword(parent.activity.registerName);
		}
	}
}
