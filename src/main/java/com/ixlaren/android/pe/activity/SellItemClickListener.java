/*
 * Asks before selling the selected item, showing its name as the title and its price in the
 * message; only the Sell button continues to SellConfirmListener.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixlaren.android.pe.R;

class SellItemClickListener implements
		DialogInterface.OnClickListener {
final CharItemActivity charActivity;

	SellItemClickListener(CharItemActivity charItemActivity){
		charActivity = charItemActivity;
	}
	public void onClick(DialogInterface dialog, int id) {
		// The absolute value is shown, so a price of -50 reads as 50.
		Integer sellPrice = Integer.valueOf(Math.abs(charActivity.selectedItem.sellPrice));
		String msg = String.format(charActivity.getString(R.string.alert_sell_item),
				sellPrice);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				charActivity);
		builder.setTitle(charActivity.selectedItem.name);
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.item_cancel,
				null);

		builder.setPositiveButton(R.string.item_sell,
				new SellConfirmListener(this));
		builder.show();
	}

}
