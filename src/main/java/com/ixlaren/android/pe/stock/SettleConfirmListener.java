/*
 * On confirmation, takes the order number from the BID entry of the map it was given and asks the
 * StockInfoActivity, reached through its SettleClickListener, to settle that order.
 */
package com.ixlaren.android.pe.stock;

import android.content.DialogInterface;

import java.util.Map;

class SettleConfirmListener implements DialogInterface.OnClickListener
{
	final SettleClickListener settleListener;
	private final Map orderInfo;

	SettleConfirmListener(SettleClickListener settleClickListener, Map map)
	{
		super();
		settleListener= settleClickListener;
		orderInfo= map;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// BID must hold a Number, or the cast fails.
		long orderId= ((Number) orderInfo.get("BID")).longValue();
		settleListener.activity.settleOrder(orderId);
	}

}
