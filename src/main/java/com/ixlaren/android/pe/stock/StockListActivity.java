package com.ixlaren.android.pe.stock;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the stocks whose "TY" is one of the types in the int[] extra "TYPE", each row showing
 * "NA" and the last price "P". Tapping a row opens {@link StockInfoActivity} on that stock's "ID".
 */
public class StockListActivity extends ListActivity
{
	private ServerConnection apiClient;
	PlayerState gameState= PlayerState.getInstance();
	private List stockRows= new ArrayList();
	private SimpleAdapter adapter= null;
	private int[] types;

	/**
	 * Asks for the stock list, answered by "ST". The list is fetched once and then kept in
	 * PlayerState.
	 */
	public void requestStockList()
	{
		Map map= new HashMap();
		map.put("OP", "STQ");
		apiClient.send(map);
	}

	public void refreshList()
	{
		stockRows.clear();
		if (gameState.stockList != null)
		{
			for (Map<String, Object> stock : gameState.stockList)
			{
				Number type= (Number) stock.get("TY");
				for (int i= 0; type != null && i < types.length; i++)
				{
					if (types[i] == type.intValue())
						stockRows.add(stock);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		Activity activity= getParent();
		apiClient= new ServerConnection(activity != null ? activity : this);
		types= getIntent().getIntArrayExtra("TYPE");
		if (types == null)
			types= new int[0];
		adapter= new SimpleAdapter(this, stockRows, android.R.layout.simple_list_item_2, new String[]
			{ "NA", "P" }, new int[]
			{ android.R.id.text1, android.R.id.text2 });
		setListAdapter(adapter);
		refreshList();
		if (!gameState.stockListLoaded)
			requestStockList();
	}

	protected void onListItemClick(ListView listview, View view, int position, long id)
	{
		Map map= (Map) stockRows.get(position);
		Intent intent= new Intent(this, StockInfoActivity.class);
		intent.putExtra("ID", String.valueOf(map.get("ID")));
		startActivity(intent);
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
		refreshList();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
			refreshList();
	}
}
