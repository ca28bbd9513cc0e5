/*
 * Button handler that asks its TradeInfoActivity to send a cancel for the shown order and then
 * closes that activity.
 */
package com.ixlaren.android.pe.stock;

import android.view.View;

class CancelOrderClickListener implements View.OnClickListener
{
	final TradeInfoActivity activity;

	CancelOrderClickListener(TradeInfoActivity tradeInfoActivity)
	{
		activity= tradeInfoActivity;
	}

	public void onClick(View view)
	{
		activity.sendCancel(activity.orderId);
		// Finishes right after sending, without waiting for any reply.
		activity.finish();
	}
}
