/*
 * Opens the account rebind dialog when a view is clicked. It inflates rebind_entry, fills the name
 * and password from the activity's rebindName and registerName, and hands the same two EditText
 * views to the OK and email handlers. Cancel only closes the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlaren.android.pe.R;

class ArenaRebindDialogListener implements View.OnClickListener {
	final ArenaRegisterActivity activity;

	ArenaRebindDialogListener(ArenaRegisterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		LayoutInflater factory = LayoutInflater.from(activity);
		final View textEntryView = factory.inflate(R.layout.rebind_entry, null);
		TextView label = (TextView) textEntryView.findViewById(R.id.message);
		final EditText usernameInput = (EditText) textEntryView
				.findViewById(R.id.name);
		final EditText passwordInput = (EditText) textEntryView
				.findViewById(R.id.password);
		label.setText(R.string.reg_rebind_desc);
		// Prefilling from the activity brings back what was typed before, since the button
		// handlers write the trimmed fields there.
		usernameInput.setText(activity.rebindName);
		passwordInput.setText(activity.registerName);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.alert_confirm)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_button_ok,
						new ArenaRebindConfirmListener(this, usernameInput, passwordInput))
				.setNeutralButton(R.string.alert_button_email,
						new ArenaRebindEmailListener(this, usernameInput))
				.setNegativeButton(R.string.alert_button_cancel, null).show();
	}
}
