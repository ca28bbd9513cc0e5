/*
 * Retrying starts a new SplashLoadTask for the same activity with no parameters, since an
 * AsyncTask instance runs only once.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class SplashRetryListener implements DialogInterface.OnClickListener {
   final SplashLoadTask task;
   
   SplashRetryListener(SplashLoadTask task) {
      this.task = task;
   }
   
   public void onClick(DialogInterface dialog, int which) {
      new SplashLoadTask(task.activity).execute(new String[0]);
   }
}
