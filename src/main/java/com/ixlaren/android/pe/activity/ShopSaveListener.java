package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

/**
 * Forwards the pressed button to actionSelected for this category and key.
 */
class ShopSaveListener implements DialogInterface.OnClickListener {
   private final String category;
   private final String key;
   final ShopListActivity activity;
   
   ShopSaveListener(ShopListActivity activity, String category, String key) {
      this.activity = activity;
      this.category = category;
      this.key = key;
   }
   
   public void onClick(DialogInterface dialog, int which) {
      this.activity.buyItem(category, key);               
   }
}
