package com.ixlaren.android.pe.widget;

import android.os.Handler;
import android.os.Message;

/**
 * Once-a-second redraw of a ResourceBar, the twin of BarUpdateHandler.
 */
class RedrawHandler extends Handler {
	final ResourceBar bar;

	RedrawHandler(ResourceBar resourceBar) {
		super();
		bar = resourceBar;
	}

	public void cancel() {
		removeMessages(0);
	}

	/**
	 * Removes any pending what-0 message first, so repeated calls leave only one update queued.
	 */
	public void scheduleUpdate(long delay) {
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delay);
	}

	@Override
	public void handleMessage(Message message) {
		// update() asks for the next pass itself; a redraw follows only a change.
		if (bar.update()) {
			bar.invalidate();
		}
	}
}
