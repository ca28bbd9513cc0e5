/*
 * Passes the EditText's text, read when the button is clicked, to showBuyDialog as both the shown
 * text and the value, along with the tag and title.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;

class ShopInputListener implements DialogInterface.OnClickListener {
   private final String tag;
   private final String title;
   private final EditText input;
   final ShopListActivity activity;
   
   ShopInputListener(ShopListActivity activity, String tag, String title,
         EditText input) {
      this.activity = activity;
      this.tag = tag;
      this.title = title;
      this.input = input;
   }
   
   public void onClick(DialogInterface dialog, int whichButton) {
      
      this.activity.showBuyDialog(tag, title, input.getText().toString(),
            input.getText().toString());
   }
}
