/*
 * Cancelling the retry dialog finishes the splash activity that owns the load task.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class SplashCancelListener implements DialogInterface.OnClickListener {
   final SplashLoadTask task;
   
   SplashCancelListener(SplashLoadTask task) {
      this.task = task;
   }
   
   public void onClick(DialogInterface dialog, int which) {
      task.activity.finish();
   }
}
