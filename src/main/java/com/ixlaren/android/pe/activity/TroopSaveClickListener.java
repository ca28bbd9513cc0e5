/*
 * Handles the neutral button of the send dialog: saves the current troop counts as the reusable
 * set, confirms with a toast, and sends no request.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class TroopSaveClickListener implements
		DialogInterface.OnClickListener {

	final FightSendClickListener parent;
	
	TroopSaveClickListener(FightSendClickListener fightSendClickListener){
		this.parent = fightSendClickListener;
	}

	public void onClick(DialogInterface dialog, int id) {
		parent.fightActivity.saveTroopSet(parent.fightActivity.troops);
		MessageUtil.makeToast(parent.fightActivity, R.string.info_troop_saved, Toast.LENGTH_SHORT).show();
	}
}
