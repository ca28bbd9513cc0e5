/*
 * Final step of the cancel-recruit confirmation; it reaches the activity through the listener that
 * built the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import java.util.Map;

class ConfirmCancelRecruitListener implements DialogInterface.OnClickListener {
    final CancelRecruitClickListener owner;
    private final Map entry;

    ConfirmCancelRecruitListener(CancelRecruitClickListener outer, Map map) {
        this.owner = outer;
        this.entry = map;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // The entry's "EID" value picks which recruit entry is cancelled.
        this.owner.activity.sendCancelRequest((Integer) this.entry.get("EID"));
    }
}
