package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a browser on webBaseUrl with the user id appended in base 36.
 */
class ShopDonateListener implements DialogInterface.OnClickListener {
   final ShopTokenInfoListener parent;
   
   ShopDonateListener(ShopTokenInfoListener parent) {
      this.parent = parent;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Does nothing while webBaseUrl is null.
      if (parent.activity.gameState.webBaseUrl != null) {
         Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                  .parse(parent.activity.gameState.webBaseUrl + "?u=" +
                        Long.toString(parent.activity.gameState.getId(), 36)));
         parent.activity.startActivity(intent);
      }
   }
}
