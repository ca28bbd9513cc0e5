/*
 * Calls FightActivity.updateCosts once a second through a self-rescheduling message with what 0,
 * until cancelRefresh removes the pending one.
 */
package com.ixlaren.android.pe.activity;

import android.os.Handler;
import android.os.Message;

class FightRefreshHandler extends Handler {
  final FightActivity fightActivity;

  FightRefreshHandler(FightActivity activity) {
    fightActivity = activity;
  }

  public void cancelRefresh() {
    this.removeMessages(0);
  }

  public void scheduleRefresh(long time) {
    // Removing first keeps at most one refresh queued.
    this.removeMessages(0);
    this.sendMessageDelayed(this.obtainMessage(0), time);
  }

  @Override
  public void handleMessage(Message msg) {
    fightActivity.updateCosts();

    // Schedule refresh 1 sec later
    scheduleRefresh(1000L);
  }
}
