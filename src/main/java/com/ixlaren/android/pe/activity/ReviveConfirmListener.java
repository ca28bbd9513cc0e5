/*
 * Performs the confirmed revive for the current report id, then finishes the report screen. It
 * reaches the activity through the listener that built the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class ReviveConfirmListener implements DialogInterface.OnClickListener {
    final ReviveClickListener owner;

    ReviveConfirmListener(ReviveClickListener outer) {
        this.owner = outer;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.activity.revive(this.owner.activity.reportId);
        this.owner.activity.finish();
    }
}
