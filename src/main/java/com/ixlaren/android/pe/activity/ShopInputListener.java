package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Stores the typed text, which serves as both the shown value and the stored value.
 */
class ShopInputListener implements DialogInterface.OnClickListener {
   private final String category;
   private final String key;
   private final EditText input;
   final ShopListActivity activity;
   
   ShopInputListener(ShopListActivity activity, String category, String key,
         EditText input) {
      this.activity = activity;
      this.category = category;
      this.key = key;
      this.input = input;
   }
   
   public void onClick(DialogInterface dialog, int whichButton) {
      
      // The text is read when the button is pressed, not when the dialog was built.
      this.activity.showBuyDialog(category, key, input.getText().toString(),
            input.getText().toString());
   }
}
