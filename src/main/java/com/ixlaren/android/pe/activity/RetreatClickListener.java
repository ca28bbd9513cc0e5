/*
 * Asks for confirmation before retreating from the shown report. Only OK reaches
 * RetreatConfirmListener, which performs the retreat and closes the screen; cancel just dismisses
 * the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class RetreatClickListener implements View.OnClickListener {
    final ReportActivity activity;

    RetreatClickListener(ReportActivity reportActivity) {
        this.activity = reportActivity;
    }

    public void onClick(View view) {
        new AlertDialog.Builder(this.activity).setTitle(R.string.report_retreat).setMessage(R.string.alert_retreat).setPositiveButton(R.string.alert_button_ok, new RetreatConfirmListener(this)).setNegativeButton(R.string.alert_button_cancel, null).show();
    }
}
