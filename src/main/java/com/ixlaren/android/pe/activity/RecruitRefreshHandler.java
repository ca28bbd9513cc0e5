/*
 * Drives a once-a-second refresh of the recruit list: each handled message updates the items and
 * posts the next one.
 */
package com.ixlaren.android.pe.activity;

import android.os.Handler;
import android.os.Message;

class RecruitRefreshHandler extends Handler {
    final RecruitListActivity activity;

    RecruitRefreshHandler(RecruitListActivity recruitListActivity) {
        this.activity = recruitListActivity;
    }

    public void cancel() {
        removeMessages(0);
    }

    public void handleMessage(Message message) {
        this.activity.updateItems();
        schedule(1000);
    }

    /**
     * Removing first keeps at most one pending message, so repeated calls never stack timers.
     */
    public void schedule(long delayMs) {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delayMs);
    }
}
