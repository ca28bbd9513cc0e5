/*
 * Opens MailActivity with channel 4 and, as NAME, the text of the map info screen's lord view.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;

class MailClickListener implements View.OnClickListener {
	
	final MapInfoActivity activity;
	
	MailClickListener(MapInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        Intent intent = new Intent(this.activity, MailActivity.class);
        intent.putExtra("CHANNEL", 4);
        intent.putExtra("NAME", this.activity.lordView.getText());
        this.activity.startActivity(intent);

	}

}
