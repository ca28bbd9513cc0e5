/*
 * Closes the fight screen without building or sending a request.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class FightCloseClickListener implements
		View.OnClickListener {
	final FightActivity fightActivity;

	FightCloseClickListener(FightActivity activity){
		fightActivity = activity;
	}

	public void onClick(View v) {
		fightActivity.finish();		
	}
}
