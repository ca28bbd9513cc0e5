/*
 * On a dialog click, asks the research activity to cancel research for the captured Troop's key;
 * which button was pressed is ignored.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

import com.ixlaren.android.pe.data.Troop;

class ResearchCancelListener implements DialogInterface.OnClickListener {
   private final Troop item;
   final ResearchListActivity activity;
   ResearchCancelListener(ResearchListActivity activity, Troop item) {
      this.activity = activity;
      this.item = item;
   }
   public void onClick(DialogInterface dialog, int which) {
      this.activity.cancelResearch(item.key);
   }
}
