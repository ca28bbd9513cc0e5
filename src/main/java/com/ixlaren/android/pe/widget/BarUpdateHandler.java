/*
 * Schedules redraws: scheduleUpdate() keeps at most one pending message, and each delivery calls
 * bar.update(), invalidating the bar only when it reports a change.
 */
package com.ixlaren.android.pe.widget;

import android.os.Handler;
import android.os.Message;

class BarUpdateHandler extends Handler {
	final UpdatingBar bar;
	
	BarUpdateHandler(UpdatingBar messagebar) {
		super();
		bar = messagebar;
	}
	
	public void cancel() {
		removeMessages(0);
	}
	
	public void scheduleUpdate(long delay) {
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delay);
	}
	
	@Override
	public void handleMessage(Message message) {
		if (bar.update()) {
			bar.invalidate();
		}
	}
}
