/*
 * Handles the two name-search buttons of AdminUserActivity: it records which button was pressed,
 * then sends a user query with the text of the matching name field, but only when that field is
 * not empty.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

import com.ixlaren.android.pe.R;

class AdminSearchClickListener implements View.OnClickListener {
	
	final AdminUserActivity activity;
	
	AdminSearchClickListener(AdminUserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Recorded before the empty check, so selectedButton follows the last press even when no
		// query goes out.
		this.activity.selectedButton = v.getId();
		
		if (this.activity.selectedButton == R.id.btn_by_name1) {
			if (this.activity.nameInputs[0].getText().length() > 0) {
				this.activity.sendUserQuery(null, this.activity.nameInputs[0].getText().toString());
			}
		} else {
			// Any button other than btn_by_name1 reads the second field.
			if (this.activity.nameInputs[1].getText().length() > 0) {
				this.activity.sendUserQuery(null, this.activity.nameInputs[1].getText().toString());
			}
		}

	}

}
