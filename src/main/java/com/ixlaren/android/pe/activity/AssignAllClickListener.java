/*
 * Sets every troop's assigned count to its available amount in one tap.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

import com.ixlaren.android.pe.data.Troop;

class AssignAllClickListener implements View.OnClickListener {
final FightActivity fightActivity;
	AssignAllClickListener(FightActivity fightActivity2){
		fightActivity = fightActivity2;
	}

	public void onClick(View v) {
		for (int i = 0; i < fightActivity.troops.size(); i++) {
			((Troop) fightActivity.troops.get(i)).count = ((Troop) fightActivity.troops
					.get(i)).available;
		}
		// Rebinding makes each row's editor show the new count; without it the list keeps showing
		// the old numbers.
		fightActivity.fightAdapter.notifyDataSetChanged();
	}
}
