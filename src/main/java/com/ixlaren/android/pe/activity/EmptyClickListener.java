/*
 * Dialog button listener whose click does nothing, so the button only closes the dialog it sits
 * in.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
    final ReportActivity activity;

    EmptyClickListener(ReportActivity reportActivity) {
        this.activity = reportActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
