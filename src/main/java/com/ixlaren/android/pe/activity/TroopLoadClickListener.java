/*
 * Loads the saved troop set into the fight's troop list and refreshes the rows; when loadTroopSet
 * reports failure an error toast is shown and the list is not refreshed.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class TroopLoadClickListener implements
		View.OnClickListener {
final FightActivity fightActivity;
	TroopLoadClickListener(FightActivity activity){
		fightActivity = activity;
	}
	public void onClick(View v) {
		if (fightActivity.loadTroopSet(fightActivity.troops)) {
			fightActivity.fightAdapter.notifyDataSetChanged();
		} else {
			MessageUtil.makeToast(fightActivity, R.string.err_troop, Toast.LENGTH_SHORT).show();
		}		
	}
}
