/*
 * Asks the player to confirm cancelling one recruit entry. Clicking this dialog button opens a
 * second OK/cancel dialog, and its OK listener, given the same entry map, sends the cancel
 * request.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixlaren.android.pe.R;

import java.util.Map;

class CancelRecruitClickListener implements DialogInterface.OnClickListener {
    final RecruitListActivity activity;
    /**
     * Entry map handed on unchanged to the confirm listener, which reads its "EID".
     */
    private final Map entry;

    CancelRecruitClickListener(RecruitListActivity recruitListActivity, Map map) {
        this.activity = recruitListActivity;
        this.entry = map;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        new AlertDialog.Builder(this.activity).setTitle(R.string.alert_confirm).setMessage(R.string.alert_cancel_recruit).setPositiveButton(R.string.alert_button_ok, new ConfirmCancelRecruitListener(this, entry)).setNegativeButton(R.string.alert_button_cancel, null).show();
    }
}
