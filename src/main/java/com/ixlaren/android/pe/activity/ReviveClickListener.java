/*
 * Shows the revive cost and ratio in a confirmation dialog whose OK button hands over to
 * ReviveConfirmListener.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class ReviveClickListener implements View.OnClickListener {
    final ReportActivity activity;

    ReviveClickListener(ReportActivity reportActivity) {
        this.activity = reportActivity;
    }

    public void onClick(View view) {
        // A positive cost on the pending record replaces the activity's stored cost; otherwise the
        // last stored value is shown.
        if (this.activity.gameState.pendingRecord != null && this.activity.gameState.pendingRecord.reviveCost > 0) {
            this.activity.reviveCost = this.activity.gameState.pendingRecord.reviveCost;
        }
        // The ratio is shown as a whole percent, truncated, so 0.255 shows as 25.
        this.activity.formatter.format(this.activity.getString(R.string.report_revive_cost), this.activity.reviveCost, (int) (100.0d * this.activity.reviveRatio));
        String message = this.activity.buffer.toString();
        // The shared buffer is emptied once its text has been read.
        this.activity.buffer.setLength(0);
        new AlertDialog.Builder(this.activity).setTitle(R.string.report_revive).setMessage(message).setPositiveButton(R.string.alert_button_ok, new ReviveConfirmListener(this)).setNegativeButton(R.string.alert_button_cancel, null).show();
    }
}
