/*
 * Sends an AREG message for the account chosen in the activity's spinner, using the id at the same
 * position in accountIds.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

class ArenaRegisterClickListener implements View.OnClickListener {
	final ArenaRegisterActivity activity;

	ArenaRegisterClickListener(ArenaRegisterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Position -1 means nothing is selected, and then nothing is sent.
		if (activity.charSpinner.getSelectedItemPosition() != -1) {
			Map msgMap = new HashMap();

			msgMap.put("OP", "AREG");
			msgMap.put("S", activity.accountIds.get(activity.charSpinner.getSelectedItemPosition()));
			activity.session.send(msgMap);
		}
	}
}
