package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class ReportRefreshClickListener implements DialogInterface.OnClickListener {
    final ReportListActivity activity;

    ReportRefreshClickListener(ReportListActivity reportListActivity) {
        this.activity = reportListActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Leaves edit mode before the list reloads.
        ReportListActivity.setEditing(this.activity, false);
        this.activity.reportList.reload();
    }
}
