package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

/**
 * Forwards the pressed button to the activity as an action for this category and key.
 */
class ShopActionListener implements DialogInterface.OnClickListener {
   private final String category;
   private final String key;
   final ShopListActivity activity;
   
   ShopActionListener(ShopListActivity activity, String category, String key) {
      this.activity = activity;
      this.category = category;
      this.key = key;
   }
   
   public void onClick(DialogInterface dialog, int whichButton) {
      this.activity.showRenameDialog(category, key);
   }
}
