/*
 * Opens the token information dialog. Its donate button hands off to ShopDonateListener, which
 * reaches the activity through this listener, and its close button only dismisses the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class ShopTokenInfoListener implements View.OnClickListener {
   final ShopTabActivity activity;
   
   ShopTokenInfoListener(ShopTabActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public void onClick(View v) {
      String message = activity.getString(R.string.shop_token_text);
      new AlertDialog.Builder(activity)
            .setTitle(R.string.shop_token_title)
            .setMessage(message)
            .setPositiveButton(R.string.shop_donate, new ShopDonateListener(this))
            .setNegativeButton(R.string.alert_button_close, null)
            .show();
   }
}
