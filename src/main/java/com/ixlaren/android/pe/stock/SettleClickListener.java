/*
 * Looks up the current stock's order in the player state and asks for confirmation in a dialog
 * that shows the order's DE text. Confirming hands that order map to SettleConfirmListener, and
 * cancelling only closes the dialog.
 */
package com.ixlaren.android.pe.stock;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

import java.util.Map;

class SettleClickListener implements View.OnClickListener
{
	final StockInfoActivity activity;

	SettleClickListener(StockInfoActivity stockInfoActivity)
	{
		activity= stockInfoActivity;
	}

	public void onClick(View view)
	{
		Map map= activity.playerState.findStockOrder(activity.stockId);
		// With no order for this stock the click does nothing.
		if (map != null)
			(new AlertDialog.Builder(activity)).setTitle(R.string.stock_settle).setMessage((String) map.get("DE")).setPositiveButton(R.string.alert_button_ok,
					new SettleConfirmListener(this, map)).setNegativeButton(R.string.alert_button_cancel, null).show();
	}

}
