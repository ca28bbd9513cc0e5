/*
 * Click handler that only finishes the StockInfoActivity given at construction.
 */
package com.ixlaren.android.pe.stock;

import android.view.View;

class FinishClickListener implements View.OnClickListener
{
	final StockInfoActivity activity;

	FinishClickListener(StockInfoActivity stockInfoActivity)
	{
		this.activity= stockInfoActivity;
	}

	public void onClick(View view)
	{
		this.activity.finish();
	}

}
