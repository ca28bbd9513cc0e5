/*
 * Checks the admin operation form held by the activity and sends the chosen operation on to its
 * next step. It parses the user ref codes into the activity's ids array and requires a reason.
 * Depending on the selected title, it then opens a date picker, calls showOperationMenu, opens an
 * input dialog, or goes straight to showConfirmDialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.ixlaren.android.pe.data.MessageUtil;

class AdminOperationClickListener implements OnClickListener {
	final AdminUserActivity activity;
	AdminOperationClickListener(AdminUserActivity activity) {
		this.activity = activity;
	}
	public void onClick(View v) {
		// An empty title means no operation is selected, so nothing else is checked.
		if (activity.title.length() == 0) {
			MessageUtil.makeToast(activity, "Please select operation", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Validate inputs
		try {
			// Ref codes are base-36 text, so "z" parses to 35 and "10" to 36. An empty or
			// non-base-36 field throws and stops the click here.
			activity.ids[0] = Long.parseLong(activity.refcodeInputs[0].getText().toString(), 36);
		} catch (NumberFormatException e) {
			MessageUtil.makeToast(activity, "Invalid ref code", Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			// The second code is optional. An empty or unparsable value sends 0, no second user.
			activity.ids[1] = Long.parseLong(activity.refcodeInputs[1].getText().toString(), 36);
		} catch (NumberFormatException e) {
			activity.ids[1] = 0;
		}
		
		if (activity.whyInput.getText().length() == 0) {
			MessageUtil.makeToast(activity, "Input Why", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Timed operations open a picker that starts at the activity's year, month and day fields
		// and reports to its dateListener.
		if (activity.title.equals("BAN") || activity.title.equals("BAN_REF")
				|| activity.title.equals("SILENCE")) {
			new DatePickerDialog(
					activity,
					activity.dateListener,
					activity.year, activity.month, activity.day).show();
			return;
		}
		
		if (activity.title.equals("SET_TITLE")) {
			activity.showOperationMenu();
			return;
		}
		
		// These titles need one more typed value, so input goes through showInputDialog instead of
		// straight to confirmation.
		if (activity.title.equals("ADD_REP") || activity.title.equals("PASSWORD") || activity.title.equals("ADD_TOKEN")
				|| activity.title.equals("ADD_GEM")
				|| activity.title.equals("RENAME") || activity.title.equals("CHANGE_WORLD")) {
			activity.showInputDialog();
			return;
		}
		
		// Any other title needs no extra value, so both value slots are null and the trailing long
		// is 0.
		activity.showConfirmDialog(activity.title, activity.ids[0], activity.ids[1], null, null, activity.whyInput.getText().toString(), 0L);
	}
}
