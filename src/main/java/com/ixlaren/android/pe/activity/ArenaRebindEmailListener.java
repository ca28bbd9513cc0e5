/*
 * Email button of the rebind dialog, which stores the trimmed name on the activity and, if it is
 * not empty, asks the activity to request a rebind for it. An empty name only shows a toast.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class ArenaRebindEmailListener implements DialogInterface.OnClickListener {
	final ArenaRebindDialogListener parent;
	private final EditText nameInput;

	ArenaRebindEmailListener(ArenaRebindDialogListener parent, EditText name) {
		this.parent = parent;
		nameInput = name;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// No password is checked here; the name alone is needed.
		parent.activity.rebindName = nameInput.getText().toString().trim();
		if (parent.activity.rebindName.length() == 0) {
			MessageUtil.makeToast(parent.activity, R.string.reg_name_empty, Toast.LENGTH_SHORT)
					.show();
		} else {
			parent.activity.requestRebind(parent.activity.rebindName);
		}
	}
}
