package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

/**
 * Opens the text input dialog for this tag and title, so a value can be typed in.
 */
class ShopInputButtonListener implements DialogInterface.OnClickListener {
   private final String tag;
   private final String title;
   final ShopListActivity activity;
   
   ShopInputButtonListener(ShopListActivity activity, String tag, String title) {
      this.activity = activity;
      this.tag = tag;
      this.title = title;
   }
   
   public void onClick(DialogInterface dialog, int whichButton) {
      this.activity.showInputDialog(tag, title);
   }
}
