package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class ReportIdInputListener implements DialogInterface.OnClickListener {
    final ReportActivity activity;
    private final EditText input;

    ReportIdInputListener(ReportActivity reportActivity, EditText editText) {
        this.activity = reportActivity;
        this.input = editText;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Empty or non-numeric input makes Long.valueOf throw. That, and any failure in
        // openReport, shows the report id error.
        try {
            ReportActivity.openReport(this.activity, Long.valueOf(this.input.getText().toString()).longValue());
        } catch (Exception e) {
            MessageUtil.makeText(this.activity, (int) R.string.err_report_id, 0).show();
        }
    }
}
