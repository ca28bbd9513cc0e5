/*
 * Confirms a sale by sending a sell of one unit of the selected item's key.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class SellConfirmListener implements DialogInterface.OnClickListener {
	final SellItemClickListener parent;
  SellConfirmListener(SellItemClickListener sellItemClickListener){
  	parent = sellItemClickListener;
  }
  public void onClick(DialogInterface dialog, int id) {
  	parent.charActivity.sendItemSell(parent.charActivity.selectedItem.key, 1);
  }
}
