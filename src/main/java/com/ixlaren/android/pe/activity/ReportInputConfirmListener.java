/*
 * Sends a report share with the comment typed in the share dialog. The mode picks the share type,
 * and target is the chosen label, which is used only in mode 2.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;

class ReportInputConfirmListener implements DialogInterface.OnClickListener {
    final ReportActivity activity;
    private final String target;
    private final EditText input;
    /**
     * Set by the share menu to the picked item index, 0 or 1. It is 2 when a label is picked in
     * ShareChoiceListener's list.
     */
    private final int mode;

    ReportInputConfirmListener(ReportActivity reportActivity, EditText editText, int mode, String target) {
        this.activity = reportActivity;
        this.input = editText;
        this.mode = mode;
        this.target = target;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        String comment = this.input.getText().toString();
        // Maps mode to the share type sent: 0 to 2, 1 to 1, 2 to 4. Only mode 2 sends target.
        switch (this.mode) {
            case 0:
                ReportActivity.sendShare(this.activity, 2, this.activity.reportId, comment, null);
                break;
            case 1:
                ReportActivity.sendShare(this.activity, 1, this.activity.reportId, comment, null);
                break;
            case 2:
                ReportActivity.sendShare(this.activity, 4, this.activity.reportId, comment, this.target);
                return;
            // Any other mode sends nothing.
            default:
                return;
        }
    }
}
