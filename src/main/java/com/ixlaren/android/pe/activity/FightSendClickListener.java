/*
 * Builds the fight request from the screen's inputs and asks for confirmation before sending. OK
 * goes to FightSendConfirmListener, the neutral button saves the troop set via
 * TroopSaveClickListener, and Cancel closes the dialog. A null request from buildRequest shows an
 * error toast instead of the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

import java.util.Map;

class FightSendClickListener implements
		View.OnClickListener {
final FightActivity fightActivity;
	
	FightSendClickListener(FightActivity activity){
	this.fightActivity = activity;
	}

	public void onClick(View v) {
		// Without a target city the id sent is 0, while the target coordinates still go into the
		// request.
		long targetCityId = fightActivity.targetCity != null ? fightActivity.targetCity.id
				: 0;
		String number = fightActivity.getIntent().getStringExtra(
				"NUMBER");
		// With NUMBER "3", name "Keep" and position "(4,5)" the title is "3 Keep(4,5)"; without
		// NUMBER it is "Keep(4,5)".
		String alertTitle = (number != null ? number + " " : "")
				+ fightActivity.nameView.getText().toString()
				+ fightActivity.positionView.getText().toString();

		String alertMsg = fightActivity.describeTroops(fightActivity.troops);

		// Gold and food amounts are narrowed to int before they go into the request.
		Map requestMap = fightActivity.buildRequest(fightActivity.actionType,
				fightActivity.gameData.currentCityId, targetCityId,
				fightActivity.targetX, fightActivity.targetY, fightActivity.troops,
				(int) fightActivity.goldInput.getValue(),
				(int) fightActivity.foodInput.getValue());
		if (requestMap != null) {
			// Show popup
			new AlertDialog.Builder(fightActivity).setTitle(alertTitle)
					.setMessage(alertMsg)
					.setPositiveButton(R.string.alert_button_ok,
							new FightSendConfirmListener(this,requestMap)).setNeutralButton(R.string.btn_save,
							new TroopSaveClickListener(this)).setNegativeButton(
							R.string.alert_button_cancel, null).show();
		} else {
			MessageUtil.makeToast(fightActivity,R.string.err_fight_number,Toast.LENGTH_SHORT).show();
		}
	}
}
