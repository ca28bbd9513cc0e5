/*
 * Redraws the clock and the gold and food stock labels of MainMenuController each second while it
 * is scheduled. Each handled message schedules the next one, so the updates go on until
 * cancelUpdates removes the pending message.
 */
package com.ixlaren.android.pe.activity;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import java.util.Calendar;

class ClockHandler extends Handler {
	final MainMenuController controller;
	ClockHandler(MainMenuController controller) {
		this.controller = controller;
	}

	public void cancelUpdates() {
		removeMessages(0);
	}

	public void scheduleUpdate(long delay) {
		// Removing first keeps at most one pending tick, so repeated calls never speed up the
		// update rate.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delay);
	}

	public void handleMessage(Message msg) {
		final Calendar cal = Calendar.getInstance();
		controller.timeText.setText(DateFormat.format("M-dd kk:mm:ss", cal));
		controller.stockTexts[0].setText(String.valueOf(controller.playerData.getGoldAccrued()));
		controller.stockTexts[1].setText(String.valueOf(controller.playerData.getFoodAccrued()));

		scheduleUpdate(1000);
	}
}
