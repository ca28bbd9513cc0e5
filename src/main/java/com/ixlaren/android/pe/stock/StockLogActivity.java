package com.ixlaren.android.pe.stock;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;

import com.ixlaren.android.pe.data.ServerConnection;

/**
 * The trade history: pages of past trades through {@link OrderListAdapter}, whose trailing
 * loading row asks for the next page ("SLQ"). Each reply is appended when the window regains
 * focus.
 */
public class StockLogActivity extends ListActivity
{
	private ServerConnection apiClient;
	private OrderListAdapter adapter;

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		Activity activity= getParent();
		apiClient= new ServerConnection(activity != null ? activity : this);
		adapter= new OrderListAdapter(this, apiClient);
		// The history starts again from its first page each time the screen opens.
		adapter.clearOrders();
		setListAdapter(adapter);
	}

	protected void onPause()
	{
		super.onPause();
		apiClient.unbind();
	}

	protected void onResume()
	{
		super.onResume();
		apiClient.bind();
		apiClient.attach();
		adapter.appendOrders();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
			adapter.appendOrders();
	}
}
