/*
 * Opens a report by the id typed into a dialog. It starts the detail screen through the parent
 * activity with request code 3, clears the pending record and then asks for that report.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class ReportDetailOpenListener implements DialogInterface.OnClickListener {
    final ReportListActivity activity;
    private final EditText input;

    ReportDetailOpenListener(ReportListActivity reportListActivity, EditText editText) {
        this.activity = reportListActivity;
        this.input = editText;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            // An empty or non-numeric entry makes Long.valueOf throw, and any exception in this
            // block ends in the same error toast.
            long id = Long.valueOf(this.input.getText().toString()).longValue();
            Intent intent = new Intent(this.activity, ReportDetailTabActivity.class);
            intent.putExtra("ID", id);
            this.activity.getParent().startActivityForResult(intent, 3);
            this.activity.gameData.pendingRecord = null;
            this.activity.requestReport(id);
        } catch (Exception e) {
            MessageUtil.makeToast(this.activity, R.string.err_report_id, Toast.LENGTH_SHORT).show();
        }
    }
}
