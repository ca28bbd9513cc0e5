/*
 * Redraws the report list adapter once a second while scheduled; cancel stops it by removing the
 * pending message.
 */
package com.ixlaren.android.pe.activity;

import android.os.Handler;
import android.os.Message;

class ReportRefreshHandler extends Handler {
    final ReportListActivity activity;

    ReportRefreshHandler(ReportListActivity reportListActivity) {
        this.activity = reportListActivity;
    }

    public void cancel() {
        removeMessages(0);
    }

    public void handleMessage(Message message) {
        this.activity.adapter.redraw();
        schedule(1000);
    }

    /**
     * Removing first keeps a single pending redraw, however often schedule is called.
     */
    public void schedule(long delayMs) {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delayMs);
    }
}
