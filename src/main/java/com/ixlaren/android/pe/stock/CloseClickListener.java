/*
 * Button handler that only finishes the TradeInfoActivity it was built with.
 */
package com.ixlaren.android.pe.stock;

import android.view.View;

class CloseClickListener implements View.OnClickListener
{
	final TradeInfoActivity activity;

	CloseClickListener(TradeInfoActivity tradeInfoActivity)
	{
		this.activity= tradeInfoActivity;
	}

	public void onClick(View view)
	{
		activity.finish();
	}
}
