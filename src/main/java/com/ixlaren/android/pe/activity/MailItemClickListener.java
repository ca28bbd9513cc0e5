/*
 * Opens the report attached to a tapped mail row; rows without a report id, and the loading row
 * whose item is null, do nothing.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ixlaren.android.pe.data.MailItem;

class MailItemClickListener implements AdapterView.OnItemClickListener {
	final MailActivity activity;

	MailItemClickListener(final MailActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(final AdapterView parent, 
			final View view, final int position,
			final long id) {
		final MailItem mailItem = (MailItem) parent.getItemAtPosition(position);
		if (mailItem != null) {
			if (mailItem.reportId != 0L) {
				final Intent intent = new Intent(activity, ReportDetailTabActivity.class);
				intent.putExtra("ID", mailItem.reportId);
				intent.putExtra("SHARE", true);
				// When this activity is embedded in a parent activity, the parent starts the
				// report screen so the result returns there; request code 2 in both cases.
				if (activity.getParent() != null) {
					activity.getParent().
						startActivityForResult(intent, 2);
				} else {
					activity.startActivityForResult(intent, 2);
				}
				// Clears any pending record before the activity opens the report by its id.
				activity.gameData.pendingRecord = null;
				activity.openReport(mailItem.reportId);
			}
		}
	}
}
