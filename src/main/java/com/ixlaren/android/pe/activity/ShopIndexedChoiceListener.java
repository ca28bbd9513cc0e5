/*
 * Like a plain array choice, but it sends the 1-based position as the value while showing the
 * chosen string; picking the third entry (which is 2) sends "3".
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class ShopIndexedChoiceListener implements DialogInterface.OnClickListener {
   private final int arrayId;
   private final String tag;
   private final String title;
   final ShopListActivity activity;
   
   ShopIndexedChoiceListener(ShopListActivity activity, int arrayId, String tag, String title) {
      this.activity = activity;
      this.arrayId = arrayId;
      this.tag = tag;
      this.title = title;
   }
   
   public void onClick(DialogInterface dialog, int which) {
      String item = activity.getResources().getStringArray(arrayId)[which];
      
      this.activity.showBuyDialog(tag, title, item, String.valueOf(which + 1));        
   }   
}
