/*
 * Fills a SimpleAdapter from a private copy of the player state's cached trade orders. Each row
 * shows the order's DE text. refreshList redoes the copy on create, on every resume and whenever
 * the window regains focus. The server connection is bound on resume and unbound on pause.
 */
package com.ixlaren.android.pe.stock;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.PlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 显示一个股票交易单列表，点击条目打开{@link com.ixlaren.android.pe.stock.TradeInfoActivity TradeInfoActivity}
 */
public class TradeListActivity extends ListActivity
{

	private ServerConnection apiClient;
	PlayerState gameState= PlayerState.getInstance();
	/**
	 * The adapter keeps this exact list, so refreshList clears and refills it instead of replacing
	 * it.
	 */
	private List orderList= new ArrayList();
	private SimpleAdapter adapter= null;

	/**
	 * 用已缓存的交易单重新填充列表并刷新显示
	 */
	public void refreshList()
	{
		orderList.clear();
		// A null cache leaves the list empty rather than failing.
		if (gameState.tradeOrders != null)
			orderList.addAll(gameState.tradeOrders);
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		Activity activity= getParent();
		// Inside a tab host the connection is built on the parent activity, otherwise on this one.
		apiClient= new ServerConnection(activity != null ? activity : this);
		adapter= new SimpleAdapter(this, orderList, android.R.layout.simple_list_item_1, new String[]
			{ "DE" }, new int[]
			{ android.R.id.text1 });
		setListAdapter(adapter);
		refreshList();
	}

	protected void onListItemClick(ListView listview, View view, int position, long id)
	{
		try
		{
			Intent intent= new Intent(this, TradeInfoActivity.class);
			Map map= (Map) orderList.get(position);
			// A missing or non-numeric BID, or a position past the copy, throws and lands in the
			// catch below.
			intent.putExtra("ID", ((Number) map.get("BID")).longValue());
			intent.putExtra("STOCK", (String) map.get("ID"));
			// ACTIVE true makes the detail screen show its cancel button.
			intent.putExtra("ACTIVE", true);
			startActivity(intent);
		}
		catch (Exception exception)
		{
			// Any failure while building or starting the intent shows this toast instead of
			// opening the detail screen.
			MessageUtil.makeToast(this, R.string.stock_trade_notexist, Toast.LENGTH_SHORT).show();
		}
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
		// Refilled after binding, so orders cached while the screen was paused appear on return.
		refreshList();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Also refreshes when a window above this one closes, which does not trigger onResume.
		if (hasFocus)
			refreshList();
	}

}
