/*
 * Opens the share menu with world, alliance and friend entries. The label array is also passed to
 * ShareItemListener, so the menu order sets the mode each pick sends.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class ShareMenuClickListener implements View.OnClickListener {
    final ReportActivity activity;

    ShareMenuClickListener(ReportActivity reportActivity) {
        this.activity = reportActivity;
    }

    public void onClick(View view) {
        // Order matters: indexes 0 and 1 become share modes, and index 2 leads to the friend
        // choice.
        String[] labels = new String[]{this.activity.getString(R.string.report_share_world), this.activity.getString(R.string.report_share_alliance), this.activity.getString(R.string.report_share_friend)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.report_share);
        builder.setItems(labels, new ShareItemListener(this, labels));
        builder.create().show();
    }
}
