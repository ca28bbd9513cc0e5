/*
 * Confirming the data error dialog finishes the splash activity that owns the task.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class SplashExitListener implements DialogInterface.OnClickListener {
   final SplashLoadTask task;
   
   SplashExitListener(SplashLoadTask task) {
      this.task = task;
   }
   
   public void onClick(DialogInterface dialog, int which) {
      task.activity.finish();
   }
}
