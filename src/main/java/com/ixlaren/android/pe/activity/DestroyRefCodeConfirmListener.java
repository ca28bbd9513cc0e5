/*
 * Checks the code typed into the destroy dialog. When it matches the player's id, it finishes
 * UpgradeActivity with OP "BB" set as the parent's result; otherwise it shows a code-error toast.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class DestroyRefCodeConfirmListener implements DialogInterface.OnClickListener {
	final DestroyFortressClickListener owner;
	private final EditText input;

	DestroyRefCodeConfirmListener(DestroyFortressClickListener owner, EditText text) {
		this.owner = owner;
		this.input = text;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			String code = input.getText().toString().trim();
			// The code is read in base 36, so "z" gives 35 and "10" gives 36.
			long refCode = Long.parseLong(code, 36);
			// Zero and negative values are refused even when they equal the id.
			if (refCode > 0 && refCode == owner.activity.gameData.getId()) {
				Intent intent = new Intent();
				intent.putExtras(owner.activity.getIntent());
				intent.putExtra("OP", "BB");
				owner.activity.getParent().setResult(Activity.RESULT_OK, intent);
				owner.activity.finish();
			} else {
				MessageUtil.makeToast(owner.activity, R.string.pref_refcode_err,
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Empty text, characters outside base 36 and values too big for a long all throw and
			// get the same toast.
			MessageUtil.makeToast(owner.activity, R.string.pref_refcode_err,
					Toast.LENGTH_SHORT).show();
		}
	}
}
