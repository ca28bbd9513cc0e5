/*
 * Keeps MainMenuController's shield indicator current through a message that reschedules itself
 * each second. An active shield shows its remaining time in yellow with the shield icon. Otherwise
 * a cooldown shows in light gray with the off icon, and with neither the loop stops.
 */
package com.ixlaren.android.pe.activity;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.ixlaren.android.pe.R;

class ShieldStatusHandler extends Handler {
	final MainMenuController controller;
	ShieldStatusHandler(MainMenuController controller) {
		this.controller = controller;
	}

	public void cancelUpdates() {
		removeMessages(0);
	}

	public void scheduleUpdate(long delay) {
		// Removing first keeps one pending message, so each call restarts the loop at the given
		// delay.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delay);
	}

	public void handleMessage(Message msg) {
		final String s = controller.playerData.getShieldTimeLeft();
		if (s != null) {
			controller.invinceTime.setText(s);
			controller.invinceTime.setTextColor(Color.YELLOW);
			controller.invinceIcon.setImageResource(R.drawable.shield);
			scheduleUpdate(1000);
		} else {
			final String f = controller.playerData.getShieldCooldownLeft();
			if (f != null) {
				controller.invinceTime.setText(f);
				controller.invinceTime.setTextColor(Color.LTGRAY);
				controller.invinceIcon.setImageResource(R.drawable.shieldoff);
				scheduleUpdate(1000);
			} else {
				cancelUpdates();
			}
		}
	}
}
