/*
 * Dialog OK handler that renames a mark: it passes the mark's coordinates and the edited text to
 * MarkListActivity.updateMark with action 0.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.ixlaren.android.pe.data.MarkItem;

class MarkEditConfirmListener implements DialogInterface.OnClickListener {
	
	final MarkListActivity activity;
	private final MarkItem mark;
	private final EditText input;
	
	MarkEditConfirmListener(MarkListActivity activity, MarkItem mark, EditText input) {
		this.activity = activity;
		this.mark = mark;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The text is read when OK is pressed, so it holds the user's edit rather than the
		// starting value.
		this.activity.updateMark(this.mark.x, this.mark.y, this.input.getText().toString(), Integer.valueOf(0));

	}

}
