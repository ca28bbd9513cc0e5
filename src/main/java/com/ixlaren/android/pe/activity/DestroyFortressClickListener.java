/*
 * Opens a destroy dialog built from the text_confirm layout, whose text field takes a code the
 * player types. DestroyRefCodeConfirmListener gets that field and checks the code when OK is
 * pressed.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlaren.android.pe.R;

import java.util.Map;

class DestroyFortressClickListener implements View.OnClickListener {
	final UpgradeActivity activity;

	DestroyFortressClickListener(UpgradeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		try {
			LayoutInflater factory = LayoutInflater.from(activity);
			final View v = factory.inflate(R.layout.text_confirm, null);
			TextView message = (TextView) v.findViewById(R.id.message);
			EditText text = (EditText) v.findViewById(R.id.text);
			Map<String, Object> city = activity.gameData.findCity(0L);
			// A non-empty "T" value on the city found for id 0 switches the dialog to the fortress
			// warning; otherwise the layout's own message stays.
			if (((String) city.get("T")).length() > 0) {
				message.setText(R.string.alert_destroy_fortress);
			}
			new AlertDialog.Builder(activity)
					.setTitle(R.string.alert_destroy)
					.setView(v)
					.setPositiveButton(R.string.alert_button_ok,
							new DestroyRefCodeConfirmListener(this, text))
					.setNegativeButton(R.string.alert_button_cancel, null).show();
		} catch (Exception e) {
			// Any failure, such as a missing city or "T" entry, is logged and no dialog appears.
			Log.e("P", e.toString());
			e.printStackTrace();
		}
	}
}
