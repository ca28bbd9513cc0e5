package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

/**
 * Shows the chosen array entry but stores its 1-based position.
 */
class ShopIndexedChoiceListener implements DialogInterface.OnClickListener {
   private final int arrayId;
   private final String category;
   private final String key;
   final ShopListActivity activity;
   
   ShopIndexedChoiceListener(ShopListActivity activity, int arrayId, String category, String key) {
      this.activity = activity;
      this.arrayId = arrayId;
      this.category = category;
      this.key = key;
   }
   
   public void onClick(DialogInterface dialog, int which) {
      String item = activity.getResources().getStringArray(arrayId)[which];
      
      // The stored value is 1-based; the first entry (which 0) is stored as "1".
      this.activity.showBuyDialog(category, key, item, String.valueOf(which + 1));        
   }   
}
