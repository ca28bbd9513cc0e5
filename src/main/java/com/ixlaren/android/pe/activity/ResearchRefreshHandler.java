/*
 * Runs a once-a-second refresh loop: each message calls refreshGroups(false) and queues the next
 * one 1000 ms later. Scheduling first removes any pending message 0, so only one is queued, and
 * cancelRefresh stops the loop.
 */
package com.ixlaren.android.pe.activity;

import android.os.Handler;
import android.os.Message;

class ResearchRefreshHandler extends Handler {
   final ResearchListActivity activity;
   ResearchRefreshHandler(ResearchListActivity activity) {
      this.activity = activity;
   }
   
   public void cancelRefresh() {
      this.removeMessages(0);      
   }
   
   public void scheduleRefresh(long delay) {
      this.removeMessages(0);      
      
      Message msg = this.obtainMessage(0);
      this.sendMessageDelayed(msg, delay);
   }
   
   @Override
   public void handleMessage(Message msg) {
      this.activity.refreshGroups(false);
      this.scheduleRefresh(1000L);
   }
}
