/*
 * Lets the user name the map tile being viewed: a click opens a dialog with a text field filled
 * from the tile info, and MarkNameConfirmListener applies the entered name on OK.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ixlaren.android.pe.R;

class MarkNameClickListener implements View.OnClickListener {
	
	final MapInfoActivity activity;
	
	MarkNameClickListener(MapInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// With no tile info the field starts empty; otherwise it shows the tile's "NA" entry.
		String curName = this.activity.tileInfo != null ? (String) this.activity.tileInfo.get("NA") : "";
		// Inflated without a parent because the dialog hosts the view through setView.
		EditText editText = (EditText) LayoutInflater.from(this.activity).inflate(R.layout.text_entry, null);
		editText.setText(curName);
		// Cancel only dismisses; OK hands the edited text to MarkNameConfirmListener.
		new AlertDialog.Builder(this.activity).setTitle(R.string.title_name).setView(editText)
			.setPositiveButton(R.string.btn_ok, new MarkNameConfirmListener(this, editText))
			.setNegativeButton(R.string.btn_cancel, null).show();

	}

}
