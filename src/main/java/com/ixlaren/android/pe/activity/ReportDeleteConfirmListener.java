package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class ReportDeleteConfirmListener implements DialogInterface.OnClickListener {
    final ReportListActivity activity;

    ReportDeleteConfirmListener(ReportListActivity reportListActivity) {
        this.activity = reportListActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Sends the delete for the checked reports, then drops them from the list.
        this.activity.deleteSelected(false);
        this.activity.adapter.removeCompleted();
    }
}
