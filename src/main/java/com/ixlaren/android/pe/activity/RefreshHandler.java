/*
 * Drives a once-a-second tick for UpgradeActivity: each message calls updateTimer(true) and
 * schedules the next one, and cancelRefresh stops the tick. Removing pending messages before
 * sending keeps one tick queued.
 */
package com.ixlaren.android.pe.activity;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
	final UpgradeActivity activity;

	RefreshHandler(UpgradeActivity activity) {
		this.activity = activity;
	}

	public void cancelRefresh() {
		removeMessages(0);
	}

	public void scheduleRefresh(long delayMs) {
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delayMs);
	}

	@Override
	public void handleMessage(Message msg) {
		activity.updateTimer(true);
		scheduleRefresh(1000);
	}
}
