/*
 * Turns a choice from the arrayId string array into a purchase: the chosen string goes to
 * showBuyDialog, together with the tag and title, as both the shown text and the value.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class ShopArrayChoiceListener implements DialogInterface.OnClickListener {
   private final int arrayId;
   private final String tag;
   private final String title;
   final ShopListActivity activity;
   
   ShopArrayChoiceListener(ShopListActivity activity, int arrayId, String tag, String title) {
      this.activity = activity;
      this.arrayId = arrayId;
      this.tag = tag;
      this.title = title;
   }
   
   public void onClick(DialogInterface dialog, int which) {
      String item = activity.getResources().getStringArray(arrayId)[which];
      
      this.activity.showBuyDialog(tag, title, item, item);        
   }   
}
