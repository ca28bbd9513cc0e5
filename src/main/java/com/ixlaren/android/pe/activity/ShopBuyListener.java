package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

/**
 * Forwards the pressed button to buyItem for this tag and extra.
 */
class ShopBuyListener implements DialogInterface.OnClickListener {
   private final String tag;
   private final String extra;
   final ShopListActivity activity;
   
   ShopBuyListener(ShopListActivity activity, String tag, String extra) {
      this.activity = activity;
      this.tag = tag;
      this.extra = extra;
   }
   
   public void onClick(DialogInterface dialog, int which) {
      this.activity.buyItem(tag, extra);               
   }
}
