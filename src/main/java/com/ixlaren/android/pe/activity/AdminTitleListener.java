/*
 * Handles a pick from the R.array.title list: it looks up the chosen string by index and opens the
 * activity's confirm dialog with the first id and the current whyInput text.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import com.ixlaren.android.pe.R;

class AdminTitleListener implements DialogInterface.OnClickListener {
   final AdminUserActivity activity;
   AdminTitleListener(AdminUserActivity activity) {
      this.activity = activity;
   }
   public void onClick(DialogInterface dialog, int which) {
      String item = activity.getResources().getStringArray(R.array.title)[which];
      
      activity.showConfirmDialog(activity.title, 
            activity.ids[0], 0L, null, item, activity.whyInput.getText().toString(), 0L);        
   }
}
