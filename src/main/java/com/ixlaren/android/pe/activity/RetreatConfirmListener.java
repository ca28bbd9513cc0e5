/*
 * Performs the confirmed retreat for the current report id, then finishes the report screen. It
 * reaches the activity through the listener that built the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class RetreatConfirmListener implements DialogInterface.OnClickListener {
    final RetreatClickListener owner;

    RetreatConfirmListener(RetreatClickListener outer) {
        this.owner = outer;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        this.owner.activity.retreat(this.owner.activity.reportId);
        this.owner.activity.finish();
    }
}
