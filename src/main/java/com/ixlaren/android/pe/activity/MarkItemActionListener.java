/*
 * Dialog handler that calls MarkListActivity.updateMark with action 1 for one mark, passing its
 * coordinates and current name unchanged.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import com.ixlaren.android.pe.data.MarkItem;

class MarkItemActionListener implements DialogInterface.OnClickListener {
	
	final MarkListActivity activity;
	private final MarkItem mark;
	
	MarkItemActionListener(MarkListActivity activity, MarkItem mark) {
		this.activity = activity;
		this.mark = mark;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.updateMark(this.mark.x, this.mark.y, this.mark.name, Integer.valueOf(1));

	}

}
