/*
 * Handles the build-upgrade tap. It rebinds the upgrade cost views for the shown upgrade with the
 * tech discount applied, then acts on the returned code: it either finishes UpgradeActivity with
 * OP "BU" through the parent's result, or shows a gold or food error toast.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class BuildUpgradeClickListener implements View.OnClickListener {
	final UpgradeActivity activity;

	BuildUpgradeClickListener(UpgradeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// The "bu_cost" bonus is a fraction taken off costs and is 0.0 when absent; a bonus of 0.2
		// passes a factor of 0.8 to bindCosts.
		double discount = activity.gameData.getTechBonus("bu_cost", 0.0);
		int code = activity.bindCosts(
				((ImageView)activity.findViewById(R.id.icon_gold_up)),
				((ImageView)activity.findViewById(R.id.icon_food_up)),
				((TextView)activity.findViewById(R.id.cost_gold_up)),
				((TextView)activity.findViewById(R.id.cost_food_up)),
				((TextView)activity.findViewById(R.id.cost_time_up)),
				activity.shownUpgrade, 1 - discount, true);
		if (code == 0) {
			Intent intent = new Intent();
			intent.putExtras(activity.getIntent());
			intent.putExtra("OP", "BU");
			activity.getParent().setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else if (code == 1) {
			MessageUtil.makeToast(activity.getApplicationContext(), R.string.err_gold,
					Toast.LENGTH_SHORT).show();
		} else if (code == 2) {
			MessageUtil.makeToast(activity.getApplicationContext(), R.string.err_food,
					Toast.LENGTH_SHORT).show();
		}
	}
}
