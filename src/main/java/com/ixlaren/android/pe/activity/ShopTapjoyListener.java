package com.ixlaren.android.pe.activity;

import android.view.View;

/**
 * Passes the base-36 "ID" count and then tapjoyId to com.tapjoy.d.a().
 */
class ShopTapjoyListener implements View.OnClickListener {
   final ShopTabActivity activity;
   
   ShopTapjoyListener (ShopTabActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public void onClick(View v) {
      com.tapjoy.d.a().a(Long.toString(activity.gameState.getCount("ID"), 36));
      com.tapjoy.d.a().a(activity.gameState.tapjoyId, false);
   }
}
