/*
 * Dialog handler that calls updateMark with action 2 and no particular mark: coordinates -1, -1
 * and a null name.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class MarkListClearListener implements DialogInterface.OnClickListener {
	
	final MarkListActivity activity;
	
	MarkListClearListener(MarkListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.updateMark(-1, -1, null, Integer.valueOf(2));

	}

}
