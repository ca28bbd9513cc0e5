package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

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
            long id = Long.valueOf(this.input.getText().toString()).longValue();
            // This screen renders only its own report, so the asked one opens in a new detail
            // screen, which shows it once the reply has set the pending record.
            Intent intent = new Intent(this.activity, ReportDetailTabActivity.class);
            intent.putExtra("ID", id);
            this.activity.startActivity(intent);
            this.activity.gameState.pendingRecord = null;
            ReportActivity.openReport(this.activity, id);
        } catch (Exception e) {
            MessageUtil.makeToast(this.activity, R.string.err_report_id, Toast.LENGTH_SHORT).show();
        }
    }
}
