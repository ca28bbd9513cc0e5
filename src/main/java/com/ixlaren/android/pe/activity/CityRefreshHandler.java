/*
 * Wakes the city view's render thread once a second through a self-rescheduling message with what
 * 0; cancelRefresh removes the pending message and so stops the loop.
 */
package com.ixlaren.android.pe.activity;

import android.os.Handler;
import android.os.Message;

class CityRefreshHandler extends Handler {
final CityActivity cityActivity;
	CityRefreshHandler(CityActivity city){
		cityActivity= city;
	}
	public void cancelRefresh(){
		this.removeMessages(0);
	}
	public void scheduleRefresh(long time) {
		// Dropping any pending message first leaves one refresh queued however often this is
		// called.
		this.removeMessages(0);
		this.sendMessageDelayed(this.obtainMessage(0), time);
	}
	@Override
	public void handleMessage(Message msg) {
		cityActivity.cityView.wakeRenderThread();			
		scheduleRefresh(1000L);
	}
}
