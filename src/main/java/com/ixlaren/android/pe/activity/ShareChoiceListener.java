/*
 * Handles a pick from a list of labels by opening the share input in mode 2, with the picked label
 * as its target.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class ShareChoiceListener implements DialogInterface.OnClickListener {
    final ReportActivity activity;
    private final String[] labels;

    ShareChoiceListener(ReportActivity reportActivity, String[] labels) {
        this.activity = reportActivity;
        this.labels = labels;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showShareInput(2, this.labels[i]);
    }
}
