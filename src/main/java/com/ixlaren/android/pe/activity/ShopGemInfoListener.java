/*
 * Opens an information dialog with the gem title and text; its OK button only closes the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class ShopGemInfoListener implements View.OnClickListener {
   final ShopTabActivity activity;
   
   ShopGemInfoListener(ShopTabActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public void onClick(View v) {
      String message = activity.getString(R.string.shop_gem_text);
      new AlertDialog.Builder(activity)
            .setTitle(R.string.shop_gem_title)
            .setMessage(message)
            .setPositiveButton(R.string.alert_button_ok, null)
            .show();
   }
}
