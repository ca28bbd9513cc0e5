/*
 * Saves the name typed in the mark dialog for the tile on the map info screen, through updateMark
 * with action 0, then shows a short toast with the err_mark string.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class MarkNameConfirmListener implements DialogInterface.OnClickListener {
	
	final MarkNameClickListener parent;
	private final EditText input;
	
	MarkNameConfirmListener(MarkNameClickListener parent, EditText input) {
		this.parent = parent;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Tile coordinates are read from the activity when OK is pressed, and the text from the
		// field the dialog showed.
		this.parent.activity.updateMark(this.parent.activity.tileX, this.parent.activity.tileY, this.input.getText().toString(), Integer.valueOf(0));
		MessageUtil.makeToast(this.parent.activity, R.string.err_mark, Toast.LENGTH_SHORT).show();
	}

}
