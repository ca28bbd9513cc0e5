/*
 * Dialog button listener that asks the recruit list screen to speed up one entry, identified by
 * the integer "EID" of the entry map it was built with.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import java.util.Map;

class RecruitAccelerateClickListener implements DialogInterface.OnClickListener {
    final RecruitListActivity activity;
    private final Map entry;

    RecruitAccelerateClickListener(RecruitListActivity recruitListActivity, Map map) {
        this.activity = recruitListActivity;
        this.entry = map;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.sendAccelerateRequest(((Integer) this.entry.get("EID")).intValue());
    }
}
